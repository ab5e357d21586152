/*
 * Checks how BK2AndroidAudioManager maps session category names to audio focus and when a
 * lifecycle suspend reaches native. It also covers how focus changes are forwarded and the
 * fallback output properties.
 */
package com.drarovex.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;

import com.drarovex.StartApp;
import com.drarovex.activity.VerdeActivity;
import com.drarovex.engine.NativeEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    private BK2AndroidAudioManager audio;
    private ShadowAudioManager focus;

    @Before
    public void launch() throws Exception {
        VerdeActivity activity = StartApp.launch(null).get();
        audio = BK2AndroidAudioManager.getInstance(activity);
        focus = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AudioManager.class));
        // Cleared after launch so each test sees only its own native calls.
        NativeEngine.reset();
    }

    @Test
    public void categoriesTakeOrGiveUpFocus() {
        assertTrue(audio.setCategory("AVAudioSessionCategoryPlayback"));
        ShadowAudioManager.AudioFocusRequest playback = focus.getLastAudioFocusRequest();
        // Playback asks for lasting focus on the music stream.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, playback.durationHint);
        assertEquals(AudioManager.STREAM_MUSIC, playback.streamType);

        assertTrue(audio.setCategory("AVAudioSessionCategoryAmbient"));
        // Ambient gives up focus with the same listener, and a later onResume requests none.
        assertSame(playback.listener, focus.getLastAbandonedAudioFocusListener());
        audio.onResume();
        assertSame(playback, focus.getLastAudioFocusRequest());

        // An unknown category name is refused.
        assertFalse(audio.setCategory("AVAudioSessionCategoryLoud"));
        audio.setBackgroundAudio(true);
        // Ambient is suspended even with background audio on.
        audio.lifecycleSuspend();
        assertEquals("[suspendAudio()]", NativeEngine.calls().toString());

        assertTrue(audio.setCategory("AVAudioSessionCategorySoloAmbient"));
        ShadowAudioManager.AudioFocusRequest soloAmbient = focus.getLastAudioFocusRequest();
        assertNotSame(playback, soloAmbient);
        // SoloAmbient takes focus again, and onResume then makes yet another request.
        audio.onResume();
        assertNotSame(soloAmbient, focus.getLastAudioFocusRequest());
    }

    @Test
    public void backgroundAudioKeepsOtherCategoriesPlaying() {
        audio.setCategory("AVAudioSessionCategoryPlayback");
        audio.setBackgroundAudio(true);
        // With background audio on, Playback keeps playing: the suspend sends nothing to native
        // until the flag is cleared.
        audio.lifecycleSuspend();
        assertEquals("[]", NativeEngine.calls().toString());
        audio.setBackgroundAudio(false);
        audio.lifecycleSuspend();
        assertEquals("[suspendAudio()]", NativeEngine.calls().toString());
    }

    @Test
    public void focusChangeFromAudioManagerReachesNative() {
        audio.setCategory("AVAudioSessionCategoryPlayback");
        // The listener given with the request forwards the change value unchanged, here
        // AUDIOFOCUS_LOSS, which is -1.
        focus.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals("[audioFocusChange(-1)]", NativeEngine.calls().toString());
    }

    @Test
    public void outputPropertiesFallBackWhenAudioManagerGivesNone() {
        // The Robolectric AudioManager reports no output properties, so these are the defaults:
        // 44100 Hz and 1024 frames.
        assertEquals(44100f, audio.getNativeSampleRate(), 0f);
        assertEquals(1024, audio.getNativeFramesPerBuffer());
    }
}
