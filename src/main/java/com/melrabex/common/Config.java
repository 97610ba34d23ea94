/*
 * Holds app-wide constants: the server and icon base addresses, the local cache path, the intent
 * action for binding the plug-in service, the store link, and the threshold for a fever user.
 */
package com.melrabex.common;

import android.os.Build;
import android.os.Environment;

public class Config {
    public final static boolean DEBUG = false;
    public final static String URL = "http://api.example/";
    public final static String URL_GET_RANDOM_USER = "gru";

    /**
     * Below Android P this is the external storage root plus a fixed subfolder; from P on it is
     * empty, so PATH_CACHE becomes the relative "cache/".
     */
    public static String FILE_DIR = Build.VERSION.SDK_INT < Build.VERSION_CODES.P
            ? Environment.getExternalStorageDirectory().getAbsolutePath() + "/SayHi/" : "";
    public static String PATH_CACHE = FILE_DIR + "cache/";

    public static final String ADDRESS_DEFAULT_CDN_ICON = "https://cdn.example/";

    public static final int FEVER_LIMIT = 5;

    public final static String INTENT_BIND_SERVICE_PLUG = "com.renlevik.roulette.plug";

    /**
     * True from FEVER_LIMIT up: 5 gives true, 4 gives false.
     */
    public static boolean isFeverUser(int feverUser) {
        return feverUser >= FEVER_LIMIT;
    }

    public static final String SAYHI_LINK = "market://details?id=com.unearby.sayhi&referrer=utm_source%3DShakeShake%26utm_medium%3Dapp%26utm_campaign%3Dproduct";
}
