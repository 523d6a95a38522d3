package com.jalbevan.metrage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * JPEG callback of MainActivity.capture_image: keeps the photo of a finished measurement with the
 * on-screen readout drawn over it, and shows it on the thumbnail button.
 */
public class PhotoHandler implements PictureCallback 
{
	static final String TAG = "metrage-photo";
	private static final int THUMBNAIL_SIZE = 128 ;

	private final Context context ;
	private final MainActivity activity ;
	private final View overlay_container ;
	private final View capture_loading ;
	private final ImageButton button_show_captured ;

	public PhotoHandler(Context context, MainActivity activity, View overlay_container, View capture_loading, ImageButton button_show_captured)
	{
		this.context = context ;
		this.activity = activity ;
		this.overlay_container = overlay_container ;
		this.capture_loading = capture_loading ;
		this.button_show_captured = button_show_captured ;
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) 
	{
		try {
			Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length) ;
			// The preview is turned 90 degrees for portrait use, so the photo is turned the same way.
			Bitmap picture = Bitmap.createBitmap(photo.getHeight(), photo.getWidth(), Bitmap.Config.ARGB_8888) ;
			Canvas canvas = new Canvas(picture) ;
			Matrix rotate = new Matrix() ;
			rotate.postRotate(90) ;
			rotate.postTranslate(photo.getHeight(), 0) ;
			canvas.drawBitmap(photo, rotate, null) ;
			// the readout, scaled from the screen's width to the picture's
			float scale = (float) picture.getWidth() / overlay_container.getWidth() ;
			canvas.scale(scale, scale) ;
			overlay_container.draw(canvas) ;

			File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "metrage") ;
			dir.mkdirs() ;
			File file = File.createTempFile("metrage_", ".jpg", dir) ;
			FileOutputStream out = new FileOutputStream(file) ;
			try {
				picture.compress(Bitmap.CompressFormat.JPEG, 90, out) ;
			} finally {
				out.close() ;
			}

			MainActivity.set_last_image_uri(file.getAbsolutePath(), context) ;
			int thumb_height = THUMBNAIL_SIZE * picture.getHeight() / picture.getWidth() ;
			MainActivity.set_buttonShowCaptured_background(activity, button_show_captured,
					Bitmap.createScaledBitmap(picture, THUMBNAIL_SIZE, thumb_height, true)) ;
		} catch (IOException e) {
			Log.d(TAG, "Could not save the photo: " + e) ;
		}
		MainActivity.startCaptureFinishAnimation(context, capture_loading) ;
		// takePicture stops the preview
		camera.startPreview() ;
		activity.enable_capture = true ;
	}
}
