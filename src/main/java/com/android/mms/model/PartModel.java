package com.android.mms.model;

import android.net.Uri;

import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduPart;

/**
 * One part of a slide: a text, an image, a sound or a video.
 */
public final class PartModel {

	private PduPart part;

	PartModel(PduPart part) {
		this.part = part;
	}

	/**
	 * Where the part's data is stored.
	 */
	public final Uri getDataUri() {
		return part.getDataUri();
	}

	/**
	 * The part's data read as text in its charset; null when it has none.
	 */
	public final String getString() {
		byte[] data = part.getData();
		if (data == null) {
			return null;
		}
		if (part.getCharset() == 0) {
			return new EncodedStringValue(data).getString();
		}
		return new EncodedStringValue(part.getCharset(), data).getString();
	}
}
