/*
 * Singleton that reads the boolean custom_theme setting, false by default, and looks up drawables,
 * colours and integers either by name in a given package or by a plain id.
 */
package com.evrarel.framework.board;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

/**
 * The board's look: the user's theme setting and the resources it takes, by id or by name.
 */
public final class ThemeResources {

    public static final ThemeResources INSTANCE = new ThemeResources();

    private ThemeResources() {
    }

    public boolean isCustomTheme(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("custom_theme", false);
    }

    public Bitmap getBitmap(Resources res, int resId, String name, String packageName) {
        int id = id(res, resId, name, "drawable", packageName);
        return id == 0 ? null : BitmapFactory.decodeResource(res, id);
    }

    public int getColor(Resources res, int resId, String name, String packageName) {
        // Passes a null theme, so the colour is read without theme attributes.
        return res.getColor(id(res, resId, name, "color", packageName), null);
    }

    public int getInteger(Resources res, int resId, String name, String packageName) {
        return res.getInteger(id(res, resId, name, "integer", packageName));
    }

    private static int id(Resources res, int resId, String name, String type, String packageName) {
        // A non-null name wins over resId; getIdentifier returns 0 for an unknown name, which
        // getBitmap turns into null.
        return name != null ? res.getIdentifier(name, type, packageName) : resId;
    }
}
