/*
 * Stand-in for the native game engine, which is not in this repo and is not rebuilt. Under
 * Robolectric these shadows take the calls that the app's Java classes make to their native
 * methods, in place of the engine's JNI side: each call is recorded in order (name and arguments,
 * bytes as received) and logged. The natives that answer a boolean answer with one setting,
 * false unless a caller sets it. Natives not shadowed here run as no-ops.
 */
package com.drarovex.engine;

import android.util.Log;

import com.drarovex.BK2VerdeOutputStream;
import com.drarovex.BK2VerdeResponseHandler;
import com.drarovex.media.BK2AndroidAudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NativeEngine {

    private static final String TAG = "NativeEngine";

    private static final List<Call> sCalls = new ArrayList<Call>();
    private static volatile boolean sAnswer = false;

    /** One call that reached the engine; a byte[] argument holds the bytes as received. */
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder(name).append('(');
            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                text.append(i > 0 ? ", " : "").append(arg instanceof byte[] ? new String((byte[]) arg) : arg);
            }
            return text.append(')').toString();
        }
    }

    /** What the boolean natives answer from now on. */
    public static void setAnswer(boolean answer) {
        sAnswer = answer;
    }

    /** The calls recorded so far, oldest first. */
    public static synchronized List<Call> calls() {
        return new ArrayList<Call>(sCalls);
    }

    public static synchronized void reset() {
        sCalls.clear();
        sAnswer = false;
    }

    private static boolean record(String name, Object... args) {
        Call call = new Call(name, args);
        synchronized (NativeEngine.class) {
            sCalls.add(call);
        }
        Log.d(TAG, call.toString());
        return sAnswer;
    }

    @Implements(BK2VerdeResponseHandler.class)
    public static class ResponseHandler {
        @Implementation
        protected static void nativeStatus(long delegate, int statusCode, String reasonPhrase) {
            record("nativeStatus", delegate, statusCode, reasonPhrase);
        }

        @Implementation
        protected static void nativeAddHeader(long delegate, String name, String value) {
            record("nativeAddHeader", delegate, name, value);
        }
    }

    @Implements(BK2VerdeOutputStream.class)
    public static class OutputStream {
        @Implementation
        protected static void nativeError(long delegate, String reason) {
            record("nativeError", delegate, reason);
        }

        @Implementation
        protected static void nativeWrite(long delegate, byte[] data, int offset, int count) {
            record("nativeWrite", delegate, Arrays.copyOfRange(data, offset, offset + count));
        }

        @Implementation
        protected static void nativeFlush(long delegate) {
            record("nativeFlush", delegate);
        }

        @Implementation
        protected static void nativeClose(long delegate) {
            record("nativeClose", delegate);
        }
    }

    @Implements(BK2AndroidAudioManager.class)
    public static class AudioManager {
        @Implementation
        protected void audioFocusChange(int focusChange) {
            record("audioFocusChange", focusChange);
        }

        @Implementation
        protected void suspendAudio() {
            record("suspendAudio");
        }

        @Implementation
        protected void resumeAudio() {
            record("resumeAudio");
        }
    }

    @Implements(com.drarovex.webview.WebViewDialog.class)
    public static class WebViewDialog {
        @Implementation
        protected boolean onLink(int object, String url) {
            return record("onLink", object, url);
        }

        @Implementation
        protected void onPageFinished(int object, String url) {
            record("onPageFinished", object, url);
        }

        @Implementation
        protected void onPageStarted(int object, String url) {
            record("onPageStarted", object, url);
        }

        @Implementation
        protected void onReceivedError(int object, int errorCode, String description, String failingUrl) {
            record("onReceivedError", object, errorCode, description, failingUrl);
        }

        @Implementation
        protected static boolean nativeKeyDown(int keyCode, int metaState, long eventTime, int deviceId) {
            return record("nativeKeyDown", keyCode, metaState, eventTime, deviceId);
        }

        @Implementation
        protected static boolean nativeKeyUp(int keyCode, int metaState, long eventTime, int deviceId) {
            return record("nativeKeyUp", keyCode, metaState, eventTime, deviceId);
        }
    }
}
