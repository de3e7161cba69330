/*
 * One stroke: parallel x and y point lists, a width, and its release time in milliseconds.
 */
package com.torriro.signote1;

import java.util.Vector;

public class EditStroke {
    long client_time = 0;
    Vector<Integer> x_array = new Vector<Integer>();
    Vector<Integer> y_array = new Vector<Integer>();
    int stroke_width = 6;
    EditStroke() {
    }
}
