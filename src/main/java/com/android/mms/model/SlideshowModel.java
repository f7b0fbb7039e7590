package com.android.mms.model;

import android.content.Context;
import android.net.Uri;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

import com.google.android.mms.ContentType;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;
import com.lorvitro.mms.pdu.PduException;
import com.lorvitro.mms.pdu.PduStore;

/**
 * The slides of a stored multimedia message. The SMIL part sets the slides when there is one;
 * otherwise a new slide starts whenever a kind of part repeats.
 */
public final class SlideshowModel {

	private ArrayList slides = new ArrayList();
	private PduBody body = new PduBody();
	private PduPart smil = null;
	private Uri uri = null;

	private SlideshowModel() {
	}

	/**
	 * Loads the message at uri; null when it is not a multimedia message.
	 */
	public static SlideshowModel load(Context context, Uri uri) throws PduException {
		GenericPdu pdu = PduStore.getInstance(context).load(uri);
		if (!(pdu instanceof MultimediaMessagePdu)) {
			return null;
		}
		PduBody body = ((MultimediaMessagePdu) pdu).getBody();
		SlideshowModel show = new SlideshowModel();
		show.uri = uri;
		if (body != null) {
			show.body = body;
			show.build(body);
		}
		return show;
	}

	private void build(PduBody body) {
		for (int i = 0; i < body.getPartsNum(); i++) {
			PduPart part = body.getPart(i);
			if (ContentType.APP_SMIL.equals(typeOf(part))) {
				smil = part;
				break;
			}
		}
		if (smil == null || !readSmil(body)) {
			slides.clear();
			SlideModel slide = null;
			for (int i = 0; i < body.getPartsNum(); i++) {
				PduPart part = body.getPart(i);
				if (part == smil) {
					continue;
				}
				if (slide == null || taken(slide, typeOf(part))) {
					slide = new SlideModel();
					slides.add(slide);
				}
				place(slide, part);
			}
		}
	}

	/**
	 * Each par element of the SMIL part is a slide; its media elements name parts by src.
	 */
	private boolean readSmil(PduBody body) {
		byte[] data = smil.getData();
		if (data == null) {
			return false;
		}
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new ByteArrayInputStream(data), null);
			SlideModel slide = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				String tag = parser.getName();
				if ("par".equals(tag)) {
					slide = new SlideModel();
					slides.add(slide);
				} else if (slide != null) {
					String src = parser.getAttributeValue(null, "src");
					PduPart part = src != null ? findPart(body, src) : null;
					if (part != null) {
						place(slide, part);
					}
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static PduPart findPart(PduBody body, String src) {
		if (src.startsWith("cid:")) {
			return body.getPartByContentId("<" + src.substring(4) + ">");
		}
		PduPart part = body.getPartByContentLocation(src);
		if (part == null) {
			part = body.getPartByName(src);
		}
		if (part == null) {
			part = body.getPartByFileName(src);
		}
		if (part == null) {
			part = body.getPartByContentId("<" + src + ">");
		}
		return part;
	}

	private static String typeOf(PduPart part) {
		byte[] type = part.getContentType();
		return type != null ? new String(type) : "";
	}

	private static boolean taken(SlideModel slide, String type) {
		if (ContentType.isTextType(type)) {
			return slide.text != null;
		}
		if (ContentType.isImageType(type)) {
			return slide.image != null;
		}
		if (ContentType.isAudioType(type)) {
			return slide.audio != null;
		}
		if (ContentType.isVideoType(type)) {
			return slide.video != null;
		}
		return false;
	}

	private static void place(SlideModel slide, PduPart part) {
		String type = typeOf(part);
		if (ContentType.isTextType(type)) {
			slide.text = new PartModel(part);
		} else if (ContentType.isImageType(type)) {
			slide.image = new PartModel(part);
		} else if (ContentType.isAudioType(type)) {
			slide.audio = new PartModel(part);
		} else if (ContentType.isVideoType(type)) {
			slide.video = new PartModel(part);
		}
	}

	public final int size() {
		return slides.size();
	}

	public final SlideModel get(int index) {
		return (SlideModel) slides.get(index);
	}

	/**
	 * Sets the message the slides belong to.
	 */
	public final void setUri(Uri uri) {
		this.uri = uri;
	}

	/**
	 * Every part of the message, in stored order, as a message body. With copy set, the parts are
	 * new ones holding the same data, or where to read it from, so they are stored again.
	 */
	public final PduBody makePduBody(boolean copy) {
		PduBody result = new PduBody();
		for (int i = 0; i < body.getPartsNum(); i++) {
			PduPart part = body.getPart(i);
			result.addPart(copy ? copyOf(part) : part);
		}
		return result;
	}

	private static PduPart copyOf(PduPart part) {
		PduPart copy = new PduPart();
		copy.setData(part.getData());
		if (part.getData() == null) {
			copy.setDataUri(part.getDataUri());
		}
		copy.setCharset(part.getCharset());
		if (part.getContentType() != null) {
			copy.setContentType(part.getContentType());
		}
		if (part.getContentId() != null) {
			copy.setContentId(part.getContentId());
		}
		if (part.getContentLocation() != null) {
			copy.setContentLocation(part.getContentLocation());
		}
		if (part.getName() != null) {
			copy.setName(part.getName());
		}
		if (part.getFilename() != null) {
			copy.setFilename(part.getFilename());
		}
		return copy;
	}

	/**
	 * Size in bytes of the data of every part.
	 */
	public final int getDataSize() {
		int total = 0;
		for (int i = 0; i < body.getPartsNum(); i++) {
			total += body.getPart(i).getDataLength();
		}
		return total;
	}
}
