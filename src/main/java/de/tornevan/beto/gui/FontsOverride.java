package de.tornevan.beto.gui;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

/**
 * Replaces one of the static default typefaces of Typeface with a font from the assets.
 */
public class FontsOverride {

    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        Typeface font = Typeface.createFromAsset(context.getAssets(), fontAssetName);
        try {
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            // The field is static, so the receiver is null and the new font holds for the whole
            // process.
            field.set(null, font);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // An unknown field name only prints the trace; the default typeface stays as it was.
            e.printStackTrace();
        }
    }
}
