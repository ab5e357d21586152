/*
 * Shows a web page for native code inside a translucent, borderless dialog whose window is
 * positioned and sized by a frame rectangle. Each view operation is posted to the UI thread
 * through ThreadUtils, and page-start, page-finish, error and link events are reported back to
 * native code tagged with the mObject handle. mShowing holds the requested visibility separately
 * from the dialog, so show or hide requests survive frame changes and a delayed build, and the
 * dialog is shown only when the frame has positive width and height. The embedded web view handles
 * the back key itself: it goes back in history when it can, and otherwise forwards the key to
 * native code on the GL thread.
 */
package com.drarovex.webview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarovex.Lifecycle;
import com.drarovex.activity.VerdeActivity;
import com.drarovex.utils.ThreadUtils;

public class WebViewDialog {
    private final static String TAG = "WebViewDialog";
	private Dialog mDialog;
	private DrarovexWebView mWebView;
	/**
	 * Window position and size in pixels; an empty rect keeps the dialog off screen.
	 */
	private RectF mFrame = new RectF();
	/**
	 * Starts true, so a newly built dialog shows itself as soon as its frame is non-empty.
	 */
	private boolean mShowing = true;
	private Context mCtx;
    /**
     * Handle of the native owner, passed back with every native callback so native code can tell
     * which dialog fired.
     */
    public int mObject;
	
	/**
	 * Native methods
	 */
	private native boolean onLink(final int object, final String url);
	private native void onPageFinished(final int object, final String url);
	private native void onPageStarted(final int object, final String url);
	private native void onReceivedError(final int object, final int errorCode, final String description, final String failingUrl);
	/** JNI methods */
	private static native boolean nativeKeyDown(int keyCode, int metaState, long eventTime, int deviceId);
	private static native boolean nativeKeyUp(int keyCode, int metaState, long eventTime, int deviceId);

	protected WebViewDialog(final Context context, final int object) {
		// An empty RectF gives zero size, so nothing is shown until setFrame supplies a real rect.
		this(context, object, new RectF());
	}

    protected WebViewDialog(final Context context, final int object, final RectF frame) {
    	mCtx = context;
    	mFrame = frame;
    	mObject = object;
    	init();
	}

	/**
	 * Call a static method to create a webview object
	 * @param context
	 * @return
	 */
    public static WebViewDialog create(final Context context, final int object) {
    	return new WebViewDialog(context, object);
    }

    /**
     * Call a static method to create a webview with specific rect
     * @param context
     * @param frame
     * @return
     */
    public static WebViewDialog create(final Context context, final int object, final RectF frame) {
    	return new WebViewDialog(context, object, frame);
    }

