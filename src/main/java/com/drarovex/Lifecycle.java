package com.drarovex;

import android.app.Activity;

import com.drarovex.media.BK2AndroidAudioManager;
import com.drarovex.utils.ThreadUtils;

/**
 * Window focus is the app's active state: gaining it resumes the audio and losing it suspends it,
 * on the GL thread.
 */
public class Lifecycle {

    /**
     * The audio manager is looked up on the calling thread, but resume and suspend run later on
     * the GL thread, in the order the focus changes arrived.
     */
    public static void onActivityWindowFocusChanged(Activity activity, final boolean hasFocus) {
        final BK2AndroidAudioManager audioManager = BK2AndroidAudioManager.getInstance(activity);
        ThreadUtils.runOnGlThread(new Runnable() {
            public void run() {
                if (hasFocus) {
                    audioManager.lifecycleResume();
                } else {
                    audioManager.lifecycleSuspend();
                }
            }
        });
    }
}
