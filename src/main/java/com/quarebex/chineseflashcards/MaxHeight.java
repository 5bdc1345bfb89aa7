/*
 * A button that caps its measured height at the android:maxHeight attribute. Each constructor
 * reads that attribute once through init into myMaxHeight, and onMeasure later uses it to tighten
 * the height spec offered by the parent.
 */
package com.quarebex.chineseflashcards;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class MaxHeight extends AppCompatButton {

    public final static int INDEX_MAX_HEIGHT = 0;
    public final static int MAX_HEIGHT_NOT_SET = -1;
    /**
     * Only one attribute is requested, so it sits at INDEX_MAX_HEIGHT 0 of the TypedArray.
     */
    private static final int[] STYLE_ATTRIBUTE_ARRAY = {android.R.attr.maxHeight};
    private int myMaxHeight;

    public MaxHeight(Context context) {
        super(context);
        init(context, null);
    }

    public MaxHeight(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet);
    }

    public MaxHeight(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init(context, attributeSet);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // With a cap of 300px, an offered 500px becomes AT_MOST 300, while an offered 200px spec
        // passes unchanged, mode included.
        int maxHeightSpec =
                (MAX_HEIGHT_NOT_SET != myMaxHeight && height > myMaxHeight) ?
                        MeasureSpec.makeMeasureSpec(myMaxHeight, MeasureSpec.AT_MOST) : heightMeasureSpec;
        super.onMeasure(widthMeasureSpec, maxHeightSpec);
    }

    private void init(Context context, AttributeSet attributeSet) {
        if (null != context) {
            TypedArray typedArray = context
                    .obtainStyledAttributes(attributeSet, STYLE_ATTRIBUTE_ARRAY);
            myMaxHeight = typedArray
                    .getDimensionPixelSize(INDEX_MAX_HEIGHT, MAX_HEIGHT_NOT_SET);
            // The TypedArray is recycled only after the value has been copied out, since it must
            // not be read afterwards.
            typedArray.recycle();
        } else {
            myMaxHeight = MAX_HEIGHT_NOT_SET;
        }
    }
}
