package com.torriro.signote1;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Eraser screen for one layer file, given as "FilePath". Done writes the edited full-size image
 * back over the file and returns RESULT_OK.
 */
public class EditActivity extends AppCompatActivity {

    static int pen_color = Color.BLACK;
    EditCanvas edit_canvas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        edit_canvas = (EditCanvas) findViewById(R.id.edit_canvas);
        edit_canvas.input_mask_file_string = getIntent().getStringExtra("FilePath");
        edit_canvas.stroke_width = getIntent().getIntExtra("StrokeWidth", 0);
        // setup needs the canvas's size, known once it is laid out.
        edit_canvas.post(new Runnable() {
            @Override
            public void run() {
                edit_canvas.setup(edit_canvas.getHeight(), edit_canvas.getWidth());
                int full_width = MainActivity.getBounds(edit_canvas.input_mask_file_string).outWidth;
                edit_canvas.setData(full_width / (float) MainActivity.imageview_bg.getWidth());
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_undo) {
            edit_canvas.undoOneStroke();
        } else if (id == R.id.action_color) {
            final TypedArray colors = getResources().obtainTypedArray(R.array.pen_colors);
            new AlertDialog.Builder(this).setItems(R.array.pen_color_names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    pen_color = colors.getColor(which, Color.BLACK);
                    edit_canvas.changeColor(pen_color);
                }
            }).show();
        } else if (id == R.id.action_done) {
            edit_canvas.makeFullSizeEditedImage();
            setResult(RESULT_OK);
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
