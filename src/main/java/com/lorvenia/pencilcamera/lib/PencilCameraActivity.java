/*
 * Runs a camera screen that feeds camera preview frames, captured photos or gallery images into a
 * native input buffer, has a background worker filter them into an output buffer, and draws that
 * buffer onto a surface. The filtered frame can be saved or shared, and filtered frames can be
 * recorded to video. A four-state mode (preview, captured image, video preview, recording) decides
 * which buttons show and whether the worker shows a progress dialog. The flag
 * previewBufferDataReady is the handoff between the two sides: producers load inputBuffer or
 * request a redraw and set it, and the worker filters, draws and clears it. Lifecycle order
 * matters: onCreate builds controls, buffers and filters; onStart opens the camera; onResume
 * starts the worker; the output surface's surfaceChanged starts preview; onPause stops recording
 * and joins the worker; onStop releases the camera.
 */
package com.lorvenia.pencilcamera.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Date;
import java.util.List;

/**
 * Both listener interfaces are implemented with empty handlers; each control gets its own
 * anonymous listener in CreateControls.
 */
public class PencilCameraActivity extends Activity implements OnClickListener, View.OnTouchListener {

	// Camera and GUI related fields

	protected int enableMulticoreSwitch = 0;
	/**
	 * When 0, SetButtonVisibility hides both video mode switch buttons, so video mode cannot be
	 * entered from the UI.
	 */
	protected int enableVideoRecording = 0;

	/**
	 * Passed unchanged to FilterImage on every frame; the multiCore and multiCoreOff buttons set
	 * it to 1 or 0.
	 */
	protected int useMultiCore = 0;

	/**
	 * When 1, Back outside the captured-image mode shows the rate dialog until IsRated reports
	 * true.
	 */
	protected int enableReview = 1;

	// Current state of the simple state machine
	protected CameraPreviewModeEnum cameraPreviewMode = CameraPreviewModeEnum.CameraPreview;

	/**
	 * Kept so that anonymous listeners and scanner clients can reach the activity as a Context,
	 * where `this` would mean the inner object.
	 */
	private Context mContext = this;
	/**
	 * Replaced on each MediaScanUri call; the scanner client callbacks read this field rather than
	 * a local.
	 */
	MediaScannerConnection msc;

	/**
	 * Receives the camera's own preview display; filtered output is drawn separately onto
	 * outputView.
	 */
	SurfaceView origPreView;
	/**
	 * Set in origPreView's surfaceCreated and handed to setPreviewDisplay, so that surface must
	 * exist before preview starts.
	 */
	SurfaceHolder surfaceHolder;
	/**
	 * Looked up in CreateControls; which ones show or are enabled is recomputed on each mode
	 * change by SetButtonVisibility.
	 */
	Button configButton, cameraButton, binButton, effectLeftButton, effectRightButton, cameraSwitch, saveButton, galleryButton, shareButton, multiCore,
			multiCoreOff, record, play, stoprecord, switchmode, switchmodeback, resolutionButton;
	/**
	 * timeTextView shows the elapsed recording time as mm:ss and is cleared on every mode change.
	 */
	TextView perfMon, timeTextView;
	SurfaceView outputView;
	FrameLayout origPreViewFrame;
	/**
	 * True means inputBuffer holds input the worker has not filtered yet. Save, share, bin and
	 * Back act only when this and processing are both false, so they see a finished output frame.
	 */
	volatile Boolean previewBufferDataReady = false;
	
	/**
	 * Read by the worker after each filter pass to decide whether to push the frame to the native
	 * recorder.
	 */
	volatile boolean isRecording = false;

	/*
	 * Sets the proper visibility of all control buttons and related resources.
	 * Values are taken from state machine.
	 */
	private void SetButtonVisibility() {

		// Exactly one of the two multi-core toggles shows here; the enableMulticoreSwitch check
		// further down may then hide both.
		if (useMultiCore == 1) {
			multiCoreOff.setVisibility(View.VISIBLE);
			multiCore.setVisibility(View.GONE);
		} else {
			multiCoreOff.setVisibility(View.GONE);
			multiCore.setVisibility(View.VISIBLE);
		}

		// Simple state machine with four states: camera preview, captured
		// image, video preview and video recording.
		switch (cameraPreviewMode) {
		// In preview, the camera switch appears only when more than one camera was counted.
		case CameraPreview:
			switchmode.setEnabled(true);

			switchmodeback.setVisibility(View.GONE);
			switchmode.setVisibility(View.VISIBLE);
			cameraButton.setVisibility(View.VISIBLE);
			binButton.setVisibility(View.GONE);
			play.setVisibility(View.GONE);
			saveButton.setVisibility(View.GONE);
			galleryButton.setEnabled(true);
			stoprecord.setVisibility(View.GONE);
			shareButton.setVisibility(View.GONE);
			cameraSwitch.setVisibility(View.GONE);
			record.setVisibility(View.GONE);
			if (camerasCount > 1) {
				cameraSwitch.setVisibility(View.VISIBLE);
			}
			origPreViewFrame.setVisibility(View.VISIBLE);
			break;
		// The raw preview frame is hidden so only the filtered still in outputView is visible;
		// switchmode stays visible but disabled.
		case ImageCaptured:
			galleryButton.setEnabled(true);
			switchmode.setEnabled(false);
			cameraButton.setVisibility(View.GONE);
			play.setVisibility(View.GONE);
			binButton.setVisibility(View.VISIBLE);
			saveButton.setVisibility(View.VISIBLE);
			shareButton.setVisibility(View.VISIBLE);
			galleryButton.setVisibility(View.VISIBLE);
			cameraSwitch.setVisibility(View.GONE);
			stoprecord.setVisibility(View.GONE);
			record.setVisibility(View.GONE);
			origPreViewFrame.setVisibility(View.GONE);
			break;
		// Play is enabled only once a recording path exists; the gallery is disabled while in
		// video mode.
		case VideoCapture:
			switchmode.setVisibility(View.GONE);
			switchmodeback.setVisibility(View.VISIBLE);
			switchmodeback.setEnabled(true);
			cameraButton.setVisibility(View.GONE);
			binButton.setVisibility(View.GONE);
			saveButton.setVisibility(View.GONE);
			shareButton.setVisibility(View.GONE);
			cameraSwitch.setVisibility(View.GONE);
			galleryButton.setEnabled(false);
			play.setVisibility(View.VISIBLE);
			play.setEnabled(lastRecorderVideoURI != null);
			record.setVisibility(View.VISIBLE);
			stoprecord.setVisibility(View.GONE);
			if (camerasCount > 1) {
				cameraSwitch.setVisibility(View.VISIBLE);
			}
			origPreViewFrame.setVisibility(View.VISIBLE);
			break;
		// Record is swapped for stoprecord, and play is disabled while the file is still being
		// written.
		case VideoRecording:
			switchmodeback.setEnabled(false);
			galleryButton.setEnabled(false);
			play.setVisibility(View.VISIBLE);
			play.setEnabled(false);
			cameraButton.setVisibility(View.GONE);
			binButton.setVisibility(View.GONE);
			saveButton.setVisibility(View.GONE);
			shareButton.setVisibility(View.GONE);
			cameraSwitch.setVisibility(View.GONE);
			record.setVisibility(View.GONE);
			stoprecord.setVisibility(View.VISIBLE);
			if (camerasCount > 1) {
				cameraSwitch.setVisibility(View.VISIBLE);
			}
			origPreViewFrame.setVisibility(View.VISIBLE);
			break;
		}

		// These checks run after the switch, so they override whatever any state set.
		if (enableVideoRecording == 0){
			switchmode.setVisibility(View.INVISIBLE);
			switchmodeback.setVisibility(View.GONE);
		}
		
		if (enableMulticoreSwitch == 0) {
			multiCore.setVisibility(View.GONE);
			multiCoreOff.setVisibility(View.GONE);
		}

		timeTextView.setText("");
	}

