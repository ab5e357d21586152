/*
 * Bridges native audio code and the Android AudioManager through a lazily created singleton. The
 * constructor binds AudioManagerService asynchronously, and every focus request or release first
 * polls until that binding arrives or times out. A category string picked from a fixed map decides
 * whether focus is requested or abandoned. Focus changes from the service come back through a
 * listener that calls native audioFocusChange on the singleton, while lifecycleSuspend and
 * lifecycleResume drive native suspendAudio and resumeAudio. Device sample rate and buffer size
 * are read from AudioManager properties, with fixed defaults on older systems.
 */
package com.drarovex.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides a Java bridge to Android AudioManager
 * 
 */
public class BK2AndroidAudioManager 
{
  private static final String TAG = "BK2AndroidAudioManager";
  
  private AudioManager mAM = null;
  private Context mContext = null;
  /**
   * Written by the service-connection callbacks and polled by waitOnConnection, so it is volatile
   * to keep the write visible to the polling thread.
   */
  private volatile AudioManagerService audioManagerService = null;
  /**
   * Once true it stays true, and later waitOnConnection calls stop polling straight away.
   */
  private volatile boolean audioManagerServiceFailed = false;
  
  /**
   * Also used by the focus listener, so focus callbacks are dropped until getInstance has created
   * it.
   */
  private static BK2AndroidAudioManager instance = null;

  /**
   * A snapshot of AudioManager.isMusicActive taken on create and resume, not a live value.
   */
  private boolean mIsOtherMusicActive = false;
  private boolean mActive = false;

  /**
   * Categories are plain ints; mCategoryMap ties each one to its session category name.
   */
  static final int AUDIO_SESSION_CATEGORY_AMBIENT = 1;
  static final int AUDIO_SESSION_CATEGORY_SOLOAMBIENT = 2;
  static final int AUDIO_SESSION_CATEGORY_PLAYBACK = 3;
  static final int AUDIO_SESSION_CATEGORY_RECORD = 4;
  static final int AUDIO_SESSION_CATEGORY_PLAYANDRECORD = 5;			
  static final int AUDIO_SESSION_CATEGORY_AUDIOPROCESSING = 6;
  static final int AUDIO_SESSION_CATEGORY_MULTIROUTE = 7;
  
  /**
   * Starts as solo ambient, so onResume requests focus until setCategory chooses another category.
   */
  private int mCategory = AUDIO_SESSION_CATEGORY_SOLOAMBIENT;
  
  /**
   * When true, lifecycleSuspend silences native audio whatever the category; setBackgroundAudio
   * changes it.
   */
  private boolean mSilenceOnSuspend = true;
  
  Map<String, Integer> mCategoryMap = null;
  
  /**
   * Native methods
   */
  public native void audioFocusChange(int focusChange);
  public native void suspendAudio();
  public native void resumeAudio();
  
  /**
   * Forwards to the singleton rather than to this object, so only the instance made by getInstance
   * receives focus changes.
   */
  private AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() 
  {
      public void onAudioFocusChange(int focusChange) 
      {
    	  if(instance != null)
    	  {
    		  instance.audioFocusChange(focusChange);
    	  }
      }
  };
  
	private ServiceConnection mConnection = new ServiceConnection() {

		// The listener is attached here because the service object does not exist until the
		// binding completes.
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to AudioManagerService: cast the IBinder to get the service
			// instance and register the focus listener
            AudioManagerService.AudioManagerServiceBinder binder = (AudioManagerService.AudioManagerServiceBinder) service;
            audioManagerService = binder.getService();
            audioManagerService.setListener(afChangeListener);
		}

