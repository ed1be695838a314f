package com.oblerex.lpromis5.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Shows the rear camera's preview full screen with a button that takes the picture, then scales,
 * crops and saves the photo. It answers with ImageUri and CodeString (the JPEG as Base64), or
 * with RESULT_ERROR and an ErrorMessage.
 */
public class CustomCameraActivity extends Activity implements Camera.PictureCallback, SurfaceHolder.Callback {
	public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER + 1;

	private static final int REQUEST_CAMERA_PERMISSION = 1;

	private int targetWidth, targetHeight, quality;
	private boolean showCustomBackground;
	private String edgeExtract;
	private double cropTop, cropLeft, cropWidth, cropHeight;

	private Camera camera;
	private SurfaceHolder surfaceHolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		targetWidth = intent.getIntExtra("TargetWidth", 1280);
		targetHeight = intent.getIntExtra("TargetHeight", 720);
		quality = intent.getIntExtra("Quality", 100);
		showCustomBackground = intent.getBooleanExtra("SHOW_CUSTOM_BACKGROUND", false);
		edgeExtract = intent.getStringExtra("EDGE_EXTRACT");
		// The same defaults as CustomCamera, so the frame marks an area in every mode.
		cropTop = intent.getDoubleExtra("CropTop", 2.4);
		cropLeft = intent.getDoubleExtra("CropLeft", 3);
		cropWidth = intent.getDoubleExtra("CropWidth", 81.5);
		cropHeight = intent.getDoubleExtra("CropHeight", 93);

		FrameLayout layout = new FrameLayout(this);
		SurfaceView preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		layout.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		if (showCustomBackground) {
			layout.addView(new CropFrame(this), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		Button shutter = new Button(this);
		shutter.setText("拍照");
		shutter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (camera != null) {
					v.setEnabled(false);
					camera.takePicture(null, null, CustomCameraActivity.this);
				}
			}
		});
		layout.addView(shutter, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		setContentView(layout);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
		} else {
			openCamera();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != REQUEST_CAMERA_PERMISSION) {
			return;
		}
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			openCamera();
		} else {
			finishWithError("没有相机权限！");
		}
	}

	private void openCamera() {
		try {
			// Camera.open() opens the first rear-facing camera, or returns null when there is none.
			camera = Camera.open();
		} catch (RuntimeException e) {
			camera = null;
		}
		if (camera == null) {
			finishWithError("无法打开相机！");
			return;
		}
		startPreview();
	}

	private void startPreview() {
		if (camera == null || surfaceHolder == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		} catch (Exception e) {
			finishWithError(e.getMessage());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceHolder = null;
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		Bitmap photo = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
		if (photo == null) {
			finishWithError("无法读取照片！");
			return;
		}
		try {
			float scale = Math.min((float) targetWidth / photo.getWidth(), (float) targetHeight / photo.getHeight());
			if (scale < 1) {
				photo = Bitmap.createScaledBitmap(photo, Math.round(photo.getWidth() * scale), Math.round(photo.getHeight() * scale), true);
			}
			if ("AUTO".equals(edgeExtract)) {
				int[][] box = BitmapEdgeExtract.edgeExtract(photo, this, false);
				photo = BitmapEdgeExtract.cropBitmap(photo, box[0][0], box[0][1], box[1][0], box[1][1], 1.0);
			} else if ("CUSTOM".equals(edgeExtract)) {
				photo = BitmapEdgeExtract.cropBitmap(photo, cropLeft, cropTop, cropWidth, cropHeight, 1.0);
			}
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			photo.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
			File file = new File(getCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg");
			try (FileOutputStream out = new FileOutputStream(file)) {
				jpeg.writeTo(out);
			}
			Intent result = new Intent();
			result.putExtra("ImageUri", Uri.fromFile(file).toString());
			result.putExtra("CodeString", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
			setResult(RESULT_OK, result);
			finish();
		} catch (Exception e) {
			finishWithError(e.getMessage());
		}
	}

	private void finishWithError(String message) {
		Intent result = new Intent();
		result.putExtra("ErrorMessage", message);
		setResult(RESULT_ERROR, result);
		finish();
	}

	@Override
	protected void onDestroy() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onDestroy();
	}

	/**
	 * A green frame over the preview that marks the crop area, in percentages of the view.
	 */
	private class CropFrame extends View {
		private final Paint paint = new Paint();

		CropFrame(Context context) {
			super(context);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(4);
			paint.setColor(Color.GREEN);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float left = (float) (getWidth() * cropLeft / 100), top = (float) (getHeight() * cropTop / 100);
			canvas.drawRect(left, top, left + (float) (getWidth() * cropWidth / 100), top + (float) (getHeight() * cropHeight / 100), paint);
		}
	}
}
