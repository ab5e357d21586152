/*
 * Lends its own instance to a client in the same process through the binder. The client sets the
 * focus listener, then requests or abandons music-stream focus through the system AudioManager.
 */
package com.drarovex.media;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound service that holds the app's audio focus for BK2AndroidAudioManager.
 */
public class AudioManagerService extends Service {

    private final IBinder mBinder = new AudioManagerServiceBinder();
    private AudioManager.OnAudioFocusChangeListener mListener = null;

    public class AudioManagerServiceBinder extends Binder {
        public AudioManagerService getService() {
            return AudioManagerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Set this before requesting focus, because the same listener object goes to both the request
     * and the abandon. The AudioManager matches an abandon to its request by that listener.
     */
    public void setListener(AudioManager.OnAudioFocusChangeListener listener) {
        mListener = listener;
    }

    /**
     * Asks for lasting focus on the music stream; true when it is granted.
     */
    public boolean requestAudioFocusPermanent() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        return am.requestAudioFocus(mListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void abandonAudioFocus() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(mListener);
    }
}
