/*
 * Robolectric tests that drive MainActivity as a user would: they pick a background photo, add
 * signature layers from the favorites folder, move them with touch gestures and press menu items.
 * They then check the shown and saved bitmaps, files, dialogs, toasts and started intents.
 * turnedPhoto and signature write the fixture images, and saved() runs one shared gesture-and-save
 * scenario that the save and share tests both finish differently. Results are read through
 * MainActivity's static fields imageview_bg and file_final as well as through Robolectric shadows.
 */
package com.torriro.signote1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Helpers such as main, image, favorites, pickBackground, addLayer, touch, waitFor and decode are
 * inherited from AppTest.
 */
public class MainActivityTest extends AppTest {

    /** An 800 x 400 JPEG, red left half and blue right half, stored turned: EXIF says rotate 90. */
    static File turnedPhoto() throws IOException {
        // The photo goes into the parent of the favorites folder, not into the favorites folder
        // itself.
        File file = image(new File(favorites().getParentFile(), "photo.jpg"), 800, 400, Color.BLUE, Color.RED, 0, 0, 400, 400);
        ExifInterface exif = new ExifInterface(file.getPath());
        // The pixels stay landscape and only the EXIF tag asks for the quarter turn, so an upright
        // result proves the loader reads the tag.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return file;
    }

    static File signature(String name) throws IOException {
        // A 200 x 100 transparent image with a red box from (20, 20) to (180, 80), leaving a 20 px
        // clear margin all round.
        return image(new File(favorites(), name), 200, 100, Color.TRANSPARENT, Color.RED, 20, 20, 180, 80);
    }

