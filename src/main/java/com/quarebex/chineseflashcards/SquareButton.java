/*
 * An image button that measures itself as a square, taking its height from its measured width.
 */
package com.quarebex.chineseflashcards;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class SquareButton extends AppCompatImageButton {

    public SquareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Height always follows the measured width, keeping the button square.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent measures first, so getMeasuredWidth returns this pass's width.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        setMeasuredDimension(width, width);
    }
}
