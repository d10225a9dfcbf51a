package com.galvito.livetelecast.utils;

import android.content.Context;
import android.text.Spannable;

/**
 * No emoticon images exist in the app, so the text is returned as a plain Spannable.
 */
public class SmileUtils {

    public static Spannable getSmiledText(Context context, CharSequence text) {
        // A new SpannableString; spans already on text are carried over.
        return Spannable.Factory.getInstance().newSpannable(text);
    }
}
