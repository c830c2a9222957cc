// Stand-in for the uni-app runtime: the page's size in uni-app design units, 750 wide and the
// height scaled from the screen's real shape.
package io.dcloud.feature.uniapp.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class UniViewUtils {
    private static final int WIDTH = 750;

    public static int getWeexWidth(String instanceId) {
        return WIDTH;
    }

    public static int getUniHeight(String instanceId) {
        DisplayMetrics screen = Resources.getSystem().getDisplayMetrics();
        return WIDTH * screen.heightPixels / screen.widthPixels;
    }
}
