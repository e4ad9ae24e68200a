// Part of the bundled QR scanner library com.zenbetra.quick_response_code (missing from the tree,
// written here as a working replacement): luminance of a crop of a camera preview frame, read
// through zxing core's com.google.zxing.PlanarYUVLuminanceSource.
package com.zenbetra.quick_response_code;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

/**
 * The Y plane of a YUV (NV21) frame, cropped to a rectangle.
 */
public final class PlanarYUVLuminanceSource extends LuminanceSource {

	private final com.google.zxing.PlanarYUVLuminanceSource source;

	public PlanarYUVLuminanceSource(byte[] yuvData, int dataWidth, int dataHeight, int left, int top, int width, int height, boolean reverseHorizontal) {
		super(width, height);
		this.source = new com.google.zxing.PlanarYUVLuminanceSource(yuvData, dataWidth, dataHeight, left, top, width, height, reverseHorizontal);
	}

	@Override
	public byte[] getRow(int y, byte[] row) {
		return this.source.getRow(y, row);
	}

	@Override
	public byte[] getMatrix() {
		return this.source.getMatrix();
	}

	@Override
	public boolean isCropSupported() {
		return true;
	}

	@Override
	public LuminanceSource crop(int left, int top, int width, int height) {
		return this.source.crop(left, top, width, height);
	}

	/**
	 * @return the crop as an opaque greyscale bitmap
	 */
	public Bitmap renderCroppedGreyscaleBitmap() {
		int width = getWidth();
		int height = getHeight();
		byte[] matrix = getMatrix();
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++) {
			int grey = matrix[i] & 0xff;
			pixels[i] = 0xFF000000 | (grey * 0x00010101);
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