		public void onServiceDisconnected(ComponentName arg0) {
			// The connection with the service has been lost
			audioManagerService = null;
		}
	};
  
  /**
   * The first call's context is kept for the process; later contexts are ignored.
   */
  public static BK2AndroidAudioManager getInstance(Context context)
  {
	  if (null == instance)
	  {
		  instance = new BK2AndroidAudioManager(context);
	  }
	  
	  return instance;
  }

  
  /**
   * bindService only starts the binding, so audioManagerService stays null until
   * onServiceConnected runs.
   */
  public BK2AndroidAudioManager(Context context)
  {
	  mContext = context;
	  mAM = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
	  
	  // Initialize connection to AudioManagerService
	  mContext.bindService(new Intent(mContext, AudioManagerService.class), mConnection,
              Context.BIND_AUTO_CREATE);

	  mCategoryMap = new HashMap<String, Integer>();

	  mCategoryMap.put("AVAudioSessionCategoryAmbient", AUDIO_SESSION_CATEGORY_AMBIENT);
	  mCategoryMap.put("AVAudioSessionCategorySoloAmbient", AUDIO_SESSION_CATEGORY_SOLOAMBIENT);
	  mCategoryMap.put("AVAudioSessionCategoryPlayback", AUDIO_SESSION_CATEGORY_PLAYBACK);
	  mCategoryMap.put("AVAudioSessionCategoryRecord", AUDIO_SESSION_CATEGORY_RECORD);
	  mCategoryMap.put("AVAudioSessionCategoryPlayAndRecord", AUDIO_SESSION_CATEGORY_PLAYANDRECORD);
	  mCategoryMap.put("AVAudioSessionCategoryAudioProcessing", AUDIO_SESSION_CATEGORY_AUDIOPROCESSING);
	  mCategoryMap.put("AVAudioSessionCategoryMultiRoute", AUDIO_SESSION_CATEGORY_MULTIROUTE);
  }

  public void updateOtherMusicState()
  {
    mIsOtherMusicActive = mAM.isMusicActive();
  }
  
  public void onCreate() 
  {
	  updateOtherMusicState();
  }
  
  public void onResume()
  {
	  updateOtherMusicState();
	  if (mCategory == AUDIO_SESSION_CATEGORY_SOLOAMBIENT)
	  {
		  requestAudioFocusPermanent();
	  }
  }
  
  public float getNativeSampleRate() {

  	String sampleRateStr = null;
    
    // The output properties exist from API 17 on, so older devices get the defaults below.
    if (Build.VERSION.SDK_INT > 16)
    {
    	sampleRateStr = mAM.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
    }
    
		// Falls back to 44100 Hz when the property is missing or the platform is too old.
		return sampleRateStr != null ? Float.parseFloat(sampleRateStr) : 44100f;
  }

  public int getNativeFramesPerBuffer() {

  	String framesPerBuffer = null;
    
    if (Build.VERSION.SDK_INT > 16)
    {
    	framesPerBuffer = mAM.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
    }
    
		// Falls back to 1024 frames per buffer.
		return framesPerBuffer!= null ? Integer.parseInt(framesPerBuffer) : 1024;
  }
  
  private void waitOnConnection(){
	  final int max_attempts = 400;
	  // attempts is pre-decremented before each check, so at most 399 sleeps of 5 ms happen, about
	  // 2 seconds, before attempts reaches 0 and counts as a timeout.
	  int attempts = max_attempts;
	  int wait = 5;

	  // wait for audio manager service connected for maximum max_attempts * wait (ms)
	  while(--attempts > 0 && audioManagerServiceFailed == false && audioManagerService == null){
		  try{
			  Thread.sleep(wait);
		  } catch (InterruptedException e) {}
	  }

	  // on timeout or earlier failure, stay in the failed state so later calls don't wait again
	  if(attempts == 0 || audioManagerServiceFailed){
		  audioManagerServiceFailed = true;
		  Log.e(TAG, "Failed waiting for AudioManagerService!");
	  } else {
		  Log.e(TAG, "audioManagerService success with remaining attempts:" + attempts);
	  }

  }

  public boolean isMusicActive()
  {
	  return mIsOtherMusicActive;
  }
  
  /**
   * Only records the flag and always reports success.
   */
  public boolean setActive(boolean active)
  {
	  mActive = active;
	  return true;
  }
  
  /**
   * options is ignored; this behaves exactly like the one-argument form.
   */
  public boolean setActive(boolean active, int options)
  {
	  mActive = active;
	  return true;
  }
  
  /**
   * Example: "AVAudioSessionCategoryAmbient" maps to 1 and abandons focus, while
   * "AVAudioSessionCategoryPlayback" maps to 3 and requests it. Any name not in the map is logged,
   * leaves the category unchanged and returns false.
   */
  public boolean setCategory(String category)
  {
	  boolean result = false;
	  
	  if (mCategoryMap.containsKey(category) == true)
	  {
		  result = true;
		  
		  mCategory = mCategoryMap.get(category).intValue();
		  
		  /**
		   * Ambient category -> abandon focus, otherwise request it
		   */
		  if (mCategory == AUDIO_SESSION_CATEGORY_AMBIENT)
		  {
			  abandonAudioFocus();
		  }
		  else
		  {
			  requestAudioFocusPermanent();
		  }
	  }
	  else
	  {
		  Log.e(TAG, "category not found:" + category);
	  }
	  
	  return result;
  }
  
  /**
   * Does the device have a microphone
   * @return	true if device has any sort of microphone
   */
  public boolean isInputAvailable()
  {
	  return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
  }
  
  /**
   * May block for about 2 seconds on the first call while the binding is awaited, and returns
   * false if the service is still not bound.
   */
  public boolean requestAudioFocusPermanent(){
	  boolean result = false;

	  waitOnConnection();

	  if(audioManagerService != null){
		  result = audioManagerService.requestAudioFocusPermanent();
	  }

	  return result;
  }
  
  /**
   * Does nothing when the service never bound.
   */
  public void abandonAudioFocus(){
	  waitOnConnection();

	  if(audioManagerService != null){
		  audioManagerService.abandonAudioFocus();
	  }
  }

  /**
   * Focus is always released. Native audio is suspended for both ambient categories, and for other
   * categories unless background audio was enabled.
   */
  public void lifecycleSuspend() {
	  abandonAudioFocus();
	  if(mCategory == AUDIO_SESSION_CATEGORY_AMBIENT || mCategory == AUDIO_SESSION_CATEGORY_SOLOAMBIENT || mSilenceOnSuspend) {
		  suspendAudio();
	  }
  }

  public void lifecycleResume() {
	  resumeAudio();
  }

  /**
   * Passing true lets non-ambient categories keep playing through lifecycleSuspend; false restores
   * the default silencing.
   */
  public void setBackgroundAudio(boolean continueBackgroundAudio)
  {
	  if (continueBackgroundAudio) {
		  mSilenceOnSuspend = false;
	  } else {
		  mSilenceOnSuspend = true;
	  }
  }
}