	/**
	 * Initial window setup.
	 */
	private void InitialSetup() {
		// RGB_565 matches the bitmap format used for all buffer copies below. requestWindowFeature
		// must run before setContentView, which is why the layout is set last.
		getWindow().setFormat(PixelFormat.RGB_565);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);
	}

	/**
	 * Creates controls.
	 */
	private void CreateControls() {
		// outputView is where the worker draws filtered frames; its size changes also restart
		// preview.
		outputView = (SurfaceView) this.findViewById(R.id.outputView);
		outputView.getHolder().addCallback(new Callback() {
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {

			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {

			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				Log.d(logtag, "surface changed - cameraMode:" + cameraPreviewMode);
				// The limits only ever shrink: a 480x320 surface lowers the 640x480 preview cap to
				// 480x320, and later preview sizes are picked within that.
				maxCameraPreviewWidth = Math.min(width, maxCameraPreviewWidth);
				maxCameraPreviewHeight = Math.min(height, maxCameraPreviewHeight);

				// A still is not refreshed by the camera, so the worker is asked to re-filter and
				// redraw it on the new surface. In other modes the preview is restarted, which
				// also re-picks the preview size.
				if (cameraPreviewMode == CameraPreviewModeEnum.ImageCaptured) {
					previewBufferDataReady = true;
				} else if (mCamera != null) {
					StartCameraPreview();
				}
			}
		});

		origPreViewFrame = (FrameLayout) findViewById(R.id.origPreViewFrame);
		origPreView = (SurfaceView) this.findViewById(R.id.origPreView);
		// Push buffers are what older platform versions require for a camera preview surface.
		origPreView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		origPreView.getHolder().addCallback(new Callback() {

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {

			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				// Stored for StartCameraPreview.
				surfaceHolder = holder;
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

			}
		});

		// The same asset font is applied to the filter caption and the recording timer.
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/font.ttf");
		TextView txt = (TextView) findViewById(R.id.captionText);
		txt.setTypeface(font);
		timeTextView = (TextView) findViewById(R.id.timeTextView);
		timeTextView.setTypeface(font);
		perfMon = (TextView) findViewById(R.id.textView1);

		// permanent controls
		effectLeftButton = (Button) findViewById(R.id.effectLeft);
		effectRightButton = (Button) findViewById(R.id.effectRight);
		galleryButton = (Button) findViewById(R.id.gallery);
		shareButton = (Button) findViewById(R.id.share);
		cameraButton = (Button) findViewById(R.id.camera);
		binButton = (Button) findViewById(R.id.bin);
		saveButton = (Button) findViewById(R.id.save);
		cameraSwitch = (Button) findViewById(R.id.cameraswitch);
		multiCore = (Button) findViewById(R.id.multiCore);
		multiCoreOff = (Button) findViewById(R.id.multiCoreOff);
		record = (Button) findViewById(R.id.record);
		play = (Button) findViewById(R.id.play);
		stoprecord = (Button) findViewById(R.id.stoprecord);
		switchmode = (Button) findViewById(R.id.switchmode);
		switchmodeback = (Button) findViewById(R.id.switchmodeback);

		// Hidden early; SetButtonVisibility applies the same rule again on every mode change.
		if (enableMulticoreSwitch == 0) {
			multiCore.setVisibility(View.GONE);
			multiCoreOff.setVisibility(View.GONE);
		}

		play.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The button is enabled only when lastRecorderVideoURI is non-null, so the parse
				// has a value to work on.
				intent.setDataAndType(Uri.parse(lastRecorderVideoURI), "video/*");
				startActivity(intent);
			}
		});

		switchmode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SetCameraMode(CameraPreviewModeEnum.VideoCapture);
			}
		});

		switchmodeback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SetCameraMode(CameraPreviewModeEnum.CameraPreview);
			}
		});

		record.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The isRecording guard keeps a second tap from starting another recording, but
				// the mode is set to VideoRecording either way.
				if (!isRecording) {
					StartRecording();
				}
				SetCameraMode(CameraPreviewModeEnum.VideoRecording);
			}
		});
		
		stoprecord.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops only an active recording, then always returns to video preview.
				if (isRecording) {
					StopRecording();
				}
				SetCameraMode(CameraPreviewModeEnum.VideoCapture);
			}
		});

		multiCore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Setting the flag and refreshing visibility swaps the two toggle buttons; the
				// next filter pass picks up the new value.
				useMultiCore = 1;
				SetButtonVisibility();
				ShowPopoup("Pencil camera is now using all available cores.");
			}
		});

		multiCoreOff.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				useMultiCore = 0;
				SetButtonVisibility();
				ShowPopoup("Pencil camera is now using only one core.");
			}
		});

		// Gallery button
		galleryButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Preview is stopped before the picker opens; onActivityResult restarts it if the
				// user cancels while still in preview mode.
				StopCameraPreview();
				Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
			}
		});

		// Effect choosing
		effectLeftButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Wraps left past the first filter: with 11 filters, index 0 becomes 10.
				--currentFilterIndex;
				if (currentFilterIndex == -1) {
					currentFilterIndex = filters.length - 1;
				}

				SetupCurrentFilter();
				// Only a still needs a manual redraw; in preview the next camera frame is filtered
				// with the new filter anyway.
				if (cameraPreviewMode == CameraPreviewModeEnum.ImageCaptured) {
					previewBufferDataReady = true;
				}
			}
		});

		effectRightButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Wraps right past the last filter: with 11 filters, index 10 becomes 0.
				++currentFilterIndex;
				if (currentFilterIndex == filters.length) {
					currentFilterIndex = 0;
				}

				SetupCurrentFilter();

				if (cameraPreviewMode == CameraPreviewModeEnum.ImageCaptured) {
					previewBufferDataReady = true;
				}
			}
		});

		// Share button
		shareButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Acts only when the worker is idle and no input is pending, so the shared image
				// matches the current filter.
				if (!processing && !previewBufferDataReady) {
					SaveOutputBuffer(true);
					// SaveOutputBuffer(true) sets lastTempImageURI to a new cache file; the field
					// stays null only if no temp file has ever been written.
					if (lastTempImageURI != null) {
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_SEND);
						intent.setType("image/jpeg");
						// The authority is the package name plus ".fileprovider" and must match
						// the provider declared for the app. The read-permission flag lets the
						// chosen app open the cache file.
						intent.putExtra(android.content.Intent.EXTRA_STREAM, FileProvider.getUriForFile(mContext, getPackageName() + ".fileprovider", new File(lastTempImageURI)));
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Shared from Pencil camera");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, "This image has been sent from Pencil Camera for Android");
						try {
							startActivity(Intent.createChooser(intent, "Send image"));
						} catch (ActivityNotFoundException ex) {
							// If no app can take the share, the exception is only logged.
							ex.printStackTrace();
						}
					}
				}
			}
		});

		// Create the Jpeg image
		cameraButton.setOnClickListener(new OnClickListener() {
			// The pictureTaking flag, together with the synchronized handler, ignores further taps
			// until the JPEG callback clears it.
			public synchronized void onClick(View v) {
				if (!pictureTaking) {
					pictureTaking = true;

					try {
						// Detaches the preview callback so preview frames stop writing into
						// inputBuffer while the photo is loaded into it.
						mCamera.setPreviewCallback(null);

						mCamera.takePicture(null, null, new PictureCallback() {
							@Override
							public void onPictureTaken(byte[] data, final Camera camera) {
								pictureTaking = false;
								Log.d("PencilCamera", "JPEG callback");

								// The mode is switched first, so the worker shows its progress
								// dialog and SetCameraMode sets currentYuv to 0.
								SetCameraMode(CameraPreviewModeEnum.ImageCaptured);

								try {
									ShowProgressDialog();
									BitmapFactory.Options options = new BitmapFactory.Options();
									// RGB_565 is two bytes per pixel, matching the buffer size: a
									// 1600x1200 picture fills 3,840,000 bytes.
									options.inPreferredConfig = Bitmap.Config.RGB_565;
									Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, options);
									// clear resets the position to 0 and the limit to capacity, so
									// copyPixelsToBuffer writes from the start.
									inputBuffer.clear();
									b.copyPixelsToBuffer(inputBuffer);
									b.recycle();

									// The still's size is the picture size chosen in
									// SetupCameraPictureSize, not the preview size.
									currentWidth = cameraWidth;
									currentHeight = cameraHeight;

									currentYuv = 0;
									previewBufferDataReady = true;

									// The raw pixels are cached so that onRestoreInstanceState can
									// reload the still after the activity is recreated.
									StoreCapturedImageToCache(inputBuffer);

								} catch (OutOfMemoryError oomEx) {
									oomEx.printStackTrace();
									DismissProgressDialog();
									// The out-of-memory dialog finishes the activity when
									// dismissed; the finally block also dismisses the progress
									// dialog on this path.
									showDialog(2); // out of memory dialog
									return;
								} catch (Exception ex) {
									ex.printStackTrace();
									// Any other decode or copy failure shows dialog 4, which
									// likewise finishes the activity.
									showDialog(4); // picture taking problem dialog
								} finally {
									DismissProgressDialog();
								}
							}
						});
					} catch (Exception ex) {
						ex.printStackTrace();
						// Failures of takePicture itself also show dialog 4.
						showDialog(4); // picture taking problem dialog
					}
				}
			}
		});

		// Bin button
		binButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Discards the still and returns to live preview, but only once filtering has
				// settled.
				if (!processing && !previewBufferDataReady) {
					SetCameraMode(CameraPreviewModeEnum.CameraPreview);
					StartCameraPreview();
				}
			}
		});

		// Save button
		saveButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!processing && !previewBufferDataReady) {
					// Writes the filtered still as a JPEG under DCIM, then returns to live
					// preview.
					SaveOutputBuffer(false);
					SetCameraMode(CameraPreviewModeEnum.CameraPreview);
					StartCameraPreview();
				}
			}
		});

		// Camera switch button
		cameraSwitch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Toggles between camera indices 0 and 1. CreateCamera returns early while mCamera
				// is set, so ReleaseCamera must clear it before the reopen.
				if (camerasCount != 1) {
					if (currentCamera == 0){
						currentCamera = 1;
					}
					else{
						currentCamera = 0;	
					}
					
					StopCameraPreview();
					ReleaseCamera();
					CreateCamera();
					StartCameraPreview();
				}
			}
		});
	}

    /**
	 * Loads captured image from cache directory
	 * 
	 * @param data
	 *            - buffer to be filled
	 */
	private void LoadCapturedImageFromCache(ByteBuffer data) {

		// Reads back the headerless raw RGB565 bytes written by StoreCapturedImageToCache; the
		// width and height come from the saved instance state instead.
		try {

			File f = new File(getCacheDir(), "pencilCamera.tmp");
			FileInputStream fileStream = new FileInputStream(f);

			// Cleared so the read starts at position 0 with the whole capacity available.
			data.clear();

			ReadableByteChannel channel = Channels.newChannel(fileStream);
			channel.read(data);
			channel.close();

			// rewind puts the position back to 0 and keeps the limit at capacity, so later copies
			// read from the first pixel.
			data.rewind();

			fileStream.close();

		} catch (IOException e) {
			// A missing cache file or a read failure is only logged, and the buffer keeps whatever
			// bytes it already held.
			e.printStackTrace();
		}
	}

	/**
	 * Stores actual buffer of captured image to cache directory.
	 * 
	 * @param data
	 *            - buffer to be stored
	 */
	private void StoreCapturedImageToCache(ByteBuffer data) {
		// Any earlier cache file is deleted first; if createNewFile then returns false, nothing is
		// written.
		try {
			File f = new File(getCacheDir(), "pencilCamera.tmp");
			if (f.exists()) {
				f.delete();
			}

			if (f.createNewFile()) {
				FileOutputStream fileStream = new FileOutputStream(f);

				// After copyPixelsToBuffer the limit is still the capacity, so the whole buffer is
				// written: 3,840,000 bytes for a 1600x1200 cap, whatever the image size.
				data.rewind();

				WritableByteChannel channel = Channels.newChannel(fileStream);
				channel.write(data);
				channel.close();

				fileStream.close();

				Log.d(logtag, "stored image with length:" + f.length());

			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Back in captured mode returns to preview only when the worker is idle; otherwise the default
	 * handling runs. In other modes the rate prompt takes Back once per press until the app is
	 * marked rated.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (cameraPreviewMode == CameraPreviewModeEnum.ImageCaptured) {
				if (!processing && !previewBufferDataReady) {
					SetCameraMode(CameraPreviewModeEnum.CameraPreview);
					StartCameraPreview();
					return true;
				}
			} else if (enableReview == 1) {
				// rate dialog
				if (!IsRated()) {
					showDialog(5);
					return true;
				}
			}
		}

		return super.onKeyDown(keyCode, event);

	}

	/**
	 * Returns false when the key is absent and writes false at that point, so the key exists from
	 * then on.
	 */
	protected boolean IsRated() {
		boolean rated = false;

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (settings.contains(Rated_PREFS_NAME)) {
			rated = settings.getBoolean(Rated_PREFS_NAME, false);
		} else {
			SetRated(false);
		}

		return rated;
	}

	private void SetRated(Boolean value) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(Rated_PREFS_NAME, value);
		// commit writes synchronously, so a following IsRated sees the new value.
		editor.commit();
	}

	/**
	 * Returning false leaves the touch event unconsumed.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	/**
	 * The bitmap reads currentWidth*currentHeight*2 bytes from position 0; a 640x480 preview frame
	 * uses 614,400 bytes. StoreBitmap decides between the gallery and the cache from the temp
	 * flag.
	 */
	private void SaveOutputBuffer(boolean temp) {
		// A duplicate has its own position, which the worker drawing outputBuffer doesn't move.
		ByteBuffer output = outputBuffer.duplicate();
		output.position(0);
		Bitmap b = Bitmap.createBitmap(currentWidth, currentHeight, Bitmap.Config.RGB_565);
		b.copyPixelsFromBuffer(output);
		StoreBitmap(b, temp);
		b.recycle();
	}

	public void onClick(View v) {

	}

	// Switches the state machine to the given mode.
	private void SetCameraMode(CameraPreviewModeEnum value) {
		// Every mode change goes through here, so button visibility always follows the mode.
		// Captured stills are RGB, hence the currentYuv reset.
		cameraPreviewMode = value;
		if (value == CameraPreviewModeEnum.ImageCaptured) {
			currentYuv = 0;
		}
		SetButtonVisibility();
	}

	void StartRecording(){
		// GetOutputImagePath also overwrites lastSavedImageURI with this video path.
		lastRecorderVideoURI = GetOutputImagePath(".mpg");
		// The recorder gets the current frame size; the worker then supplies frames of that size
		// through recordFrame.
		JniConnector.startRecording(lastRecorderVideoURI,currentWidth,currentHeight);
		isRecording = true;
		// Start time for the mm:ss timer that the worker updates after each recorded frame.
		recordingStart = new Date();
		audioRecorder = new AudioRecorder();
		
		timeTextView.setVisibility(View.VISIBLE);
	}
	
	AudioRecorder audioRecorder;
	Date recordingStart;

	void StopRecording(){
		// Audio is stopped before the native video recorder is ended.
		audioRecorder.StopRecording();
		JniConnector.endRecording();
		isRecording = false;

		timeTextView.setVisibility(View.GONE);
		// The finished video is media-scanned so it appears in the gallery.
		MediaScanUri(lastRecorderVideoURI);		
	}
	
	/**
	 * Base method for creating thread for image processing
	 */
	private void CreateThread() {
		// A new Thread is built on each onResume because a Java thread can be started only once;
		// StopThread joins the previous one in onPause.
		t = new Thread(new Runnable() {
			public void run() {
				// Polls the handoff flag, sleeping 10 ms between checks while there is nothing to
				// filter.
				while (!threadStop) {
					if (previewBufferDataReady) {

						try {
							// Buttons read processing to avoid saving or discarding in the middle
							// of a filter pass.
							processing = true;

							if (cameraPreviewMode == CameraPreviewModeEnum.ImageCaptured) {
								ShowProgressDialog();
							}

							long start = System.currentTimeMillis();

							// Reads inputBuffer and writes outputBuffer at the current size;
							// currentYuv tells whether the input is a raw preview frame (1) or RGB
							// pixels (0).
							currentFilter.FilterImage(currentYuv, inputBuffer, outputBuffer, currentWidth, currentHeight, useMultiCore, mirrorImage);
							
							long end = System.currentTimeMillis();

							// This is computed in double arithmetic, so a pass shorter than 1 ms
							// gives Infinity rather than an exception.
							fps = 1000.0 / (end - start);

							if (isRecording){
								// Only the filtered output is recorded; the timer text must be set
								// on the UI thread.
								JniConnector.recordFrame(outputBuffer, currentWidth, currentHeight);
								runOnUiThread(new Runnable() {
									public void run() {
										long diff = (new Date()).getTime() - recordingStart.getTime();
										
										// For example, 125,300 ms gives sec = 125 % 60 = 5 and min
										// = 2, shown as "02:05".
										long sec = (diff / 1000) % 60;
										long min = (diff / 1000) / 60;
										
										timeTextView.setText(String.format("%1$02d:%2$02d", min,sec));
									}
								});
								
							}
							// Cleared only after filtering and recording, so the preview callback
							// cannot refill inputBuffer while it is still being read.
							previewBufferDataReady = false;

							processing = false;

							if (cameraPreviewMode == CameraPreviewModeEnum.ImageCaptured) {
								DismissProgressDialog();
							}

							// The surface is locked and drawn from this worker thread, which
							// SurfaceHolder allows.
							ShowCurrentOutputBuffer();
						} catch (Exception ex) {
							// An exception skips the flag reset, leaving previewBufferDataReady
							// and processing set, so the next pass retries the same input.
							ex.printStackTrace();
						}
					}

					try {
						// The sleep is skipped when new input is already waiting.
						if (!previewBufferDataReady) {
							Thread.sleep(10);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * The bitmap is scaled to fill the whole view without keeping its aspect ratio, so a 640x480
	 * frame on a 1280x720 view is stretched sideways.
	 */
	private void ShowCurrentOutputBuffer() {

		SurfaceHolder holder = outputView.getHolder();
		Canvas canvas = holder.lockCanvas();

		Paint drawPaint = new Paint();
		drawPaint.setAntiAlias(true);
		drawPaint.setFilterBitmap(true);

		try {
			outputBuffer.position(0);
			Bitmap b = Bitmap.createBitmap(currentWidth, currentHeight, Bitmap.Config.RGB_565);
			b.copyPixelsFromBuffer(outputBuffer);
			canvas.drawBitmap(b, null, new Rect(0, 0, outputView.getWidth(), outputView.getHeight()), drawPaint);
			b.recycle();
			b = null;

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			holder.unlockCanvasAndPost(canvas);
		}
	}

	/**
	 * Preview and picture sizes are set in two separate calls, so a size the camera rejects does
	 * not keep the other from being applied.
	 */
	private void SetCameraParameters() {
		Parameters parameters = mCamera.getParameters();

		try {
			parameters.setPreviewSize(cameraPreviewWidth, cameraPreviewHeight);
			mCamera.setParameters(parameters);
		} catch (Exception ex) {
			ex.printStackTrace();

		}

		// Picture size is set separately, after the preview size
		parameters = mCamera.getParameters();

		// The second parameters object reflects the first set, so the fields below take the
		// preview size the camera reports and the picture size just requested.
		try {
			parameters.setPictureSize(cameraWidth, cameraHeight);
			mCamera.setParameters(parameters);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		Camera.Size s = parameters.getPictureSize();
		cameraWidth = s.width;
		cameraHeight = s.height;

		Camera.Size previewSize = parameters.getPreviewSize();
		cameraPreviewWidth = previewSize.width;
		cameraPreviewHeight = previewSize.height;
	}

	// Checks whether the camera supports auto flash mode
	private Boolean HasAutoFlash() {
		// Returns false when there is no camera, no parameters or no list of flash modes.
		boolean hasFlash = false;

		if (mCamera == null)
			hasFlash = false;
		else {
			Parameters params = mCamera.getParameters();
			if (params != null) {
				List<String> flashModes = params.getSupportedFlashModes();
				if (flashModes != null) {
					if (flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
						return true;
					}
				}
			}

		}

		return hasFlash;
	}

	// Sets auto flash mode; failures are ignored.
	private void TrySetAutoFlashMode() {
		// A null list of flash modes throws inside the try and is only logged.
		try {
			Parameters parameters = mCamera.getParameters();

			if (parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_AUTO)) {
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
				mCamera.setParameters(parameters);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Continuous picture focus is used only when supported; any failure, including a null mode
	 * list, is logged and ignored.
	 */
	private void TrySetAutofocus() {
		try {
			Parameters parameters = mCamera.getParameters();

			if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				mCamera.setParameters(parameters);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Determines the number of available cameras
	 */
	private void SetupCamerasCount() {

		// The count is taken through reflection; if the method cannot be found or called,
		// camerasCount keeps its default of 1.
		try {
			Method method = Camera.class.getMethod("getNumberOfCameras");
			camerasCount = (Integer) method.invoke(null);

		} catch (NoSuchMethodException e) {
			// it should be 1
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			// it should be 1
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			// it should be 1
			e.printStackTrace();
		}
	}

	/**
	 * Creates camera instance
	 */
	private boolean CreateCamera() {

		// An open camera is reused as is. Otherwise camera currentCamera is opened by index
		// through reflection, and its facing is read to set mirrorImage.
		if (mCamera != null) {
			return true;
		}
		// Reset first, so only a confirmed front-facing camera ends up mirrored.
		mirrorImage = 0;

		try {
			Method method = Camera.class.getMethod("open", int.class);
			mCamera = (Camera) method.invoke(null, currentCamera);

			Class cameraClass = Class.forName("android.hardware.Camera");
			Object cameraInfo = null;
			Field facing = null;

			Class cameraInfoClass = Class.forName("android.hardware.Camera$CameraInfo");

			if (cameraInfoClass != null) {
				cameraInfo = cameraInfoClass.newInstance();
			}
			if (cameraInfo != null) {
				facing = cameraInfo.getClass().getField("facing");
			}

			Method getCameraInfoMethod = cameraClass.getMethod("getCameraInfo", int.class, cameraInfoClass);

			if (getCameraInfoMethod != null && cameraInfoClass != null && facing != null) {
				getCameraInfoMethod.invoke(null, currentCamera, cameraInfo);

				// The CameraInfo filled in by getCameraInfo gives the facing constant for this
				// index.
				int faceNumber = facing.getInt(cameraInfo);
				// A front-facing camera's image is mirrored.
				if (faceNumber == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					mirrorImage = 1;
				}
			}

		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			// A failure of open(int) itself, such as a busy camera, arrives wrapped in
			// InvocationTargetException and leaves mCamera null for the fallback below.
			mCamera = null;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			mCamera = null;
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			mCamera = null;
		} catch (ClassNotFoundException e) {
			// These later failures only log, so a camera already opened by index is kept.
			Log.e(TAG, "ClassNotFoundException" + e.getLocalizedMessage());
		} catch (NoSuchFieldException e) {
			Log.e(TAG, "NoSuchFieldException" + e.getLocalizedMessage());
		} catch (java.lang.InstantiationException e) {
			Log.e(TAG, "InstantiationException" + e.getLocalizedMessage());
		} catch (java.lang.SecurityException e) {
			Log.e(TAG, "SecurityException" + e.getLocalizedMessage());
		}

		// Fallback: the no-argument open takes the first back-facing camera.
		if (mCamera == null) {
			try {
				mCamera = Camera.open();
			} catch (RuntimeException ex) {
				ex.printStackTrace();
				mCamera = null;
			}
		}

		return mCamera != null;
	}

	/**
	 * Setup camera parameters
	 */
	private void SetupCameraParameters() {

		// Sizes are picked into the fields, the caption is refreshed, the sizes are pushed to the
		// camera, and then flash is set if supported.
		SetupCameraPictureSize();

		SetupCameraPreviewSize();

		SetupCurrentFilter();

		SetCameraParameters();

		if (HasAutoFlash()) {
			TrySetAutoFlashMode();
		}
	}

	/**
	 * Setup camera picture size
	 */
	void SetupCameraPictureSize() {
		// Starts from the camera's current picture size and replaces it with the largest supported
		// size within 1600x1200; if none fits, the current size stays.
		Parameters parameters = mCamera.getParameters();
		Camera.Size	s = parameters.getPictureSize();
		cameraWidth = s.width;
		cameraHeight = s.height;
		
		List<Camera.Size> sizes = parameters.getSupportedPictureSizes();

		if (sizes != null) {

			Camera.Size pictureSize = getBestSize(maxCameraWidth, maxCameraHeight, sizes);

			if (pictureSize != null) {
				cameraWidth = pictureSize.width;
				cameraHeight = pictureSize.height;
			}
		}
	}

	/**
	 * Setup camera preview size
	 */
	void SetupCameraPreviewSize() {
		// Same pattern as the picture size, capped by the preview limits that surfaceChanged may
		// have lowered.
		Parameters parameters = mCamera.getParameters();
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		
		Camera.Size previewSize = parameters.getPreviewSize();
		cameraPreviewWidth = previewSize.width;
		cameraPreviewHeight = previewSize.height;

		if (sizes != null) {

			Camera.Size pictureSize = getBestSize(maxCameraPreviewWidth, maxCameraPreviewHeight, sizes);

			if (pictureSize != null) {
				cameraPreviewWidth = pictureSize.width;
				cameraPreviewHeight = pictureSize.height;
			}
		}
	}

	/**
	 * Called when activity is created
	 */
	public void onCreate(Bundle icicle) {
		// Cameras are counted before the controls and the first SetCameraMode, because visibility
		// depends on the count. Buffers and filters come last, since LoadFilters sets the caption
		// view from the layout.
		super.onCreate(icicle);

		InitialSetup();
		
		SetupCamerasCount();

		CreateControls();

		SetCameraMode(CameraPreviewModeEnum.CameraPreview);

		AllocateMemory();
	}

	/*
	 * Displays progressDialog - should be shown in case we tried, whatever way, to get some really large picture or media.
	 */
	void ShowProgressDialog() {
		// Posted to the UI thread so the worker can call it. The null check keeps a second dialog
		// from stacking on the first.
		runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog == null) {
					progressDialog = ProgressDialog.show(PencilCameraActivity.this, getText(R.string.app_name), getText(R.string.processing), true);
				}
			}
		});
	}

	/**
	 * Dismisses progressDialog
	 */
	void DismissProgressDialog() {
		// Also posted to the UI thread; the reference is cleared only when the dialog was actually
		// showing.
		runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
			}
		});
	}

	/**
	 * Checks expiration date
	 */
	private void CheckExpiration() {
		// Shows a non-cancelable dialog that finishes the activity once the current time is past a
		// fixed cutoff.
		Date now = new Date();
		Date expiration = new Date("11/1/2011");

		if (now.after(expiration)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Testing version has expired.").setCancelable(false).setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					PencilCameraActivity.this.finish();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Opens market
	 */
	public void goToMarket() {
		// Opens the store listing with ACTION_VIEW and then finishes this activity.
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=com.example.pencilcamera"));

		startActivity(marketIntent);

		finish();
	}

	/**
	 * Creates save available only in paid dialog
	 */
	private Dialog CreateSaveAvailableOnlyInPaidDialog() {

		// Shown as dialog id 1; buy opens the store listing, and "not yet" only closes the dialog.
		return new AlertDialog.Builder(this).setTitle(R.string.savingFree_dialog_title).setMessage(R.string.savingFree_dialog_body)
				.setPositiveButton(R.string.buy_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						goToMarket();
					}
				}).setNegativeButton(R.string.notYet_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// ignore
					}
				}).create();
	}

	/**
	 * Creates license problem dialog
	 */
	private Dialog CreateLicenseProblemDialog() {
		// Shown as dialog id 0; buy opens the store listing, and quit finishes the activity.
		return new AlertDialog.Builder(this).setTitle(R.string.unlicensed_dialog_title).setMessage(R.string.unlicensed_dialog_body)
				.setPositiveButton(R.string.buy_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						goToMarket();
					}
				}).setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).create();
	}

	/**
	 * Called once activity is started
	 */
	public void onStart() {
		// The camera is reopened on each start because onStop releases it; if opening fails,
		// dialog 3 finishes the activity.
		super.onStart();

		Log.d(logtag, "onStart - cameraMode:" + cameraPreviewMode);

		if (!CreateCamera()) {
			showDialog(3); // camera problem dialog
		}
	}

	/**
	 * Sizes are recomputed on every start, which picks up surface clamps and camera switches.
	 * Preview frames are YUV, hence currentYuv = 1.
	 */
	private void StartCameraPreview() {

		if (mCamera != null) {
			SetupCameraParameters();
			currentWidth = cameraPreviewWidth;
			currentHeight = cameraPreviewHeight;
			currentYuv = 1;
			// This replaces the facing-based value from CreateCamera: camera 0 is unmirrored and
			// any other index is mirrored.
			mirrorImage = currentCamera == 0 ? 0 : 1;
			try {
				mCamera.setPreviewDisplay(surfaceHolder);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Sized at width*height*3/2, the 12-bits-per-pixel layout of the default NV21 preview
			// format, using the picture dimensions; 1600x1200 gives 2,880,000 bytes.
			previewBuffer = new byte[cameraWidth * 3 * cameraHeight / 2];
			mCamera.setPreviewCallback(mPreviewCallBack);

			try {
				mCamera.startPreview();
			} catch (Exception ex) {
				ex.printStackTrace();
				// After a failed start, mCamera is null, so the buffer and focus steps below are
				// skipped; dialog 3 finishes the activity.
				ReleaseCamera(); // if something failed, release camera...
				showDialog(3); // camera problem dialog
			}

			if (mCamera != null) {
				mCamera.addCallbackBuffer(previewBuffer);
				TrySetAutofocus();
			}
		}
	}

	/**
	 * The callbacks are cleared before stopPreview so that no further frame lands in inputBuffer.
	 */
	private void StopCameraPreview() {
		if (mCamera != null) {
			mCamera.addCallbackBuffer(null);
			mCamera.setPreviewCallbackWithBuffer(null);
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
		}
	}

	byte[] previewBuffer = null;

	/**
	 * A frame is copied only when the worker has used the previous one; otherwise it is dropped. A
	 * 640x480 NV21 frame is 460,800 bytes, well within inputBuffer's capacity.
	 */
	Camera.PreviewCallback mPreviewCallBack = new Camera.PreviewCallback() {
		public synchronized void onPreviewFrame(byte[] data, Camera camera) {
			if (data != null && inputBuffer != null) {

				// immediately copy this to native memory
				if (previewBufferDataReady == false) {
					// already used data ? clear the input buffer for storing
					// new image
					inputBuffer.clear();
					inputBuffer.put(data, 0, data.length);
					previewBufferDataReady = true;
				}

				// Hands the shared preview buffer back to the camera after every frame, whether it
				// was copied or dropped.
				mCamera.addCallbackBuffer(previewBuffer);
			}
		}
	};

	/**
	 * The image is decoded twice: first for its bounds only, then downsampled into inputBuffer so
	 * it fits the buffer allocated for the camera's maximum size.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.d(logtag, "activity result - cameraMode:" + cameraPreviewMode);
		if (resultCode == RESULT_OK && requestCode == SELECT_PICTURE) {
			SetCameraMode(CameraPreviewModeEnum.ImageCaptured);

			ShowProgressDialog();

			try {
				Uri selectedImageUri = data.getData();
				InputStream imageStream = getContentResolver().openInputStream(selectedImageUri);

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inScaled = false;
				// With inJustDecodeBounds the decode returns no bitmap and only fills in outWidth
				// and outHeight.
				options.inJustDecodeBounds = true;
				options.inPreferredConfig = Bitmap.Config.RGB_565;

				Bitmap b;

				b = BitmapFactory.decodeStream(imageStream, null, options);
				imageStream.close();

				int downsampleFactor = 0;

				// Finds the smallest integer factor whose downscaled area falls below
				// maxCameraWidth * maxCameraHeight. One is then added below as extra margin. For
				// example, a 3200x2400 image needs a factor of 3 (1066*800 is under 1600*1200),
				// and the decode uses 4. Images already under the limit still decode with factor
				// 1. A decoder may round inSampleSize down to a power of two, so the factor is
				// rounded up to one.
				if ((options.outHeight * options.outWidth) >= (maxCameraWidth * maxCameraHeight)) {
					// too much - get downsampleFactor
					do {
						downsampleFactor++;
					} while (!((options.outHeight / (downsampleFactor) * (options.outWidth / (downsampleFactor)) < (maxCameraWidth * maxCameraHeight))));
				}

				// downsample a bit more
				downsampleFactor++;
				// This rounds up to a power of two: 5 becomes highestOneBit(9) = 8, while 4 stays
				// 4 because highestOneBit(7) = 4.
				downsampleFactor = Integer.highestOneBit(downsampleFactor * 2 - 1);

				BitmapFactory.Options options2 = new BitmapFactory.Options();
				options2.inPreferredConfig = Bitmap.Config.RGB_565;
				options2.inSampleSize = downsampleFactor;

				// The first stream was read to the end and closed, so the decode needs a fresh
				// one.
				imageStream = getContentResolver().openInputStream(selectedImageUri);
				b = BitmapFactory.decodeStream(imageStream, null, options2);
				imageStream.close();

				inputBuffer.clear();

				// If the decoder did not produce RGB_565, a converted copy is made, so inputBuffer
				// always holds two bytes per pixel.
				if (b.getConfig() == Bitmap.Config.RGB_565) {
					b.copyPixelsToBuffer(inputBuffer);
				} else {
					Bitmap b2 = b.copy(Bitmap.Config.RGB_565, false);
					b2.copyPixelsToBuffer(inputBuffer);
				}

				b.recycle();

				// The size after downsampling, e.g. 800x600 for a 3200x2400 source at factor 4.
				currentWidth = options2.outWidth;
				currentHeight = options2.outHeight;

				currentYuv = 0;

				// Gallery images are never mirrored, whichever camera was active.
				mirrorImage = 0;

				StoreCapturedImageToCache(inputBuffer);
			} catch (Exception e) {
				// On failure the mode stays ImageCaptured, and only a toast reports the problem.
				DismissProgressDialog();
				ShowPopoup(getString(R.string.picturefromgallery_problem));
				e.printStackTrace();
			}
		}
		// restart camera
		else if (cameraPreviewMode == CameraPreviewModeEnum.CameraPreview) {
			StartCameraPreview();
		}
	}

	/**
	 * Returns the file path column of the first row for a media URI, or null when the query gives
	 * no cursor.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (cursor != null) {
			int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		}
		return null;
	}

	/**
	 * Uses the application context for a short toast.
	 */
	public void ShowPopoup(String text) {
		Context context = getApplicationContext();

		Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Gets a path for specified extension
	 * 
	 * @param extension
	 *            - file extension including the dot
	 * @return path of the new file
	 */
	private String GetOutputImagePath(String extension) {
		// Returns a path in the Camera folder under DCIM on external storage, e.g. "<millis>.jpg"
		// for ".jpg". The mkdirs result is not checked.
		File sd = Environment.getExternalStorageDirectory();

		String path1 = sd.getAbsolutePath() + "/DCIM/Camera/";
		// File names use the current time in milliseconds. This also sets lastSavedImageURI; the
		// play button opens lastRecorderVideoURI instead.
		String path = path1 + System.currentTimeMillis() + extension;

		lastSavedImageURI = path;
		File dir = new File(path1);
		dir.mkdirs();
		return path;
	}

	/**
	 * Stores bitmap to file
	 * 
	 * @param result
	 *            - bitmap to be saved
	 */
	public void StoreBitmap(Bitmap result, boolean temp) {
		// A null bitmap does nothing. The JPEG is written at quality 100, and any failure is
		// reported as a toast with the exception message.
		if (result != null) {
			OutputStream fout = null;
			File file = null;

			try {
				if (!temp) {
					lastSavedImageURI = GetOutputImagePath(".jpg");
					fout = new FileOutputStream(lastSavedImageURI);
				} else {
					// Temporary shares go to a new temp file in the cache folder each time, which
					// the FileProvider hands on. They are not media-scanned, so they stay out of
					// the gallery.
					file = File.createTempFile("pencilCamera", ".jpg", getCacheDir());
					fout = new FileOutputStream(file);

					lastTempImageURI = file.getAbsolutePath();
				}

				result.compress(Bitmap.CompressFormat.JPEG, 100, fout);
				fout.flush();
				fout.close();

				if (!temp) {
					// Only gallery saves are scanned.
					MediaScanUri(lastSavedImageURI);
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				ShowPopoup(e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
				ShowPopoup(e.getMessage());
			} finally {
				// Closing a FileOutputStream that is already closed has no effect, so this close
				// only matters when compress or flush threw.
				if (fout != null) {
					try {
						fout.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private void MediaScanUri(final String uri) {
		MediaScannerConnectionClient msccb = new MediaScannerConnectionClient() {
			// connect is asynchronous, so the scan can be requested only once the service has
			// connected.
			public void onMediaScannerConnected() {
				msc.scanFile(uri, null);
			}

			public void onScanCompleted(String path, Uri uri) {
				if (path.equals(uri)) {
					msc.disconnect();
					mContext.unbindService(msc);
				}
			}
		};

		msc = new MediaScannerConnection(mContext, msccb);

		msc.connect();
	}

	/**
	 * Picks the filter at currentFilterIndex and shows its name as the caption; the null check
	 * covers a layout without the caption view.
	 */
	private void SetupCurrentFilter() {
		currentFilter = filters[currentFilterIndex];

		TextView txt = (TextView) findViewById(R.id.captionText);

		if (txt != null) {
			txt.setText(currentFilter.name);
		}
	}

	/**
	 * The saved boolean only tells a still from everything else, so a video mode comes back as
	 * CameraPreview. Only a still reloads its pixels from the cache file, using the saved size.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		Log.d(logtag, "onRestoreInstanceState");

		cameraPreviewMode = savedInstanceState.getBoolean(cameraModeKey) ? CameraPreviewModeEnum.CameraPreview : CameraPreviewModeEnum.ImageCaptured;
		currentWidth = savedInstanceState.getInt(currentWidthKey);
		currentHeight = savedInstanceState.getInt(currentHeightKey);
		currentFilterIndex = savedInstanceState.getInt(currentFilterKey);

		if (cameraPreviewMode == CameraPreviewModeEnum.ImageCaptured) {
			LoadCapturedImageFromCache(inputBuffer);
			SetCameraMode(cameraPreviewMode);
			SetupCurrentFilter();
		}
	}

	/**
	 * ReleaseMemory only requests garbage collection.
	 */
	protected void onDestroy() {
		super.onDestroy();

		ReleaseMemory();
	}

	/**
	 * join waits for the current pass to finish, which is at most one filter run or one 10 ms
	 * sleep.
	 */
	private void StopThread() {
		threadStop = true;
		try {
			t.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void StartThread() {
		// t is fresh from CreateThread, so isAlive is false; the stop flag is reset first so the
		// new loop runs.
		if (t.isAlive() == false) {
			threadStop = false;
			t.start();
		}
	}
	
	/**
	 * The array order is the order the arrow buttons cycle through, and index 0 is the filter
	 * shown at start.
	 */
	protected void InitFiltersCollection(InputStream is) {
		filters = new ImageFilter[] { 
				new ImageFilter(getResources(), " crayon'o'matic", 0, 512, 512, R.raw.tex1_512,1), // crayonomatic
				new ImageFilter(getResources(), " cartoonist", 1, 0, 0, 0, 0),
				new ImageFilter(getResources(), " concrete wall sprayer", 0, 512, 512, R.raw.tex3_512,0),
				new ImageFilter(getResources(), " parchment", 0, 750, 750, R.raw.tex4_750,0),
				new ImageFilter(getResources(), " canvas", 0, 750, 750, R.raw.tex2_750,0),
				new ImageFilter(getResources(), " is there life on mars?", 2,0,0,0,0),
				new ImageFilter(getResources(), " alien skin", 0, 894, 894, R.raw.tex7_894,0),
				new ImageFilter(getResources(), " chalk world", 7,894,894,R.raw.tex8_894,0),
				new ImageFilter(getResources(), " over the foil", 0,894,894,R.raw.tex5_894,0),
				new ImageFilter(getResources(), " black pencil",3,512,512, R.raw.tex1_512,1), // black pencil
				new ImageFilter(getResources(), " industrializer", 0, 900, 915,R.raw.tex6_900_915,0)
		};
	}

	/**
	 * The raw resource stream is opened before the filters are built and closed afterwards;
	 * SetupCurrentFilter then sets the caption.
	 */
	public void LoadFilters() {
		
		InputStream is = getResources().openRawResource(R.raw.tex1_512);
		InitFiltersCollection(is);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		currentFilter = filters[currentFilterIndex];

		SetupCurrentFilter();
	}

	/**
	 * Calls Dispose on every filter in the array.
	 */
	public void ReleaseFilters() {
		for (int i = 0; i < filters.length; i++) {
			filters[i].Dispose();
		}
	}

	/**
	 * A new worker is created and started on each resume, matching the join in onPause.
	 */
	protected void onResume() {
		super.onResume();

		Log.d(logtag, "onResume - cameraMode:" + cameraPreviewMode);

		CreateThread();

		StartThread();
	}


	/**
	 * The mode is stored as true for any non-captured mode. A still's pixels are not in the
	 * bundle; they live in the cache file written at capture.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		Log.d(logtag, "onSaveInstanceState");

		outState.putBoolean(cameraModeKey, cameraPreviewMode != CameraPreviewModeEnum.ImageCaptured);
		outState.putInt(currentWidthKey, currentWidth);
		outState.putInt(currentHeightKey, currentHeight);
		outState.putInt(currentFilterKey, currentFilterIndex);
	}

	/**
	 * An active recording is finished first, while the worker is still running, and then the
	 * worker is stopped and joined.
	 */
	protected void onPause() {
		super.onPause();

		if (isRecording){
			StopRecording();
		}
		
		Log.d(logtag, "onPause - cameraMode:" + cameraPreviewMode);

		StopThread();
	}

	/**
	 * The camera is released on every stop and reopened in onStart.
	 */
	protected void onStop() {
		super.onStop();

		Log.d(logtag, "onStop - cameraMode:" + cameraPreviewMode);

		ReleaseCamera();
	}

	/**
	 * Each buffer is allocated once, at two bytes per pixel of the largest picture: 1600*1200*2 =
	 * 3,840,000 bytes. The filters are loaded afterwards.
	 */
	private void AllocateMemory() {

		System.gc();

		if (outputBuffer == null){
			outputBuffer = JniConnector.allocNativeBuffer(maxCameraWidth * maxCameraHeight * 2);
		}

		if (inputBuffer == null){
			inputBuffer = JniConnector.allocNativeBuffer(maxCameraWidth * maxCameraHeight * 2);
		}

		LoadFilters();
	}

	private void ReleaseMemory() {

		System.gc();
	}

	/**
	 * Releases camera instance
	 */
	private void ReleaseCamera() {
		// The preview callback is detached before release; mCamera is always cleared, so the next
		// CreateCamera opens a camera again.
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.release();
		}
		mCamera = null;
	}

	// Returns the largest size fitting within the given maximum width and height
	private Camera.Size getBestSize(int width, int height, List<Camera.Size> sizes) {
		// Picks the largest-area size whose width and height both fit the limits; with >=, a later
		// size of equal area wins. For limits 640x480 and sizes 800x600, 640x480 and 320x240, it
		// returns 640x480. Returns null when none fits or the list is empty.
		Camera.Size result = null;

		for (Camera.Size size : sizes) {
			if (size.width <= width && size.height <= height) {
				if (result == null) {
					result = size;
				} else {
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;

					if (newArea >= resultArea) {
						result = size;
					}
				}
			}
		}

		return (result);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog ids: 0 license, 1 paid-only save, 2 out of memory, 3 camera problem, 4 picture
		// problem, 5 rate.
		switch (id) {
		case 0:
			return CreateLicenseProblemDialog();
		case 1:
			return CreateSaveAvailableOnlyInPaidDialog();
		case 2:
			return CreateOutOfMemoryDialog();
		case 3:
			return CreateCameraProblemDialog();
		case 4:
			return CreatePictureTakenProblemDialog();
		case 5:
			return CreateRateDialog();
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Creates rate dialog
	 */
	protected Dialog CreateRateDialog() {
		// Every button finishes the activity. Rate and never store the rated flag so Back stops
		// prompting, while later leaves it unset.
		return new AlertDialog.Builder(this).setTitle(R.string.ratedialog_title).setMessage(R.string.ratedialog_body)
				.setPositiveButton(R.string.ratedialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						SetRated(true);
						goToMarket();
						finish();
					}
				}).setNegativeButton(R.string.ratedialog_never, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						SetRated(true);
						finish();
					}
				}).setNeutralButton(R.string.ratedialog_later, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).create();
	}

	/**
	 * Creates camera problem dialog
	 */
	private Dialog CreateCameraProblemDialog() {
		// Shown when opening or starting the camera fails; OK finishes the activity.
		return new AlertDialog.Builder(this).setTitle(R.string.pencilcameraproblem_title).setMessage(R.string.cameraproblem_body)
				.setNeutralButton(R.string.ok_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).create();
	}

	/**
	 * Creates out of memory dialog
	 */
	private Dialog CreateOutOfMemoryDialog() {
		// Shown when decoding a captured photo runs out of memory; OK finishes the activity.
		return new AlertDialog.Builder(this).setTitle(R.string.pencilcameraproblem_title).setMessage(R.string.outofmemory_body)
				.setNeutralButton(R.string.ok_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).create();
	}

	/**
	 * Creates picture taking problem dialog
	 */
	private Dialog CreatePictureTakenProblemDialog() {
		// Shown when taking or decoding a picture fails; OK finishes the activity.
		return new AlertDialog.Builder(this).setTitle(R.string.pencilcameraproblem_title).setMessage(R.string.takenpicture_body)
				.setNeutralButton(R.string.ok_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).create();
	}
	
	/**
	 * Written by the worker after every filter pass.
	 */
	double fps = 0;
	/**
	 * These hold file system paths rather than URIs. lastSavedImageURI is also set when a video
	 * path is created.
	 */
	String lastSavedImageURI = null;
	String lastRecorderVideoURI = null;
	String lastTempImageURI = null;

	ImageFilter currentFilter;
	/**
	 * Index into filters; the arrow buttons keep it within 0 to filters.length - 1.
	 */
	int currentFilterIndex = 0;
	protected ImageFilter[] filters;

	// Camera instance
	Camera mCamera;

	// Camera controls
	Boolean pictureTaking = false;
	/**
	 * Size of the pixels now in inputBuffer: the preview size in preview, the picture size after a
	 * capture, or the downsampled size for a gallery image.
	 */
	int currentWidth = 0;
	int currentHeight = 0;
	/**
	 * 1 for raw preview frames and 0 for RGB565 pixels from a bitmap.
	 */
	int currentYuv = 1;

	/**
	 * The preferences file and key that IsRated and SetRated use.
	 */
	public static final String PREFS_NAME = "PencilCameraPrefs";
	public static final String Rated_PREFS_NAME = "IsRated";

	/**
	 * Set by StopThread on the UI thread and read by the worker loop; volatile so the worker sees
	 * the change.
	 */
	volatile Boolean threadStop = false;
	/**
	 * True from the start of a filter pass until the frame has been filtered and recorded.
	 */
	volatile Boolean processing = false;

	/**
	 * The four states that SetButtonVisibility maps to controls.
	 */
	public enum CameraPreviewModeEnum {
		CameraPreview, ImageCaptured, VideoCapture, VideoRecording
	};

	/**
	 * Replaced with a new thread on each onResume.
	 */
	Thread t;

	final static String logtag = "PencilCameraActivity";

	/**
	 * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState.
	 */
	static String cameraModeKey = "cameraMode";
	static String currentWidthKey = "currentWidthKey";
	static String currentHeightKey = "currentHeightKey";
	static String currentFilterKey = "currentFilterKey";

	final static int FOTO_MODE = 0;
	/**
	 * Tag for the reflection failure logs in CreateCamera.
	 */
	private static final String TAG = "CameraTest";
	/**
	 * Request code for the gallery pick, checked in onActivityResult.
	 */
	private static final int SELECT_PICTURE = 1;
	/**
	 * Stays 1 when the reflective count fails; the switch button shows only above 1.
	 */
	int camerasCount = 1;
	/**
	 * Camera index, toggled between 0 and 1 by the switch button.
	 */
	int currentCamera = 0;
	/**
	 * 0 or 1, passed to FilterImage.
	 */
	int mirrorImage = 0;

	ProgressDialog progressDialog;

	/**
	 * Preview and picture sizes, picked by the Setup methods and then read back in
	 * SetCameraParameters.
	 */
	int cameraPreviewWidth = 0;
	int cameraPreviewHeight = 0;
	int cameraWidth = 0;
	int cameraHeight = 0;

	/**
	 * Upper bound for the preview size; surfaceChanged lowers it to the output surface's size.
	 */
	int maxCameraPreviewWidth = 640; // maximum preview size
	int maxCameraPreviewHeight = 480;

	/**
	 * Caps the picture size and the gallery image area, and sets the size of both native buffers.
	 */
	protected int maxCameraWidth = 1600;
	protected int maxCameraHeight = 1200;

	private String lastInputPicturePath = null;

	ByteBuffer cameraPreviewBuffer;

	/**
	 * Input buffer stores preview image before user presses shutter button
	 */
	ByteBuffer inputBuffer;

	/**
	 * Output buffer stores images after processing
	 */
	ByteBuffer outputBuffer;
}
