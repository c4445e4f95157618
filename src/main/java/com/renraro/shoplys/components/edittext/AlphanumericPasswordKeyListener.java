package com.renraro.shoplys.components.edittext;

import android.text.InputType;
import android.text.method.NumberKeyListener;

/**
 * A key listener that accepts only letters and digits, with a visible-password input type so the
 * keyboard shows letters and digits without suggestions. Text set in code is not filtered.
 */
public class AlphanumericPasswordKeyListener extends NumberKeyListener {

    private static final char[] ACCEPTED_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

    public AlphanumericPasswordKeyListener() {
        super();
    }

    @Override
    protected char[] getAcceptedChars() {
        // Returns the same shared array on every call, so it must not be modified. A change would
        // affect every instance.
        return ACCEPTED_CHARS;
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
    }
}
