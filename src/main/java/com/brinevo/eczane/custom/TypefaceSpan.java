/*
 * A span that draws the text it covers in a FontCache typeface with subpixel positioning. It sets
 * the same typeface and flag for measuring and for drawing, so measured widths match what is
 * drawn. The typeface is looked up once, in the constructor.
 */
package com.brinevo.eczane.custom;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.brinevo.eczane.entities.FontEnum;
import com.brinevo.eczane.utils.FontCache;

public class TypefaceSpan extends MetricAffectingSpan
{
    private Typeface typeface;

    public TypefaceSpan(Context context, FontEnum fe)
    {
        super();
        this.typeface = FontCache.getInstance().getTypeface(context, fe);
    }

    @Override
    public void updateMeasureState(TextPaint tp)
    {
        tp.setTypeface(typeface);
        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint tp)
    {
        tp.setTypeface(typeface);
        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
