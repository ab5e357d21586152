/*
 * Launches the app as a new process would and checks what onCreate and onResume set up. It then
 * checks that window focus changes reach native audio in order.
 */
package com.drarovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;

import com.drarovex.activity.VerdeActivity;
import com.drarovex.app.VerdeApplication;
import com.drarovex.engine.NativeEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchSetsUpTheAppAndFocusDrivesNativeAudio() throws Exception {
        ActivityController<VerdeActivity> controller = StartApp.launch(null);
        VerdeActivity activity = controller.get();

        // Both statics hold the live objects and sharing works through the singleton. Exactly one
        // service is bound, and focus was already requested by the resume queued on the GL thread.
        assertSame(RuntimeEnvironment.getApplication(), VerdeApplication.getApplication());
        assertSame(activity, VerdeActivity.getActivity());
        BK2SocialShareManager.getInstance().sendShareWithSocialNetworks();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        AudioManager audioManager = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        assertNotNull(shadowOf(audioManager).getLastAudioFocusRequest());

        // Cleared so only the calls from the two focus changes remain.
        NativeEngine.reset();
        controller.windowFocusChanged(false);
        // Each settle drains the GL thread, where Lifecycle queues the suspend and the resume,
        // before the next step or the check.
        StartApp.settle();
        controller.windowFocusChanged(true);
        StartApp.settle();
        assertEquals("[suspendAudio(), resumeAudio()]", NativeEngine.calls().toString());
    }
}
