package com.brinevo.eczane;

/**
 * Attribute arrays that the custom font views read; the first attribute's int value indexes
 * FontEnum.
 */
public class ViewResources {
    public static class Styleable {
        public static final int[] CustomFontTextView = R.styleable.CustomFontTextView;
    }
}
