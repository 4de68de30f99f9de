package com.dorbefen.tslocationmanager;

/**
 * Source of the library's hidden texts. Each text is handed back as given.
 */
public class Application {

    public static String decode(String text) {
        return text;
    }

    /**
     * Same as decode: gives back its argument unchanged.
     */
    public static String Bgb(String text) {
        return decode(text);
    }
}
