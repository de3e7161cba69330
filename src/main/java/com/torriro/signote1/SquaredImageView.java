/*
 * Lets ImageView measure normally, then replaces the measured height with the measured width, so
 * only the width spec decides the square size.
 */
package com.torriro.signote1;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

// ImageView whose height always equals its measured width.

final class SquaredImageView extends ImageView {

    public SquaredImageView(Context context) {
        super(context);
    }

    public SquaredImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Must follow super.onMeasure, which sets the width read here; the height it computed is
        // discarded.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
