/*
 * Static helpers for screens and map markers: hiding the soft keyboard, turning dp into pixels,
 * drawing a count onto a marker image, and styling text with fonts from the app's assets. Every
 * helper except hideKeyboard reaches resources through the application context from
 * GoogleAnalyticsApplication, so that context must be available before they are called.
 */
package com.brinevo.eczane.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.inputmethod.InputMethodManager;

import com.brinevo.eczane.GoogleAnalyticsApplication;
import com.brinevo.eczane.R;
import com.brinevo.eczane.custom.TypefaceSpan;
import com.brinevo.eczane.entities.FontEnum;

public class UiUtils
{
    public static void hideKeyboard(Activity activity)
    {
        // Without a focused view there is no window token to pass, so nothing is hidden.
        if (activity.getCurrentFocus() != null)
        {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static float dpToPx(float dp)
    {
        Context context = GoogleAnalyticsApplication.getAppContext();
        float density = context.getResources().getDisplayMetrics().density;
        // The added 0.5 lets a later int cast round to the nearest pixel: 10 dp at density 2.75
        // gives 28.0, cast to 28.
        return dp * density + 0.5f;
    }

    public static Bitmap createMarkerBitmap(int counter, boolean selected)
    {
        Context context = GoogleAnalyticsApplication.getAppContext();
        String text = counter + "";
        int markerIcon = selected ? R.drawable.selected_marker : R.drawable.unselected_marker;
        Bitmap imageMarker = BitmapFactory.decodeResource(context.getResources(), markerIcon);
        // decodeResource may return an immutable bitmap, so a mutable ARGB_8888 copy is made for
        // the canvas to draw on.
        Bitmap resizedBitmap = imageMarker.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(resizedBitmap);

        Paint firstLine;
        Rect rectFirstLine = new Rect();
        if (selected)
        {
            firstLine = UiUtils.createTextPaint(text, "fonts/Roboto-Bold.ttf", 12, "#D82B2E");
            firstLine.getTextBounds(text, 0, text.length(), rectFirstLine);
        } else
        {
            firstLine = UiUtils.createTextPaint(text, "fonts/Roboto-Bold.ttf", 12, "#FFFFFF");
            firstLine.getTextBounds(text, 0, text.length(), rectFirstLine);
        }
        // With centre alignment, x is the horizontal middle of the bitmap. The baseline sits at
        // half of the bitmap height plus the text height, which centres the glyph bounds
        // vertically: a 100 px tall marker with 20 px tall text puts the baseline at 60.
        canvas.drawText(text, resizedBitmap.getWidth() / 2, (resizedBitmap.getHeight() + rectFirstLine.height()) / 2, firstLine);

        return resizedBitmap;
    }

    public static Paint createTextPaint(String text, String fontPath, float sizeTextDp, String color)
    {
        Context context = GoogleAnalyticsApplication.getAppContext();
        // Creates a new Typeface from the asset on every call instead of going through FontCache.
        Typeface font = Typeface.createFromAsset(context.getAssets(), fontPath);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor(color));
        paint.setTypeface(font);
        paint.setTextAlign(Paint.Align.CENTER);
        // The 0.5 rounding offset from dpToPx stays in this float: 12 dp at density 2 gives a text
        // size of 24.5 px.
        paint.setTextSize(UiUtils.dpToPx(sizeTextDp));
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);

        Rect rectFirstLine = new Rect();
        paint.getTextBounds(text, 0, text.length(), rectFirstLine);
        return paint;
    }

    public static SpannableString createMediumSpannable(String text)
    {
        SpannableString ss;
        // Null or empty text gives an empty spannable with no span, so callers never get null
        // back.
        if (text != null && text.length() != 0)
        {
            ss = new SpannableString(text);
            ss.setSpan(new TypefaceSpan(GoogleAnalyticsApplication.getAppContext(), FontEnum.ROBOTO_MEDIUM),
                    0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else
        {
            ss = new SpannableString("");
        }
        return ss;
    }

    public static SpannableString createRegularSpannable(String text)
    {
        SpannableString ss;
        // Same rule as createMediumSpannable, using the regular font.
        if (text != null && text.length() != 0)
        {
            ss = new SpannableString(text);
            ss.setSpan(new TypefaceSpan(GoogleAnalyticsApplication.getAppContext(), FontEnum.ROBOTO_REGULAR),
                    0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else
        {
            ss = new SpannableString("");
        }
        return ss;
    }
}
