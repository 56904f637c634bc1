package com.ralronix.djbabibumbumbum.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Colours and sizes read from the current theme and configuration. A colour of -1 stands for "no
 * colour" where the screens use that convention.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource an attribute of the context's theme refers to, 0 if the theme has none. */
    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** The colorPrimary of the given theme or style, -1 if it has none. */
    static int getThemeColor(Context context, int themeRes) {
        TypedArray values = context.obtainStyledAttributes(themeRes, new int[] {R.attr.colorPrimary});
        // -1 is also opaque white (0xFFFFFFFF), so a white colorPrimary reads as "no colour".
        int color = values.getColor(0, -1);
        values.recycle();
        return color;
    }

    /** Black or white, whichever reads better on the given colour. */
    static int getContrastColor(int color) {
        // Perceived brightness from 0 to 1 with the weights 0.299, 0.587 and 0.114; pure red gives
        // 0.299, which gets white text.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The accent colour half blended into the swatch it sits on: a dimmer accent for controls
     * that are off.
     */
    static int getTintColor(int swatchColor, int accentColor) {
        // Each channel is averaged and the alpha is opaque: 0x000000 and 0xFF8000 give 0x7F4000.
        return Color.rgb((Color.red(swatchColor) + Color.red(accentColor)) / 2,
                (Color.green(swatchColor) + Color.green(accentColor)) / 2,
                (Color.blue(swatchColor) + Color.blue(accentColor)) / 2);
    }

    /** The colour a theme attribute gives, directly or through a colour resource; 0 if none. */
    static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A colour written directly in the theme arrives in data; a colour resource arrives as
        // resourceId.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
    }

    static boolean isTablet(Context context) {
        // A smallest width of 600dp or more counts as a tablet in either orientation.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    static int getWindowWidthPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
