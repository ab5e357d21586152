/*
 * Accumulates share content (optional text, URLs and PNG images written to external storage) and
 * sends it through an Android intent. The Twitter and Facebook senders first look for an installed
 * client among known package-name prefixes. If one is found they target it through sendShare;
 * otherwise they open a web share URL with ACTION_VIEW. sendShare builds a SEND or SEND_MULTIPLE
 * intent, shows a chooser and then clears all accumulated content, while the web fallbacks leave
 * that content in place. The first instance constructed is kept in the static instance field
 * returned by getInstance.
 */
package com.drarovex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.drarovex.app.VerdeApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BK2SocialShareManager {

    private static String TAG = "BK2SocialShareManager";

    private final int REQUEST_CODE = 64206;

    private Activity activity;
    private List<String> urls;
    private ArrayList<Uri> images;
    private String initialText;

    public  static BK2SocialShareManager instance = null;

    /**
     * Only a constructor call that finds the static slot empty stores the activity and becomes the
     * shared instance; later instances keep a null activity.
     */
    public BK2SocialShareManager(Activity activity) {

        urls = new ArrayList<String>();
        images = new ArrayList<Uri>();
        initialText = null;

        this.activity = null;
        if(instance == null) {
            instance = this;
            this.activity = activity; //todo: we cant support multiple activities?
        }

    }

    public static BK2SocialShareManager getInstance() {
        return instance;
    }

    /**
     * Returns true whatever the lookup finds; the package name is only logged, and canSendFacebook
     * works the same way.
     */
    public boolean canSendTweet() {
        String twitterName = findTwitterPackageName();
        Log.d(TAG, "canSendTweet:" + twitterName);

        return true;
    }

    public boolean canSendFacebook() {
        String facebookName = findFacebookPackageName();
        Log.d(TAG, "canSendFacebook:" + facebookName);

        return true;
    }

    /**
     * Tries the candidates in array order and returns the first installed activity package that
     * starts with the current candidate. Array order therefore sets priority, not resolver order,
     * and the result is null when nothing matches. The query asks for activities that accept
     * text/plain, with MATCH_DEFAULT_ONLY.
     */
    private String findExistingPackageName(String[] packageNames) {
        String result = null;
        Intent intent = new Intent();
        intent.setType("text/plain");
        final PackageManager pm = this.activity.getPackageManager();
        List<ResolveInfo> matches = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        for (int i = 0; i < packageNames.length; i++) {
            for (final ResolveInfo info : matches) {
                final String activityPackageName = info.activityInfo.packageName;
                if (activityPackageName != null && activityPackageName.startsWith(packageNames[i])) {
                    result = activityPackageName;
                    break;
                }
            }
            if (result != null) {
                break;
            }
        }
        return result;
    }

    public String findTwitterPackageName() {
        return findExistingPackageName(new String[]{"com.twitter.android", "com.twidroid", "com.handmark.tweetcaster", "com.thedeck.android"});    // known packages that implement twitter intents for Android
    }

    public String findFacebookPackageName() {
        return findExistingPackageName(new String[]{"com.facebook.katana"});        // known packages that implement facebook intents for Android
    }

    public void addInitialText(String text) {
        initialText = text;
    }

    public void addURL(String urlString) {
        urls.add(urlString);
    }

    public void removeAllURLs() {
        urls.clear();
    }

    /**
     * Nothing is added when the image could not be saved, for example when external storage is not
     * mounted.
     */
    public void addImage(byte[] imageData, String imageName, String description) {

        Uri shareUri = saveAndReturnShareData(imageData, imageName, description);

        if (shareUri != null) {
            images.add(shareUri);
        }
    }

    public void removeAllImages() {
        images.clear();
    }

    /**
     * Writes the bytes to <external storage root>/<package name>-screenshot.png and returns a file
     * Uri for it. The name depends only on the package, so each call rewrites the same file. An
     * IOException is logged and yields null, as does unmounted storage.
     */
    private Uri saveAndReturnShareData(byte[] data, String imageName, String description) {

        Uri imageUri = null;

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            try {
                Context context = VerdeApplication.getApplication();
                String screenFileNameString = context.getPackageName() + "-screenshot.png";
                String path = Environment.getExternalStorageDirectory().getAbsolutePath();

                File screenshotFile = new File(path + "/", screenFileNameString);
                FileOutputStream fos = new FileOutputStream(screenshotFile);
                try {
                    fos.write(data, 0, data.length);
                } finally {
                    fos.close();
                }

                imageUri = Uri.fromFile(screenshotFile);

            } catch (IOException e) {
                Log.d(TAG, e.toString());
            }
        }

        return imageUri;
    }

    public void sendShareWithTwitter() {

        String networkPackageName = findTwitterPackageName();

        if (networkPackageName == null) {
            // The text is the initial text followed by each URL with a leading space: text Hi with
            // URLs a and b gives "Hi a b". With no initial text, the result starts with a space.
            StringBuilder stringBuffer = new StringBuilder((initialText != null ? initialText : ""));
            Iterator<String> iterator = urls.iterator();
            while (iterator.hasNext()) {
                String url = iterator.next();
                stringBuffer.append(" " + url);
            }

            // Images are not sent on this path. Text, URLs and images stay queued, because only
            // sendShare clears them.
            Intent i = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://twitter.com/intent/tweet")
                            .buildUpon()
                            .appendQueryParameter("text", stringBuffer.toString())
                            .build());
            this.activity.startActivityForResult(i, REQUEST_CODE);
        } else {
            sendShare(networkPackageName);
        }
    }

    public void sendShareWithFacebook() {
        String networkPackageName = findFacebookPackageName();

        // The web fallback passes only the first URL, as the u parameter; text and images are not
        // used.
        if (networkPackageName == null) {
            Uri uri = Uri.parse("http://www.facebook.com/sharer/sharer.php");
            if (urls.size() > 0) {
                uri = uri.buildUpon().appendQueryParameter("u", urls.get(0)).build();
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            this.activity.startActivityForResult(intent, REQUEST_CODE);
        } else {
            sendShare(networkPackageName);
        }

    }

    /**
     * No package is set, so the chooser offers any app that handles the intent.
     */
    public void sendShareWithSocialNetworks() {
        sendShare(null);
    }

    private void sendShare(String networkPackageName) {

        // define the share controller properties
        Intent shareIntent;
        // Zero or one image uses ACTION_SEND with a single EXTRA_STREAM Uri; two or more use
        // ACTION_SEND_MULTIPLE with the list. For example, three images give SEND_MULTIPLE, type
        // image/png and a three-Uri list.
        if (images.size() > 1) {
            shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        } else {
            shareIntent = new Intent(Intent.ACTION_SEND);
        }
        // Even with a target package set, the intent still goes through the chooser below.
        if (networkPackageName != null) {
            shareIntent.setPackage(networkPackageName);
        }
        if (images.size() < 1) {
            shareIntent.setType("text/plain");
        } else {
            shareIntent.setType("image/png");
        }

        StringBuilder stringBuffer = new StringBuilder((initialText != null ? initialText : ""));
        Iterator<String> iterator = urls.iterator();
        while (iterator.hasNext()) {
            String url = iterator.next();
            stringBuffer.append(" " + url);
        }
        shareIntent.putExtra(Intent.EXTRA_TEXT, stringBuffer.toString());

        if (images.size() == 1) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, images.get(0));
        } else if (images.size() > 1) {
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, images);
        }

        this.activity.startActivityForResult(Intent.createChooser(shareIntent, "Share"), REQUEST_CODE);//REQUEST_CODE is the request code for onActivityResult

        // Clearing here means each send starts from empty, so callers must add text, URLs and
        // images again before the next share.
        initialText = null;
        removeAllImages();
        removeAllURLs();
    }

}
