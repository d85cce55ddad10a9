/*
 * Lets the user pan and pinch-zoom a photo behind a fixed square crop window, then saves the
 * square. On creation it decodes the photo named in the intent, downsampling it and rotating JPEGs
 * by EXIF. It scales the photo to fit, then either restores a saved position from preferences in
 * edit mode or snaps the photo to cover the window. onTouch rebuilds imageMatrix from savedMatrix
 * on each move, then clamps zoom and realigns on release. The OK button maps the window back to
 * bitmap pixels using totalScale and displayScale, saves a temp image plus scale and corners, and
 * finishes with RESULT_OK.
 */
package com.evleto.android.core.ui.widgets.cropper;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evleto.android.core.DrawerBaseActivity;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.ui.widgets.buttons.CustomButton;
import com.evleto.android.core.utils.BitmapUtils;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.DisplayUtils;
import com.evleto.android.core.utils.graphics.ColorBitmapProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class CropActivity extends DrawerBaseActivity implements View.OnTouchListener {

	private static final String TAG = CropActivity.class.getSimpleName();

	/**
	 * Side of the square crop window in pixels, taken from the screen width when the class is
	 * initialized. cropSizeInt holds the same value.
	 */
	public static final int cropSize = CoreUtils.getScreenWidth();	
	public static final int cropSizeInt = cropSize;
	/**
	 * Screen positions of the image's mapped top-left and bottom-right corners. alignImage updates
	 * them and edit mode restores them; saveTempImage stores them, and onClick reads the top-left
	 * pair.
	 */
	private float topLeftX;
	private float topLeftY;
	private float bottomRightX;
	private float bottomRightY;
	private float viewWidth;
	private float viewHeight;
	private float imageWidth;
	private float imageHeight;
	/**
	 * Fit scale applied at load. It is positive when a small image was enlarged and negative when
	 * a large one was shrunk, and it stays 1 otherwise. onClick uses only its magnitude.
	 */
	private float displayScale;
	/**
	 * Pinch zoom built up on top of displayScale, held between 1 and 3 by clampScale.
	 */
	private float totalScale;

	private Matrix imageMatrix = new Matrix();
	/**
	 * imageMatrix as it was when the gesture began. Each move rebuilds from it, so deltas and
	 * scale factors do not compound event by event.
	 */
	private Matrix savedMatrix = new Matrix();

	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private int touchMode = NONE;

	/**
	 * Set once a pinch has been committed, so a later POINTER_UP in the same gesture cannot
	 * multiply totalScale again.
	 */
	private boolean zoomEnded;
	private PointF startPoint = new PointF();
	private PointF midPoint = new PointF();
	private float oldDistance = 1f;
	private float currentScale = 1f;

	private Bitmap originalBitmap;
	private ImageView imageView;
	private CustomButton okButton;

	private String photoFileName;
	private String tempFileName;
	private boolean editMode;	
	
	public CropActivity() {
		totalScale = 1f;
		currentScale = 1f;
		displayScale = 1f;
	}
	
	@Override
	protected void onAfterCreate(Bundle savedInstanceState) {
		setContentView(R.layout.avatar_cropp);
		viewWidth = CoreUtils.getScreenWidth();
		// Must be set before shouldRestartApp, because initViews and loadOriginalImage read
		// viewWidth and viewHeight.
		viewHeight = CoreUtils.getScreenHeight() - DisplayUtils.getStatusBarHeight();
		shouldRestartApp();
	}
	
	protected void shouldRestartApp() {
		initViews();

		photoFileName = getIntent().getStringExtra("PhotoFileName");
		editMode = getIntent().getBooleanExtra("PhotoEditMode", false);
		tempFileName = "temp_c.png";
		
		CoreUtils.logDebug(TAG, "originalPhotoFileName = " + photoFileName);
		CoreUtils.logDebug(TAG, "editMode = " + editMode);
		
		loadOriginalImage();				
		// If decoding failed, originalBitmap is null here and the view shows nothing.
		imageView.setImageBitmap(originalBitmap);

		setupOkListener();

		
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;

		// Masking strips the pointer index, so second-finger down and up events reach the POINTER
		// cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:
			CoreUtils.logDebug(TAG, "pointer = " + event.getPointerCount());
			savedMatrix.set(imageMatrix);

			startPoint.set(event.getX(), event.getY());
			CoreUtils.logDebug(TAG, "mode=DRAG");
			touchMode = DRAG;
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			// Only the second finger starts a zoom. A third or later finger is ignored.
			if (event.getPointerCount() > 2)
				break;

			zoomEnded = false;

			oldDistance = (float) getFingerDistance(event);

			CoreUtils.logDebug(TAG, "oldDist=" + oldDistance);

			// Fingers 10 px or closer do not start a zoom. This keeps oldDistance from being a
			// tiny divisor for the ratio computed on move.
			if (oldDistance <= 10f)
				break;

			savedMatrix.set(imageMatrix);
			computeMidPoint(midPoint, event);
			touchMode = ZOOM;
			CoreUtils.logDebug(TAG, "mode=ZOOM");

			break;

		case MotionEvent.ACTION_MOVE:
			if (touchMode == DRAG) {
				imageMatrix.set(savedMatrix);
				float dx = event.getX() - startPoint.x;
				float dy = event.getY() - startPoint.y;

				imageMatrix.postTranslate(dx, dy);
			} else if (touchMode == ZOOM) {

				float fingerDistance = (float) getFingerDistance(event);

				if (fingerDistance > 10f) {
					// The ratio is relative to the saved matrix. For example, fingers at 200 px
					// apart when zoom began and 300 px now give 1.5.
					currentScale = fingerDistance / oldDistance;
					imageMatrix.set(savedMatrix);
					imageMatrix.postScale(currentScale, currentScale, midPoint.x,
							midPoint.y);
				}
			}
			break;

		case MotionEvent.ACTION_UP:

			// Only a drag is snapped back on the final lift. A zoom was already committed and
			// aligned when its second finger lifted.
			if (touchMode == DRAG) {
				float offset = getCropOffset();
				alignImage(offset, 0, offset + cropSize, viewWidth);
			}

			touchMode = NONE;

			CoreUtils.logDebug(TAG, "mode=NONE action up");
			break;

		case MotionEvent.ACTION_POINTER_UP:

			if (event.getPointerCount() > 2)
				break;

			if (touchMode == ZOOM && !zoomEnded) {
				totalScale *= currentScale;

				clampScale();

				zoomEnded = true;

				float offset = getCropOffset();
				alignImage(offset, 0, offset + cropSize, viewWidth);
			}
			// Resetting to NONE means the remaining finger does not drag until a new ACTION_DOWN.
			touchMode = NONE;

			CoreUtils.logDebug(TAG, "mode=NONE from action pointer up");
			break;

		}

		view.setImageMatrix(imageMatrix);
		return true;
	}
	
	// keeps the accumulated zoom between 1x and 3x
	private void clampScale() {
		// Example: totalScale 0.5 posts a 2x scale back to 1, and 4.5 posts 3/4.5 ≈ 0.67 to reach
		// 3. Either way currentScale is reset.
		if (totalScale < 1f) {
			float scale = 1f / totalScale;
			imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
			totalScale = 1f;
			currentScale = 1f;
		} else if (totalScale > 3f) {
			float scale = 3f / totalScale;
			imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
			totalScale = 3f;
			currentScale = 1f;
		}
	}

	private double getFingerDistance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return Math.sqrt(x * x + y * y);
	}

	private void computeMidPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	private void loadOriginalImage() {

		try {		

			InputStream input = BitmapUtils.openOriginalStream(this, photoFileName);

			CoreUtils.logDebug(TAG, "Loaded original image in cropper: input " + (input != null ? "not null" : "is null"));
		
			BitmapFactory.Options optionsBefore = new BitmapFactory.Options();

			// The first pass reads only the dimensions. The stream is consumed, so the real decode
			// reopens the file.
			optionsBefore.inJustDecodeBounds = true;
			optionsBefore.inDither = true;
			optionsBefore.inPreferredConfig = Bitmap.Config.ARGB_8888;

			BitmapFactory.decodeStream(input, null, optionsBefore);
			input.close();

			float scale = 1;

			if (optionsBefore.outWidth > viewWidth
					&& optionsBefore.outHeight > viewHeight) {

				// Example: a 4000x3000 photo with viewWidth 1080 and viewHeight 1860 gives
				// heightScale 2.78 and widthScale 2.15. The larger value, 2.78, snaps down to an
				// inSampleSize of 2. Only 1, 2 or 4 are produced.
				float heightScale = optionsBefore.outHeight / viewWidth;
				float widthScale = optionsBefore.outWidth / viewHeight;

				scale = widthScale > heightScale ? widthScale : heightScale;

				if (scale >= 4) {
					scale = 4;
				} else if (scale >= 2) {
					scale = 2;
				} else {
					scale = 1;
				}
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = (int) scale;
			options.inDither = true;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;

			File imageFile = BitmapUtils.getImageFile(this, photoFileName);

			InputStream inputStream = new FileInputStream(imageFile);

			originalBitmap = BitmapFactory.decodeStream(inputStream, null,
					options);

			inputStream.close();

			if (originalBitmap == null)
				return;

			imageWidth = originalBitmap.getWidth();
			imageHeight = originalBitmap.getHeight();		
			CoreUtils.logDebug(TAG, "Image loaded");
			CoreUtils.logDebug(TAG, "width = " + imageWidth);
			CoreUtils.logDebug(TAG, "height = " + imageHeight);
			// savedMatrix is still identity because no gesture has happened yet, so this resets
			// imageMatrix before the fit scale is applied.
			imageMatrix.set(savedMatrix);

			String mimeType = options.outMimeType;
			
			CoreUtils.logDebug(TAG, "mimeType: " + options.outMimeType);

			if (mimeType != null
					&& (mimeType.contains("jpg") || mimeType.contains("jpeg"))) {

				ExifInterface exif = new ExifInterface(
						imageFile.getAbsolutePath());
				int orientation = exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION, 1);
				
				CoreUtils.logDebug(TAG, "Orientation: " + orientation);
				
				int rotationAngle = 0;
				if (orientation != 0) {
					switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotationAngle = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						rotationAngle = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						rotationAngle = 270;
						break;
					}
				}
				if (rotationAngle > 0) {
					Matrix matrix = new Matrix();
					matrix.postRotate(rotationAngle);
					originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0,
							originalBitmap.getWidth(),
							originalBitmap.getHeight(), matrix, true);
				}

				// True for 90 and 270 degrees. The width and height were read before the rotation,
				// so they are swapped to match the rotated bitmap.
				if ((rotationAngle / 90) % 2 == 1) {
					float temp = imageWidth;
					imageWidth = imageHeight;
					imageHeight = temp;
				}
			}

			// Example: a 540x800 image with cropSize 1080 needs 2.0 across and 1.35 down. The
			// larger factor, 2.0, makes both sides cover the window.
			if (imageHeight < cropSize || imageWidth < cropSizeInt) {
				float widthScale = 1;
				float heightScale = 1;
				if (imageWidth < cropSizeInt) {
					widthScale = cropSizeInt / imageWidth;
				}
				if (imageHeight < cropSize) {
					heightScale = cropSize / imageHeight;
				}
				float mainScale = widthScale > heightScale ? widthScale
						: heightScale;
				// midPoint is still (0, 0) at load, so the scale is anchored at the image's
				// top-left corner.
				imageMatrix.postScale(mainScale, mainScale, midPoint.x,
						midPoint.y);
				imageView.setImageMatrix(imageMatrix);
				displayScale = mainScale;
			} else if (imageWidth > viewWidth || imageHeight > viewHeight) {

				float heightScale = cropSize / imageWidth;
				float widthScale = cropSize / imageHeight;
				float mainScale = widthScale > heightScale ? widthScale
						: heightScale;

				imageMatrix.postScale(mainScale, mainScale, midPoint.x,
						midPoint.y);
				imageView.setImageMatrix(imageMatrix);

				// The negative sign marks a shrink. onClick divides by the absolute value.
				displayScale = -mainScale;
			}

			if (editMode) {
				CoreUtils.logDebug(TAG, "In edit mode");
				SharedPreferences preferences = CoreManager.getPreferences();
				// Values saved by saveTempImage take priority. The plain keys are only a fallback
				// and are not written in this class.
				totalScale = preferences.getFloat("temp_scale", 
						preferences.getFloat("scale", 1));
				if (totalScale != 1) {
					imageMatrix.postScale(totalScale, totalScale, midPoint.x,
							midPoint.y);
				}

				topLeftX = preferences.getFloat("temp_topLeftX",
						preferences.getFloat("topLeftX", 0));
				topLeftY = preferences.getFloat("temp_topLeftY",
						preferences.getFloat("topLeftY", 0));
				bottomRightX = preferences.getFloat("temp_bottomRightX", 
						preferences.getFloat("bottomRightX", 0));
				bottomRightY = preferences.getFloat("temp_bottomRightY",
						preferences.getFloat("bottomRightY", 0));

				float[] src = { 0, 0 };
				float[] dst = new float[2];
				imageMatrix.mapPoints(dst, src);

				// The mapped corner is moved to the saved top-left position.
				float tx = topLeftX - dst[0];
				float ty = topLeftY - dst[1];

				imageMatrix.postTranslate(tx, ty);
				imageView.setImageMatrix(imageMatrix);

			} else {
				float offset = getCropOffset();
				alignImage(offset, 0, offset + cropSize, viewWidth);
				CoreUtils.logDebug(TAG,"align image in loadorginal");
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private void saveTempImage(Bitmap bmp) {
		// The temp_ values written here are what edit mode reads back on the next crop session.
		BitmapUtils.saveBitmap(this, tempFileName, bmp);
		SharedPreferences preferences = CoreManager.getPreferences();
		if (preferences != null) {
			
			SharedPreferences.Editor editor = preferences.edit();
			editor.putFloat("temp_scale", totalScale);
			editor.putFloat("temp_topLeftX", topLeftX);
			editor.putFloat("temp_topLeftY", topLeftY);
			editor.putFloat("temp_bottomRightX", bottomRightX);
			editor.putFloat("temp_bottomRightY", bottomRightY);
			editor.commit();
		}
	}

	// moves the image so that it covers the crop area given by the bounds
	private void alignImage(float topBound, float leftBound, float bottomBound,
			float rightBound) {

		float[] src = { 0, 0 };
		float[] dst = new float[2];
		imageMatrix.mapPoints(dst, src);
		topLeftX = dst[0];
		topLeftY = dst[1];

		float[] pts = { imageWidth, imageHeight };

		float[] map = new float[2];
		imageMatrix.mapPoints(map, pts);

		bottomRightX = map[0];
		bottomRightY = map[1];

		float right = 0.0F;
		float top = 0.0F;

		// Example: topBound 390, bottomBound 1470, image spanning y 500 to 2000. top is -110 and
		// the bottom stays at 1890 ≥ 1470, so the image moves up 110. If the bottom would rise
		// above bottomBound, the shift instead lines the bottom up with bottomBound.
		if (this.topLeftY > topBound) {
			top = topBound - this.topLeftY;
			if (this.bottomRightY + top >= bottomBound) {
				this.topLeftY = topBound;
				this.bottomRightY += top;
			} else {
				top = bottomBound - this.bottomRightY;
				this.bottomRightY = bottomBound;
				this.topLeftY += top;
			}

		}

		// Same rule across: a gap on the left is closed unless that would pull the right edge
		// inside rightBound, in which case the right edge is pinned.
		if (this.topLeftX > leftBound) {
			right = leftBound - this.topLeftX;
			if (this.bottomRightX + right >= rightBound) {
				this.topLeftX = leftBound;
				this.bottomRightX += right;
			} else {
				right = rightBound - this.bottomRightX;
				this.bottomRightX = rightBound;
				this.topLeftX += right;
			}
		}

		// Runs only when no vertical shift was chosen above. It closes a gap under the crop area
		// without opening one above it.
		if (this.bottomRightY < bottomBound && top == 0) {
			top = bottomBound - this.bottomRightY;
			if (this.topLeftY + top <= topBound) {
				this.bottomRightY = bottomBound;
				this.topLeftY += top;
			} else {
				top = topBound - this.topLeftY;
				this.topLeftY = topBound;
				this.bottomRightY += top;
			}
		}

		if (this.bottomRightX < rightBound && right == 0) {
			right = rightBound - this.bottomRightX;
			if (this.topLeftX + right <= leftBound) {
				this.bottomRightX = rightBound;
				this.topLeftX += right;
			} else {
				right = leftBound - this.topLeftX;
				this.topLeftX = leftBound;
				this.bottomRightX += right;
			}
		}

		// One translation applies both corrections. The corner fields were already updated to the
		// post-shift positions.
		imageMatrix.postTranslate(right, top);
		imageView.setImageMatrix(imageMatrix);

	}

	private void initViews() {

		okButton = (CustomButton) findViewById(R.id.crop_ok);
		okButton.setColors(getResources().getColor(R.color.main_color), getResources()
                .getColor(R.color.sp_bg_button_pressed));

		imageView = (ImageView) findViewById(R.id.picture_from_camera);
		imageView.setOnTouchListener(this);
		
		// The overlays are sized only when the window fits the height. The leftover height is
		// split equally above and below the square.
		if (cropSize < viewHeight) {				
			int indent = (int) ((viewHeight - cropSize) / 2);								

			View topOverlay = findViewById(R.id.topOverlay);
			ViewGroup.LayoutParams topLayout = topOverlay.getLayoutParams();
			topLayout.height = indent;
			topLayout.width = (int) viewWidth;
			topOverlay.setLayoutParams(topLayout);
			topOverlay.setVisibility(View.VISIBLE);			
			
			View crop = findViewById(R.id.middleOverlay);
			ViewGroup.LayoutParams cropLayout = crop.getLayoutParams();
			cropLayout.height = (int) viewWidth;
			cropLayout.width = (int) viewWidth;
			crop.setLayoutParams(cropLayout);
			Bitmap cropBitmap = ColorBitmapProvider.getInstance()
                    .createColorBitmap(
                            getResources().getColor(R.color.transparent_black),
                            (int) viewWidth);
			if (cropBitmap != null) {
				crop.setBackgroundDrawable(new BitmapDrawable(cropBitmap));
			}
			crop.setVisibility(View.VISIBLE);			

			View bottomOverlay = findViewById(R.id.bottomOverlay);
			ViewGroup.LayoutParams bottomLayout = bottomOverlay.getLayoutParams();
			bottomLayout.height = indent;
			bottomLayout.width = (int) viewWidth;
			bottomOverlay.setLayoutParams(bottomLayout);
			bottomOverlay.setVisibility(View.VISIBLE);			
		}
	}
		
	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// restartPending is not declared in this class. The enter transition is skipped while it
		// is set.
		if (!restartPending) {
			overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
		}
	}

	@Override
	public void onBackPressed() {
		// The caller gets RESULT_CANCELED, and no temp image or preferences are written.
		setResult(Activity.RESULT_CANCELED, getIntent());
		finish();
	}

	@Override
	protected boolean hasSavedSession() {
		return false;
	}

	public static int getCropOffset() {
		// Vertical distance from the top of the area below the status bar to the crop window,
		// using integer division. Example: (1920 − 60 − 1080) / 2 = 390.
		return (CoreUtils.getScreenHeight() - DisplayUtils.getStatusBarHeight() - cropSize) / 2;
	}
	
	private void setupOkListener() {

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				float scale = totalScale;

				// Example: totalScale 2, topLeftX -200, topLeftY 100, offset 390, cropSize 1080.
				// This gives left 100 and right 640; top (390 − 100) / 2 = 145 and bottom 685.
				// These are then divided by |displayScale| to reach bitmap pixels.
				float scaledLeft = Math.abs(topLeftX / scale);

				float scaledRight = scaledLeft + cropSizeInt / scale;

				float offset = getCropOffset();

				float scaledTop = offset / scale - topLeftY / scale;

				float scaledBottom = scaledTop + cropSize / scale;

				float left = scaledLeft
						/ (displayScale < 0 ? -displayScale : displayScale);
				float right = scaledRight
						/ (displayScale < 0 ? -displayScale : displayScale);
				float top = scaledTop
						/ (displayScale < 0 ? -displayScale : displayScale);
				float bottom = scaledBottom
						/ (displayScale < 0 ? -displayScale : displayScale);

				int width = cropSizeInt;
				int height = cropSize;

				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setAntiAlias(true);
				paint.setFilterBitmap(true);
				paint.setDither(true);

				Bitmap cairo = Bitmap.createBitmap(width, height,
						Bitmap.Config.ARGB_8888);
				Canvas gc = new Canvas(cairo);
				
				// The source rectangle in originalBitmap pixels is stretched into a cropSize
				// square, so the output size never depends on the zoom.
				gc.drawBitmap(originalBitmap,
							new Rect((int) left, (int) top, (int) right,
									(int) bottom), new Rect(0, 0, width, height),
							paint);				

				saveTempImage(cairo);
			
				// The result reaches the caller only through the saved file and preferences, so
				// the in-memory bitmap is released right after saving.
				cairo.recycle();
				
				Intent intent = getIntent();				
				
				setResult(Activity.RESULT_OK, intent);								

				finish();

			}

		});

	}
	
}
