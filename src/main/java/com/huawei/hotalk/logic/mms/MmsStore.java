/*
 * Stores chat media messages as rows and parts in the platform MMS content provider, and reads
 * them back into AttachmentRef and ImageRef objects. insertMessage writes an outbox row, packing
 * the sender number, media path, message type and extras into its tr_id column, then adds a media
 * part and a SMIL layout part. The read methods turn provider rows into AttachmentRef objects
 * through buildMessage, which unpacks that tr_id string and falls back to fillPartInfo to classify
 * messages it did not write. Two static locks serialize work across all instances: messageLock
 * around message-table work and partLock around part queries, always taken in that order when
 * buildMessage calls fillPartInfo.
 */
package com.huawei.hotalk.logic.mms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;

import com.android.mms.model.SlideModel;
import com.android.mms.model.SlideshowModel;
import com.lorvitro.android.util.log.Logger;
import com.lorvitro.mms.pdu.PduException;
import com.lorvitro.mms.pdu.PduStore;
import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.logic.constant.MmsConstants;
import com.huawei.hotalk.logic.model.AttachmentRef;
import com.huawei.hotalk.logic.model.ImageRef;
import com.huawei.hotalk.ui.message.RecipientItem;
import com.huawei.hotalk.util.MediaUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Thin wrapper over the content resolver of the given context; it keeps no message state of its
 * own, so every result is read fresh from the provider.
 */
public final class MmsStore {
	private Context context;
	/**
	 * Static, so it serializes message-table inserts, queries and updates across every MmsStore
	 * instance, not just within one.
	 */
	private static Object messageLock = new Object();
	/**
	 * Taken by fillPartInfo, which also runs inside messageLock when reached through buildMessage,
	 * so code holding partLock must never then take messageLock.
	 */
	private static Object partLock = new Object();

	public MmsStore(Context context) {
		this.context = context;
	}

