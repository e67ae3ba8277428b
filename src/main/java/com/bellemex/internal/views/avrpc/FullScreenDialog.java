/*
 * Shows a full-screen dialog that takes the video view out of its current parent and hosts it. The
 * activity's rotation is locked, and when device auto-rotation is on, accelerometer readings
 * rotate, translate and resize the dialog's own layout instead. The first window focus measures
 * the display, moves the view in, registers the sensor and notifies the callback. onStop
 * unregisters the sensor, unlocks the activity and reports the flag set by setCloseFlag.
 */
package com.bellemex.internal.views.avrpc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class FullScreenDialog extends Dialog implements SensorEventListener {

	public interface DialogCallback {

		public void onDialogCreated();

		public void onDialogClose(boolean shouldPauseAllPlayers);
	}

	// minimal difference between the x and y accelerations to change orientation
	private static final float ORIENTATION_TOLERANCE = 4.0f;

	/**
	 * Passed to onDialogClose; false unless setCloseFlag was called.
	 */
	boolean shouldPauseAllPlayers = false;
	private WsVideoView videoView;
	private int displayWidth;
	private int displayHeight;
	private SensorManager sensorManager = null;
	/**
	 * Starts true unless the locked orientation is portrait; onSensorChanged flips it so each
	 * detected change rotates the layout only once.
	 */
	private boolean inLandscape;
	/**
	 * Activity orientation at lock time; every rotation angle below is relative to it.
	 */
	private int orientation;
	private Context context;
	private DialogCallback callback;
	RelativeLayout mainLayout;
	/**
	 * Focus changes repeat, so this limits the reparenting and sensor registration to the first
	 * one.
	 */
	private boolean intitiated = false;
	/**
	 * Read once here, so registering in onWindowFocusChanged and unregistering in onStop always
	 * agree.
	 */
	private boolean isDeviceAutoRotationEnabled = true;

	public FullScreenDialog(Context context, WsVideoView videoView,
			boolean shouldMute, WsVideoView.VideoViewCallbacks callbacks,
			AvController avController, DialogCallback callback) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		this.videoView = videoView;
		videoView.setVideoHeight(0);
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The activity stays put while the dialog rotates its own content.
		orientation = OrientationHandler.lockRotation((Activity) context);
		// ACCELEROMETER_ROTATION is 1 when auto-rotate is on; 0 is the fallback if the setting is
		// missing.
		isDeviceAutoRotationEnabled = Settings.System.getInt(context.getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
		inLandscape = orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		this.context = context;
		this.callback = callback;
		mainLayout = new RelativeLayout(context);
		mainLayout.setBackgroundColor(Color.GREEN);
		mainLayout.setBackgroundColor(Color.BLACK);
		setContentView(mainLayout);
	}

	/**
	 * Method to set the view sizes according to orientation
	 * 
	 * @param inLandscapeMode
	 */
	private void changeLayoutForOrientation(boolean inLandscapeMode) {
		// With false, the layout is sized height by width and shifted so its center matches the
		// screen's, letting a ±90 rotation fill the screen. On 1080x1920: translation (-420, 420),
		// layout 1920x1080, center moves from (960,540) to (540,960).
		if (inLandscapeMode) {
				mainLayout.setTranslationX(0);
				mainLayout.setTranslationY(0);
			if (videoView != null) {
				videoView.updateVideoSize(displayWidth, displayHeight);
				videoView.requestLayout();
				}
			mainLayout.setLayoutParams(new FrameLayout.LayoutParams(displayWidth, displayHeight));
			} else {
				mainLayout.setTranslationX((displayWidth - displayHeight) / 2);
				mainLayout.setTranslationY((displayHeight - displayWidth) / 2);
				if (videoView != null) {
				videoView.updateVideoSize(displayHeight, displayWidth);
				videoView.requestLayout();
				}
			mainLayout.setLayoutParams( new FrameLayout.LayoutParams(displayHeight, displayWidth));
		}
	
		
	}

	/**
	 * Uses the default display's size; run on each focus change so the layout math has current
	 * values.
	 */
	private void getDisplayMeasurment() {
		WindowManager mng = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = mng.getDefaultDisplay();
		Point point = new Point();
		display.getSize(point);
		displayWidth = point.x;
		displayHeight = point.y;

	}

	@SuppressLint("NewApi")
	private void setOrientation(boolean inLandscapeMode, boolean onSide) {

		// inLandscapeMode is the target look; onSide, from the sign of the raw reading, picks
		// which way to turn.
		if (inLandscapeMode) {
			if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				// rotate to landscape:
				if (onSide) {
					mainLayout.setRotation(-90f);
				} else {
					mainLayout.setRotation(90f);
				} changeLayoutForOrientation(false);
			} else if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
					|| orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
				// rotate to other side
				if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? !onSide
						: onSide) {
					mainLayout.setRotation(0f);
				} else {
					mainLayout.setRotation(180f);
				} changeLayoutForOrientation(true);
			}

		} else {
			if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
					|| orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
				// rotate to portrait
				if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? !onSide
						: onSide) {
					mainLayout.setRotation(90f);
				} else {
					mainLayout.setRotation(-90f);
				} changeLayoutForOrientation(false);
			} else if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				// rotate to other side
				if (!onSide) {
					mainLayout.setRotation(0f);
				} else {
					mainLayout.setRotation(180f);
				}
				changeLayoutForOrientation(true);
			}
		}
		mainLayout.requestLayout();
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onSensorChanged(SensorEvent event) {

		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Gravity dominates the axis pointing down. Side tilt x=9.8, y=0.5 gives diff 9.3,
			// past the tolerance, and x wins. A diagonal x=6, y=7 gives diff 1 and is ignored.
			float valueX = event.values[0];
			float valueY = event.values[1];
			if (valueY < 0) {
				valueY *= -1;
			}
			if (valueX < 0) {
				valueX *= -1;
			}
			float diff = valueX - valueY;
			if (diff < 0) {
				diff *= -1;
			}
			if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				// check if this is diagonal and we should stay in same
				// orientation
				if (diff < ORIENTATION_TOLERANCE) {
					return;
				}
				if (valueX > valueY) {
					// if we in landscape mode - then do nothing - continue
					if (inLandscape) {
						return;
					}
					inLandscape = true;
					// The raw sign tells which edge faces down, choosing the rotation direction.
					if (event.values[0] < 0) {
						setOrientation(true, true);
					} else {
						setOrientation(true, false);
					}
				} else {
					if (inLandscape) {
						inLandscape = false;
						if (event.values[1] < 0) {
							setOrientation(false, true);
						} else {
							setOrientation(false, false);
						}
					}
				}
			} else {
				// we are in landscape mode now !!!
				if (diff < ORIENTATION_TOLERANCE) {
					return;
				}
				// In this branch the flag is cleared when x dominates and set when y dominates,
				// the reverse of the portrait branch, and the onSide arguments for y are swapped.
				if (valueX > valueY) {
					// same orientation
					if (!inLandscape) {
						return;
					}
					inLandscape = false;
					if (event.values[0] < 0) {
						setOrientation(true, true);
					} else {
						setOrientation(true, false);
					}
				} else {
					if (inLandscape) {
						return;
					}
					inLandscape = true;
					if (event.values[1] < 0) {
						setOrientation(false, false);
					} else {
						setOrientation(false, true);
					}
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		getWindow().setBackgroundDrawableResource(android.R.color.black);

	}

	@Override
	protected void onStop() {
		// Same condition as the registration, so only a registered listener is removed.
		if (isDeviceAutoRotationEnabled) {
			sensorManager.unregisterListener(this);
		}
		OrientationHandler.unlockOrientation((Activity) context);
		// The callback runs before super.onStop.
		callback.onDialogClose(shouldPauseAllPlayers);
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		getDisplayMeasurment();
		isShowing();
		// Set again on each focus change. Closing from the view cancels the dialog, which leads to
		// onStop. A new texture gets the unrotated display size.
		videoView.setDialogCloseListener(new WsVideoView.CloseDialogListener() {

			public void onDialogClosed() {
				cancel();
			}

			public void onTextureCreated() {
				videoView.updateVideoSize(displayWidth, displayHeight);
			}
		});
		try {
			if (!intitiated) {
				intitiated = true;
				// A view can have only one parent, so it leaves its old one first. Otherwise
				// addView throws IllegalStateException, which the catch below prints.
				ViewGroup parent = (ViewGroup) videoView.getParent();
				if (parent != null) {
					parent.removeView(videoView);
				}
				mainLayout.addView(videoView);
				videoView.initiate();
			if(isDeviceAutoRotationEnabled){
					sensorManager.registerListener(
							this,
							sensorManager
									.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
							SensorManager.SENSOR_DELAY_NORMAL);
				}
				callback.onDialogCreated();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
				}
	}

	/**
	 * One-way: nothing here clears the flag again.
	 */
	public void setCloseFlag() {
		this.shouldPauseAllPlayers = true;
	}

	}
