package com.torriro.signote1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

public class EditActivityTest extends AppTest {

    File signature;
    MainActivity main;
    LayerImageView layer;
    Intent request;

    /** A 400 x 200 black signature as a layer, and its edit screen; previews are 320 wide. */
    EditActivity edit() throws Exception {
        signature = image(new File(favorites(), "s.png"), 400, 200, Color.BLACK, Color.BLACK, 0, 0, 0, 0);
        main = main();
        layer = addLayer(main, 0);
        shadowOf(main).clickMenuItem(R.id.action_edit);
        request = shadowOf(main).peekNextStartedActivityForResult().intent;
        EditActivity edit = started(main, EditActivity.class);
        idle();
        return edit;
    }

    static void stroke(EditCanvas canvas) {
        touch(canvas, MotionEvent.ACTION_DOWN, 40, 80);
        touch(canvas, MotionEvent.ACTION_MOVE, 120, 80);
        touch(canvas, MotionEvent.ACTION_MOVE, 200, 80);
        touch(canvas, MotionEvent.ACTION_UP, 200, 80);
    }

    @Test
    public void erasesInTheChosenColourAndWritesTheFullSizeFile() throws Exception {
        EditActivity edit = edit();
        stroke(edit.edit_canvas);
        Bitmap preview = edit.edit_canvas.getPreviewMaskFinalImage();
        assertEquals(0, Color.alpha(preview.getPixel(120, 80)));
        assertEquals(255, Color.alpha(preview.getPixel(120, 40)));

        shadowOf(edit).clickMenuItem(R.id.action_color);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(Color.RED, EditActivity.pen_color);
        assertEquals(Color.RED, edit.edit_canvas.getPreviewFinalImage().getPixel(120, 40));

        shadowOf(edit).clickMenuItem(R.id.action_done);
        assertTrue(edit.isFinishing());
        // Full size is 400 / 320 = 1.25 times the work pixels: the stroke runs at y 100 from x 50 to 250.
        Bitmap full = decode(signature);
        assertEquals(400, full.getWidth());
        assertEquals(0, Color.alpha(full.getPixel(150, 100)));
        assertEquals(0, Color.alpha(full.getPixel(245, 108)));
        assertEquals(Color.BLACK, full.getPixel(150, 80));
        assertEquals(Color.BLACK, full.getPixel(300, 100));

        shadowOf(main).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals(Color.RED, layer.image_properties.color);
        Bitmap shown = ((BitmapDrawable) layer.getDrawable()).getBitmap();
        assertEquals(Color.RED, shown.getPixel(150, 80));
        assertEquals(0, Color.alpha(shown.getPixel(150, 100)));
    }

    @Test
    public void undoBringsTheStrokeBackAndDoneThenLeavesTheFile() throws Exception {
        EditActivity edit = edit();
        byte[] before = Files.readAllBytes(signature.toPath());
        stroke(edit.edit_canvas);
        shadowOf(edit).clickMenuItem(R.id.action_undo);
        assertEquals(255, Color.alpha(edit.edit_canvas.getPreviewMaskFinalImage().getPixel(120, 80)));

        shadowOf(edit).clickMenuItem(R.id.action_done);
        assertArrayEquals(before, Files.readAllBytes(signature.toPath()));
    }
}
