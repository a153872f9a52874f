package com.brinevo.eczane.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.brinevo.eczane.ViewResources;
import com.brinevo.eczane.entities.FontEnum;
import com.brinevo.eczane.utils.FontCache;

/**
 * EditText with a FontCache typeface that clears its focus after the back key.
 */
public class CustomFontEditTextView extends EditText
{
    public CustomFontEditTextView(Context context)
    {
        // Both shorter constructors chain to the three-argument one, so the custom font and the
        // subpixel flag are always applied outside the editor.
        this(context, null);
    }

    public CustomFontEditTextView(Context context, AttributeSet attrs)
    {
        // Inflated views keep the theme's edit text style.
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public CustomFontEditTextView(Context context, AttributeSet attrs, int defStyle)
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
            // Index 0 is used when the attribute is absent. Any other value must be a valid
            // FontEnum position.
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

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        // User just hit the (hardware) back key.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            // Clear the focus after a short delay.
            postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Runs on the UI thread after 200 ms. The key code is checked without the
                    // action, so both the down and up back events post a clear.
                    CustomFontEditTextView.this.clearFocus();
                }
            }, 200);
        }

        // Returning super's result still lets the IME handle the back key, so the keyboard can
        // close before focus is cleared.
        return super.onKeyPreIme(keyCode, event);
    }
}
