package com.torriro.signote1;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Composites the background file and every layer into one JPEG on a worker thread, behind a
 * progress dialog. The context passed in must be a MainActivity, because onPostExecute casts it.
 */
public class SaveFinalImageAsync extends AsyncTask<Void, String, Void> {
	private ProgressDialog mProgressDialog;
	private Context mContext;
	List<LayerImageView> fg_images;
	File file_signote_bg;
	private static final String TAG = "SaveFinalImageAsync";
	private boolean isMarkRemoved = false;
	private boolean isSaved = false;
	public SaveFinalImageAsync(Context context, File file_signote_bg,
			List<LayerImageView> fg_images, boolean isMarkRemoved) {
		mContext = context;
		this.file_signote_bg = file_signote_bg;
		this.fg_images = fg_images;
		this.isMarkRemoved = isMarkRemoved;
	}
	
	protected void onPreExecute() {
		super.onPreExecute();

		//Create a new progress dialog
		
		String progress_message = mContext.getString(R.string.save_to_gallery);
		mProgressDialog = new ProgressDialog(mContext);
		//Set the progress dialog to display a horizontal progress bar
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		//Set the dialog message
		mProgressDialog.setMessage(progress_message);
		//Show the non-cancelable progress dialog
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		
	}

	@Override
	protected Void doInBackground(Void... params) {
		
			//create resource Bitmap
			Bitmap bg_image_highres = MainActivity.getHResBitmap(file_signote_bg.getPath());
			
			//create final Bitmap with the same dimension of bg image
			Bitmap final_bitmap = Bitmap.createBitmap(bg_image_highres.getWidth(), bg_image_highres.getHeight(), 
			bg_image_highres.getConfig());
			
			//create Canvas
			Canvas canvas = new Canvas(final_bitmap);
			
			//initialize paint
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			paint.setDither(true);
			
			//draw bg to canvas
			canvas.drawBitmap(bg_image_highres, 0, 0, paint);
			
			// Safe only after drawBitmap above, since its pixels are already copied into
			// final_bitmap.
			if (!bg_image_highres.isRecycled()) {
				// Before we lose the reference to the current bitmap, let's
				// recycle it to free
				// up some space!
				bg_image_highres.recycle();
				System.gc();
			}
			
			for (int i = 0; i < fg_images.size(); i++) {
				//ambil image
				LayerImageView editImage = fg_images.get(i);
				//load all
				Bitmap fg_highres = EditCanvas.getHResBitmap(Uri.fromFile(editImage.file_image));
				//modify color
				fg_highres = EditCanvas.newChangeColorMethod(fg_highres, editImage.image_properties.color);
				//get properties
				
					//translation properties
					float current_x_shift = editImage.getTranslationX();
					float current_y_shift = editImage.getTranslationY();
					Log.d(TAG, "befor shift x : " + current_x_shift + " y:" + current_y_shift);
					
					// Must run before the matrix is built, because it sets the shared
					// MainActivity.shift_x/shift_y and scale_x/scale_y that the matrix reads.
					MainActivity.updateShiftScale(current_x_shift, current_y_shift);
					
					// Maps high-res pixels back to the view's on-screen width, e.g. view 400 px
					// over a 1600 px bitmap gives 0.25.
					float ratio = ((float)editImage.getWidth()) / fg_highres.getWidth();
					
					// Order matters: scale, then rotate about the origin, then translate; swapping
					// steps rotates or scales the offset too.
					Matrix matrix = new Matrix();
					matrix.postScale(ratio * editImage.scale * MainActivity.scale_x,ratio * editImage.scale * MainActivity.scale_y);
					matrix.postRotate(editImage.angle);
					matrix.postTranslate(MainActivity.shift_x, MainActivity.shift_y);
					
					//draw FG into canvas
					canvas.drawBitmap(fg_highres, matrix, paint);
					
					if (!fg_highres.isRecycled()) {
						// Before we lose the reference to the current bitmap, let's
						// recycle it to free
						// up some space!
						fg_highres.recycle();
						System.gc();
					}
					
					//update progress
					publishProgress(Integer.toString((int) (100f / fg_images.size() * (i + 1))),"saving layers: " + i);
			}
			
			/**
			 * perform last minute watermarking
			 */
			if (!this.isMarkRemoved)
				 final_bitmap = image_mark(final_bitmap);
			
			//create final image file
			File file_final = MainActivity.createFinalImageFile();
			
			// On IOException file_final is left unchanged and onPostExecute says the save failed.
			try (FileOutputStream out = new FileOutputStream(file_final, false)) {
				if (!final_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out))
					throw new IOException("JPEG not written");
				out.flush();
				out.close();
				
				MainActivity.scanNewFile(file_final, mContext);
				
			
				if (!final_bitmap.isRecycled()) {
					// Before we lose the reference to the current bitmap, let's
					// recycle it to free
					// up some space!
					final_bitmap.recycle();
					System.gc();
				}
				
				MainActivity.file_final = file_final;
				isSaved = true;
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			
			
			return null;
	}
	