    @Test
    public void startsOnTheMainScreen() {
        MainActivity main = main();
        assertSame(MainActivity.imageview_bg, main.findViewById(R.id.imageview_bg));
        assertTrue(main.layer_area.isShown());
        // The options menu must already be inflated for the save, share and edit tests to click
        // its items.
        assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.action_save));
    }

    @Test
    public void loadsTheBackgroundUpright() throws IOException {
        MainActivity main = main();
        File photo = turnedPhoto();
        Intent picker = pickBackground(main, photo);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        // The activity keeps the picked file itself as its background source.
        assertEquals(photo, main.file_signote_bg);
        Bitmap shown = ((BitmapDrawable) MainActivity.imageview_bg.getDrawable()).getBitmap();
        // Turned a quarter, 800 x 400 becomes 400 x 800.
        assertEquals(400, shown.getWidth());
        assertEquals(800, shown.getHeight());
        // A clockwise quarter turn carries the red left half to the top, so (200, 200) is red and
        // (200, 600) is blue.
        assertTrue(Color.red(shown.getPixel(200, 200)) > 200 && Color.blue(shown.getPixel(200, 200)) < 60);
        assertTrue(Color.red(shown.getPixel(200, 600)) < 60 && Color.blue(shown.getPixel(200, 600)) > 200);
    }

    @Test
    public void addsTintedSelectedLayers() throws IOException {
        signature("a.png");
        MainActivity main = main();
        LayerImageView first = addLayer(main, 0);
        assertEquals(new File(favorites(), "a.png"), first.file_image);
        assertSame(main.layer_area, first.getParent());
        Bitmap shown = ((BitmapDrawable) first.getDrawable()).getBitmap();
        // The red ink comes back black while the margin stays transparent, so the layer is tinted,
        // not copied.
        assertEquals(Color.BLACK, shown.getPixel(100, 50));
        assertEquals(Color.TRANSPARENT, shown.getPixel(5, 5));
        assertTrue(first.selected);

        // Adding a second layer moves the selection to it and clears the first, so only one layer
        // is selected at a time.
        LayerImageView second = addLayer(main, 0);
        assertTrue(second.selected);
        assertFalse(first.selected);
        assertSame(second, main.selected_layer);
    }

    @Test
    public void dragsScalesAndTurnsTheTouchedLayer() throws IOException {
        signature("a.png");
        MainActivity main = main();
        LayerImageView layer = addLayer(main, 0);
        // Touch (10, 10) falls on the new layer, and dragging to (60, 110) moves it by (50, 100).
        touch(main.layer_area, MotionEvent.ACTION_DOWN, 10, 10);
        touch(main.layer_area, MotionEvent.ACTION_MOVE, 60, 110);
        assertEquals(50, layer.getTranslationX(), 0.01);
        assertEquals(100, layer.getTranslationY(), 0.01);

        // The shift binds tighter than the or, so the action is POINTER_DOWN with pointer index 1
        // in the index bits, and the second finger lands 100 px right of the first.
        touch(main.layer_area, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 60, 110, 160, 110);
        // The fingers end 200 px apart, straight down instead of to the right: 200 / 100 gives
        // scale 2, and the turn from +x to +y (screen y points down) gives 90 degrees.
        touch(main.layer_area, MotionEvent.ACTION_MOVE, 60, 110, 60, 310);
        assertEquals(2, layer.scale, 0.01);
        assertEquals(90, layer.angle, 0.01);
        // The view's own scale and rotation must mirror the layer's fields exactly.
        assertEquals(layer.scale, layer.getScaleX(), 0);
        assertEquals(layer.angle, layer.getRotation(), 0);

        touch(main.layer_area, MotionEvent.ACTION_UP, 60, 310);
        // A touch that hits no layer clears the selection.
        touch(main.layer_area, MotionEvent.ACTION_DOWN, 300, 20);
        assertNull(main.selected_layer);
        assertFalse(layer.selected);
    }

    /**
     * Sums the three channels, 0 to 765: below 100 reads as the black ink, and above 200 as the
     * photo, whose pure red alone gives 255.
     */
    static int brightness(int color) {
        return Color.red(color) + Color.green(color) + Color.blue(color);
    }

    /** Layer placed by touch on a turned photo; returns the main screen after the save ran. */
    MainActivity saved(int menu) throws Exception {
        File photo = turnedPhoto();
        signature("a.png");
        MainActivity main = main();
        pickBackground(main, photo);
        LayerImageView layer = addLayer(main, 0);
        // Drag by (150, 20), then spread a 50 px finger pair to 75 px straight down: scale 1.5,
        // turned 90 degrees.
        touch(main.layer_area, MotionEvent.ACTION_DOWN, 10, 10);
        touch(main.layer_area, MotionEvent.ACTION_MOVE, 160, 30);
        touch(main.layer_area, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 160, 30, 210, 30);
        touch(main.layer_area, MotionEvent.ACTION_MOVE, 160, 30, 160, 105);
        touch(main.layer_area, MotionEvent.ACTION_UP, 160, 105);
        // Drops the picker intent that pickBackground started, so only an intent started by the
        // save or share is left to check.
        shadowOf(main).clearNextStartedActivities();
        shadowOf(main).clickMenuItem(menu);
        // The save finishes after the click, so the test polls until the dialogs appear; save
        // shows one more dialog than share.
        waitFor(() -> ShadowDialog.getShownDialogs().size() >= (menu == R.id.action_save ? 3 : 2));

        Bitmap jpeg = decode(MainActivity.file_final);
        assertEquals(400, jpeg.getWidth());
        assertEquals(800, jpeg.getHeight());
        // Screen to full size: the photo as shown, from the image view's matrix.
        float[] m = new float[9];
        MainActivity.imageview_bg.getImageMatrix().getValues(m);
        // k turns screen pixels into pixels of the saved photo: 400 divided by the photo's
        // on-screen width, its intrinsic width times the matrix x scale, so a photo shown 200 px
        // wide gives k = 2.
        float k = 400 / (MainActivity.imageview_bg.getDrawable().getIntrinsicWidth() * m[Matrix.MSCALE_X]);
        // The layer's centre, mapped through its drag, scale and turn into screen coordinates,
        // lies on the ink, so the saved pixel there must be dark.
        float[] inside = {layer.getWidth() / 2f, layer.getHeight() / 2f};
        layer.getMatrix().mapPoints(inside);
        assertTrue(brightness(jpeg.getPixel((int) (inside[0] * k), (int) (inside[1] * k))) < 100);
        // Inside the layer were it neither turned nor scaled: the photo shows there.
        assertTrue(brightness(jpeg.getPixel((int) (180 * k), (int) (40 * k))) > 200);
        // The turned photo is blue this low down, so a reddish pixel here can only have been drawn
        // over the photo by the save.
        int mark = jpeg.getPixel(361, 774);
        assertTrue(Color.red(mark) > 180 && Color.blue(mark) < 80);
        // The saved file must also be handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(MainActivity.file_final.getPath()));
        assertEquals(main.getString(R.string.mark_note), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        return main;
    }

    @Test
    public void savesWhatTheScreenShows() throws Exception {
        MainActivity main = saved(R.id.action_save);
        assertTrue(MainActivity.file_final.getParentFile().getPath().endsWith("Pictures"));
        // The second dialog shown is the one that names the saved file's path.
        AlertDialog popup = (AlertDialog) ShadowDialog.getShownDialogs().get(1);
        assertTrue(shadowOf(popup).getMessage().toString().contains(MainActivity.file_final.getPath()));
        // Saving on its own starts no other activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void sharesTheSavedImage() throws Exception {
        MainActivity main = saved(R.id.action_share);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertEquals(Uri.fromFile(MainActivity.file_final), share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The share flag is reset once the share intent has gone out.
        assertFalse(main.isShare);
    }

    @Test
    public void aFailedSaveSaysSoAndSharesNothing() throws Exception {
        MainActivity main = main();
        // A small photo in a DCIM folder two levels above the favorites folder, so the save has a
        // background to work on.
        pickBackground(main, image(new File(favorites().getParentFile().getParentFile(), "DCIM/photo.jpg"), 80, 40, Color.BLUE, Color.RED, 0, 0, 40, 40));
        // The pictures folder is on a file system that takes no new files, whoever writes.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The delete succeeds only if the pictures folder exists and is empty, which frees its
        // path for the link.
        assertTrue(pictures.delete());
        Files.createSymbolicLink(pictures.toPath(), Paths.get("/proc"));
        shadowOf(main).clearNextStartedActivities();
        shadowOf(main).clickMenuItem(R.id.action_share);
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(main.getString(R.string.image_not_saved), ShadowToast.getTextOfLatestToast());
        // A failed save leaves no result file behind for share to send.
        assertNull(MainActivity.file_final);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void saveShareAndEditNeedABackgroundOrALayer() {
        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.action_save);
        assertEquals(main.getString(R.string.no_background), ShadowToast.getTextOfLatestToast());
        shadowOf(main).clickMenuItem(R.id.action_share);
        shadowOf(main).clickMenuItem(R.id.action_edit);
        assertEquals(main.getString(R.string.no_layer), ShadowToast.getTextOfLatestToast());
        // Three toasts in all, so share also gave a message, though its text goes unchecked.
        assertEquals(3, ShadowToast.shownToastCount());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isShare);
    }
}
