// Stand-in for whinc's RatingBar (library not served here): a row of 5 stars; tapping star k
// selects stars 1..k (amber) and getCount() returns k. No star is selected at first.
package com.whinc.widget.ratingbar;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RatingBar extends LinearLayout {

    private static final int STARS = 5;
    private static final int SELECTED = 0xFFFFA000;
    private static final int UNSELECTED = 0xFFBDBDBD;

    private int count;

    public RatingBar(Context context) {
        this(context, null);
    }

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 1; i <= STARS; i++) {
            final int k = i;
            TextView star = new TextView(context);
            star.setText("\u2605");
            star.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
            star.setOnClickListener(v -> {
                count = k;
                showCount();
            });
            addView(star);
        }
        showCount();
    }

    public int getCount() {
        return count;
    }

    private void showCount() {
        for (int i = 0; i < STARS; i++) {
            ((TextView) getChildAt(i)).setTextColor(i < count ? SELECTED : UNSELECTED);
        }
    }
}
