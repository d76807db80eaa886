/*
 * Plays bundled asset sounds for the page and keeps at most one MediaPlayer live. Each play
 * releases the previous player before preparing a new one, and stop releases whatever is playing.
 */
package com.lanrador.choicescript;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.IOException;

/**
 * Exposed to the page as "androidSound": plays a sound file of the bundled assets, one at a time.
 */
public class SoundPlayer {
    private final String LOG_TAG = this.getClass().getName();
    private final Activity activity;
    /**
     * Null when nothing is playing. It is set only after a sound has actually started.
     */
    MediaPlayer mediaPlayer;

    public SoundPlayer(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public synchronized void play(String assetPath) {
        stop();
        MediaPlayer player = new MediaPlayer();
        try (AssetFileDescriptor file = activity.getAssets().openFd(assetPath)) {
            player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            player.prepare();
            player.start();
            mediaPlayer = player;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Couldn't play " + assetPath, e);
            // On failure the new player is released and mediaPlayer stays null, since stop already
            // cleared it.
            player.release();
        }
    }

    @JavascriptInterface
    public synchronized void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
