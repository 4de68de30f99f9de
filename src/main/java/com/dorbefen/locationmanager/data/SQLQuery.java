package com.dorbefen.locationmanager.data;

/**
 * A query of the log; the one created here asks for the whole log.
 */
public class SQLQuery {

    /**
     * Each call answers a new query; none is shared.
     */
    public static SQLQuery create() {
        return new SQLQuery();
    }
}
