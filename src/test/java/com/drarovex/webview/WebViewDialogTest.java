/*
 * Builds WebViewDialog on a launched activity and checks where its window sits and that hide and
 * cancel called from the GL thread take effect. It also checks that page events, link choices and
 * the back key reach native with the dialog's id.
 */
package com.drarovex.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarovex.StartApp;
import com.drarovex.activity.VerdeActivity;
import com.drarovex.engine.NativeEngine;
import com.drarovex.utils.ThreadUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebViewDialogTest {

    private VerdeActivity activity;

    @Before
    public void launch() throws Exception {
        activity = StartApp.launch(null).get();
        NativeEngine.reset();
    }

    private static WebView webView(Dialog dialog) {
        // The WebView is the first child of the dialog's content view.
        return (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void dialogShowsAtItsFrameOnlyOnceTheFrameHasASize() {
        // A frame with left 10, top 20, right 110 and bottom 220 gives window x 10, y 20, width
        // 110 - 10 = 100 and height 220 - 20 = 200.
        WebViewDialog.create(activity, 7, new RectF(10, 20, 110, 220));
        Dialog framed = ShadowDialog.getLatestDialog();
        assertTrue(framed.isShowing());
        WindowManager.LayoutParams frame = framed.getWindow().getAttributes();
        assertEquals(10, frame.x);
        assertEquals(20, frame.y);
        assertEquals(100, frame.width);
        assertEquals(200, frame.height);

        WebViewDialog empty = WebViewDialog.create(activity, 8);
        Dialog hidden = ReflectionHelpers.getField(empty, "mDialog");
        // Made without a frame, the dialog stays hidden until setFrame with a non-empty rect shows
        // it.
        assertFalse(hidden.isShowing());
        empty.setFrame(new RectF(0, 0, 50, 50));
        assertTrue(hidden.isShowing());
    }

    @Test
    public void hideBeforeTheDialogIsBuiltIsKept() throws Exception {
        final WebViewDialog[] dialog = new WebViewDialog[1];
        ThreadUtils.runOnGlThread(new Runnable() {
            public void run() {
                dialog[0] = WebViewDialog.create(activity, 7, new RectF(0, 0, 100, 100));
                // Hide comes right after create on the GL thread. After settle the dialog still
                // isn't showing, so the hide isn't lost.
                dialog[0].hide();
            }
        });
        StartApp.settle();
        assertFalse(((Dialog) ReflectionHelpers.getField(dialog[0], "mDialog")).isShowing());
    }

    @Test
    public void cancelTwiceFromTheGameThreadDismissesOnce() throws Exception {
        final WebViewDialog dialog = WebViewDialog.create(activity, 7, new RectF(0, 0, 100, 100));
        Dialog shown = ShadowDialog.getLatestDialog();
        ThreadUtils.runOnGlThread(new Runnable() {
            public void run() {
                // Two cancels in a row end with the dialog dismissed, checked once the GL thread
                // and main looper have run.
                dialog.cancel();
                dialog.cancel();
            }
        });
        StartApp.settle();
        assertFalse(shown.isShowing());
    }

    @Test
    public void pagesLinksAndKeysReachNative() throws Exception {
        WebViewDialog dialog = WebViewDialog.create(activity, 7, new RectF(0, 0, 100, 100));
        Dialog shown = ShadowDialog.getLatestDialog();
        WebView view = webView(shown);
        ShadowWebView web = shadowOf(view);

        dialog.loadRequest("http://game.test/start");
        // loadRequest loads the URL as given, while loadHTMLString loads the markup with its base
        // URL as utf-8.
        assertEquals("http://game.test/start", web.getLastLoadedUrl());
        dialog.loadHTMLString("<p>hi</p>", "http://game.test/");
        assertEquals("utf-8", web.getLastLoadDataWithBaseURL().encoding);
        assertEquals("<p>hi</p>", web.getLastLoadDataWithBaseURL().data);

        WebViewClient client = web.getWebViewClient();
        client.onPageStarted(view, "http://game.test/a", null);
        client.onPageFinished(view, "http://game.test/a");
        client.onReceivedError(view, -2, "lookup", "http://game.test/b");
        // The link is handled here either way, and with native declining the WebView keeps the
        // page it had.
        assertTrue(client.shouldOverrideUrlLoading(view, "http://game.test/declined"));
        assertEquals("http://game.test/start", web.getLastLoadedUrl());
        NativeEngine.setAnswer(true);
        // When native answers true, the dialog loads the claimed URL itself.
        client.shouldOverrideUrlLoading(view, "http://game.test/claimed");
        assertEquals("http://game.test/claimed", web.getLastLoadedUrl());
        NativeEngine.setAnswer(false);

        // Back is consumed and forwarded as a native key-down with code 4, and settle lets the
        // queued call run.
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        StartApp.settle();
        // Every event carries the dialog id 7 in the order raised, and each link is reported
        // whether accepted or not.
        assertEquals("[onPageStarted(7, http://game.test/a), onPageFinished(7, http://game.test/a), "
                + "onReceivedError(7, -2, lookup, http://game.test/b), onLink(7, http://game.test/declined), "
                + "onLink(7, http://game.test/claimed), nativeKeyDown(4, 0, 0, -1)]", NativeEngine.calls().toString());

        // destroy frees the WebView and dismisses the dialog.
        dialog.destroy();
        assertTrue(web.wasDestroyCalled());
        assertFalse(shown.isShowing());
    }
}
