package com.telveria.module.strokes.common;

import android.content.Context;
import android.util.DisplayMetrics;

public class Util {

    /**
     * The page's size in pen units: the width and height the view was given in pageInfo.
     */
    public static float[] getPageSize(int width, int height) {
        return new float[]{width, height};
    }

    /**
     * The page's size on the screen: scaled to fit the display, keeping its proportions. A page
     * 200 x 300 on a display 800 x 1280 shows 800 x 1200.
     */
    public static float[] getPageSizeOnScreen(Context context, float pageWidth, float pageHeight) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float scale = Math.min(dm.widthPixels / pageWidth, dm.heightPixels / pageHeight);
        return new float[]{pageWidth * scale, pageHeight * scale};
    }
}
