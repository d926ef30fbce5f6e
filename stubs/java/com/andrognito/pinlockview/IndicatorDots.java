// Stand-in for the PinLockView library (com.andrognito.pinlockview), written for this project.
// One small coloured View per pin digit; the first N are filled.
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The library styles its dots from XML attributes; this stub ignores those attributes and draws
 * fixed 12dp coloured squares.
 */
public class IndicatorDots extends LinearLayout {
    public static final int FILLED_COLOR = Color.BLACK;
    public static final int EMPTY_COLOR = Color.LTGRAY;

    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    void setPinLength(int pinLength) {
        removeAllViews();
        int size = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < pinLength; i++) {
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            addView(new View(getContext()), params);
        }
        updateDot(0);
    }

    void updateDot(int filled) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setBackgroundColor(i < filled ? FILLED_COLOR : EMPTY_COLOR);
        }
    }
}
