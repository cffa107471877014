package com.minodex.lektz.customviews;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the live preview of the back camera behind the reader page (camera mode). The camera is
 * opened and released by the reader; a null camera leaves the view blank.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private static final String TAG = "CameraPreview";
	private Camera camera;

	public CameraPreview(Context context, Camera camera) {
		super(context);
		this.camera = camera;
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startPreview(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (camera == null) {
			return;
		}
		// The preview must be stopped before its orientation can change.
		camera.stopPreview();
		startPreview(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Nothing to stop here: the reader releases the camera before it removes this view.
	}

	private void startPreview(SurfaceHolder holder) {
		if (camera == null) {
			return;
		}
		try {
			camera.setDisplayOrientation(getDisplayOrientation());
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, "Camera preview failed: " + e.getMessage());
		}
	}

	/**
	 * Degrees to turn the preview so it stands upright on screen, from the sensor angle of the
	 * first back camera and the current screen rotation.
	 */
	private int getDisplayOrientation() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				break;
			}
		}
		int rotation = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		if (rotation == Surface.ROTATION_90) {
			degrees = 90;
		} else if (rotation == Surface.ROTATION_180) {
			degrees = 180;
		} else if (rotation == Surface.ROTATION_270) {
			degrees = 270;
		}
		return (info.orientation - degrees + 360) % 360;
	}
}
