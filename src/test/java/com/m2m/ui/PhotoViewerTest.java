/*
 * Checks the photo path from IslandActivity.viewPhoto through ImageActivity. The base64 part of
 * the data URL goes into the intent extra uri. ImageActivity shows it in a TouchImageView, and its
 * buttons either save it to MediaStore or just close. photo builds a real 8 by 6 PNG data URL so
 * decoding gets valid input. touch builds multi-pointer MotionEvents to drive the pinch and drag
 * maths.
 */
package com.m2m.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.provider.MediaStore.Images.Media;
import android.util.Base64;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewerTest {

	private ImageActivity view(String dataUrl) {
		IslandActivity island = Robolectric.buildActivity(IslandActivity.class).setup().get();
		island.viewPhoto(dataUrl);
		Intent intent = shadowOf(island).getNextStartedActivityForResult().intent;
		// The extra holds everything after the first comma, which is the base64 payload without
		// its data: prefix.
		assertEquals(dataUrl.substring(dataUrl.indexOf(',') + 1), intent.getStringExtra("uri"));
		// The activity is built from the intent IslandActivity started for a result, so it gets
		// exactly that extra.
		return Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
	}

	private static String photo() {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
	}

	@Test
	public void viewAndSaveWritesAJpegRowAndCloses() throws IOException {
		ImageActivity viewer = view(photo());
		TouchImageView image = (TouchImageView) viewer.findViewById(R.id.imgTouch);
		// A width of 8 shows the PNG decoded at its full size.
		assertEquals(8, image.getDrawable().getIntrinsicWidth());
		viewer.findViewById(R.id.imageSave).performClick();

		Cursor row = viewer.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		assertTrue(row.moveToFirst());
		String title = row.getString(row.getColumnIndexOrThrow(Media.TITLE));
		// The title is an underscore followed by digits, and the display name starts with it.
		assertTrue(title.matches("_\\d+"));
		assertTrue(row.getString(row.getColumnIndexOrThrow(Media.DISPLAY_NAME)).startsWith(title));
		assertEquals("image/jpeg", row.getString(row.getColumnIndexOrThrow(Media.MIME_TYPE)));
		InputStream jpeg = viewer.getContentResolver().openInputStream(ContentUris.withAppendedId(
				Media.EXTERNAL_CONTENT_URI, row.getLong(row.getColumnIndexOrThrow(Media._ID))));
		// FF D8 opens every JPEG stream, so the saved image is a JPEG even though a PNG came in.
		assertEquals(0xFF, jpeg.read());
		assertEquals(0xD8, jpeg.read());
		jpeg.close();
		row.close();
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void stopAndBackCloseWithoutSaving() {
		ImageActivity viewer = view(photo());
		viewer.findViewById(R.id.imageStop).performClick();
		assertTrue(viewer.isFinishing());

		ImageActivity other = view(photo());
		other.onBackPressed();
		assertTrue(other.isFinishing());
		// No insert statement means neither stop nor back saved anything.
		assertTrue(shadowOf(other.getContentResolver()).getInsertStatements().isEmpty());
	}

	private static MotionEvent touch(int action, float... xy) {
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < coords.length; i++) {
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Pointer ids are fixed at 0 and 1, and the count comes from the coordinates, so a
		// one-point event uses only id 0.
		return MotionEvent.obtain(0, 0, action, coords.length, new int[] { 0, 1 }, coords, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void pinchZoomsAndDragPans() {
		TouchImageView image = (TouchImageView) view(photo()).findViewById(R.id.imgTouch);
		float[] values = new float[9];

		image.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		// The second finger goes down 100 px from the first, so lastSpacing becomes 100.
		image.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
		image.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 100, 250, 100));
		new Matrix(image.getImageMatrix()).getValues(values);
		// A spacing of 200 after 100 gives a scale of 2.
		assertEquals(2f, values[Matrix.MSCALE_X], 0.001f);

		image.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 100, 250, 100));
		float x = values[Matrix.MTRANS_X];
		// Finger 1 lifted, so dragging goes on from finger 0 at x 50. Moving it to 80 adds 30 to
		// the translation.
		image.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 80, 100));
		image.getImageMatrix().getValues(values);
		assertEquals(x + 30, values[Matrix.MTRANS_X], 0.001f);
	}

	@Test
	public void dataThatDoesNotDecodeThrows() {
		try {
			// Text that does not decode as base64 surfaces as IslandException.
			view("data:image/png;base64,@@not base64@@");
			fail();
		} catch (IslandException expected) {
		}
	}
}
