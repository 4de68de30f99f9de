/*
 * Plays a sound given as a URI string, but only when TSConfig's debug is on and the string is not
 * empty. Each call makes its own MediaPlayer and releases it when playback completes.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.dorbefen.locationmanager.adapter.TSConfig;

/**
 * Plays the debug sounds of events while TSConfig's debug is on.
 */
public class TSMediaPlayer {
    private static TSMediaPlayer instance;

    public static synchronized TSMediaPlayer getInstance() {
        if (instance == null) {
            instance = new TSMediaPlayer();
        }
        return instance;
    }

    public void debug(Context context, String sound) {
        if (!TSConfig.getInstance(context).getDebug() || sound.isEmpty()) return;
        MediaPlayer player = MediaPlayer.create(context, Uri.parse(sound));
        // create answers null when the URI cannot be prepared. The failure is logged and nothing
        // plays.
        if (player == null) {
            TSLog.logger.warn(TSLog.warn("Cannot play sound " + sound));
            return;
        }
        // Without release on completion the player's resources would stay held, since nothing else
        // keeps a reference to it.
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
    }
}
