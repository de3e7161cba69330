/*
 * Lets the user erase parts of an image by drawing over it, then writes the result back to the
 * image's file. setup loads the file named by input_mask_file_string, shrinks it to fit and copies
 * it into image_buffer. Touches collect point lists that are painted into stroke_bitmap, and
 * updateOutputImages cuts those strokes out of image_buffer into display_bitmap and tints what
 * remains with the pen color for onDraw. Finished strokes are kept in release order for undo, and
 * makeFullSizeEditedImage replays them at the file's full resolution. input_mask_file_string must
 * be set before setup, and touches are ignored until setup has run.
 */
package com.torriro.signote1;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class EditCanvas extends View {

    static final String TAG = "error";

    /**
     * Strokes never alter the scaled source held here, which is what lets undo and recoloring
     * rebuild the output from scratch.
     */
    Bitmap image_buffer = null;     // Bitmap原材料
    Bitmap stroke_bitmap = null;    // 筆劃軌跡
    /**
     * Only the alpha of this bitmap, not its colors, decides what newChangeColorMethod tints.
     */
    Bitmap display_bitmap = null;   // 單色線條圖片
    Bitmap colored_display_bitmap;   // 彩色線條圖片

    Bitmap mask_bitmap = null;
    /**
     * Size of the working bitmaps after setup's shrink. Touch coordinates map one to one onto them
     * because onDraw draws at the origin.
     */
    int width, height;
    Rect draw_rect = null;

    /**
     * Set through setData. makeFullSizeEditedImage multiplies stroke coordinates by it after
     * dividing out local_scale, so for strokes to land in place it must be the factor from the
     * size returned by MainActivity.scaleImage to the file's own size.
     */
    float work_to_real_scale = 1.0f;
    /**
     * The extra shrink applied in setup when the image is taller than the canvas; it stays 1
     * otherwise.
     */
    float local_scale = 1.0f;

    boolean on_stroke;
    /**
     * Keys are release times in milliseconds, so iteration runs oldest first and lastKey is the
     * newest stroke. A stroke released in the same millisecond as an earlier one replaces it.
     */
    TreeMap<Long, EditStroke> strokes_history;
    /**
     * Points of the stroke in progress. They are created on press and shared with the stroke
     * stored on release, and are null after setup until the first press.
     */
    Vector<Integer> x_array, y_array;
    int last_x, last_y;

    float ui_canvas_height;
    /**
     * onDraw uses this for the checkerboard. The default of 100 only matters if the view draws
     * before setup.
     */
    float ui_canvas_width = 100;

    int stroke_width;
    int color;

    String input_mask_file_string;

    public EditCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setData(float scale) {
        work_to_real_scale = scale;
    }

    public void setup(int canvas_height, int canvas_width) {

        color = EditActivity.pen_color;

        ui_canvas_height = canvas_height;
        ui_canvas_width = canvas_width;

        Bitmap input_bitmap;

        // The preview is resized against MainActivity.imageview_bg's current width, which is only
        // known once that view has been laid out.
        File input_file = new File(input_mask_file_string);
        input_bitmap = MainActivity.getPreviewBitmapRGB8888(input_file.getPath());

        input_bitmap = MainActivity.scaleImage(input_bitmap, MainActivity.imageview_bg.getWidth());

        on_stroke = false;
        width = input_bitmap.getWidth();
        this.height = input_bitmap.getHeight();

        // The image is only ever shrunk, never enlarged. For example, a 600x1000 image on an
        // 800-high canvas gives local_scale 0.8 and a 480x800 working size.
        if (canvas_height < this.height) {
            local_scale = canvas_height / (float)this.height;
            width = (int)(width*local_scale);
            this.height = (int)(this.height*local_scale);
            input_bitmap = Bitmap.createScaledBitmap(input_bitmap, width, this.height, false);
        }

        strokes_history = new TreeMap<>();
        x_array = y_array = null;
        // clear_canvas allocates the three working bitmaps at the size just computed, so it must
        // follow the scaling and come before drawing into image_buffer.
        clear_canvas();
        Canvas canvas = new Canvas(image_buffer);
        canvas.drawBitmap(input_bitmap, 0, 0, null);
        // composeBitmapT copies and erases only inside this rectangle, which covers the whole
        // working image.
        draw_rect = new Rect(0, 0, width, this.height);
        updateOutputImages();
    }

    void clear_canvas() {
        image_buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        image_buffer.eraseColor(Color.TRANSPARENT);
        stroke_bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        stroke_bitmap.eraseColor(Color.TRANSPARENT);
        display_bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        display_bitmap.eraseColor(Color.TRANSPARENT);
        invalidate();
    }

    // 組合圖片
    void composeBitmapT(Bitmap background_bitmap, Bitmap overlay, int draw_mode, Bitmap result, Rect rect) {
        result.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(result);

        if (background_bitmap != result)
            canvas.drawBitmap(background_bitmap, rect, rect, null);
        // 塗上筆劃
        Paint paint = new Paint();
        // DST_OUT keeps each result pixel's color and scales its alpha by one minus the overlay's
        // alpha. Opaque stroke pixels therefore erase completely, and the blue stroke color plays
        // no part.
        PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
        paint.setXfermode(mode);
        canvas.drawBitmap(overlay, rect, rect, paint);
        paint.setXfermode(null);

        // Schedules onDraw so the new composition is shown.
        invalidate();
    }

    // 組合圖片 create hres final image
    void composeBitmapReal(Bitmap background_bitmap, Bitmap overlay, Bitmap result) {
        // Performs the same erase as composeBitmapT, but over whole bitmaps at their origins and
        // without a redraw request, since this result is only saved.
        result.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(result);

        if (background_bitmap != result)
            canvas.drawBitmap(background_bitmap, 0, 0, null);
        // 塗上筆劃
        Paint paint = new Paint();
        PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
        paint.setXfermode(mode);
        canvas.drawBitmap(overlay, 0,0, paint);
        paint.setXfermode(null);
    }

    /**
     * Returns a new bitmap of the source's size filled with color, then masked with DST_IN, which
     * keeps the fill only where the source has alpha. The output is a flat silhouette in that
     * color whose alpha follows the source, so the source's own colors are discarded.
     */
    public static Bitmap newChangeColorMethod( Bitmap display_bitmap, int color) {
        Bitmap color_bitmap = Bitmap.createBitmap(display_bitmap.getWidth(), display_bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        color_bitmap.eraseColor(color);
        Canvas canvas = new Canvas(color_bitmap);
        Paint paint = new Paint();
        PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        paint.setXfermode(mode);
        canvas.drawBitmap(display_bitmap, 0, 0, paint);
        return color_bitmap;
    }


    /**
     * Swaps, in a copy, every pixel exactly equal to fromColor (alpha included) for targetColor.
     * Near matches are left as they are, and a null source gives null.
     */
    public Bitmap replaceColor(Bitmap src, int fromColor, int targetColor) {
        if (src == null) {
            return null;
        }
        int width = src.getWidth();
        int height = src.getHeight();
        int[] pixels = new int[width * height];
        src.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = pixels[i] == fromColor ?  targetColor: pixels[i];
        }

        Bitmap dest = Bitmap.createBitmap(width, height, src.getConfig());
        try
        {
            dest.setPixels(pixels, 0, width, 0, 0, width, height);
        }
        catch(Exception e)
        {
            Toast.makeText(null, "Exception : " +e, Toast.LENGTH_LONG).show();
        }
        return dest;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The checker cell size is the canvas width divided by grids. For example, a 1000 px width
        // gives 100 px cells and a 200 px repeating tile.
        int grids = 10;//must be even
        // Create a "chess board"
        Paint p = createCheckerBoard((int) (ui_canvas_width / grids));
        // Fill it
        canvas.drawRect(0, 0, ui_canvas_width, ui_canvas_height, p);


        // The tinted image is drawn over the checkerboard, so erased, transparent areas show the
        // pattern.
        if (display_bitmap != null)
            canvas.drawBitmap(colored_display_bitmap, 0, 0, null);
    }


    private Paint createCheckerBoard(int size) {
        // The tile is twice the cell size. Repeated by the shader in both directions, its two
        // translucent dark squares form the board.
        Bitmap bm = Bitmap.createBitmap(size * 2, size * 2, Bitmap.Config.ARGB_8888);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Pattern
        p.setStyle(Paint.Style.FILL);
        p.setColor(0x22000000);
        Canvas c = new Canvas(bm);
        Rect r = new Rect(0, 0, size, size);
        c.drawRect(r, p);
        // Moving the square by its own size puts the second square in the opposite corner.
        r.offset(size, size);
        c.drawRect(r, p);

        // Create shader
        p = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader s = new BitmapShader(bm, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        p.setShader(s);
        return p;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before setup there is nothing to draw on, so the event is not consumed.
        if (display_bitmap == null) return false;
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Any other action, such as cancel, is consumed but changes nothing, which leaves the
        // stroke in progress unsaved.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                touchPressed(x, y);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                touchDragged(x, y);
                break;
            }
            case MotionEvent.ACTION_UP: {
                touchReleased(x, y);
                break;
            }
        }
        return true;
    }


    /**
     * Fresh lists are created so that the previous stroke, which still holds the old lists, stays
     * unchanged.
     */
    private void touchPressed(int x, int y) {
        x_array = new Vector<>();
        y_array = new Vector<>();
        x_array.add(x);
        y_array.add(y);
        on_stroke = true;
    }

    private void touchDragged(int x, int y) {
        // On every move, all finished strokes are repainted into stroke_bitmap, followed by the
        // whole stroke so far from its first point, before recomposing. The cost grows with the
        // number of strokes and points.
        for (Map.Entry<Long, EditStroke> entries : strokes_history.entrySet()) {
            EditStroke stroke = entries.getValue();
            drawStroke(stroke_bitmap, stroke);
        }
        x_array.add(x);
        y_array.add(y);
        // This temporary stroke shares the live point lists and is never stored.
        EditStroke stroke = new EditStroke();
        stroke.stroke_width = stroke_width;
        stroke.x_array = x_array;
        stroke.y_array = y_array;
        drawStroke(stroke_bitmap, stroke);
        updateOutputImages();
    }

    private void touchReleased(int x, int y) {
        // The stored stroke shares the point lists built since the press and takes the current
        // stroke width.
        EditStroke stroke = new EditStroke();
        stroke.client_time = System.currentTimeMillis();
        stroke.stroke_width = stroke_width;
        stroke.x_array = x_array;
        stroke.y_array = y_array;
        strokes_history.put(stroke.client_time, stroke);
        on_stroke = false;
    }

    /**
     * Paints the stroke as one connected path in opaque blue, without anti-aliasing, with round
     * caps and joins, at the stroke's own width in working-bitmap pixels. The x and y lists are
     * read by the same index.
     */
    public void drawStroke(Bitmap compose_bitmap, EditStroke stroke) {
        if (stroke.x_array.size() == 0) return;
        Canvas canvas = new Canvas(compose_bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(false);
        paint.setFilterBitmap(false);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(stroke.stroke_width);
        paint.setColor(Color.BLUE);
        Path path = new Path();
        path.moveTo(stroke.x_array.get(0), stroke.y_array.get(0));
        for (int i = 1; i < stroke.x_array.size(); i++) {
            path.lineTo(stroke.x_array.get(i), stroke.y_array.get(i));
        }
        canvas.drawPath(path, paint);
    }

    /**
     * Works like drawStroke, with every coordinate and the width multiplied by scale. For example,
     * scale 2.5 turns point (100,40) into (250,100) and width 6 into 15.
     */
    public void drawStrokeRealSize(Bitmap compose_bitmap, EditStroke stroke, float scale) {
        if (stroke.x_array.size() == 0) return;
        Canvas canvas = new Canvas(compose_bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(false);
        paint.setFilterBitmap(false);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(stroke.stroke_width*scale);
        paint.setColor(Color.BLUE);
        Path path = new Path();
        path.moveTo(stroke.x_array.get(0)*scale, stroke.y_array.get(0)*scale);
        for (int i = 1; i < stroke.x_array.size(); i++) {
            path.lineTo(stroke.x_array.get(i)*scale, stroke.y_array.get(i)*scale);
        }
        canvas.drawPath(path, paint);
    }

    /**
     * Overwrites the file as PNG whatever its extension. The image is written beside it first and
     * replaces it only once complete; on a failure the file stays as it was and a toast says so.
     */
    private void SaveFile(Bitmap b, Uri uri) {
        File file_image = new File(uri.getPath());
        File file_new = new File(file_image.getPath() + ".new");
        try (FileOutputStream os = new FileOutputStream(file_new)) {
            if (!b.compress(Bitmap.CompressFormat.PNG, 100, os))
                throw new IOException("PNG not written");
            os.flush();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
            file_new.delete();
            Toast.makeText(getContext(), R.string.image_not_saved, Toast.LENGTH_LONG).show();
            return;
        }
        if(file_image.exists())
            file_image.delete();
        file_new.renameTo(file_image);
    }

    public void makeFullSizeEditedImage() {
        // Without strokes, nothing is written and the file keeps its bytes.
        if(strokes_history.entrySet().size()==0) return;

        // The same file is both source and destination, so the saved PNG replaces the image that
        // setup loaded.
        Uri uri = Uri.fromFile(new File(input_mask_file_string));

        Bitmap real_size_bitmap = getHResBitmap(uri);

        Bitmap compose_bitmap = Bitmap.createBitmap(real_size_bitmap.getWidth(), real_size_bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        compose_bitmap.eraseColor(Color.TRANSPARENT);

        Bitmap final_bitmap = Bitmap.createBitmap(real_size_bitmap.getWidth(), real_size_bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final_bitmap.eraseColor(Color.TRANSPARENT);
        for (Map.Entry<Long, EditStroke> entries : strokes_history.entrySet()) {
            EditStroke stroke = entries.getValue();
            // Strokes are in working-bitmap pixels. Dividing by local_scale undoes the
            // fit-to-canvas shrink, and work_to_real_scale then reaches file pixels. For example,
            // 2.0 / 0.8 gives 2.5.
            drawStrokeRealSize(compose_bitmap, stroke, work_to_real_scale/local_scale);
        }
        composeBitmapReal(real_size_bitmap, compose_bitmap,final_bitmap);
        SaveFile(final_bitmap,uri);
    }

    static Bitmap getHResBitmap(Uri uri) {
        // Decodes the file at its full size with no subsampling. On an exception or an
        // out-of-memory error it logs and returns null, and outWidth and outHeight are logged
        // either way.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inJustDecodeBounds = false;
        options.inInputShareable = true;
        Bitmap bm = null;
        try (FileInputStream in = new FileInputStream(uri.getPath())) {
            bm = BitmapFactory.decodeFileDescriptor(in.getFD(), null, options);
            in.close();
        }
        catch (Exception e) {
            Log.e(TAG, uri.getPath() + " - DIED", e);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, uri.getPath() + " - OOM");
        }
        int w = options.outWidth;
        int h = options.outHeight;
        Log.d("make bitmap info", "create bitmap path : " + uri.getPath() + " orgin size : " + w + "x" + h);
        return bm;
    }

    /**
     * Erased pixels cannot be restored one stroke at a time. So stroke_bitmap is cleared, the
     * newest stroke is removed and the rest are repainted, then the output is recomposed from the
     * untouched image_buffer.
     */
    public void undoOneStroke() {
        if (strokes_history.isEmpty()) return;
        stroke_bitmap.eraseColor(Color.TRANSPARENT);
        strokes_history.remove(strokes_history.lastKey());
        for (Map.Entry<Long, EditStroke> entries : strokes_history.entrySet()) {
            EditStroke stroke = entries.getValue();
            drawStroke(stroke_bitmap, stroke);
        }
        updateOutputImages();
    }

    /**
     * Only the tint changes. display_bitmap is recomposed the same way and then recolored.
     */
    public void changeColor(int color) {
        this.color = color;
        updateOutputImages();
    }

    /**
     * Must run after any change to stroke_bitmap or color. Each call replaces
     * colored_display_bitmap with a new bitmap instead of drawing into the old one.
     */
    public void updateOutputImages(){
        // 組合單色
        composeBitmapT(image_buffer, stroke_bitmap, 1, display_bitmap, draw_rect);
        // 重新上色
        colored_display_bitmap = newChangeColorMethod(display_bitmap, color);
    }

    /**
     * Both previews are live bitmaps: the next update redraws display_bitmap in place and replaces
     * the tinted one with a new bitmap.
     */
    public Bitmap getPreviewFinalImage(){
        return colored_display_bitmap;
    }
    public Bitmap getPreviewMaskFinalImage(){
        return display_bitmap;
    }

}
