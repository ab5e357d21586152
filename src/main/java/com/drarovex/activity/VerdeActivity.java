package com.drarovex.activity;

import android.app.Activity;
import android.os.Bundle;

import com.drarovex.AppEnvironment;
import com.drarovex.BK2SocialShareManager;
import com.drarovex.Lifecycle;
import com.drarovex.media.BK2AndroidAudioManager;
import com.drarovex.utils.ThreadUtils;
import com.drarovex.verde.DebuggerSupport;

import java.io.File;

/**
 * The launcher Activity: sets up the Java side that native code calls and reads the launch
 * environment that a launch tool leaves in the files folder.
 */
public class VerdeActivity extends Activity {

    /**
     * Set in each onCreate and never cleared here, so it holds the latest created Activity and is
     * null before the first one.
     */
    private static VerdeActivity sActivity = null;

    public static VerdeActivity getActivity() {
        return sActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;

        // the instance native code gets through BK2SocialShareManager.getInstance()
        new BK2SocialShareManager(this);
        BK2AndroidAudioManager.getInstance(this).onCreate();

        // Reading the file also deletes it, so a launch environment applies to one launch only. An
        // unset DEBUGGER_PORT reads as 0.
        AppEnvironment environment = new AppEnvironment(new File(getFilesDir(), "environment"));
        String debuggerPath = environment.get(AppEnvironment.DEBUGGER_PATH);
        if (debuggerPath != null) {
            DebuggerSupport.startGdbServer(debuggerPath, environment.getInt(AppEnvironment.DEBUGGER_PORT));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume waits for the audio service connection, which arrives on the main thread
        final BK2AndroidAudioManager audioManager = BK2AndroidAudioManager.getInstance(this);
        ThreadUtils.runOnGlThread(new Runnable() {
            public void run() {
                audioManager.onResume();
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Window focus, not onResume or onPause, is what suspends and resumes native audio.
        Lifecycle.onActivityWindowFocusChanged(this, hasFocus);
    }
}
