package com.android.mms.b;

/**
 * A slide: at most one text, image, sound and video shown together.
 */
public final class b {

	PartModel text;
	PartModel image;
	PartModel audio;
	PartModel video;

	/**
	 * Number of parts on the slide.
	 */
	public final int size() {
		int count = 0;
		if (text != null) {
			count++;
		}
		if (image != null) {
			count++;
		}
		if (audio != null) {
			count++;
		}
		if (video != null) {
			count++;
		}
		return count;
	}

	public final boolean d() {
		return text != null;
	}

	public final boolean e() {
		return image != null;
	}

	public final boolean f() {
		return audio != null;
	}

	public final boolean g() {
		return video != null;
	}

	public final PartModel h() {
		return text;
	}

	public final PartModel i() {
		return image;
	}

	public final PartModel j() {
		return audio;
	}

	public final PartModel k() {
		return video;
	}
}
