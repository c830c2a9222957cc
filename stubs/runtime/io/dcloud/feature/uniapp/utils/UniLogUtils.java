// Stand-in for the uni-app runtime: its log helper.
package io.dcloud.feature.uniapp.utils;

import android.util.Log;

public class UniLogUtils {
    public static void e(String msg) {
        Log.e("uniapp", msg);
    }
}
