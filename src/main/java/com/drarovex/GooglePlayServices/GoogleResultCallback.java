package com.drarovex.GooglePlayServices;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

/**
 * Callback wrapper for Google Play Services Result Callback
 */
public class GoogleResultCallback implements ResultCallback
{
	/**
	 * The result is handed to native code as is, with no status check here.
	 */
	@Override
	public native void onResult(Result result);
}
