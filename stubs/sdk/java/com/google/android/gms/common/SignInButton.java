/*
 * Stand-in for the Google Play services view com.google.android.gms.common.SignInButton, not Play services: a
 * FrameLayout (used in layouts) whose clicks go to its OnClickListener with the button itself as the view.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SignInButton extends FrameLayout {
    public static final int SIZE_ICON_ONLY = 2;
    public static final int COLOR_LIGHT = 1;

    private int size = 0;
    private int colorScheme = 0;

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setColorScheme(int colorScheme) {
        this.colorScheme = colorScheme;
    }
}
