package com.dorbefen.locationmanager.license2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppVerifier {

    public static final int PLUGIN_EVENT = 1;

    private static final String unusedKeyC = Application.Bgb("");
    private static final String unusedKeyD = Application.Bgb("");
    private static final String unusedKeyE = Application.Bgb("");

    private static AppVerifier instance;

    private static final Map<Integer, String> pluginClassNames = new HashMap<>();
    static {
        pluginClassNames.put(PLUGIN_EVENT, Application.Bgb(""));
    }

    private Boolean verified = false;
    private Boolean appFlagSet = null;

    public static AppVerifier getInstance() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    /**
     * Helper method: Writes an error message to the TSLog logger.
     *
     * @param tag    The tag to prefix the message with
     * @param reason The error reason
     */
    private void logError(String tag, String reason) {
        TSLog.logger.error(TSLog.error(tag + Application.Bgb("") + reason));
    }

    /**
     * Verify that the meta-data value stored under the given key matches the hex digest
     * computed from the key and the application's package name.
     *
     * @param context Application Context
     * @param key     The meta-data key to check
     * @return True if the meta-data value matches the computed digest
     */
    private boolean verifySignature(Context context, String key) {
        String signature;
        boolean keyIsValid = false;
        String pkg = context.getPackageName();

        if ((signature = readMetaDataString(context, key)) == null) {
            logError(Application.Bgb("") + key, Application.Bgb("") + key + Application.Bgb(""));
            return false;
        }

        MessageDigest md;
        try {
            md = MessageDigest.getInstance(Application.Bgb(""));
        } catch (Exception e) {
            logError(Application.Bgb("") + key, pkg);
            return false;
        }

        try {
            String hashInput = key + Application.Bgb("") + pkg + Application.Bgb("") + Application.Bgb("");
            byte[] digest = md.digest(hashInput.getBytes(Application.Bgb("")));
            String sigHash = String.format(Application.Bgb("")+(digest.length*2)+Application.Bgb(""), new BigInteger(1, digest));
            if (sigHash.equalsIgnoreCase(signature)) {
                keyIsValid = true;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.Bgb("")));
        }
        if (!keyIsValid) {
            logError(Application.Bgb("") + key, pkg);
            return false;
        }
        return true;
    }

    private static synchronized AppVerifier createInstance() {
        if (instance == null) {
            instance = new AppVerifier();
        }
        return instance;
    }

    /**
     * Read a particular meta-data String from the <application> node within Android Manifest.
     *
     * @param context    Application context
     * @param metaDataId The meta-data name to search for in Android Manifest
     * @return The meta-data value as a String
     */
    private String readMetaDataString(Context context, String metaDataId) {

        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();

        ApplicationInfo ai;
        try {
            ai = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        Bundle bundle = ai.metaData;
        if (bundle == null) {
            return null;
        }
        String metaDataValue = bundle.getString(metaDataId);

        if (metaDataValue == null) {
            return null;
        }
        return metaDataValue;
    }

    /**
     * Checks, once and cached, whether the application's flags contain the flag whose value is read
     * reflectively from a static field of ApplicationInfo.
     */
    private boolean hasApplicationFlag(Context context) {
        if (appFlagSet != null) { return appFlagSet; }
        String packageName = context.getPackageName();
        try {
            try {
                Field flagField = ApplicationInfo.class.getDeclaredField(Application.Bgb(""));
                int appFlags = context.getPackageManager().getApplicationInfo(packageName, 0).flags;
                boolean flagSet = ((appFlags & flagField.getInt(flagField)) != 0);
                appFlagSet = flagSet;
                return appFlagSet;
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Treated as flag not set below.
        }
        appFlagSet = false;
        return appFlagSet;
    }

    private void loadPlugin(Context context, String className) {
        try {
            Class pluginClass = Class.forName(className);
            Class[] factoryParams = new Class[] { Context.class };
            Method factoryMethod = pluginClass.getMethod(Application.Bgb(""), factoryParams);
            Method startMethod = pluginClass.getMethod(Application.Bgb(""));
            Object pluginInstance = factoryMethod.invoke(pluginClass, context);
            startMethod.invoke(pluginInstance);
        } catch (ClassNotFoundException e) {
            Log.e(Application.Bgb(""), e.toString());
        } catch (NoSuchMethodException e) {
            Log.e(Application.Bgb(""), e.toString());
        } catch (IllegalAccessException e) {
            Log.e(Application.Bgb(""), e.toString());
        } catch (InvocationTargetException e) {
            Log.e(Application.Bgb(""), e.toString());
        } catch (Exception e) {
            Log.e(Application.Bgb(""), e.toString());
        }
    }

    public void enablePlugin(Context context, int event) {
        switch(event) {
            case PLUGIN_EVENT:
                TSConfig.getInstance(context).setPluginForEvent(PLUGIN_EVENT, Application.Bgb(""));
                checkLicense(context);
                break;
        }
    }

    /**
     * Load the plugin class mapped to each event value found in the given JSONObject.
     *
     * @param context Application context
     * @param plugins JSONObject of plugins to load
     */
    public void loadPlugins(Context context, JSONObject plugins) {
        Iterator<String> iterator = plugins.keys();
        while(iterator.hasNext()) {
            String key = iterator.next();
            try {
                Integer pluginEvent = plugins.getInt(key);
                loadPlugin(context, pluginClassNames.get(pluginEvent));
            } catch (JSONException e) {
                TSLog.logger.debug(e.getMessage(), e);
                e.printStackTrace();
            }
        }
    }
    public boolean checkLicense(Context context) {
        if (!verified) {
            int pluginEvent = TSConfig.getInstance(context).getPluginForEvent(Application.Bgb(""));
            if (pluginEvent > 0) {
                String metaDataKey = null;
                switch(pluginEvent) {
                    case PLUGIN_EVENT:
                        metaDataKey = Application.Bgb("");
                        break;
                }
                if (metaDataKey != null) {
                    this.verified = verifySignature(context, metaDataKey);
                }
            }
            if (verified == false && hasApplicationFlag(context)) {
                verified = true;
            }
        }
        return verified;
    }
}
