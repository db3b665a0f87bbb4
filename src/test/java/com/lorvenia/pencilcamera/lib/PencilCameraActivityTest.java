/*
 * Drives the camera activity under Robolectric and checks what the user would see. Preview frames,
 * shutter stills and gallery pictures must pass through the current ImageFilter into the output
 * buffer, and saving, sharing, switching cameras, cores and effects, the back-key rating prompt,
 * recreation and video recording must behave as expected. CameraWithPicture replaces
 * Camera.takePicture so that a generated JPEG arrives at once. Each test calls Start, which sets
 * the variant flags before setup and then fires the surface callbacks by hand. After each frame or
 * shutter click the test calls WaitForWorker, because filtering happens off the main thread and
 * its results come back through the main looper. Filtered recomputes the expected picture from the
 * activity's own input buffer, so most checks compare the output byte for byte.
 */
package com.lorvenia.pencilcamera.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PencilCameraActivityTest.CameraWithPicture.class)
public class PencilCameraActivityTest {

	/** The camera stand-in, handing the JPEG callback a picture of its picture size as a camera would. */
	@Implements(Camera.class)
	public static class CameraWithPicture extends ShadowCamera {
		/**
		 * Robolectric injects the shadowed Camera here, so takePicture can read the picture size
		 * the activity set on its parameters.
		 */
		@RealObject
		Camera camera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// The JPEG callback runs synchronously inside takePicture, and the still's dimensions
			// follow the configured picture size. The shutter and raw callbacks are never invoked.
			Camera.Size size = camera.getParameters().getPictureSize();
			jpeg.onPictureTaken(Jpeg(size.width, size.height), camera);
		}
	}

	ActivityController<PencilCameraActivity> controller;
	PencilCameraActivity activity;

	static byte[] Jpeg(int width, int height) {
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++) {
			// Red rises with x, green rises with y and blue stays at 0x40, so the picture is never
			// flat. For example, with width 800 the pixel at (400, 0) is 0xff7f0040, since 400 *
			// 255 / 800 = 127.
			pixels[i] = 0xff000000 | (i % width * 255 / width) << 16 | (i / width * 255 / height) << 8 | 0x40;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** Starts the activity as a variant with these flags would, and shows its surfaces. */
	void Start(int multicore, int video) {
		controller = Robolectric.buildActivity(PencilCameraActivity.class);
		activity = controller.get();
		// The flags must be set before setup, because setup runs the create and resume steps, and
		// those decide which controls appear. Start(1, 0) is what makes the multicore switch
		// visible.
		activity.enableMulticoreSwitch = multicore;
		activity.enableVideoRecording = video;
		controller.setup();
		ShowSurfaces();
	}

	/** Does what the window does: creates both surfaces and sizes them. */
	void ShowSurfaces() {
		for (SurfaceView view : new SurfaceView[] { activity.origPreView, activity.outputView }) {
			// Robolectric creates no real surfaces, so each view's fake holder has its callbacks
			// fired by hand. It then reports an 800x480 RGB_565 size.
			ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
				callback.surfaceCreated(holder);
			}
			holder.emitSurfaceChanged(PixelFormat.RGB_565, 800, 480);
		}
	}

	void WaitForWorker() throws InterruptedException {
		// Polls at 5 ms steps, up to 2000 times (about 10 s), while either flag is set, and stops
		// as soon as both clear. A timeout does not fail here; it shows up as a later mismatch.
		for (int i = 0; i < 2000 && (activity.previewBufferDataReady || activity.processing); i++) {
			Thread.sleep(5);
		}
		// Runs whatever the worker posted to the main thread, such as showing the output or
		// changing controls.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A preview frame: brightness rising from left to right, a steady tint. */
	byte[] Nv21() {
		int size = activity.cameraPreviewWidth * activity.cameraPreviewHeight;
		byte[] frame = new byte[size * 3 / 2];
		for (int i = 0; i < frame.length; i++) {
			// The Y plane rises across each row, for example 0 to 254 over 640 columns. The chroma
			// bytes alternate 160 and 100; in NV21 the V byte comes first, so after centring V is
			// +32 and U is -28.
			frame[i] = (byte) (i < size ? i % activity.cameraPreviewWidth * 255 / activity.cameraPreviewWidth : (i % 2 == 0 ? 160 : 100));
		}
		return frame;
	}

	void Frame(byte[] nv21) throws InterruptedException {
		// Hands the bytes to the preview callback the activity registered on the camera.
		shadowOf(activity.mCamera).invokePreviewCallback(nv21);
		WaitForWorker();
	}

	void TakePicture() throws InterruptedException {
		activity.cameraButton.performClick();
		WaitForWorker();
	}

	byte[] Output() {
		byte[] pixels = new byte[activity.currentWidth * activity.currentHeight * 2];
		((ByteBuffer) activity.outputBuffer.duplicate().position(0)).get(pixels);
		return pixels;
	}

	/** What the current effect makes of the activity's input. */
	byte[] Filtered() {
		ByteBuffer expected = ByteBuffer.allocate(activity.currentWidth * activity.currentHeight * 2);
		// Runs on one core into a heap buffer. FilterImage writes by absolute index, so the result
		// matches the activity's output whatever core setting the activity used. The activity's
		// mirror flag is passed too.
		activity.currentFilter.FilterImage(activity.currentYuv, activity.inputBuffer, expected, activity.currentWidth, activity.currentHeight, 0, activity.mirrorImage);
		return expected.array();
	}

	AlertDialog PressBack() {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// When the key shows no new dialog, this returns the dialog shown before. The rating test
		// relies on that: after "never", the old, dismissed prompt comes back, so isShowing is
		// false.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	void Click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idles the main looper so work the button handler posted has run before the test checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	File[] Saved(String extension) {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		// Filters the camera folder by extension so photos and videos are counted apart.
		return dir.listFiles((d, name) -> name.endsWith(extension));
	}

	@After
	public void Finish() {
		if (controller != null) {
			// Takes the activity through pause, stop and destroy so camera, audio and worker
			// threads are let go between tests. This is skipped when Start was never reached.
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void startShowsPreviewControlsAndFirstEffect() {
		Start(0, 0);
		TextView caption = (TextView) activity.findViewById(R.id.captionText);
		assertEquals(" crayon'o'matic", caption.getText().toString());
		// A typeface other than the default means the caption was given its own font.
		assertNotSame(android.graphics.Typeface.DEFAULT, caption.getTypeface());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		for (View shown : new View[] { activity.cameraButton, activity.galleryButton, activity.effectLeftButton, activity.effectRightButton }) {
			assertEquals(View.VISIBLE, shown.getVisibility());
		}
		for (View hidden : new View[] { activity.binButton, activity.saveButton, activity.shareButton, activity.cameraSwitch, activity.record, activity.multiCore }) {
			assertEquals(View.GONE, hidden.getVisibility());
		}
		// With video disabled, the mode switch is INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, activity.switchmode.getVisibility());
	}

	@Test
	public void previewFrameIsFilteredIntoOutput() throws Exception {
		Start(0, 0);
		Frame(Nv21());
		// Preview input is NV21 (currentYuv 1) at the 640-pixel preview width. The output must
		// equal an independent single-core run on the same input.
		assertEquals(1, activity.currentYuv);
		assertEquals(640, activity.currentWidth);
		assertArrayEquals(Filtered(), Output());
	}

	@Test
	public void arrowsCycleEffectsAndRefilterStill() throws Exception {
		Start(0, 0);
		TextView caption = (TextView) activity.findViewById(R.id.captionText);
		// The effect list wraps. Left from the first effect lands on the last, "industrializer".
		// Two rights then pass index 0 to reach index 1, "cartoonist".
		activity.effectLeftButton.performClick();
		assertEquals(" industrializer", caption.getText().toString());
		activity.effectRightButton.performClick();
		activity.effectRightButton.performClick();
		assertEquals(" cartoonist", caption.getText().toString());

		TakePicture();
		byte[] before = Output();
		// Changing the effect while a still is shown refilters that still on the worker. The new
		// output must differ from the old one and match the new filter.
		activity.effectRightButton.performClick();
		WaitForWorker();
		assertEquals(" concrete wall sprayer", caption.getText().toString());
		assertFalse(Arrays.equals(before, Output()));
		assertArrayEquals(Filtered(), Output());
	}

	@Test
	public void shutterMakesFilteredStillInCaptureMode() throws Exception {
		Start(0, 0);
		TakePicture();
		// A still is RGB_565 input (currentYuv 0) at the 800x600 picture size, and capture mode
		// swaps the shutter for bin, save and share.
		assertEquals(PencilCameraActivity.CameraPreviewModeEnum.ImageCaptured, activity.cameraPreviewMode);
		assertEquals(800, activity.currentWidth);
		assertEquals(600, activity.currentHeight);
		assertEquals(0, activity.currentYuv);
		for (View shown : new View[] { activity.binButton, activity.saveButton, activity.shareButton }) {
			assertEquals(View.VISIBLE, shown.getVisibility());
		}
		assertEquals(View.GONE, activity.cameraButton.getVisibility());
		assertArrayEquals(Filtered(), Output());
	}

	@Test
	public void saveWritesJpegToCameraFolder() throws Exception {
		Start(0, 0);
		TakePicture();
		activity.saveButton.performClick();
		File[] saved = Saved(".jpg");
		// Exactly one JPEG is written at full still size, and saving returns to preview.
		assertEquals(1, saved.length);
		Bitmap b = BitmapFactory.decodeStream(new FileInputStream(saved[0]));
		assertEquals(800, b.getWidth());
		assertEquals(600, b.getHeight());
		assertEquals(PencilCameraActivity.CameraPreviewModeEnum.CameraPreview, activity.cameraPreviewMode);
		assertEquals(View.VISIBLE, activity.cameraButton.getVisibility());
	}

	@Test
	public void shareOffersTemporaryJpeg() throws Exception {
		Start(0, 0);
		TakePicture();
		activity.shareButton.performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Send image", chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The chooser wraps the send intent. Its stream must be a content URI with a read grant,
		// and decoding it through the resolver must give the 800-pixel still.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		// handed on by the FileProvider, readable by the receiver
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertEquals(800, BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(stream)).getWidth());
	}

	@Test
	public void binAndBackDropStill() throws Exception {
		Start(0, 0);
		TakePicture();
		activity.binButton.performClick();
		// The bin returns to preview, and the next frames are read as NV21 again.
		assertEquals(PencilCameraActivity.CameraPreviewModeEnum.CameraPreview, activity.cameraPreviewMode);
		assertEquals(1, activity.currentYuv);

		TakePicture();
		// In capture mode, back is consumed (the method returns true) and drops the still instead
		// of leaving. Only progress dialogs may have been shown, so no rating prompt appeared.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(PencilCameraActivity.CameraPreviewModeEnum.CameraPreview, activity.cameraPreviewMode);
		assertEquals(View.VISIBLE, activity.cameraButton.getVisibility());
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertTrue(shown instanceof ProgressDialog); // no rate prompt
		}
	}

	@Test
	public void galleryPictureIsScaledDownAndFiltered() throws Exception {
		Start(0, 0);
		activity.galleryButton.performClick();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		File picture = File.createTempFile("gallery", ".jpg");
		FileOutputStream out = new FileOutputStream(picture);
		out.write(Jpeg(2000, 1500));
		out.close();

		// The picked 2000x1500 JPEG is returned as the activity result, and the surfaces are
		// announced again before waiting for the filter.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		ShowSurfaces();
		WaitForWorker();
		assertEquals(PencilCameraActivity.CameraPreviewModeEnum.ImageCaptured, activity.cameraPreviewMode);
		// The picture must come out no wider than 1600 and smaller than the source, keeping 4:3
		// within 0.01; 1600x1200 would pass.
		assertTrue(activity.currentWidth <= 1600 && activity.currentWidth < 2000);
		assertEquals(4 / 3.0, activity.currentWidth / (double) activity.currentHeight, 0.01);
		assertArrayEquals(Filtered(), Output());
	}

	@Test
	public void cameraSwitchTogglesToMirroredCamera() throws Exception {
		Camera.CameraInfo back = new Camera.CameraInfo();
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// Registering a second, front-facing camera is what makes the camera switch appear.
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		Start(0, 0);
		assertEquals(View.VISIBLE, activity.cameraSwitch.getVisibility());
		byte[] frame = Nv21();
		Frame(frame);
		byte[] straight = Output();

		activity.cameraSwitch.performClick();
		assertEquals(1, activity.currentCamera);
		Frame(frame);
		byte[] mirrored = Output();
		int width = activity.currentWidth;
		for (int i = 0; i < straight.length; i += 2) {
			int x = i / 2 % width;
			// For the byte pair of pixel x, m points at pixel width - 1 - x in the same row. For
			// example, with width 640, x 0 gives m = i + 1278, which is pixel 639. Both bytes are
			// compared.
			int m = i + (width - 1 - 2 * x) * 2;
			assertEquals(straight[i], mirrored[m]);
			assertEquals(straight[i + 1], mirrored[m + 1]);
		}

		activity.cameraSwitch.performClick();
		assertEquals(0, activity.currentCamera);
		// Switching back to camera 0 also clears mirroring.
		assertEquals(0, activity.mirrorImage);
	}

	@Test
	public void multiCoreSwitchToggles() {
		Start(1, 0);
		assertEquals(View.VISIBLE, activity.multiCore.getVisibility());
		// Each toggle hands over to its counterpart button and announces the new setting in a
		// toast.
		activity.multiCore.performClick();
		assertEquals(1, activity.useMultiCore);
		assertEquals("Pencil camera is now using all available cores.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, activity.multiCoreOff.getVisibility());
		activity.multiCoreOff.performClick();
		assertEquals(0, activity.useMultiCore);
		assertEquals("Pencil camera is now using only one core.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backInPreviewAsksForRatingUntilRatedOrNever() {
		Start(0, 0);
		AlertDialog rate = PressBack();
		assertTrue(rate.isShowing());
		// "Later" still finishes the activity but keeps the prompt for the next back press.
		Click(rate, DialogInterface.BUTTON_NEUTRAL); // later
		assertTrue(activity.isFinishing());
		assertTrue(PressBack().isShowing());

		// "Never" stops the prompt. Clearing the preferences below brings it back, and "rate"
		// opens the store page and stops it too.
		Click(rate, DialogInterface.BUTTON_NEGATIVE); // never
		assertFalse(PressBack().isShowing());

		activity.getSharedPreferences(PencilCameraActivity.PREFS_NAME, 0).edit().clear().commit();
		Click(PressBack(), DialogInterface.BUTTON_POSITIVE); // rate
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertTrue(market.getDataString().contains("details?id="));
		assertFalse(PressBack().isShowing());
	}

	@Test
	public void stillComesBackAfterRecreate() throws Exception {
		Start(0, 0);
		activity.effectRightButton.performClick();
		TakePicture();
		// Copies the 800x600 RGB_565 input before recreation, so the restored buffer can be
		// compared byte for byte.
		byte[] input = new byte[800 * 600 * 2];
		((ByteBuffer) activity.inputBuffer.duplicate().position(0)).get(input);

		controller.recreate();
		activity = controller.get();
		ShowSurfaces();
		WaitForWorker();
		assertEquals(PencilCameraActivity.CameraPreviewModeEnum.ImageCaptured, activity.cameraPreviewMode);
		// Both the chosen effect (index 1, after one right click) and the still survive
		// recreation, and the still is refiltered.
		assertEquals(1, activity.currentFilterIndex);
		byte[] restored = new byte[input.length];
		((ByteBuffer) activity.inputBuffer.duplicate().position(0)).get(restored);
		assertArrayEquals(input, restored);
		assertArrayEquals(Filtered(), Output());
	}

	@Test
	public void dialogsShowTheirButtons() {
		Start(0, 0);
		// each dialog's positive, negative and neutral buttons, and the one that closes it
		int[][] dialogs = { { R.string.buy_button, R.string.quit_button, 0, DialogInterface.BUTTON_NEGATIVE },
				{ R.string.buy_button, R.string.notYet_button, 0, DialogInterface.BUTTON_NEGATIVE }, { 0, 0, R.string.ok_button, DialogInterface.BUTTON_NEUTRAL },
				{ 0, 0, R.string.ok_button, DialogInterface.BUTTON_NEUTRAL }, { 0, 0, R.string.ok_button, DialogInterface.BUTTON_NEUTRAL } };
		int[] buttons = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL };
		for (int id = 0; id < dialogs.length; id++) {
			// Dialog ids 0 to 4 index the rows of the table above. A zero text id means that
			// button is not checked.
			activity.showDialog(id);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			for (int b = 0; b < 3; b++) {
				if (dialogs[id][b] != 0) {
					assertEquals(activity.getString(dialogs[id][b]), dialog.getButton(buttons[b]).getText().toString());
				}
			}
			Click(dialog, dialogs[id][3]);
			// only "not yet" on the paid-only dialog leaves the activity open
			assertEquals(id != 1, activity.isFinishing());
			// Clears the finishing flag so the next dialog's check starts from false.
			shadowOf(activity).resetIsFinishing();
		}
	}

	@Test
	public void videoModeRecordsFilteredFramesAndSound() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] samples, int offset, int size, boolean isBlocking) {
				try {
					// Sleeps as long as the samples would take at 44100 Hz, so sound arrives at
					// real-time pace. For example, 1764 samples take 40 ms. An interrupt returns 0
					// samples read, which AudioRecorder passes over.
					Thread.sleep(size * 1000L / AudioRecorder.SAMPLE_RATE);
				} catch (InterruptedException e) {
					return 0;
				}
				for (int i = 0; i < size; i++) {
					samples[offset + i] = (short) (Math.sin(i / 8.0) * 8000);
				}
				return size;
			}
		});
		Start(0, 1);
		activity.switchmode.performClick();
		// Play stays disabled until a video has been recorded.
		assertFalse(activity.play.isEnabled());
		activity.record.performClick();
		byte[] frame = Nv21();
		long start = System.currentTimeMillis();
		int frames = 0;
		// Feeds frames for 1.5 s, each one waiting for the worker, and counts them to compare with
		// the decoded file.
		while (System.currentTimeMillis() - start < 1500) {
			Frame(frame);
			frames++;
		}
		// Lets the recording timer post its last update, so the shown time is between 00:01 and
		// 00:09.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.timeTextView.getText().toString().matches("00:0[1-9]"));
		activity.stoprecord.performClick();

		File[] videos = Saved(".mpg");
		assertEquals(1, videos.length);
		byte[] head = new byte[4];
		new FileInputStream(videos[0]).read(head);
		// A file starting with bytes 00 00 01 BA begins with an MPEG program stream pack header.
		assertArrayEquals(new byte[] { 0, 0, 1, (byte) 0xba }, head);
		FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(videos[0]);
		grabber.start();
		assertEquals(640, grabber.getImageWidth());
		assertEquals(480, grabber.getImageHeight());
		assertTrue(grabber.hasAudio());
		int grabbed = 0;
		while (grabber.grabImage() != null) {
			grabbed++;
		}
		grabber.stop();
		// Every frame fed while recording must decode from the file, no more and no fewer.
		assertEquals(frames, grabbed);

		// a photo saved in between does not take the video's place
		activity.switchmodeback.performClick();
		TakePicture();
		activity.saveButton.performClick();
		activity.switchmode.performClick();
		activity.play.performClick();
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		// Play must open the recorded video, not the photo saved after it.
		assertEquals(videos[0].getPath(), play.getData().getPath());
		assertEquals("video/*", play.getType());
	}
}
