package com.android.mms.model;

/**
 * A slide: at most one text, image, sound and video shown together.
 */
public final class SlideModel {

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

	public final boolean hasText() {
		return text != null;
	}

	public final boolean hasImage() {
		return image != null;
	}

	public final boolean hasAudio() {
		return audio != null;
	}

	public final boolean hasVideo() {
		return video != null;
	}

	public final PartModel getText() {
		return text;
	}

	public final PartModel getImage() {
		return image;
	}

	public final PartModel getAudio() {
		return audio;
	}

	public final PartModel getVideo() {
		return video;
	}
}
