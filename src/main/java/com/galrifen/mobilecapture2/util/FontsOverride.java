/*
 * Uses reflection to replace a static Typeface field, chosen by name, with a font loaded from the
 * app's assets, so everything that falls back on that typeface draws with the asset font.
 */
package com.galrifen.mobilecapture2.util;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

public class FontsOverride {

    //Ersetzt die statische Schrift (z. B. "MONOSPACE") der Klasse Typeface durch eine Schrift aus den Assets
    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        try {
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            field.set(null, Typeface.createFromAsset(context.getAssets(), fontAssetName));
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // A field name that doesn't exist is only logged, and the typeface stays as it was.
            e.printStackTrace();
        }
    }
}
