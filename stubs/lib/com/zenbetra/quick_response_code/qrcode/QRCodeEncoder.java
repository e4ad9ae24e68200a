// Part of the bundled QR scanner library com.zenbetra.quick_response_code (missing from the tree,
// written here as a working replacement): turns text into a barcode bitmap with zxing core's
// MultiFormatWriter. Only the members the app calls.
package com.zenbetra.quick_response_code.qrcode;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Encodes text of type "TEXT_TYPE" as a square barcode of the given format and size.
 */
public final class QRCodeEncoder {

	private static final String TEXT_TYPE = "TEXT_TYPE";

	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACK = 0xFF000000;

	private final int dimension;
	private String contents;
	private BarcodeFormat format;

	/**
	 * @param data the text to encode
	 * @param bundle data of the other content types (only text is encoded here)
	 * @param type the content type, "TEXT_TYPE"
	 * @param format the name of a {@link BarcodeFormat}, e.g. "QR_CODE"
	 * @param dimension width and height of the bitmap in pixels
	 */
	public QRCodeEncoder(String data, Bundle bundle, String type, String format, int dimension) {
		this.dimension = dimension;
		// The bundle is ignored, so only "TEXT_TYPE" with non-empty data is encoded, and any other
		// type leaves contents null so encodeAsBitmap returns null. zxing's Android QRCodeEncoder
		// instead also builds contact, e-mail, phone, SMS and location contents from the bundle.
		if (TEXT_TYPE.equals(type) && data != null && data.length() > 0) {
			this.contents = data;
			this.format = BarcodeFormat.valueOf(format);
		}
	}

	/**
	 * @return the barcode, black on white, or null when there is nothing to encode or the format
	 *         cannot be written
	 */
	public Bitmap encodeAsBitmap() throws WriterException {
		if (this.contents == null)
			return null;

		Map<EncodeHintType, Object> hints = null;
		if (!isLatin1(this.contents)) {
			hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		}
		BitMatrix result;
		try {
			result = new MultiFormatWriter().encode(this.contents, this.format, this.dimension, this.dimension, hints);
		} catch (IllegalArgumentException e) {
			// Unsupported format
			return null;
		}
		int width = result.getWidth();
		int height = result.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			int offset = y * width;
			for (int x = 0; x < width; x++) {
				pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	private static boolean isLatin1(CharSequence contents) {
		for (int i = 0; i < contents.length(); i++) {
			if (contents.charAt(i) > 0xFF)
				return false;
		}
		return true;
	}
}
