/*
 * Decides whether the app holds a license by reading a key from the manifest meta-data and
 * comparing it with a hash of a string built from a detected platform name and the package name.
 * validateLicense drives the check: it picks the platform from which classes can be loaded, reads
 * the key, and tries the full package name and then, if the last name segment is listed, the name
 * without it. Results are cached in static flags that isValid reads. Failures are logged and also
 * posted to the main thread through a lazily created Handler, and a set application flag makes
 * isValid succeed whatever the key.
 */
package com.dorbefen.locationmanager.license;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ErrorLogRunnable;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

/**
 * Validates the license key declared in the application's manifest meta-data
 * against a hash of the package name.
 */
public class LicenseValidator {

    // Encoded constant table; the methods below decode their texts inline.
    private static final String FIRST_TEXT = Application.decode("");

    private static final String SECOND_TEXT = Application.decode("");
    private static final String THIRD_TEXT = Application.decode("");
    private static final String FOURTH_TEXT = Application.decode("");
    private static final String FIFTH_TEXT = Application.decode("");
    private static final String SIXTH_TEXT = Application.decode("");
    private static final String SEVENTH_TEXT = Application.decode("");
    private static final String EIGHTH_TEXT = Application.decode("");

    private static final String NINTH_TEXT = Application.decode("");
    private static final String TENTH_TEXT = Application.decode("");

    private static final String ELEVENTH_TEXT = Application.decode("");
    private static final String TWELFTH_TEXT = Application.decode("");

    private static final String THIRTEENTH_TEXT = Application.decode("");

    private static final String FOURTEENTH_TEXT = Application.decode("");

    private static final String FIFTEENTH_TEXT = Application.decode("");

    /**
     * Possible appended variations of the application id which should still be permitted.
     */
    private static final List<String> allowedSuffixes = Arrays.asList(
        Application.decode(""),
        Application.decode(""),
        Application.decode(""),
        Application.decode(""),
        Application.decode(""),
        Application.decode(""),
        Application.decode("")
    );

    /**
     * Created on the first getHandler call and bound to the main looper, so ErrorLogRunnable posts
     * run on the UI thread whichever thread reported the error.
     */
    private static Handler handler;
    private static final String SIXTEENTH_TEXT = Application.decode("");
    private static final String SEVENTEENTH_TEXT = Application.decode("");
    private static final String EIGHTEENTH_TEXT = Application.decode("");
    private static final String NINETEENTH_TEXT = Application.decode("");

    /**
     * validationDone is set before the outcome is known and reset on failure unless the
     * application flag is set, so a failed check reruns on the next isValid call; licenseKeyFound
     * is set only by readLicenseKey, when it reads a non-null key.
     */
    private static boolean validationDone = false;
    private static boolean licenseKeyFound = false;
    private static boolean licenseValid = false;

