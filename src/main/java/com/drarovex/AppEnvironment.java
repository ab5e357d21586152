/*
 * Collects string key/value settings in a map, filled from a key=value file or from put calls, and
 * reads them back as strings, booleans or ints. The file constructor merges what it parsed and
 * then deletes the file, so an instance built from a path consumes that file once. applyBoolean
 * turns an Android meta-data flag into the value YES, which getBoolean later accepts. Iteration
 * yields the keys only, in HashMap order.
 */
package com.drarovex;

import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AppEnvironment implements Iterable<String> {
    private static final String TAG = "Environment";

    /**
     * Key names for callers of put and get; nothing in this class reads any of them itself.
     */
    public static final String MALLOCCORRUPTIONABORT = "MallocCorruptionAbort";
    public static final String MALLOCSCRIBBLE = "MallocScribble";
    public static final String MALLOCGUARDEDGES = "MallocGuardEdges";
    public static final String CFPROCESSPATH = "CFProcessPath";
    public static final String NSZOMBIEENABLED = "NSZombieEnabled";
    public static final String NSUNRECOGNIZEDFORWARDINGDISABLED = "NSUnrecognizedForwardingDisabled";
    public static final String DEBUG_BUILD = "DEBUG_BUILD";
    public static final String PROFILE = "PROFILE";
    public static final String PACKAGE_RESOURCE_PATH = "PACKAGE_RESOURCE_PATH";
    public static final String PACKAGE_CODE_PATH = "PACKAGE_CODE_PATH";
    public static final String PACKAGE_NAME = "PACKAGE_NAME";
    public static final String LANGUAGES = "LANGUAGES";
    public static final String LOCALE = "LOCALE";
    public static final String TZ = "TZ";
    public static final String HOME = "HOME";
    public static final String CACHEDIR = "CACHEDIR";
    public static final String TEMPDIR = "TEMPDIR";
    public static final String ANDROID_EXTERNAL_STORAGE = "ANDROID_EXTERNAL_STORAGE";
    public static final String ANDROID_DATA_DIRECTORY = "ANDROID_DATA_DIRECTORY";
    public static final String ANDROID_DOWNLOAD_DIRECTORY = "ANDROID_DOWNLOAD_DIRECTORY";
    public static final String CFFIXED_USER_HOME = "CFFIXED_USER_HOME";
    public static final String EXTERNAL_CACHEDIR = "EXTERNAL_CACHEDIR";
    public static final String OBBDIR = "OBBDIR";
    public static final String TMPDIR = "TMPDIR";
    public static final String DEBUGGER_PATH = "DEBUGGER_PATH";
    public static final String DEBUGGER_PORT = "DEBUGGER_PORT";
    public static final String EARLY_LIFECYCLE_DEBUG = "EARLY_LIFECYCLE_DEBUG";
    public static final String WAIT_FOR_ATTACH = "WAIT_FOR_ATTACH";
    public static final String TMP = "TMP";
    public static final String TEMP = "TEMP";

    /**
     * Values are never null: both put overloads skip null input, and parsed values are trimmed
     * strings.
     */
    private Map<String, String> mValues = new HashMap<String, String>();

    public AppEnvironment() {}

    /**
     * A null or absent file leaves the map empty and deletes nothing.
     */
    public AppEnvironment(File file) {
        if (file != null && file.exists()) {
            FileInputStream fis = null;
            Map<String, String> values = new HashMap<String, String>();
            try {
                fis = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis, Charset.forName("UTF-8")));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    Log.d(TAG, line);
                    // Splits on the first equals sign only, so "HOME = /a=b" trims to key HOME and
                    // value /a=b. A line with no equals sign is skipped, and a later duplicate key
                    // overwrites an earlier one.
                    String parts[] = line.split("=", 2);
                    if (parts.length == 2) {
                        values.put(parts[0].trim(), parts[1].trim());
                    }
                }
            } catch (IOException e) {
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ignore) {}
                }
            }
            // Runs after the try block, so lines parsed before an IOException are still kept, and
            // the file is deleted even when reading failed.
            mValues.putAll(values);
            if (!file.delete()) {
                Log.d(TAG, "Unable to unlink previous environment");
            }
        }
    }

    /**
     * A null value leaves any existing entry for the key unchanged rather than removing it.
     */
    public void put(String key, String v) {
        if (v != null) {
            mValues.put(key, v);
        }
    }

    public void put(String key, File file) {
        if (file != null) {
            mValues.put(key, file.getAbsolutePath());
        }
    }

    /**
     * Only the exact string "1" counts; a null bundle or a missing key gives false.
     */
    private static boolean getBooleanFlag(String key, Bundle metaData) {
        return metaData == null ? false : "1".equals(metaData.getString(key));
    }

    /**
     * A false flag does not clear an existing value for the key.
     */
    public void applyBoolean(String key, Bundle metaData) {
        if (getBooleanFlag(key, metaData)) {
            put(key, "YES");
        }
    }
    public String get(String key) {
        return mValues.get(key);
    }

    /**
     * Accepts only 1, YES, yes, TRUE and true; any other spelling, such as Yes, or a missing key
     * gives false.
     */
    public boolean getBoolean(String key) {
        String value = mValues.get(key);
        return value != null ? "1".equals(value) || "YES".equals(value) || "yes".equals(value) || "TRUE".equals(value) || "true".equals(value) : false;
    }

    /**
     * A missing key gives 0; a non-numeric value makes Integer.parseInt throw
     * NumberFormatException.
     */
    public int getInt(String key) {
        String value = mValues.get(key);
        return value == null ? 0 : Integer.parseInt(value);
    }

    @Override
    public Iterator<String> iterator() {
        return mValues.keySet().iterator();
    }
}
