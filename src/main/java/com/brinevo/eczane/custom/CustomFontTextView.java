/*
 * A TextView that gets a FontCache typeface and the subpixel text flag when it is built, except in
 * layout editor previews. The two-argument constructor passes 0 as the default style attribute, so
 * no theme default text view style is merged into the attributes read here.
 */
package com.brinevo.eczane.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brinevo.eczane.ViewResources;
import com.brinevo.eczane.entities.FontEnum;
import com.brinevo.eczane.utils.FontCache;

public class CustomFontTextView extends TextView
{
    public CustomFontTextView(Context context)
    {
        this(context, null);
    }

    public CustomFontTextView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        if (!this.isInEditMode())
        {
            applyAttributes(context, attrs, defStyle);
        }
    }

    private void applyAttributes(final Context context, final AttributeSet attrs, final int defStyle)
    {
        int index = 0;
        int flags = getPaintFlags();
        setPaintFlags(flags | Paint.SUBPIXEL_TEXT_FLAG);

        if (attrs != null)
        {
            TypedArray a = context.obtainStyledAttributes(attrs, ViewResources.Styleable.CustomFontTextView, defStyle, 0);
            // The first attribute of the styleable gives the font position, and FontEnum is
            // indexed by that ordinal. With no value set it stays 0, the first constant.
            index = a.getInt(0, 0);
            a.recycle();
        }
        applyFont(context, index);
    }

    private void applyFont(final Context context, final int index)
    {
        this.setTypeface(FontCache.getInstance()
                .getTypeface(context, FontEnum.values()[index]));
    }
}