	/**
	 * Inserts a message into the outbox and returns its row Uri, or null when the media file is
	 * missing or any provider insert or file open fails. msgType selects the media kind: 1 and 4
	 * are JPEG images, 2 is AMR audio and 3 is MP4 video. date is in milliseconds, and a null
	 * thread_id is resolved from phone.
	 */
	public final Uri insertMessage(String thread_id, String phone, String path, int msgType, long date,
			String title, String sub, String tr_id) {
		Logger.log("mms.dev", "number:" + phone + " path:" + path + " map:" + title);
		synchronized (messageLock) {
			String text = null;
			String subject = null;
			String dpath = null;
			long id = 0;
			boolean hasImgRes = true;
			boolean hasVoicRes = true;

			// An empty path means a message with no media: only the message row is written and no
			// parts are added.
			if (TextUtils.isEmpty(path)) {
				hasImgRes = hasVoicRes = false;
			}
			Uri sendingUri;
			if (sub == null) {
				sub = "";
			}
			if (tr_id == null) {
				tr_id = "";
			}

			// stored in the tr_id column as "number;path-or-map;type;sub;tr_id"
			String targs = null;
			// A non-empty title takes the place of the path in the packed string. For example,
			// phone "555", path "/sdcard/a.jpg", type 1, sub "hi" and an empty tr_id give
			// "555;/sdcard/a.jpg;1;hi;".
			if (!TextUtils.isEmpty(title)) {
				targs = phone + ";" + title + ";" + msgType + ";" + sub + ";" + tr_id;
			} else {
				targs = phone + ";" + path + ";" + msgType + ";" + sub + ";" + tr_id;
			}
			// New messages always go to the outbox, whatever msgType is.
			sendingUri = Uri.parse(new StringBuilder("content://mms/").append("outbox").toString());

			File file = null;
			if (hasImgRes) {
				file = new File(path);
				if (!file.exists()) {
					return null;
				}
				// The file length becomes the m_size value of the message row.
				id = file.length();
				dpath = file.getName();
			}
			// When no thread is given, the thread is looked up by the single number; findThreadId
			// yields -1 when the provider returns no row, which is then stored as the text "-1".
			if (thread_id == null) {
				thread_id = new StringBuilder().append(findThreadId(phone)).toString();
			}

			String temHtml = null;
			String suffix = null;
			// Each branch picks the part content type, fills the SMIL template's placeholder with
			// the file name and sets a localized subject. Types other than 1 to 4 leave all three
			// null.
			if (msgType == 1) {
				suffix = "image/jpeg";
				if (hasImgRes) {
					temHtml = MmsConstants.imageSmil.replace("$%^&*", dpath);
				}
				subject = context.getString(R.string.chat_img);
			} else if (msgType == 4) {
				suffix = "image/jpeg";
				if (hasImgRes) {
					temHtml = MmsConstants.imageSmil.replace("$%^&*", dpath);
				}
				subject = context.getString(R.string.chat_map);
			} else if (msgType == 2) {
				suffix = "audio/amr";
				if (hasVoicRes) {
					// The duration is written into the template as milliseconds, for example
					// "3200ms" for a 3.2 second clip, or "1ms" when the media cannot be probed.
					String duration = new StringBuilder().append(getMediaDuration(path)).append("ms").toString();
					temHtml = MmsConstants.audioSmil.replace("$%^&*", dpath)
							.replace("recordtimems", duration);
				}
				subject = context.getString(R.string.chat_sound);
			} else if (msgType == 3) {
				suffix = "video/mp4";
				if (hasVoicRes) {
					String duration = new StringBuilder().append(getMediaDuration(path)).append("ms").toString();
					temHtml = MmsConstants.videoSmil.replace("$%^&*", dpath)
							.replace("recordtimems", duration);
				}
				subject = context.getString(R.string.chat_video);
			}
			// the subject is stored as UTF-8 bytes read as iso8859-1
			byte[] subBt = null;
			if (subject != null) {
				try {
					subBt = subject.getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			if (subBt != null) {
				try {
					subject = new String(subBt, "iso8859-1");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			ContentValues content = new ContentValues();
			content.put("thread_id", thread_id);
			content.put("m_size", id);
			content.put("m_type", 128);
			content.put("v", 18);
			// The provider column holds seconds: 5500 ms is stored as 5, and buildMessage reads it
			// back as 5000 ms.
			content.put("date", date / 1000);
			content.put("ct_t", "application/vnd.wap.multipart.related");
			content.put("tr_id", targs);
			content.put("sub", subject);
			content.put("sub_cs", 106);
			// The message row must exist first, because its id names the part table that every
			// later insert targets.
			Uri uri = context.getContentResolver().insert(sendingUri, content);

			if (uri == null) {
				Logger.log("mms.dev", "MMS-->ERROR!111111");
				return uri;
			}

			Uri controlUri = Uri.parse("content://mms/" + uri.getLastPathSegment() + "/part");
			if (!TextUtils.isEmpty(text)) {
				content.clear();
				content.put("seq", "0");
				content.put("ct", "text/plain");
				content.put("cid", "text_0");
				content.put("cl", "text_0.txt");
				content.put("text", text);
				Uri textUri = context.getContentResolver().insert(controlUri,
						content);
				if (textUri == null) {
					Logger.log("mms.dev", "MMS-->ERROR!222222");
					return textUri;
				}
				temHtml = temHtml.replace("%$&^hein1", MmsConstants.textLayoutSmil).replace("%$&^hein2",
						MmsConstants.textPartSmil);

			} else {
				// With no text part, the text placeholders are removed from the template so that
				// the layout carries only the media region.
				if (null != temHtml) {
					temHtml = temHtml.replace("%$&^hein1", "").replace("%$&^hein2", "");
				}
			}
			// Parts are written in a fixed order: the media part, then its bytes, then the SMIL
			// part that refers to it by file name through cid and cl.
			if (hasImgRes) {
				content.clear();
				content.put("seq", "0");
				content.put("ct", suffix);
				content.put("_data", path);
				content.put("cid", dpath);
				content.put("cl", dpath);
				content.put("fn", path);
				Uri partUri = context
						.getContentResolver().insert(controlUri, content);
				if (partUri == null) {
					Logger.log("mms.dev", "MMS-->ERROR!444444");
					return partUri;
				}

				// The file bytes are copied through the part Uri in 8 KB chunks; a read or write
				// error is only logged, leaving a part that may be partly filled while the message
				// is still returned.
				try {
					FileInputStream is = new FileInputStream(file);
					OutputStream os = context.getContentResolver().openOutputStream(partUri);
					if (os != null) {
						byte[] buffer = new byte[8 * 1024];
						int size = 0;
						try {
							while ((size = is.read(buffer)) != -1) {
								os.write(buffer, 0, size);
							}
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								is.close();
								os.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return null;
				}
				// The SMIL layout part uses seq -1 so it stays apart from the media part at seq 0.
				content.clear();
				content.put("seq", "-1");
				content.put("ct", "application/smil");
				content.put("cid", "<smil>");
				content.put("cl", "smil.xml");
				content.put("text", temHtml);
				Uri smilUri = context
						.getContentResolver().insert(controlUri, content);
				if (smilUri == null) {
					Logger.log("mms.dev", "MMS-->ERROR!555555");
					return smilUri;
				}
			}

			return uri;

		}
	}

	/**
	 * Returns the _id of the first row the thread-id Uri gives for one recipient, or -1 when the
	 * query returns null or no rows.
	 */
	private long findThreadId(String address) {
		Uri.Builder builder = MmsConstants.threadIdUri.buildUpon();
		builder.appendQueryParameter("recipient", address);
		Uri uri = builder.build();
		long threadId = -1;
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { "_id" }, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					threadId = cursor.getLong(0);
				}
			} finally {
				cursor.close();
			}
		}
		return threadId;
	}

	/**
	 * Builds one recipient query parameter per RecipientItem number and returns the first _id the
	 * provider yields, or -1 when the cursor is null or empty. The raw list must hold only
	 * RecipientItem objects, or the loop cast fails.
	 */
	public final long getOrCreateThreadId(ArrayList arrayList) {
		Uri.Builder builder = MmsConstants.threadIdUri.buildUpon();

		for (RecipientItem recipientItem : (ArrayList<RecipientItem>)arrayList) {
			builder.appendQueryParameter("recipient",
					recipientItem.number.toString());
		}

		Uri uri = builder.build();
		Logger.log("mms.dev", "getOrCreateThreadId's Uri is--->!" + uri.toString());
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { "_id" }, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					return cursor.getLong(0);
				} else {
					Logger.log("mms.dev", "getOrCreateThreadId returned no rows!");
				}
			} finally {
				cursor.close();
			}
		}

		return -1L;
	}

