/*
 * Holds drawing settings and point lists, defaulting to opaque black, width 18 and scale 1.
 */
package com.torriro.signote1;

import android.graphics.Color;

import java.util.Vector;

public class ImageProperties {
    int color;
    int width;
    int alpha;
    float scale;
    Vector<Integer> x_array, y_array;

    ImageProperties(){
        color =  Color.BLACK;
        width = 18;
        alpha = 255;
        scale = 1.0f;
        x_array = new Vector<>();
        y_array = new Vector<>();
    }
    /**
     * Copies only scale, color and width, so alpha stays 0 and both point lists stay null.
     */
    ImageProperties(ImageProperties parent){
        scale = parent.scale;
        color = parent.color;
        width = parent.width;
    }

}
