/*
 * Loads typefaces from the app's assets and keeps up to five in a least-recently-used cache keyed
 * by asset path, shared through one lazily created instance. getTypeface turns a FontEnum into its
 * path by ordinal, loads the file on a miss and stores it for later calls.
 */
package com.brinevo.eczane.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;

import com.brinevo.eczane.entities.FontEnum;

public class FontCache
{
    private static FontCache instance;

    private final LruCache<String, Typeface> cache;

    protected FontCache()
    {
        cache = new LruCache<>(5);
    }

    public static FontCache getInstance()
    {
        if (instance == null)
        {
            instance = new FontCache();
        }
        return instance;
    }

    public Typeface getTypeface(Context context, FontEnum fontEnum)
    {
        // Holding the cache lock across the lookup and the put keeps concurrent callers of this
        // instance from loading the same font twice.
        synchronized (cache)
        {
            String fontName = getFontPath(fontEnum.ordinal());
            Typeface newTypeface = cache.get(fontName);

            if (newTypeface == null)
            {
                newTypeface = Typeface.createFromAsset(context.getAssets(), fontName);
                cache.put(fontName, newTypeface);
            }
            return newTypeface;
        }
    }

    /**
     * Ordinals 0 to 3 map to the regular, medium, light and bold files, and any other ordinal
     * returns null. LruCache rejects a null key with NullPointerException.
     */
    private String getFontPath(int fontEnumPosition)
    {
        String fontPath = null;
        switch (fontEnumPosition)
        {
            case 0:
            {
                fontPath = "fonts/Roboto-Regular.ttf";
                break;
            }
            case 1:
            {
                fontPath = "fonts/Roboto-Medium.ttf";
                break;
            }
            case 2:
            {
                fontPath = "fonts/Roboto-Light.ttf";
                break;
            }
            case 3:
            {
                fontPath = "fonts/Roboto-Bold.ttf";
                break;
            }
        }
        return fontPath;
    }
}
