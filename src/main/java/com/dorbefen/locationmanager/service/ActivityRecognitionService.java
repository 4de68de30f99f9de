package com.dorbefen.locationmanager.service;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in: detecting the activity belongs to the device's activity-recognition service, which is
 * not here. Until it reports one, the last detected activity is "unknown" with confidence 100.
 */
public class ActivityRecognitionService {
    private static String lastType = "unknown";
    private static int lastConfidence = 100;

    /**
     * Builds a new object on each call, so a caller can change its copy without affecting the next
     * one; TSLocation stores it as activity.
     */
    public static synchronized JSONObject getLastActivity() {
        JSONObject activity = new JSONObject();
        try {
            activity.put("type", lastType);
            activity.put("confidence", lastConfidence);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
        return activity;
    }
}
