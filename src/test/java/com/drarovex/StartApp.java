package com.drarovex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.drarovex.activity.VerdeActivity;
import com.drarovex.media.AudioManagerService;
import com.drarovex.utils.ThreadUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app under Robolectric, doing the host's part and no more; not part of the default
 * test run. Run: mvn -q test -Dtest=StartApp [-Denv=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Sends Robolectric's log output to the console.
        ShadowLog.stream = System.out;
        String env = System.getProperty("env");
        // An unset or empty -Denv launches without an environment file.
        launch(env == null || env.isEmpty() ? null : new File(env));
        AudioManager audioManager = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // Shows whether the launch got as far as asking for audio focus.
        System.out.println("audio focus requested: " + (shadowOf(audioManager).getLastAudioFocusRequest() != null));
        // gives the debug server's launch thread time to report
        Thread.sleep(1000);
    }

    /**
     * Launches VerdeActivity as a new process would, with the launch environment from the given
     * file, if any, and lets the main looper and the GL thread run.
     */
    public static ActivityController<VerdeActivity> launch(File environment) throws Exception {
        // a new process starts without the singletons of an earlier launch in this JVM
        BK2SocialShareManager.instance = null;
        // Both singletons must be cleared before the activity is built, since its onCreate creates
        // them again.
        ReflectionHelpers.setStaticField(com.drarovex.media.BK2AndroidAudioManager.class, "instance", null);

        // Robolectric doesn't create bound services itself
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, AudioManagerService.class);
        // Binding AudioManagerService then hands this binder to the app's service connection.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioManagerService.class),
                Robolectric.setupService(AudioManagerService.class).onBind(intent));

        // The file is copied to the path VerdeActivity reads. REPLACE_EXISTING overwrites a file
        // left by an earlier launch.
        if (environment != null) {
            Files.copy(environment.toPath(), new File(app.getFilesDir(), "environment").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        ActivityController<VerdeActivity> controller = Robolectric.buildActivity(VerdeActivity.class)
                .create().start().resume().visible().windowFocusChanged(true);
        settle();
        return controller;
    }

    /** Lets the main looper and then the GL thread run what they were given. */
    public static void settle() throws InterruptedException {
        // The main looper runs first because main-thread work may queue GL work. The latch then
        // fires only after everything queued before it on the single GL thread. A last idle runs
        // whatever the GL work posted back.
        shadowOf(Looper.getMainLooper()).idle();
        final CountDownLatch done = new CountDownLatch(1);
        ThreadUtils.runOnGlThread(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        // Waits at most 5 s. The result is ignored, so a stuck GL thread does not fail the wait
        // here.
        done.await(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
