/*
 * Shows a zoomable image passed as Base64 text and lets the user save it to the device gallery.
 * onCreate decodes the "uri" extra into a bitmap on the TouchImageView, and onBTClicked dispatches
 * the stop and save buttons. savePicture reads the bitmap back from the view's drawable and writes
 * it as a JPEG through the MediaStore. Decoding and saving failures are rethrown wrapped in
 * IslandException, and the lifecycle overrides only log.
 */
package com.m2m.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import java.io.OutputStream;

public class ImageActivity extends Activity {
	public static final String LOG_TAG = "M2MUI";
	
	private TouchImageView imgTouch;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image);
		imgTouch = (TouchImageView) findViewById(R.id.imgTouch);
		// the "uri" extra carries the image as Base64 data
		String imageBase64= (String)(getIntent().getExtras().get("uri"));
		if (imageBase64!=null)
		{
			try
			{
				// If the decoded bytes are not a readable image, decodeByteArray returns null and
				// the view gets no bitmap.
				byte[] byteArray=Base64.decode(imageBase64.getBytes(), Base64.DEFAULT);
				imgTouch.setImageBitmap(BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length));
			} catch (Exception e) {
				throw new IslandException(e);
			}
		}
	}

	@Override
	public void onRestart(){
		Log.i(LOG_TAG, "onRestart");
		super.onRestart();
	}
	@Override
	public void onStart(){
		Log.i(LOG_TAG, "onStart");
		super.onStart();
	}
	@Override
	protected void onResume() {
		Log.i(LOG_TAG, "onResume");
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.i(LOG_TAG, "onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(LOG_TAG, "onStop");
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(LOG_TAG, "onDestroy");
		if (imgTouch != null){
			imgTouch = null;
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Receives the clicked view, and its id picks closing or saving. Any other id is ignored.
	 */
	public void onBTClicked (View v){
		if(v.getId()==R.id.imageStop)
			{ finish(); }
		if(v.getId()==R.id.imageSave)
			{ savePicture();}
	}

	private void savePicture()
	{
		// The drawable is set through setImageBitmap in onCreate, or absent when there was no image.
		BitmapDrawable bitmapDrawable=(BitmapDrawable)imgTouch.getDrawable();
		Bitmap bmp  = bitmapDrawable == null ? null : bitmapDrawable.getBitmap();
	    try
	    {
	      ContentResolver cr = getContentResolver();
	      OutputStream imageOut;
	      String imgFileName=new StringBuilder("_").append(System.currentTimeMillis()).toString();
	      String imgDescription=new StringBuilder("_").append(System.currentTimeMillis()).toString();
	      ContentValues newImg = new ContentValues();
	      newImg.put(MediaStore.Images.Media.TITLE, imgFileName);
	      newImg.put(MediaStore.Images.Media.DISPLAY_NAME, imgFileName);
	      newImg.put(MediaStore.Images.Media.DESCRIPTION, imgDescription);
	      newImg.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
	      // DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds, so 1500000 ms is
	      // stored here as 1500.
	      newImg.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
	      newImg.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
	      // The record is inserted first to obtain a content URI to write into. Insert can return
	      // null, and then nothing is written.
	      Uri url = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, newImg);
	      if (bmp != null && url != null)
	      {
	        imageOut = cr.openOutputStream(url);
	        try
	        {
	          // Quality 100 is the highest JPEG setting. The finally block closes the stream even
	          // if compress throws.
	          bmp.compress(Bitmap.CompressFormat.JPEG, 100, imageOut);
	        }
	        finally
	        {
	        	
	        	if(imageOut != null)
	        		imageOut.close();
	        }
	      }
	      else
	      {
	        if (url != null)
	        {
	          // no bitmap to write, remove the empty record
	          cr.delete(url, null, null);
	        }
	      }
	      // The activity closes after every save attempt, whether or not a bitmap was written.
	      finish();
	    }
	    catch (Exception e)
	    {
	      throw new IslandException(e);
	    }
	}
}
