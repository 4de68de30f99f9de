/*
 * Checks that the licence layer refuses the app and shows the refusal as a toast on the main
 * thread. It also checks that the plugin verifier refuses its licence and logs, rather than
 * throws, an unknown plugin name. Toasts are queued to the main looper, so each check of them
 * idles it first.
 */
package com.dorbefen.locationmanager.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.config.SettingsStore;
import com.dorbefen.locationmanager.license2.AppVerifier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void noKeyAndAnyKeyAreRefusedAndShown() {
        // With no meta-data key, initialize shows one toast, and nothing counts as valid,
        // authorized or loaded.
        SettingsStore.initialize(app);
        idleMainLooper();
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(LicenseValidator.isValid(app));
        assertFalse(SettingsStore.isAppAuthorized(app));
        assertFalse(SettingsStore.isLoaded());

        Bundle metaData = new Bundle();
        metaData.putString("", "0123456789abcdef");
        // Installs a meta-data bundle holding a sample key string in the application info that the
        // package manager returns.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        assertFalse(LicenseValidator.isValid(app));
        assertFalse(SettingsStore.isAppAuthorized(app));
        idleMainLooper();
        // The newest toast quotes the new key string, so validation reads the meta-data again on
        // each call instead of reusing the first result.
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("0123456789abcdef"));
    }

    @Test
    public void pluginLicenceIsRefusedAndAnUnknownPluginIsLogged() throws Exception {
        AppVerifier verifier = AppVerifier.getInstance();
        verifier.enablePlugin(app, AppVerifier.PLUGIN_EVENT);
        // Enabling the plugin records it in TSConfig, which then maps the event lookup to
        // PLUGIN_EVENT.
        assertEquals(AppVerifier.PLUGIN_EVENT, TSConfig.getInstance(app).getPluginForEvent(""));
        assertFalse(verifier.checkLicense(app));

        verifier.loadPlugins(app, new JSONObject().put("unknown", 99));
        // An unknown plugin name ends in a logged NullPointerException rather than a thrown one,
        // so the test goes on to this check.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.type == Log.ERROR && log.msg.contains("NullPointerException")));
    }
}
