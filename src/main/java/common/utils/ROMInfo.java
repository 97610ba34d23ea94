package common.utils;

import android.os.Build;

public class ROMInfo {

    /**
     * The SDK level of the running system.
     */
    public static int sdkVersion() {
        return Build.VERSION.SDK_INT;
    }
}
