package com.valvodex.generic;

import android.graphics.Color;

import androidx.core.content.res.ResourcesCompat;

/**
 * Graphic helpers shared by the library screens
 */
public class GenGraphicUtils {

    // Side of a puzzle's large (grid) thumbnail in dp, twice the 44 dp list thumbnail
    private static final int PUZZLE_LARGE_THUMBNAIL_SIZE = 88;

    // hide default constructor
    private GenGraphicUtils() {
    }

    /**
     * Returns the side of a puzzle's large thumbnail in dp (callers scale it by the density)
     */
    public static int getPuzzleLargeThumbnailSize() {
        return PUZZLE_LARGE_THUMBNAIL_SIZE;
    }

    /**
     * Returns the colour resource as an int colour whose alpha is replaced by the given one
     *
     * @param colorRes colour resource id
     * @param alpha    opacity from 0 (transparent) to 1 (opaque)
     */
    public static int opacityColorRes(int colorRes, float alpha) {
        int color = ResourcesCompat.getColor(GenericApplication.getAppResources(), colorRes, null);
        return Color.argb(Math.round(alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
    }
}
