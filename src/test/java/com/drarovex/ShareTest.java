/*
 * Drives BK2SocialShareManager through a launched VerdeActivity and reads back the intent each
 * send starts. The tests check how text, URLs and images are combined and where each network's
 * share goes.
 */
package com.drarovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;

import com.drarovex.activity.VerdeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private VerdeActivity activity;
    private BK2SocialShareManager share;

    @Before
    public void launch() throws Exception {
        // launch clears the singletons, so getInstance returns the manager this activity created.
        activity = StartApp.launch(null).get();
        share = BK2SocialShareManager.getInstance();
    }

    /** The intent the last share started, unwrapped from its chooser. */
    private Intent shared() {
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A chooser carries the real share as EXTRA_INTENT; a direct intent is returned as is.
        return Intent.ACTION_CHOOSER.equals(intent.getAction())
                ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    @Test
    public void textAndUrlsReachTheChooserAndAreClearedAfter() {
        share.addInitialText("text");
        share.addURL("url1");
        share.addURL("url2");
        share.sendShareWithSocialNetworks();
        Intent intent = shared();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        // Text and URLs are joined with single spaces in the order added.
        assertEquals("text url1 url2", intent.getStringExtra(Intent.EXTRA_TEXT));

        // Each send clears what was added, so a bare send shares empty text.
        share.sendShareWithSocialNetworks();
        assertEquals("", shared().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void imagesNeedMountedStorageAndMoreThanOneSendsMultiple() {
        // With storage not mounted, the image is dropped and the share stays plain text.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        share.addImage(new byte[] {1}, "shot", "");
        share.sendShareWithSocialNetworks();
        assertEquals("text/plain", shared().getType());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // One image gives a single SEND with a file Uri, so the image from the unmounted attempt
        // does not come along.
        share.addImage(new byte[] {1}, "shot", "");
        share.sendShareWithSocialNetworks();
        Intent one = shared();
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertEquals("image/png", one.getType());
        assertEquals("file", ((Uri) one.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        share.addImage(new byte[] {1}, "shot", "");
        share.addImage(new byte[] {2}, "shot", "");
        // Two images switch the action to SEND_MULTIPLE, still typed image/png.
        share.sendShareWithSocialNetworks();
        Intent two = shared();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, two.getAction());
        assertEquals("image/png", two.getType());
    }

    @Test
    public void twitterUsesTheInstalledAppElseTheWebPage() {
        share.addInitialText("hi");
        share.addURL("u");
        // With no app that takes text/plain, the share opens the web page with the text and URL
        // joined in its text parameter.
        share.sendShareWithTwitter();
        Intent web = shared();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("twitter.com", web.getData().getHost());
        assertEquals("hi u", web.getData().getQueryParameter("text"));

        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.twitter.android.lite";
        // Once the package manager resolves a text/plain intent to a package, the share is aimed
        // at that package instead.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent().setType("text/plain"), app);
        share.sendShareWithTwitter();
        assertEquals("com.twitter.android.lite", shared().getPackage());
    }

    @Test
    public void facebookWithoutTheAppSharesOnlyTheFirstUrlOnTheWeb() {
        share.addInitialText("dropped");
        share.addURL("http://first/");
        share.addURL("http://second/");
        // Without the app, only the first URL goes into the u parameter and the text is left out.
        share.sendShareWithFacebook();
        Uri uri = shared().getData();
        assertEquals("www.facebook.com", uri.getHost());
        assertEquals("http://first/", uri.getQueryParameter("u"));
        assertNull(uri.getQueryParameter("text"));
    }
}