    protected void onProgressUpdate(String... progress) {
    	// The first update switches the bar to determinate; only progress[0] is read, as an
    	// integer.
    	mProgressDialog.setIndeterminate(false);
       mProgressDialog.setProgress(Integer.parseInt(progress[0]));
   }
		
	@Override
	protected void onPostExecute(Void result) {
		MainActivity mainActivity_instance = ((MainActivity)mContext);
		if (!isSaved) {
			Toast.makeText(mContext, R.string.image_not_saved, Toast.LENGTH_LONG).show();
		} else if (mainActivity_instance.isShare) {
			//sharing
			mainActivity_instance.runShareItent();
			mainActivity_instance.isShare = false;
		}else
		{
			//normal save
			mainActivity_instance.popImageSaved();
		}
		mainActivity_instance.popRemoveMark();
		mProgressDialog.dismiss();
		mProgressDialog = null;
		
		
	}
	
	/**
	 * Returns a new bitmap; photo is not recycled here. The watermark is scaled to one 6.5th of
	 * the photo width and placed with a 2% margin from the bottom-right. Example: 1300 px photo,
	 * 200 px mark gives scale 1 and x = 1274 - 200 = 1074.
	 */
	public Bitmap image_mark(Bitmap photo)
	  {
	     Bitmap watermark = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.water_mark);     
	     int w = photo.getWidth();
	     int h = photo.getHeight();
	     int ww = watermark.getWidth();
	     int wh = watermark.getHeight();
	     float ratio = ((float) (w)) / ((float) (ww));
	     
	     float rw = ww * ratio/6.5f;
	     float rh = wh * ratio/6.5f;
	     
	     Matrix m = new Matrix();
	     m.postScale(ratio/6.5f, ratio/6.5f);
	     PointF p1 = new PointF();
	     p1.x = w*(1-0.02f) - rw;
	     p1.y = h*(1-0.02f) - rh;
	     m.postTranslate(p1.x, p1.y);

	     Paint paint = new Paint();
	     // Multiplies the watermark's colour channels by this tint.
	     ColorFilter filter = new LightingColorFilter(Color.argb(240, 223, 190, 34), 1);
	     paint.setColorFilter(filter);
	     paint.setAlpha(255);
	     Bitmap result = Bitmap.createBitmap(w, h, photo.getConfig());
	     Canvas canvas = new Canvas(result);
	     canvas.drawBitmap(photo, 0, 0, null);
	     canvas.drawBitmap(watermark, m, paint);

	     if (!watermark.isRecycled()) {
	    	 // Before we lose the reference to the current bitmap, let's recycle it to free
	    	 // up some space!
	    	 watermark.recycle();
	         //arise the garbage collector
	         System.gc();
	     }
	     
	     return result;
	 }
	
	//creates a centered text watermark.
	public static Bitmap mark(Bitmap src) {
	      int w = src.getWidth();
	      int h = src.getHeight();
	      Bitmap result = Bitmap.createBitmap(w, h, src.getConfig());
	      Point p1 = new Point(w/2, h/2);
	      Canvas canvas = new Canvas(result);
	      canvas.drawBitmap(src, 0, 0, null);
	      Paint paint = new Paint();
	      paint.setColor(Color.RED);
	      paint.setAlpha(186);
	      
	      paint.setTextSize(200.0f);
	      paint.setAntiAlias(true);
	      paint.setStrokeWidth(4.0f);
	      paint.setTextAlign(Paint.Align.CENTER);
	      paint.setTextScaleX(0.6f);
	      
	      
	      // Replaces the 200 size set above so the text spans the full width; the 0.6 horizontal
	      // scale is already applied when measuring.
	      setTextSizeForWidth(paint, w, "SigNote");
	      
	      int xPos = w / 2;
	      // Ascent is negative, so subtracting the mean of descent and ascent centres the glyphs
	      // vertically.
	      int yPos = (int) ((h / 2) - ((paint.descent() + paint.ascent()) / 2)) ;
	      
	      p1.x = xPos;
	      p1.y = yPos;
	      canvas.drawText("SigNote", p1.x, p1.y, paint);
		 
		 return result;
	}
	
	
	/**
	 * Scales linearly from a 48 px measurement: 120 px wide at 48 with 600 desired gives 240.
	 * Empty text measures zero width.
	 */
	private static void setTextSizeForWidth(Paint paint, float desiredWidth,
	        String text) {

	    // Measure the text at a fixed test size.
	    final float testTextSize = 48f;
	    paint.setTextSize(testTextSize);

	    Rect bounds = new Rect();
	    paint.getTextBounds(text, 0, text.length(), bounds);

	    // Calculate the desired size as a proportion of our testTextSize.
	    float desiredTextSize = testTextSize * desiredWidth / bounds.width();

	    // Set the paint for that size.
	    paint.setTextSize(desiredTextSize);
	}
}