    public static Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /**
     * Puts the separator between elements only, so ["a","b","c"] with "." gives "a.b.c", and an
     * empty list gives an empty string.
     */
    private static String join(List<String> list, String separator) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String s : list) {
            if (first) {
                first = false;
            } else {
                sb.append(separator);
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Runs the full check for its side effects on logging and the state flags, and discards the
     * boolean it returns.
     */
    public static void verify(Context context) {
        validateLicense(context);
    }

    /**
     * Builds a TSLog box whose header joins the summary and package name, adds an extra row when
     * the application flag is set, and writes it to the Android error log; it then posts an
     * ErrorLogRunnable with the same summary and message to the main thread.
     */
    private static void reportError(Context context, String summary, String message) {
        StringBuffer sb = new StringBuffer();
        String packageName = context.getPackageName();
        sb.append(TSLog.header(summary + Application.decode("") + packageName));
        sb.append(TSLog.boxRow(message));
        if (isApplicationFlagSet(context)) {
            sb.append(TSLog.boxRow(Application.decode("")));
        }
        sb.append(Application.decode(""));
        Log.e(Application.decode(""), sb.toString());
        getHandler().post(new ErrorLogRunnable(context, summary, message));
    }

    /**
     * A class counts as present only if Class.forName can load it; errors other than
     * ClassNotFoundException propagate to the caller.
     */
    private static boolean isClassPresent(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Hashes a source string made of the platform, the package name and fixed pieces, then formats
     * the hash as an unsigned BigInteger (signum 1) with a width of twice the byte count, for
     * example 32 for a 16-byte hash. Case is ignored when comparing with the key, and a null hash
     * from any failure in hashBytes never matches.
     */
    private static boolean matchesChecksum(String packageName, String platformName, String licenseKey) {
        String sourceKey = platformName + Application.decode("") + packageName + Application.decode("") + Application.decode("");
        byte[] hash = hashBytes(sourceKey);
        if (hash != null) {
            String hashString = String.format(Application.decode("") + hash.length * 2 + Application.decode(""), new BigInteger(1, hash));
            return hashString.equalsIgnoreCase(licenseKey);
        }
        return false;
    }

    /**
     * Tests the platforms in the same order as validateLicense: primary, tertiary, secondary, then
     * quaternary, with a default when none is present. The first one present wins, so an app with
     * several gets the earliest in that order.
     */
    public static String getPlatform() {
        String platform;
        if (isPrimaryPlatformPresent()) {
            platform = "";
        } else if (isTertiaryPlatformPresent()) {
            platform = "";
        } else if (isSecondaryPlatformPresent()) {
            platform = "";
        } else if (isQuaternaryPlatformPresent()) {
            platform = "";
        } else {
            platform = "";
        }
        return Application.decode(platform);
    }

    /**
     * Checks if the license key has been found and validated.
     * Always true when the checked application flag is set.
     *
     * @param context application context
     * @return true if license is valid or if the application flag is set
     */
    public static boolean isValid(Context context) {
        // Validation runs at most once while it keeps succeeding; after a failure validationDone
        // is false again, unless the flag is set, and the next call retries.
        if (!validationDone) {
            licenseValid = validateLicense(context);
        }
        // The flag short-circuits everything; otherwise the cached result counts only if a key was
        // also read.
        return isApplicationFlagSet(context) || (validationDone && licenseValid && licenseKeyFound);
    }

    /**
     * The class, its static factory taking a String and its method taking a byte array are all
     * resolved by name; the receiver passed when invoking the static factory is ignored. The input
     * is encoded with a named charset, and every failure is logged and yields null.
     */
    private static byte[] hashBytes(String input) {
        try {
            // The hashing class and its methods are looked up reflectively.
            Class hasherClass = Class.forName(Application.decode(""));
            Class[] factoryArgClasses = { String.class };
            Method factoryMethod = hasherClass.getMethod(Application.decode(""), factoryArgClasses);

            Class[] partArgClasses = { byte[].class };
            Method hashMethod = hasherClass.getMethod(Application.decode(""), partArgClasses);
            Object hasher = factoryMethod.invoke(hasherClass, Application.decode(""));
            byte[] inputBytes = input.getBytes(Application.decode(""));
            return (byte[]) hashMethod.invoke(hasher, inputBytes);
        } catch (ClassNotFoundException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (Exception e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        }
        return null;
    }

    private static boolean isPrimaryPlatformPresent() {
        return isClassPresent(Application.decode("")) || isClassPresent(Application.decode(""));
    }

    /**
     * Reads an int constant of ApplicationInfo by reflection and ANDs it with the installed app's
     * flags, so any bit in common means set. A missing field, denied access or unknown package
     * gives false.
     */
    private static boolean isApplicationFlagSet(Context context) {
        String packageName = context.getPackageName();
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            int flags;
            try {
                Field flagField = ApplicationInfo.class.getDeclaredField(Application.decode(""));
                flagField.getInt(flagField);
                int value = flagField.getInt(flagField);
                flags = appInfo.flags & value;
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            }
            return flags != 0;

        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    private static boolean isSecondaryPlatformPresent() {
        return isClassPresent(Application.decode("")) || isClassPresent(Application.decode(""));
    }

    private static boolean validateLicense(Context context) {
        String primaryPlatform;
        if (isPrimaryPlatformPresent()) {
            primaryPlatform = "";
        } else if (isTertiaryPlatformPresent()) {
            primaryPlatform = "";
        } else if (isSecondaryPlatformPresent()) {
            primaryPlatform = "";
        } else if (isQuaternaryPlatformPresent()) {
            primaryPlatform = "";
        } else {
            primaryPlatform = "";
        }
        primaryPlatform = Application.decode(primaryPlatform);

        String packageName = context.getPackageName();
        String licenseKey = readLicenseKey(context);
        boolean flagSet = isApplicationFlagSet(context);

        // Marked done before the outcome is known; the failure paths below undo this only when the
        // flag is not set.
        markValidationDone();

        // With no key the check fails at once; if the package lookup failed, readLicenseKey has
        // already reported that, so two reports appear.
        if (licenseKey == null) {
            reportError(context, Application.decode(""), Application.decode(""));
            if (!flagSet) validationDone = false;
            return false;
        }

        // Simple case:  An exact match here.
        try {
            if (matchesChecksum(packageName, primaryPlatform, licenseKey)) {
                return true;
            }

            // The application id may carry one allowed suffix segment.
            String[] parts = packageName.split(Application.decode(""));
            String appendedExtension = parts[parts.length-1];

            if (allowedSuffixes.contains(appendedExtension)) {
                // For a four-segment name whose last segment is listed, the first three segments
                // are rejoined and checked against the same key.
                String[] packageParts = Arrays.copyOf(parts, parts.length - 1);
                String basePackageName = join(Arrays.asList(packageParts), Application.decode(""));
                if (matchesChecksum(basePackageName, primaryPlatform, licenseKey)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // An exception from either check is logged and falls through to the mismatch report
            // below.
            Log.e(Application.decode(""), TSLog.error(Application.decode("") + e.getMessage()));
        }
        // Reached only when neither name matched; the rejected key is appended to the message.
        reportError(context, Application.decode(""), Application.decode("") + licenseKey);
        if (!flagSet) validationDone = false;
        return false;
    }

    /**
     * Two meta-data keys are tried in order, and the first one present wins. A present key whose
     * value is not a String makes getString return null, and the second key is then not tried.
     */
    private static String readLicenseKey(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            String licenseKey = null;
            if (bundle == null) { return null; }

            if (bundle.containsKey(Application.decode(""))) {
                licenseKey = bundle.getString(Application.decode(""));
            } else if (bundle.containsKey(Application.decode(""))) {
                licenseKey = bundle.getString(Application.decode(""));
            }
            if (licenseKey != null) {
                licenseKeyFound = true;
            } else {
                return null;
            }
            return licenseKey;

        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package is reported here and yields null, which validateLicense treats as
            // a missing key.
            reportError(context, Application.decode(""), e.getMessage());
        }
        return null;
    }

    private static boolean isTertiaryPlatformPresent() {
        return isClassPresent(Application.decode(""))
            || isClassPresent(Application.decode(""));
    }

    /**
     * Unlike the other platform checks, this one tests a single class name.
     */
    private static boolean isQuaternaryPlatformPresent() {
        return isClassPresent(Application.decode(""));
    }

    private static void markValidationDone() {
        validationDone = true;
    }
}