    /**
     * Builds the dialog and its web view on the UI thread
     */
	private void init() {
		// The Dialog and WebView are built on the UI thread, so mDialog and mWebView may still be
		// null right after the constructor returns.
		ThreadUtils.runOnUiThread(new Runnable() {
			public void run() {
				mDialog = new Dialog(mCtx, android.R.style.Theme_Translucent_NoTitleBar) {};
		        mWebView = new DrarovexWebView(mCtx);
		        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		        mWebView.getSettings().setJavaScriptEnabled(true);
		        mWebView.setWebChromeClient(new WebChromeClient() {});
		        mWebView.setWebViewClient(new WebViewClient() {
					@Override
		            public void onPageFinished(final WebView view, final String url) {
		                // Each page callback is re-posted through ThreadUtils before native code
		                // is called, and mObject identifies this dialog.
		                ThreadUtils.runOnUiThread(new Runnable() {
		                    public void run() {
		                        view.invalidate();
		                        WebViewDialog.this.onPageFinished(mObject, url);
		                    }
		                });
		            }
					@Override
		            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
		                ThreadUtils.runOnUiThread(new Runnable() {
		                    public void run() {
		                        WebViewDialog.this.onPageStarted(mObject, url);
		                    }
		                });
		            }
					@Override
					public void onReceivedError(final WebView view, final int errorCode, final String description,
		                    final String failingUrl) {
		                ThreadUtils.runOnUiThread(new Runnable() {
		                    public void run() {
		                        WebViewDialog.this.onReceivedError(mObject, errorCode, description, failingUrl);
		                    }
		                });
		            }
					// When native code claims the link, the view loads it itself and false is
					// returned; when native code declines, true is returned and the navigation is
					// cancelled.
					@Override
					public boolean shouldOverrideUrlLoading(final WebView view, String url) {
						boolean isNormalLoad = true;

						if (WebViewDialog.this.onLink(mObject, url)) {
							view.loadUrl(url);
							isNormalLoad = false;
						}

						return isNormalLoad;
					}
		        });
				mDialog.setContentView(mWebView);
				WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
				// Top-left gravity makes x and y offsets from the window's top-left corner; a
				// frame (10, 20, 310, 220) gives x 10, y 20, width 300 and height 200.
				lp.gravity = Gravity.TOP | Gravity.LEFT;
				lp.x = (int)mFrame.left;
				lp.y = (int)mFrame.top;
				lp.width = (int)mFrame.width();
				lp.height = (int)mFrame.height();
				mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
						WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
				// No layout limits lets the window extend past the screen bounds, dimming is
				// turned off, and not-touch-modal lets touches outside the frame reach the window
				// behind.
				mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
						WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
				mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
						WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
				mDialog.getWindow().setAttributes(lp);
				// Honours a show or hide requested before the build finished.
				if (mShowing) {
					show();
				}
			}
		});
    }

	/**
	 * mWebView is used without a null check, so this needs init to have run and destroy not to
	 * have run; reload, goBack, goForward and the setting setters need the same.
	 */
	public void loadRequest(final String request) {
		ThreadUtils.runOnUiThread(new Runnable() {
            public void run() {
            	mWebView.loadUrl(request);
            }
        });
	}

	public void loadHTMLString(final String data, final String baseURL) {
		ThreadUtils.runOnUiThread(new Runnable() {
            public void run() {
            	// The page is decoded as UTF-8 HTML, relative links resolve against baseURL, and
            	// the history URL is null.
            	mWebView.loadDataWithBaseURL(baseURL, data, "text/html", "utf-8", null);
            }
        });
	}

	public String evaluateJavascriptString(final String script) {
		ThreadUtils.runOnUiThread(new Runnable() {
            public void run() {
            	mWebView.loadUrl("javascript:" + script);
            }
        });

		// loadUrl gives no result back, so nothing can be returned to the caller
		Log.d(TAG, "evaluating javascript in WebViewDialog does not return value");
		return null;
	}

    /**
     * Only the Java-side field is tested here; dismiss checks it again on the UI thread.
     */
    public void cancel() {
    	if (null != mDialog) {
    		dismiss();
    	}
    }

	/**
	 * Null-checked, so it is harmless after destroy.
	 */
	public void stopLoading() {
		ThreadUtils.runOnUiThread(new Runnable() {
			public void run() {
		        if (null != mWebView) {
		        	mWebView.stopLoading();
		        }
			}
		});
	}

	public void reload() {
		ThreadUtils.runOnUiThread(new Runnable() {
			public void run() {
		        mWebView.reload();
			}
		});
	}

	public void goBack() {
		ThreadUtils.runOnUiThread(new Runnable() {
			public void run() {
		        mWebView.goBack();
			}
		});
	}

	public void goForward() {
		ThreadUtils.runOnUiThread(new Runnable() {
			public void run() {
				mWebView.goForward();
			}
		});
	}

    /**
     * A second queued dismiss, or one after destroy, finds mDialog already cleared and does nothing.
     */
    private void dismiss() {
		ThreadUtils.runOnUiThread(new Runnable() {
			public void run() {
		    	if (null != mDialog) {
		    		mDialog.dismiss();
		    		mDialog = null;
		    	}
			}
		});
    }

	/**
	 * Releases the web view and the dialog; most other methods are unusable afterwards.
	 */
	public void destroy() {
		ThreadUtils.runOnUiThread(new Runnable() {
			public void run() {
		    	if (null != mWebView) {
		    		mWebView.destroy();
		    		mWebView = null;
		    	}

		    	if (null != mDialog) {
		    		mDialog.cancel();
		    		mDialog = null;
		    	}
			}
		});
	}

	/**
	 * Synchronized with hide so mShowing and the scheduling decision change together. Example: a
	 * frame with left 100 and right 100 has zero width and is not shown, but mShowing stays true
	 * so a later non-empty setFrame shows it.
	 */
	public synchronized void show() {
		mShowing = true;
        if (null != mDialog && !(mFrame.left >= mFrame.right || mFrame.top >= mFrame.bottom)) {
            ThreadUtils.runOnUiThread(new Runnable() {
                public void run() {
                    mDialog.show();
                }
            });
        }
	}

	/**
	 * mShowing is cleared even when the dialog does not exist yet, so init will not show it later.
	 */
	public synchronized void hide() {
		mShowing = false;
		if (null != mDialog) {
			ThreadUtils.runOnUiThread(new Runnable() {
                public void run() {
                    mDialog.hide();
                }
            });
		}
	}

	/**
	 * Maps the hidden flag onto hide or show, keeping mShowing in step.
	 */
	public void setHidden(final boolean hidden) {
		if (hidden) {
			hide();
		} else {
			show();
		}
	}

	public void setLoadWithOverviewMode(final boolean overviewMode) {
		ThreadUtils.runOnUiThread(new Runnable() {
            public void run() {
				mWebView.getSettings().setLoadWithOverviewMode(overviewMode);
            }
        });
	}

	public void setUseWideViewPort(final boolean useWideViewPort) {
		ThreadUtils.runOnUiThread(new Runnable() {
            public void run() {
				mWebView.getSettings().setUseWideViewPort(useWideViewPort);
            }
        });
	}

	/**
	 * mFrame is stored before posting, so the UI-thread task applies the newest frame.
	 */
	public void setFrame(final RectF frame) {
		mFrame = frame;
		ThreadUtils.runOnUiThread(new Runnable() {
            public void run() {
            	if (null != mDialog) {
	    			if (mFrame.left >= mFrame.right ||
	    			    mFrame.top >= mFrame.bottom) {
	    				mDialog.hide();
	    			}
	    			WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();
	    			params.x = (int)mFrame.left;
	    			params.y = (int)mFrame.top;
	    			params.width = (int)mFrame.width();
	    			params.height = (int)mFrame.height();
	    			mDialog.getWindow().setAttributes(params);
	    			if (mShowing) {
	    				show();
	    			}
            	}
            }
        });
	}

	/**
	 * Null-checked, so it does nothing before init or after destroy.
	 */
	public void setBackgroundColor(final int color) {
		ThreadUtils.runOnUiThread(new Runnable() {
			public void run() {
		        if (null != mWebView) {
		        	 mWebView.setBackgroundColor(color);
				}
			}
		});
	}

	/**
	 * WebView subclass that takes over back-key handling and reports its window focus to the app
	 * lifecycle.
	 */
	private class DrarovexWebView extends WebView {

		public DrarovexWebView(Context context) {
			super(context);
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event)
		{
			boolean wasConsumed = true;
			// Back is always consumed. With history nothing happens on key down because goBack
			// runs on key up; otherwise the key goes to native code.
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				if (canGoBack())
				{
					// going back to the previous page happens on key up
					wasConsumed = true;
				}
				else
				{
					// we can't go back to the previous page, the WebViewDialog should be removed
					final int modifierState = event.isAltPressed() ? 1 : 0;
					final long eventTime = event.getEventTime();
					final int deviceId = event.getDeviceId();
					// Native key handling runs on the GL thread, not the UI thread that delivered
					// the event.
					ThreadUtils.runOnGlThread(new Runnable() {
						public void run() {
							nativeKeyDown(keyCode, modifierState, eventTime, deviceId);
						}
					});
					wasConsumed = true;
				}
			}
			else
			{
				wasConsumed = super.onKeyDown(keyCode, event);
			}
			return wasConsumed;
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event)
		{
			boolean wasConsumed = true;
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				// Matches onKeyDown: with history the page goes back, otherwise the key up is
				// forwarded to native code.
				if (canGoBack())
				{
					//we can go back in the current page
					goBack();
				}
				else
				{
					// we can't go back to the previous page, the WebViewDialog should be removed
					final int modifierState = event.isAltPressed() ? 1 : 0;
					final long eventTime = event.getEventTime();
					final int deviceId = event.getDeviceId();
					ThreadUtils.runOnGlThread(new Runnable() {
						public void run() {
							nativeKeyUp(keyCode, modifierState, eventTime, deviceId);
						}
					});
				}
				wasConsumed = true;
			}
			else
			{
				wasConsumed = super.onKeyUp(keyCode, event);
			}
			return wasConsumed;
		}

		@Override
		public void onWindowFocusChanged(final boolean hasWindowFocus)
		{
			super.onWindowFocusChanged(hasWindowFocus);

			// Focus changes of the dialog's window are reported to Lifecycle as focus changes of
			// the main activity.
			Lifecycle.onActivityWindowFocusChanged(VerdeActivity.getActivity(), hasWindowFocus);
		}
	}
}
