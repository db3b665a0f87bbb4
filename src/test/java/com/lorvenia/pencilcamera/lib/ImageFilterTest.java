package com.lorvenia.pencilcamera.lib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ImageFilterTest {

	static final int W = 64;
	static final int H = 48;

	static ByteBuffer Filter(ImageFilter filter, int yuv, ByteBuffer in, int useMultiCore, int mirror) {
		ByteBuffer out = ByteBuffer.allocateDirect(W * H * 2);
		filter.FilterImage(yuv, in, out, W, H, useMultiCore, mirror);
		return out;
	}

	/** NV21 with brightness rising to the right, a step halfway down, and chroma varying with x. */
	static ByteBuffer Nv21(int chroma) {
		ByteBuffer frame = ByteBuffer.allocateDirect(W * H * 3 / 2);
		for (int i = 0; i < W * H; i++) {
			// Luma peaks at 63*3+60 = 249, so no value wraps in a byte, and the step gives edges
			// across the rows.
			frame.put(i, (byte) (i % W * 3 + (i / W > H / 2 ? 60 : 0)));
		}
		for (int i = W * H; i < frame.capacity(); i++) {
			// Chroma 0 keeps every byte at 128, a grey frame; chroma 1 spans 96 to 159.
			frame.put(i, (byte) (128 + chroma * (i % W - W / 2)));
		}
		return frame;
	}

	@Test
	public void filterReadsBothFormatsMirrorsAndSharesRowsAlike() {
		PencilCameraActivity activity = Robolectric.buildActivity(PencilCameraActivity.class).create().get();
		ImageFilter plain = new ImageFilter(activity.getResources(), "plain", 0, 0, 0, 0, 0);

		// a grey NV21 frame and the same picture in RGB_565 come out alike
		ByteBuffer rgb = ByteBuffer.allocateDirect(W * H * 2);
		ByteBuffer grey = Nv21(0);
		for (int i = 0; i < W * H; i++) {
			int g = grey.get(i) & 0xff;
			// Widening 565 repeats the top bits and packing drops them again, so both formats end
			// in the same 16-bit value.
			int v = ((g >> 3) << 11) | ((g >> 2) << 5) | (g >> 3);
			rgb.put(i * 2, (byte) v);
			rgb.put(i * 2 + 1, (byte) (v >> 8));
		}
		ByteBuffer straight = Filter(plain, 0, rgb, 0, 0);
		assertEquals(Filter(plain, 1, grey, 0, 0), straight);

		// mirror flips each row
		ByteBuffer mirrored = Filter(plain, 0, rgb, 0, 1);
		for (int i = 0; i < W * H; i++) {
			int m = i / W * W + W - 1 - i % W;
			assertEquals(straight.getShort(i * 2), mirrored.getShort(m * 2));
		}

		// every effect makes its own picture, and all cores make what one core makes
		Set<ByteBuffer> pictures = new HashSet<ByteBuffer>();
		for (ImageFilter filter : activity.filters) {
			ByteBuffer one = Filter(filter, 1, Nv21(1), 0, 0);
			// Equal ByteBuffers hold equal bytes; every position stays 0, since only absolute puts
			// are made.
			assertEquals(filter.name, one, Filter(filter, 1, Nv21(1), 1, 0));
			pictures.add(one);
		}
		// The set compares by content, so its size equals the count only when no two effects
		// match.
		assertEquals(activity.filters.length, pictures.size());
	}
}
