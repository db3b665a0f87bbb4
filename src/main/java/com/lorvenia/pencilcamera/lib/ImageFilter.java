package com.lorvenia.pencilcamera.lib;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.ByteBuffer;

/**
 * One effect: filters an NV21 preview frame or an RGB_565 picture into an RGB_565 picture, in
 * one pass a pixel. The type picks the colouring, pencilStrokes 1 draws the picture as pencil
 * strokes from its brightness edges, and a texture, where there is one, is laid over the result,
 * tiled.
 */
public class ImageFilter {

	public String name;

	int type;
	int pencilStrokes;
	int textureWidth;
	int textureHeight;
	ByteBuffer texture;

	public ImageFilter(Resources res, String name, int type, int textureWidth, int textureHeight, int textureResId, int pencilStrokes) {
		this.name = name;
		this.type = type;
		this.pencilStrokes = pencilStrokes;
		this.textureWidth = textureWidth;
		this.textureHeight = textureHeight;

		// With no texture resource, texture stays null and the texture size is never used. With
		// one, both sides must be above zero, since FilterRows tiles by them with a modulo.
		if (textureResId != 0) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			Bitmap b = BitmapFactory.decodeStream(res.openRawResource(textureResId), null, options);
			Bitmap scaled = Bitmap.createScaledBitmap(b, textureWidth, textureHeight, true);
			// Two bytes a pixel, RGB_565, in the order ReadRgb565 reads.
			texture = JniConnector.allocNativeBuffer(textureWidth * textureHeight * 2);
			scaled.copyPixelsToBuffer(texture);
			scaled.recycle();
			b.recycle();
		}
	}

	public void Dispose() {
		texture = null;
	}

	/**
	 * Filters width x height pixels of in (NV21 when yuv is 1, else RGB_565) into out from its
	 * start. mirror 1 flips each row; useMultiCore 1 shares the rows among all cores.
	 */
	public void FilterImage(final int yuv, final ByteBuffer in, final ByteBuffer out, final int width, final int height, int useMultiCore, final int mirror) {
		final int threads = useMultiCore == 1 ? Runtime.getRuntime().availableProcessors() : 1;
		Thread[] workers = new Thread[threads];

		// Worker i takes rows height*i/threads up to height*(i+1)/threads, so the bands meet
		// without gap or overlap: 48 rows on 4 cores split at 12, 24, 36 and 48.
		for (int i = 1; i < threads; i++) {
			final int top = height * i / threads;
			final int bottom = height * (i + 1) / threads;
			workers[i] = new Thread(new Runnable() {
				public void run() {
					FilterRows(yuv, in, out, width, height, mirror, top, bottom);
				}
			});
			workers[i].start();
		}

		// The calling thread filters band 0 while the workers run, and returns only after joining
		// them. Only absolute get and put touch the buffers, so no thread moves a buffer's
		// position.
		FilterRows(yuv, in, out, width, height, mirror, 0, height / threads);

		for (int i = 1; i < threads; i++) {
			try {
				workers[i].join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void FilterRows(int yuv, ByteBuffer in, ByteBuffer out, int width, int height, int mirror, int top, int bottom) {
		boolean edges = type == 1 || type == 7 || pencilStrokes == 1;

		for (int y = top; y < bottom; y++) {
			for (int x = 0; x < width; x++) {
				int rgb = ReadPixel(yuv, in, width, height, x, y);
				int r = (rgb >> 16) & 0xff;
				int g = (rgb >> 8) & 0xff;
				int b = rgb & 0xff;
				int lum = Luminance(rgb);

				int edge = 0;
				if (edges) {
					// Neighbours are clamped at the borders, so a border pixel compares with
					// itself on that side.
					int dx = Luminance(ReadPixel(yuv, in, width, height, Math.min(x + 1, width - 1), y)) - Luminance(ReadPixel(yuv, in, width, height, Math.max(x - 1, 0), y));
					int dy = Luminance(ReadPixel(yuv, in, width, height, x, Math.min(y + 1, height - 1))) - Luminance(ReadPixel(yuv, in, width, height, x, Math.max(y - 1, 0)));
					edge = Math.min(255, 2 * (Math.abs(dx) + Math.abs(dy)));
				}

				switch (type) {
				case 1: // cartoonist: four levels a colour, dark outlines
					int keep = edge > 64 ? 0 : 255;
					// The top two bits give levels 0, 85, 170 and 255, and keep turns strong edges
					// black.
					r = (r >> 6) * 85 * keep / 255;
					g = (g >> 6) * 85 * keep / 255;
					b = (b >> 6) * 85 * keep / 255;
					break;
				case 2: // red-orange tones from brightness
					r = Math.min(255, lum * 5 / 4);
					g = lum / 2;
					b = lum / 6;
					break;
				case 3: // grey
					r = g = b = lum;
					break;
				case 7: // light strokes on a dark ground
					r = g = b = edge;
					break;
				}

				if (pencilStrokes == 1) {
					// pencil strokes: the colour where the brightness changes, light shading in
					// the darker parts, paper elsewhere
					int stroke = Math.min(255, edge + (255 - lum) / 4);
					// A stroke of 0 leaves paper white and 255 keeps the colour. For example, lum
					// 55 with no edge gives stroke 50, so r 0 becomes 205.
					r = 255 - (255 - r) * stroke / 255;
					g = 255 - (255 - g) * stroke / 255;
					b = 255 - (255 - b) * stroke / 255;
				}

				if (texture != null) {
					// The texture is tiled from the top left and multiplied in: white leaves the
					// colour and black darkens it to black.
					int t = ReadRgb565(texture, (y % textureHeight) * textureWidth + x % textureWidth);
					r = r * ((t >> 16) & 0xff) / 255;
					g = g * ((t >> 8) & 0xff) / 255;
					b = b * (t & 0xff) / 255;
				}

				int o = (y * width + (mirror == 1 ? width - 1 - x : x)) * 2;
				// Stored low byte first, as ReadRgb565 reads it and as the recorder takes it
				// (RGB565LE).
				int v = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
				out.put(o, (byte) v);
				out.put(o + 1, (byte) (v >> 8));
			}
		}
	}

	private static int Luminance(int rgb) {
		// The weights sum to 256, so grey stays grey: 255 in each channel gives 255.
		return (((rgb >> 16) & 0xff) * 77 + ((rgb >> 8) & 0xff) * 150 + (rgb & 0xff) * 29) >> 8;
	}

	/**
	 * Reads one pixel as 0xRRGGBB: NV21 is a Y plane, then V and U interleaved at half
	 * resolution; RGB_565 is two bytes a pixel, low byte first.
	 */
	private static int ReadPixel(int yuv, ByteBuffer in, int width, int height, int x, int y) {
		if (yuv == 0) {
			return ReadRgb565(in, y * width + x);
		}

		int lum = in.get(y * width + x) & 0xff;
		// Each VU pair serves two columns and two rows, and x & ~1 picks the pair's even column.
		int vu = width * height + (y >> 1) * width + (x & ~1);
		int v = (in.get(vu) & 0xff) - 128;
		int u = (in.get(vu + 1) & 0xff) - 128;

		// Fixed point over 1024: v 100 raises red by 140.
		int r = Clamp(lum + (1436 * v >> 10));
		int g = Clamp(lum - (352 * u + 731 * v >> 10));
		int b = Clamp(lum + (1815 * u >> 10));
		return (r << 16) | (g << 8) | b;
	}

	private static int ReadRgb565(ByteBuffer in, int index) {
		int v = (in.get(index * 2) & 0xff) | ((in.get(index * 2 + 1) & 0xff) << 8);
		int r = (v >> 11) & 0x1f;
		int g = (v >> 5) & 0x3f;
		int b = v & 0x1f;
		// Repeating the top bits into the low ones widens 31 and 63 to 255.
		return ((r << 3 | r >> 2) << 16) | ((g << 2 | g >> 4) << 8) | (b << 3 | b >> 2);
	}

	private static int Clamp(int value) {
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}
}