	/**
	 * Returns the newest message with msg_box 1 as a bare AttachmentRef with id, address, ct_l and
	 * ct_t. It returns null when there is no such message, when its ct_l is empty, or when no
	 * address row is found.
	 */
	public final AttachmentRef getLatestInboxMessage() {
		synchronized (messageLock) {
			Cursor mmsCursor = null;
			Cursor addrCursor = null;
			AttachmentRef msg = null;
			try {
				int msgId;
				// Appending "limit 1" to the sort order restricts the query to the single row with
				// the highest _id.
				mmsCursor = context.getContentResolver().query(
						Uri.parse(GlobalState.mmsUri), new String[] { "_id",
								"ct_t", "ct_l" }, "msg_box =1", null,
						"_id desc limit 1");
				if (mmsCursor != null) {
					if (mmsCursor.getCount() <= 0) {
						return null;
					}
					mmsCursor.moveToFirst();
					msgId = mmsCursor.getInt(mmsCursor.getColumnIndex("_id"));
					String title = mmsCursor.getString(mmsCursor
							.getColumnIndexOrThrow("ct_t"));
					String from = mmsCursor.getString(mmsCursor
							.getColumnIndexOrThrow("ct_l"));
					// The address lookup runs only for a positive id; otherwise msg stays null and
					// null is returned.
					if (!TextUtils.isEmpty(from)) {
						if (msgId > 0) {
							String selection = new String("msg_id=" + msgId);
							Uri uri = Uri.parse("content://mms/" + msgId
									+ "/addr");
							addrCursor = context.getContentResolver().query(
									uri, null, selection, null, null);
							if (addrCursor != null) {
								if (addrCursor.moveToFirst()) {
									String phone = addrCursor.getString(addrCursor
											.getColumnIndex("address"));
									msg = new AttachmentRef();
									msg.id = msgId;
									msg.name = phone;
									msg.sender = from;
									msg.title = title;
								}
							}
						}
						return msg;
					} else {
						return null;
					}
				} else {
					return null;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if (mmsCursor != null) {
					mmsCursor.close();
				}
				if (addrCursor != null) {
					addrCursor.close();
				}
			}
			return msg;
		}
	}

	/**
	 * Rebuilds the parts of an existing message around a single JPEG file: it updates m_size, adds
	 * the image part, copies the file bytes into it and then adds the SMIL part. An empty path or
	 * a missing file leaves the message unchanged.
	 */
	public final void attachImageFile(int msgId, String path) {
		if(TextUtils.isEmpty(path)) return;
		synchronized (messageLock) {
			File file = new File(path);
			if (file.exists()) {
				String dpath = file.getName();
				long size = file.length();
				Uri uri = Uri.parse("content://mms/" + msgId);
				ContentValues content = new ContentValues();
				content.put("m_size", size);
				context.getContentResolver().update(uri, content, null, null);
				String temHtml = null;
				String suffix = "image/jpeg";
				temHtml = MmsConstants.imageSmil.replace("$%^&*", dpath);
				// replaces all existing parts with the image and its SMIL layout
				Uri controlUri = Uri.parse("content://mms/" + msgId + "/part");
				context.getContentResolver().delete(controlUri, null, null);
				content.clear();
				content.put("seq", "0");
				content.put("ct", suffix);
				content.put("_data", path);
				content.put("cid", dpath);
				content.put("cl", dpath);
				content.put("fn", path);
				Uri partUri = context.getContentResolver().insert(controlUri, content);
				FileInputStream is = null;
				OutputStream os = null;
				try {
					is = new FileInputStream(file);
					os = context.getContentResolver().openOutputStream(partUri);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return;
				}
				if (os != null) {
					byte[] buffer = new byte[8 * 1024];
					int size1 = 0;
					try {
						while ((size1 = is.read(buffer)) != -1) {
							os.write(buffer, 0, size1);
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							is.close();
							os.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				content.clear();
				content.put("seq", "-1");
				content.put("ct", "application/smil");
				content.put("cid", "<smil>");
				content.put("cl", "smil.xml");
				content.put("text", temHtml);
				context.getContentResolver().insert(controlUri, content);
			}
		}
	}

	/**
	 * Loads one message by _id through buildMessage; it returns null for a negative id, no row, a
	 * query failure or a row that buildMessage rejects.
	 */
	public final AttachmentRef getMessageById(int msgId) {
		AttachmentRef msg = null;
		if (msgId < 0) {
			return null;
		}
		Cursor cursor;
		synchronized (messageLock) {
			cursor = null;
			try {
				cursor = context.getContentResolver().query(
						Uri.parse(GlobalState.mmsUri), null,
						"_id = " + msgId, null, "date desc");
				if (cursor != null) {
					if (cursor.getCount() <= 0) {
						return null;
					}
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						msg = buildMessage(cursor);
					}
					return msg;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return msg;
		}
	}

	/**
	 * Sets category, path and, for audio or video, a duration in avatarUrl on the given message
	 * from its parts. Part content types are matched by substring, so "image/jpeg" counts as
	 * image. With no parts, or when the query returns null, category becomes 6.
	 */
	public final void fillPartInfo(int msgId, AttachmentRef message) {
		String uriStrPart = "content://mms/" + msgId + "/part";
		synchronized (partLock) {
			Cursor cursor = context.getContentResolver().query(
					Uri.parse(uriStrPart), null,
					null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
				int count = cursor.getCount();

				// One or two parts, such as media plus SMIL: each part sets the category by its
				// type, and every part that is not skipped overwrites path, so the last one wins.
				// For parts [image, smil], category is 1 and path points at the image part.
				if (count <= 2 && count > 0) {
					do {
						String type = cursor.getString(cursor
								.getColumnIndexOrThrow("ct"));
						if (!TextUtils.isEmpty(type)) {
							if (type.contains("image")) {
								message.category = 1;
							} else if (type.contains("audio")) {
								message.category = 2;
								int partId = cursor.getInt(cursor
										.getColumnIndexOrThrow("_id"));
								String uri = "content://mms/part/" + partId;
								message.avatarUrl = MediaUtil.getMediaDuration(context, Uri.parse(uri));
							} else if (type.contains("video")) {
								message.category = 3;
								int partId = cursor.getInt(cursor
										.getColumnIndexOrThrow("_id"));
								String uri = "content://mms/part/" + partId;
								message.avatarUrl = MediaUtil.getMediaDuration(context, Uri.parse(uri));
							} else {
								if (type.contains("text")) {
									message.category = 5;
								} else {
									// In a do-while loop, continue jumps to moveToNext, so a SMIL
									// part is skipped without changing path, while any other
									// unknown type stops the scan.
									if (type.contains("application/smil")) {
										continue;
									}
									break;
								}
							}
						}

						int partId = cursor.getInt(cursor
								.getColumnIndexOrThrow("_id"));
						String uri = "content://mms/part/" + partId;
						message.path = uri;
					} while (cursor.moveToNext());
				} else if (count > 2) {
					message.category = 5;
					do {
						String type = cursor.getString(cursor
								.getColumnIndexOrThrow("ct"));
						if (!TextUtils.isEmpty(type)) {
							int partId;
							String uri;
							if (type.contains("image")) {
								partId = cursor.getInt(cursor
										.getColumnIndexOrThrow("_id"));
								uri = "content://mms/part/" + partId;
								message.path = uri;
								break;
							} else if (type.contains("audio")) {
								partId = cursor.getInt(cursor
										.getColumnIndexOrThrow("_id"));
								uri = "content://mms/part/" + partId;
								message.avatarUrl = MediaUtil.getMediaDuration(context, Uri.parse(uri));
								partId = cursor.getInt(cursor
										.getColumnIndexOrThrow("_id"));
								uri = "content://mms/part/" + partId;
								message.path = uri;
							} else if (type.contains("video")) {
								partId = cursor.getInt(cursor
										.getColumnIndexOrThrow("_id"));
								uri = "content://mms/part/" + partId;
								message.avatarUrl = MediaUtil.getMediaDuration(context, Uri.parse(uri));
								partId = cursor.getInt(cursor
										.getColumnIndexOrThrow("_id"));
								uri = "content://mms/part/" + partId;
								message.path = uri;
							} else if (!type.contains("text"))
								if (!type.contains("application/smil")) {
									break;
								}
						}
					} while (cursor.moveToNext());
				} else {
					message.category = 6;
				}
				cursor.close();
			} else {
				message.category = 6;
			}
		}
	}

	/**
	 * Loads the message as a slideshow, rewrites its PDU body in the store from that model and
	 * returns the model's data size. It returns 0 when the message has no slides or loading throws
	 * PduException.
	 */
	public final int retrievePdu(int uri) {
		Uri pduUri = Uri.parse("content://mms/" + uri);

		synchronized (messageLock) {
			try {
				SlideshowModel pdu = SlideshowModel.load(context, pduUri);

				if (pdu != null && pdu.size() != 0) {
					pdu.setUri(pduUri);

					PduStore.getInstance(context).update(pduUri,
							pdu.makePduBody(false));
					return pdu.getDataSize();
				} else {
					return 0;
				}
			} catch (PduException e) {
				e.printStackTrace();
				return 0;
			}
		}

	}

	/**
	 * Flattens every slide of a message into ImageRef entries, in slide order and, within a slide,
	 * image (1), audio (2), video (3), then text (0). Media entries carry a data Uri, while text
	 * carries the string in path. The list is empty when nothing loads.
	 */
	public final ArrayList getAttachments(int msgId) {
		ArrayList<ImageRef> imageRefs = new ArrayList<ImageRef>();
		int i = 0;
		Uri pduUri = Uri.parse("content://mms/" + msgId);
		synchronized (messageLock) {
			try {
				SlideshowModel pdu = SlideshowModel.load(
						context, pduUri);
				if (pdu != null && pdu.size() != 0) {
					while (true) {
						if (i >= pdu.size()) {
							break;
						}

						SlideModel part = pdu.get(i);
						if (part != null && part.size() != 0) {
							ArrayList<ImageRef> partRefs = new ArrayList<ImageRef>();
							if (part.hasImage()) {
								ImageRef imageRef = new ImageRef();
								imageRef.type = 1;
								imageRef.uri = part.getImage().getDataUri();
								partRefs.add(imageRef);
							}

							if (part.hasAudio()) {
								ImageRef imageRef = new ImageRef();
								imageRef.type = 2;
								imageRef.uri = part.getAudio().getDataUri();
								partRefs.add(imageRef);
							}

							if (part.hasVideo()) {
								ImageRef imageRef = new ImageRef();
								imageRef.type = 3;
								imageRef.uri = part.getVideo().getDataUri();
								partRefs.add(imageRef);
							}

							if (part.hasText()) {
								ImageRef imageRef = new ImageRef();
								imageRef.type = 0;
								imageRef.path = part.getText().getString();
								partRefs.add(imageRef);
							}
							if (partRefs.size() != 0) {
								imageRefs.addAll(partRefs);
							}
						}
						i++;
					}

					return imageRefs;
				} else {
					return imageRefs;
				}
			} catch (PduException e) {
				e.printStackTrace();
			}
		}
		return imageRefs;
	}
	/**
	 * Sets read to 1 for every unread message with msg_box 1 and logs how many rows changed.
	 */
	public final void markAllRead() {
		synchronized (messageLock) {
			try {
				ContentValues content = new ContentValues();
				content.put("read", Integer.valueOf(1));
				int count = context.getContentResolver().update(
						Uri.parse(GlobalState.mmsUri),
						content,
						"read = 0 and msg_box = 1",
						null);
				Logger.log("MmsDBHelper",
						(new StringBuilder(
								"The number of mms to be updated as read is "))
								.append(count).toString());
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Returns the newest message with msg_box 3 in the thread, ordered by date descending, or null
	 * for a negative thread id, no rows or a rejected row.
	 */
	public final AttachmentRef getDraftByThread(int threadId) {
		
		if (threadId < 0) {
			return null;
		}
		synchronized (messageLock) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(
						Uri.parse(GlobalState.mmsUri), null,
						"thread_id = " + threadId + " and msg_box = 3", null,
						"date desc");
				if (cursor != null) {
					if (cursor.getCount() == 0) {
						return null;
					}
					if (cursor.moveToFirst()) {
						return buildMessage(cursor);
					}
					return null;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return null;
	}
	/**
	 * Builds a message from the first row at the given Uri, which may point at a single message or
	 * a table, and returns null when nothing is found.
	 */
	public final AttachmentRef getMessageByUri(Uri uri) {
		AttachmentRef message = null;
		synchronized (messageLock) {
			Cursor mmsCursor = null;
			try {
				mmsCursor = context.getContentResolver().query(uri,
						null, null, null, null);
				if (mmsCursor != null) {
					if (mmsCursor.getCount() == 0) {
						return null;
					}
					if (mmsCursor.moveToFirst()) {
						message = buildMessage(mmsCursor);
					}
					return message;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally{
				if (mmsCursor != null) {
					mmsCursor.close();
				}
			}
			return null;
		}
	}
	/**
	 * Turns the current cursor row into an AttachmentRef without moving the cursor. It returns
	 * null when both ct_l and ct_t are empty. Rows whose tr_id holds no ';' get deleted set to
	 * true and are classified by their parts.
	 */
	private AttachmentRef buildMessage(Cursor cursor) {
		AttachmentRef msg = new AttachmentRef();
		String trid = cursor.getString(cursor.getColumnIndex("tr_id"));
		int msgId = cursor.getInt(cursor.getColumnIndex("_id"));
		// messages written by insertMessage carry "number;path;type[;sub[;extra]]" in tr_id
		if(trid!=null&&trid.contains(";")){
			// String.split drops trailing empty fields, so "555;p;1;;" gives three fields and no
			// summary, "555;p;1;hi;" gives four with summary "hi", and "555;p;1;;x" gives five
			// with an empty summary and avatarUrl "x".
			String[] strs = trid.split(";");
			msg.name = strs[0];
			msg.path = strs[1];
			String categ = strs[2];
			if (strs.length == 4) {
				msg.summary = strs[3];
			}
			if (strs.length == 5) {
				msg.summary = strs[3];
				msg.avatarUrl = strs[4];
			}
			// Only type 1 also reads the parts, which can override path and category with values
			// taken from the stored parts.
			if (categ.matches("1")) {
				msg.category = 1;
				fillPartInfo(msgId, msg);
			} else if (categ.matches("2")) {
				msg.category = 2;
			} else if (categ.matches("4")) {
				msg.category = 4;
			}else if (categ.matches("3")) {
				msg.category = 3;
			}
			msg.deleted = false;
		}else{
			msg.deleted = true;
			fillPartInfo(msgId, msg);
		}
		msg.id = msgId;
		msg.uriString = GlobalState.mmsUri + msg.id;
		msg.type = cursor.getInt(cursor.getColumnIndex("thread_id"));
		// Converts the stored seconds back to milliseconds to match the value insertMessage was
		// given.
		msg.time = cursor.getLong(cursor.getColumnIndex("date")) * 1000L;
		msg.rank = cursor.getInt(cursor.getColumnIndex("read"));
		msg.flag = cursor.getInt(cursor.getColumnIndex("msg_box"));
		msg.sender = cursor.getString(cursor.getColumnIndex("ct_l"));
		msg.title = cursor.getString(cursor.getColumnIndex("ct_t"));
		
		// Rows with neither ct_l nor ct_t are skipped by callers that drop null results, such as
		// getMessagesForThread.
		if (TextUtils.isEmpty(msg.sender) && TextUtils.isEmpty(msg.title)) {
			return null;
		}else{
			msg.owner = "";
			String sub = null;
			try {
				sub = cursor.getString(
						cursor.getColumnIndexOrThrow("sub"));
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			if (!TextUtils.isEmpty(sub)) {
				byte[] subBuf = null;
				try {
					subBuf = sub.getBytes("iso8859-1");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				if (subBuf != null) {
					try {
						String summary = new String(subBuf, "UTF-8");
						if (summary != null) {
							msg.owner = summary;
						}
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
				}
			}
			// For msg_box 1, the name comes from the message's first address row, replacing any
			// number unpacked from tr_id.
			if(msg.flag==1){
				String where = new String("msg_id=" + msgId);
				Uri uri = Uri.parse("content://mms/" + msgId + "/addr");
				Cursor cursor2 = context.getContentResolver().query(
						uri, null, where, null, null);
				if (cursor2 != null) {
					if (cursor2.moveToFirst()) {
						String phone = cursor2.getString(cursor2
								.getColumnIndex("address"));
						msg.name = phone;
					}
					cursor2.close();
				}
			}else if(msg.flag==2){
				String m_id = cursor.getString(
						cursor.getColumnIndexOrThrow("m_id"));
				if (!TextUtils.isEmpty(m_id)) {
					Cursor mmsCursor = context.getContentResolver().query(Uri.parse(GlobalState.mmsUri),
							new String[] { "_id, m_id" }, "m_id = ?",
							new String[] { m_id }, null);
					if(mmsCursor!=null){
						// the same m_id stored twice marks a failed download
						if(mmsCursor.getCount()>=2){
							msg.flag = 8;
						}
						mmsCursor.close();
					}
				}
			}
		}
		return msg;
	}
	/**
	 * Deletes every message whose thread_id matches; SQL errors are logged and not rethrown.
	 */
	public final void deleteThread(int threadId) {
		synchronized (messageLock) {
			try {
				context.getContentResolver()
						.delete(Uri.parse(GlobalState.mmsUri),
								"thread_id = " + threadId, null);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Moves a message to another box and stamps it with the current time in seconds. It returns -1
	 * for a null Uri, otherwise the count of rows updated.
	 */
	public final int updateMessageBox(Uri uri, int type) {
		synchronized (messageLock) {
			if (uri == null) {
				return -1;
			}
			ContentValues values = new ContentValues();
			values.put("msg_box", Integer.valueOf(type));
			values.put("date", Long.valueOf(System.currentTimeMillis() / 1000));
			return context.getContentResolver().update(uri, values, null, null);
		}
	}
	/**
	 * Deletes the message with this _id from the message table; SQL errors are only logged.
	 */
	public final void deleteMessage(int msgId) {
		synchronized (messageLock) {
			try {
				context.getContentResolver().delete(
						Uri.parse(GlobalState.mmsUri), "_id = " + msgId, null);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Marks the single message with this _id as read and logs the count of rows changed.
	 */
	public final void markMessageAsRead(int msgId) {
		synchronized (messageLock) {
			try {
				ContentValues content = new ContentValues();
				content.put("read", Integer.valueOf(1));
				int count = context.getContentResolver().update(
						Uri.parse(GlobalState.mmsUri),
						content,
						"_id = " + msgId,
						null);
				Logger.log("MmsDBHelper",
						(new StringBuilder(
								"The number of mms to be updated as read is "))
								.append(count).toString());
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Probes a media file with MediaPlayer and returns its length in milliseconds, or 1 when
	 * setup, prepare or reading fails. The player is always released and any stream closed.
	 */
	private static int getMediaDuration(String path) {
		int duration = 1;
		MediaPlayer mp = null;
		FileInputStream fis = null;
		try {
			mp = new MediaPlayer();
			// Paths under /data are opened through a file descriptor from this process instead of
			// being passed as a path to the player.
			if (path.substring(0, 5).equals("/data")) {
				fis = new FileInputStream(new File(path));
				mp.setDataSource(fis.getFD());
			} else {
				mp.setDataSource(path);
			}
			mp.prepare();
			duration = mp.getDuration();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (mp != null) {
				mp.release();
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return duration;
	}
	public final ArrayList getMessagesForThread(int threadId) {
		ArrayList<AttachmentRef> messages = new ArrayList<AttachmentRef>();

		Cursor mmsCursor = null;
		if (-1L != -1L) {
			synchronized (messageLock) {
				try {
					mmsCursor = context.getContentResolver().query(Uri.parse(GlobalState.mmsUri),
							null,
							"date > " + -1L + " and ( thread_id = " + threadId
									+ ")", null, "date asc");

					if (mmsCursor != null) {
						if (mmsCursor.getCount() == 0) {
							return messages;
						}

						mmsCursor.moveToFirst();
						do {
							AttachmentRef msg = buildMessage(mmsCursor);
							if (msg != null) {
								messages.add(msg);
							}
						} while (mmsCursor.moveToNext());
					}
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					if (mmsCursor != null) {
						mmsCursor.close();
					}
				}
				return messages;
			}
		}
		// A negative thread id yields an empty list without querying.
		if (threadId < 0) {
			return messages;
		}
		synchronized (messageLock) {
			try {
				// Lists every message in the thread except those with msg_box 3, oldest first by
				// date, and drops rows that buildMessage rejects.
				mmsCursor = context.getContentResolver().query(Uri.parse(GlobalState.mmsUri),
						null,
						"thread_id = " + threadId + " and msg_box != 3", null,
						"date");
				if (mmsCursor != null) {
					if (mmsCursor.getCount() == 0) {
						return messages;
					}
					mmsCursor.moveToFirst();
					do {
						AttachmentRef msg = buildMessage(mmsCursor);
						if (msg != null) {
							messages.add(msg);
						}
					} while (mmsCursor.moveToNext());
					return messages;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if (mmsCursor != null) {
					mmsCursor.close();
				}
			}
			return messages;
		}
	}
}
