/*
 * Reads microphone samples on a worker thread that the constructor starts, and passes each read
 * span to JniConnector.recordSamples until StopRecording ends the loop.
 */
package com.lorvenia.pencilcamera.lib;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.nio.ShortBuffer;

/**
 * Captures the microphone, 16-bit mono, on its own thread from construction until
 * StopRecording, and hands the samples to the open recording.
 */
public class AudioRecorder implements Runnable {

	public static final int SAMPLE_RATE = 44100;

	private AudioRecord audioRecord;
	private Thread thread;
	private short[] samples;
	private volatile boolean running = true;

	public AudioRecorder() {
		int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		// getMinBufferSize counts bytes and each 16-bit sample takes two, so a 3528-byte minimum
		// gives a 1764-sample array.
		samples = new short[bufferSize / 2];
		thread = new Thread(this);
		thread.start();
	}

	public void run() {
		audioRecord.startRecording();
		while (running) {
			int read = audioRecord.read(samples, 0, samples.length);
			if (read > 0) {
				// Only the count actually read is wrapped, so a short read never passes on samples
				// left over from the previous pass.
				JniConnector.recordSamples(ShortBuffer.wrap(samples, 0, read));
			}
		}
		audioRecord.stop();
	}

	public void StopRecording() {
		running = false;
		try {
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// The release comes after join, so the loop's stop call has already finished with the
		// recorder.
		audioRecord.release();
	}
}
