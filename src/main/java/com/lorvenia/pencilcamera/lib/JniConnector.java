package com.lorvenia.pencilcamera.lib;

import android.util.Log;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

/**
 * Connects the activity to its pixel buffers and to the video encoder. Written in Java: the
 * buffers are direct ByteBuffers and the encoder is JavaCV's FFmpegFrameRecorder, writing MPEG-1
 * video with MP2 audio. Frames and samples come from two threads, so the recording takes them one
 * at a time.
 */
public class JniConnector {

	final static String logtag = "JniConnector";

	private static FFmpegFrameRecorder recorder;
	private static long recordingStart;

	public static ByteBuffer allocNativeBuffer(int bytes) {
		return ByteBuffer.allocateDirect(bytes);
	}

	public static synchronized void startRecording(String path, int width, int height) {
		try {
			// The last argument is one audio channel, matching the mono microphone.
			recorder = new FFmpegFrameRecorder(path, width, height, 1);
			recorder.setFormat("mpeg");
			recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG1VIDEO);
			recorder.setAudioCodec(avcodec.AV_CODEC_ID_MP2);
			recorder.setSampleRate(AudioRecorder.SAMPLE_RATE);
			recorder.start();
			// Taken after start(), so frame times count from an open encoder.
			recordingStart = System.currentTimeMillis();
		} catch (Exception ex) {
			Log.e(logtag, "recording not started: " + ex.getMessage());
			// Left null, so every later frame and sample is ignored.
			recorder = null;
		}
	}

	/**
	 * Adds one filtered RGB_565 frame, stamped with the time since the start, so the video runs
	 * at the pace it was shot. Ignored when no recording is open.
	 */
	public static synchronized void recordFrame(ByteBuffer frame, int width, int height) {
		if (recorder != null) {
			try {
				// Microseconds since the start. The time is set only when it is later than the
				// encoder's, so it never runs backwards.
				long timestamp = 1000 * (System.currentTimeMillis() - recordingStart);
				if (timestamp > recorder.getTimestamp()) {
					recorder.setTimestamp(timestamp);
				}
				// Two bytes a pixel, with rows width*2 bytes apart.
				recorder.recordImage(width, height, Frame.DEPTH_UBYTE, 2, width * 2, avutil.AV_PIX_FMT_RGB565LE, frame);
			} catch (Exception ex) {
				Log.e(logtag, "frame not recorded: " + ex.getMessage());
			}
		}
	}

	/**
	 * Adds 16-bit mono samples from the microphone. Ignored when no recording is open.
	 */
	public static synchronized void recordSamples(ShortBuffer samples) {
		if (recorder != null) {
			try {
				recorder.recordSamples(AudioRecorder.SAMPLE_RATE, 1, samples);
			} catch (Exception ex) {
				Log.e(logtag, "samples not recorded: " + ex.getMessage());
			}
		}
	}

	public static synchronized void endRecording() {
		if (recorder != null) {
			try {
				recorder.stop();
				recorder.release();
			} catch (Exception ex) {
				Log.e(logtag, "recording not closed: " + ex.getMessage());
			}
			// Cleared even when closing fails, so later calls are ignored.
			recorder = null;
		}
	}
}
