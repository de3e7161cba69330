/*
 * An ImageView that also carries drawing settings and its source file. It describes its position,
 * rotation, scale and color as text, and outlines itself with a dashed yellow rectangle while
 * selected.
 */
package com.torriro.signote1;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.widget.ImageView;

import java.io.File;

public class LayerImageView extends ImageView {

    ImageProperties image_properties;
    /**
     * toString reports the view's own rotation and scaleX, not these fields.
     */
    float angle = 0.0f, scale = 0.0f;
    Paint paint = new Paint();
    /**
     * Only onDraw reads this, so a change shows after the view is next redrawn.
     */
    boolean selected = false;

    File file_image;

    public LayerImageView(Context context) {
        super(context);
        setup();
    }

    public void setup(){
        image_properties = new ImageProperties();
    }

    @Override
    public String toString(){
        String s = "";
        // file_image must be set before this is called, since it is dereferenced here.
        s += "file:" + file_image.toString();
        s += " x:" + getTranslationX();
        s += " y:" + getTranslationY();
        s += " rotate:" + getRotation();
        s += " scale:" + getScaleX();
        s += " color:" + image_properties.color;
        return s;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (selected) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.YELLOW);
            paint.setPathEffect(new DashPathEffect(new float[]{10.0f, 10.0f}, 0.0f));
            paint.setStrokeWidth(3.0f);
            // Ending one pixel short keeps the right and bottom edges inside the view. The outline
            // is drawn over the image.
            canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, paint);
        }
    }
}
