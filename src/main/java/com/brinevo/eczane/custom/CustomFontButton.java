/*
 * A Button whose text is drawn with a typeface from the shared FontCache and with subpixel text
 * positioning turned on. Each constructor chains to the three-argument one, which skips the
 * styling in layout editor previews. applyAttributes reads an integer font position from the
 * CustomFontTextView styleable, keeping 0 when there are no attributes or no value. applyFont then
 * picks the FontEnum constant at that position.
 */
package com.brinevo.eczane.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

import com.brinevo.eczane.ViewResources;
import com.brinevo.eczane.entities.FontEnum;
import com.brinevo.eczane.utils.FontCache;

public class CustomFontButton extends Button
{
    public CustomFontButton(Context context)
    {
        this(context, null);
    }

    public CustomFontButton(Context context, AttributeSet attrs)
    {
        // Inflated buttons keep the theme's button style: background, padding and focus states.
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public CustomFontButton(Context context, AttributeSet attrs, int defStyle)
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
            // The value is used as an index into FontEnum.values(), so it must be between 0 and
            // the number of constants minus one, or applyFont throws
            // ArrayIndexOutOfBoundsException.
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
