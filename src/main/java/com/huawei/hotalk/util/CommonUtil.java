/*
 * Static helpers shared by the messaging client: decoding, scaling, cropping and rounding bitmaps;
 * turning timestamps into time-of-day or day-bucket labels; reverse geocoding through the platform
 * geocoder, a second map SDK or an HTTP XML lookup; and writing incoming and sent messages into
 * the chat list (ChatListManager) and the session list (ConversationManager). The list updates
 * keep the unread counters in GlobalState and ask the UI to refresh by sending codes through
 * HandlerRegistry, while notifications go through RemindMessageManager. Many methods read static
 * GlobalState fields, such as the context, session values and image sizes, and the
 * "SolnoRa_Properties" preferences, so they give useful results only after the rest of the app has
 * filled those in. Smaller helpers cover unique file names, image compression, version comparison,
 * random strings, class-presence probes, process execution and text encryption with
 * TripleDesCipher.
 */
package com.huawei.hotalk.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;

import com.lorvitro.android.util.log.Logger;
import com.google.android.maps.GeoPoint;
import com.solnora.R;
import com.huawei.hotalk.config.AppConstants;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.config.ServerConfig;
import com.huawei.hotalk.control.TripleDesCipher;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;
import com.huawei.hotalk.iflayer.sms.mms.MmsTaskQueue;
import com.huawei.hotalk.logic.card.CardStore;
import com.huawei.hotalk.logic.chat2.ChatListManager;
import com.huawei.hotalk.logic.chat2.ConversationManager;
import com.huawei.hotalk.logic.contact.LocalContactCache;
import com.huawei.hotalk.logic.account.DeviceInfo;
import com.huawei.hotalk.logic.group.GroupDao;
import com.huawei.hotalk.logic.broadcast.BroadcastChatManager;
import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.model.AvatarInfo;
import com.huawei.hotalk.logic.model.BroadcastChatItem;
import com.huawei.hotalk.logic.model.ContactItem;
import com.huawei.hotalk.logic.model.ContactRecord;
import com.huawei.hotalk.logic.model.ContactSortKey;
import com.huawei.hotalk.logic.model.ExpressionResources;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.logic.model.ProfileInfo;
import com.huawei.hotalk.logic.model.SessionItem;
import com.huawei.hotalk.logic.notify.CodeMessage;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;
import com.huawei.hotalk.logic.notification.RemindMessageManager;
import com.huawei.hotalk.server.service.SolnoraService;
import com.huawei.hotalk.ui.GuideDownloadTask;
import com.huawei.hotalk.settings.XmppConnectionManager;
import com.welvelix.org.jivesoftware.smack.ReSendMsgManager;
import com.welvelix.org.jivesoftware.smack.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.CharBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * All members are static. The state they read and write lives in GlobalState, the shared
 * preferences and the singleton managers, not in this class.
 */
@SuppressWarnings("deprecation")
public final class CommonUtil {

	/**
	 * Tag passed to Logger by most log calls here; a few calls use their own tag strings.
	 */
	private final static String TAG = "CommonUtil";

	/**
	 * -1：没有保存的登录凭据；1：有凭据但当前没有会话；0：已有会话
	 */
	public static int getLoginState(Context context) {
		// Mode 0 is Context.MODE_PRIVATE; the same preferences file is read by the notification
		// and guide-image code below.
		SharedPreferences prefs = context.getSharedPreferences(
				"SolnoRa_Properties", 0);

		String sid = prefs
				.getString("solnora_base64_sid_uid", null);
		String serviceToken = prefs.getString(
				"solnora_base64_service_token", null);
		// Either stored value is enough to count as having credentials; -1 is returned only when
		// both are null or empty, before the in-memory session is checked.
		if (TextUtils.isEmpty(sid) && TextUtils.isEmpty(serviceToken)) {
			return -1;
		}
		// Credentials are stored, but neither the session id nor the service token in GlobalState
		// is set, so the caller sees 1; with either one set the result is 0.
		if (TextUtils.isEmpty(GlobalState.sessionId)
				&& TextUtils.isEmpty(GlobalState.serviceToken)) {
			return 1;
		}
		return 0;
	}

	/**
	 * Picks the decoder's subsampling factor as the larger of the two integer ratios between each
	 * side and targetSize, so the longer side ends up near targetSize. Example: a 3000×2000 image
	 * with targetSize 800 gives max(3, 2) = 3; a 600×400 image gives 0, which is raised to 1,
	 * meaning no subsampling. targetSize must not be zero.
	 */
	public final static int calculateInSampleSize(BitmapFactory.Options options,
			int targetSize) {
		final int width = options.outWidth;
		final int height = options.outHeight;

		int inSampleSize = Math.max(width / targetSize, height / targetSize);

		return (inSampleSize == 0) ? 1 : inSampleSize;
	}

	/**
	 * Whole 24-hour periods between the given epoch time and now, truncated toward zero; a time in
	 * the future gives zero or a negative count.
	 */
	public final static long getDaysSince(long pastTimeInMillis) {
		return (System.currentTimeMillis() - pastTimeInMillis)
				/ 86400000L;
	}

	/**
	 * Counts days from pastDate to 23:59:59 today rather than to now, so any moment earlier today
	 * gives 0. Example: yesterday at 10:00 is about 37 hours 59 minutes away, which divides down
	 * to 1; two days ago at 08:00 is about 63 hours 59 minutes away, giving 2. formatRelativeDate
	 * and formatOfflineStatus choose their labels from this value.
	 */
	public final static long getDaysUntilEndOfDay(Date pastDate) {
		Date date = new Date();
		// The Date setters work in the default time zone and move only hours, minutes and seconds,
		// so the current milliseconds stay in date.
		date.setHours(23);
		date.setMinutes(59);
        date.setSeconds(59);
        Calendar calendar = Calendar.getInstance();
        Calendar current = Calendar.getInstance();
        calendar.setTime(pastDate);
        current.setTime(date);
        return (current.getTimeInMillis() - calendar.getTimeInMillis())/86400000L;
	}

	/**
	 * Produces a bitmap of exactly the target size held in GlobalState: the portrait target for
	 * images taller than wide, the landscape target otherwise. A side shorter than the target is
	 * first grown, carrying the other side along in proportion, and the centered target rectangle
	 * is then cut out. Sides already at or above the target are not shrunk, so a large image is
	 * cropped rather than scaled.
	 */
	public final static Bitmap centerCropBitmap(Bitmap src) {
		BitmapDrawable src_draw = new BitmapDrawable(src);
		// 初始化图像大小
		int width = src_draw.getIntrinsicWidth(); // 图片宽度
		int height = src_draw.getIntrinsicHeight(); // 图片高度

		int new_width = GlobalState.cropLandscapeWidth;
		int new_height = GlobalState.cropLandscapeHeight;
		// Example with a landscape target of 200×150 and a 100×80 source: width grows to 200 and
		// height to 80×200/100 = 160; the height already covers 150, so the crop starts at x 0, y
		// (160 − 150)/2 = 5.
		if (height > width) {
			new_width = GlobalState.cropPortraitWidth - 0;
			new_height = GlobalState.cropPortraitHeight - 0;
			if (width < new_width) {
				height = height * new_width / width;
				width = new_width;
			}
			if (height < new_height) {
				width = width * new_height / height;
				height = new_height;
			}

		} else {
			// A square source is first set to a square of the landscape width, whatever its real
			// size; a 1000×1000 source with a landscape width of 200 is drawn at 200×200 and grown
			// further only if 200 is below the landscape height.
			if(width == height) {
				width = GlobalState.cropLandscapeWidth;
				height = GlobalState.cropLandscapeWidth;
			}

			if (width < new_width) {
				height = height * new_width / width;
				width = new_width;
			}
			if (height < new_height) {
				width = width * new_height / height;
				height = new_height;
			}
		}

		// After the growth steps both sides are at least the target, so these offsets keep the
		// crop rectangle inside tempBM, as Bitmap.createBitmap requires.
		int x = 0;
		int y = 0;
		if (width > new_width) { 
			x = (width - new_width) / 2;
		}
		if (height > new_height) {
			y = (height - new_height) / 2;
		}

		// 创建临时画布
		Bitmap tempBM = Bitmap.createBitmap(width, height, src_draw.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
		// 创建画布对象
		Canvas canvas = new Canvas(tempBM);
		// 设置图像大小
		src_draw.setBounds(0, 0, width, height);
		// 利用画布绘制图像
		src_draw.draw(canvas);

		// The intermediate drawing is ARGB_8888 only when the source drawable is not opaque and
		// RGB_565 otherwise; this call copies its centered new_width×new_height window.
		Bitmap dstBitmap = Bitmap.createBitmap(tempBM, x, y, new_width,
				new_height);
		return dstBitmap;

	}

	/**
	 * Scales each axis on its own, so the result is exactly new_width×new_height and the aspect
	 * ratio changes when the two ratios differ; a null source gives null. Example: a 400×300
	 * source scaled to 100×100 uses the ratios 0.25 and 0.333.
	 */
	public final static Bitmap scaleBitmap(Bitmap src, int new_width,int new_height) {
		Bitmap dstBitmap = null;
		if(src != null){
			int width = src.getWidth(); // 图片宽度
			int height = src.getHeight(); // 图片高度

			Matrix matrix = new Matrix();

			float ratio1 = (float)new_width/width;
			float ratio2 = (float)new_height/height;
			matrix.postScale(ratio1, ratio2); //长和宽放大缩小的比例

			// The last argument turns on bilinear filtering for the scaled copy.
			dstBitmap = Bitmap.createBitmap(src,0,0,width,height,matrix,true);
		}

		return dstBitmap;
	}

	/**
	 * Decodes an image file so that its longer side is at most targetSize, or returns null when
	 * the file cannot be read or decoded or when memory runs out. It decodes twice: first only the
	 * bounds, then the pixels with the subsampling factor from calculateInSampleSize, and it
	 * finally scales by a matrix when the subsampled result is still too big.
	 */
	public final static Bitmap loadScaledBitmap(String filename, int targetSize) {
		BitmapFactory.Options options = null;
		Bitmap b = null;

		options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// Bounds-only pass: no pixels are allocated; outWidth and outHeight are filled in, or left
		// at -1 when the file is not a decodable image.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);
		if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
			return null;
		}
		options.inSampleSize = calculateInSampleSize(options, targetSize);
		options.inJustDecodeBounds = false;
		options.inDither = false;
		// RGB_565 takes two bytes per pixel and has no alpha, half the memory of ARGB_8888;
		// dithering is turned off.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		InputStream is = null;

		try {
			is = new FileInputStream(filename);
			b = BitmapFactory.decodeStream(is, null, options);
			if (b == null)
				return b;
            int picWidth = b.getWidth();
            int picHeight = b.getHeight();
            int maxParam = Math.max(picWidth, picHeight);
            // Integer subsampling only gets close to the target, so the longer side can still
            // exceed it. Example: 3000×2000 with target 800 decodes at sample 3 to about 1000×666,
            // and the ratio 800/1000 = 0.8 scales that to 800×533.
            if(maxParam > targetSize){
                Matrix matrix = new Matrix();
                float ratio = targetSize / (float)maxParam;
                matrix.postScale(ratio, ratio);
                b = Bitmap.createBitmap(b, 0, 0, picWidth, picHeight, matrix, true);
            }

		} catch (OutOfMemoryError e) {
			// On a failure after decoding, the partial bitmap is recycled and b set to null, so
			// the method returns null.
			if (b != null && !b.isRecycled()) {
				b.recycle();
				b = null;
			}
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			if (b != null && !b.isRecycled()) {
				b.recycle();
				b = null;
			}
			e.printStackTrace();
		} finally {
			// The stream is closed on every path, including the early return when decodeStream
			// gives null.
			try {
				if (is != null) {
					is.close();
					is = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return b;
	}

	/**
	 * Creates a single directory level with File.mkdir. Paths whose first five characters are
	 * "/data" are created as given; every other path is expected below /sdcard/solnora, whose
	 * folder is made first because mkdir does not create missing parents. dir must have at least
	 * five characters or substring throws; nothing is reported when creation fails or /sdcard is
	 * not readable.
	 */
	public static final void createDirectory(String dir) {
		if ("/data".equals(dir.substring(0, 5))) {
			File file = new File(dir);
			if (!file.exists()) {
				file.mkdir();
			}
		} else {
			// /sdcard可读时，先创建/sdcard/solnora，再创建目标目录
			final File sdCardFile = new File("/sdcard");
			if (sdCardFile.canRead()) {
				File absDirFile = new File("/sdcard/solnora");
				if (!absDirFile.exists()) {
					absDirFile.mkdir();
				}
				new File(dir).mkdir();
			}
		}
	}

	/**
	 * Replaces each known expression tag in sp with an image span. index holds the values from
	 * findBracketPositions, one past each '[' with zeros in unused slots, which are skipped. For
	 * every bracket each description from ExpressionResources is compared with the text starting
	 * at it, and a match is covered by a span whose drawable comes from map, keyed by the
	 * expression's index, or is loaded and then stored in map so later calls reuse it. A null
	 * context leaves sp untouched; sp is changed in place and also returned.
	 */
	public final static SpannableString setEmojiSpans(SpannableString sp,
			int[] index, Context context, int initSize,HashMap map) {
		if(context != null){
			int indexLen = index.length;		
			int width = initSize;
			String[] descriptions = null;
			String[] images = null;
			try {
				// Fills the static descriptions and images arrays read right after;
				// descriptions[i] and images[i] belong to the same expression.
				ExpressionResources.get(context);
				descriptions = ExpressionResources.descriptions;
				images = ExpressionResources.images;
			} catch (Exception e) {
				e.printStackTrace();
			}

			Drawable drawable = null;
			for (int i = 0; i < indexLen; i++) {
				// index[i] - 1 is the position of the '[' itself, so this confirms the slot is
				// used and still points at a bracket.
				if (index[i] != 0 && sp.charAt(index[i] - 1) == '[') {
					for (int ii = 0; ii < descriptions.length; ii++) {
						String des = descriptions[ii];
						// Same as index[i] - 1 + des.length() <= sp.length(): the candidate tag
						// must fit in the text. Example: in "hi[smile]" (length 9) the '[' is at 2
						// and index is 3, so a 7-character tag gives 3 - 2 + 7 = 8 < 9 and
						// substring(2, 9) is compared.
						if (index[i] - 2 + des.length() < sp.length()
								&& sp.toString().substring(index[i] - 1,
										index[i] - 1 + des.length()).equals(des)) {
							try {

								if(map != null && map.containsKey(ii)){
									drawable = (Drawable) map.get(ii);
								}else{
									drawable = null;
								}

								if (drawable == null) {
									// 表情图片的资源id按名称反射获取
									Class drawableClass = com.solnora.DrawableIds.class;
									java.lang.reflect.Field drawableField = drawableClass
											.getDeclaredField(images[ii]);
									int resId = drawableField.getInt(com.solnora.DrawableIds.class);
									drawable = context.getResources().getDrawable(resId);
									// Sized as a square of the caller's initSize times
									// GlobalState.emojiScale; these bounds are set once and stay
									// with the cached drawable.
									int d_width = (int) (width * GlobalState.emojiScale);
									int d_height = d_width;
									drawable.setBounds(0, 0, d_width, d_height);
									map.put(ii, drawable);
								}
							} catch (SecurityException e) {
								e.printStackTrace();
							} catch (NoSuchFieldException e) {
								e.printStackTrace();
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch(NullPointerException npe){
								npe.printStackTrace();
							}catch (Exception e) {
								e.printStackTrace();
							} 
							// With INCLUSIVE_EXCLUSIVE, text inserted at the span's start joins it
							// and text inserted at its end does not. Every description that
							// matches at this bracket adds its own span.
							sp.setSpan(new ImageSpan(drawable,
									DynamicDrawableSpan.ALIGN_BASELINE),
									index[i] - 1, index[i] - 1
											+ des.length(),
									Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
						}
					}
				}
			}
		}
		return sp;
	}

	public final static OutboxMessage createSmsMessage(int mb,
			int errCode, int listFlag, String msgType, long timeStamp,
			String mobile, String content, String smsCenter,
			String phoneNum, String hotalkid) {
		// The arguments are the OutboxMessage constructor's, in its order.
		return new OutboxMessage(mb, errCode, listFlag, msgType, timeStamp, mobile, content,
				smsCenter, phoneNum, hotalkid, null);
	}

	/**
	 * reverseGeocode from Google maps web service
	 */
	private final static String reverseGeocodeHttp(double latitude,
			double longitude) {
		// An empty string is returned for any non-200 response, a missing address element or a
		// caught error.
		String reverseGeocodedString = "";

		final String requestURI = "http://maps.google.com/maps/geo?q="
				+ latitude + "," + longitude + "&&output=xml";
		HttpUriRequest request = new HttpGet(requestURI);
		// Asks for the address in the device's language first, with English as an alternative.
		request.setHeader("Accept-Language", GlobalState.systemLanguage + ","
				+ "en;q=1");
		HttpClient client = new DefaultHttpClient();
		HttpResponse httpResponse;

		try {
			httpResponse = client.execute(request);
			if (HttpStatus.SC_OK == httpResponse.getStatusLine()
					.getStatusCode()) {
				StringBuffer sb = new StringBuffer();
				HttpEntity resEntityIn = httpResponse.getEntity();
				InputStream isr = resEntityIn.getContent();
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				// Entity references are left unexpanded while the response is parsed.
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document dom = db.parse(isr);
				dom.getDocumentElement().normalize();
				NodeList addressList = dom.getElementsByTagName("address");
				// Only the text of the first child of the first address element is taken; further
				// addresses are ignored.
				if (null != addressList && null != addressList.item(0)
						&& null != addressList.item(0).getFirstChild()) {
					sb.append(addressList.item(0).getFirstChild()
							.getNodeValue());
				}
				reverseGeocodedString = sb.toString();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} finally {
			// A new client is made per call, so shutting its connection manager down here releases
			// its connections on every path.
			client.getConnectionManager().shutdown();
		}
		return reverseGeocodedString;

	}

	/**
	 * This method is to append "0" to the frontier of the input time param if
	 * and only if the input param is of one digit and in the range of 0
	 * and 9 inclusively.
	 * 
	 * @param timeParam
	 *            The time param
	 * @return String A padded string of time param
	 */
	public static String padTwoDigits(int timeParam) {
		// Example: 7 becomes "07", 12 stays "12", and a negative value such as -3 comes back as
		// "-3".
		return (timeParam >= 0 && timeParam <= 9) ? ("0" + timeParam) : ""
				+ timeParam;
	}

	/**
	 * Reverse geocode with the platform geocoder, falling back to the web
	 * service on IO errors
	 */
	public final static String reverseGeocode(GeoPoint mapPoint, Context context) {
		// Looks the point up with the platform Geocoder in the default locale and returns the
		// address lines after the first, with a leading province name removed. A null point or no
		// results give "", an IOException switches to reverseGeocodeHttp, and any other exception
		// returns whatever was built so far.
		if (null != mapPoint) {
			// Microdegree integers become degrees: 31234567 turns into 31.234567.
			double latitudeDouble = ((double) mapPoint.getLatitudeE6()) / 1E6;
			double longitudeDouble = ((double) mapPoint.getLongitudeE6()) / 1E6;
			if (null != mapPoint) {

				List<Address> listAddress = null;
				String address = "";
				try {
					Geocoder geoCoder = new Geocoder(context, Locale
							.getDefault());
					// Up to three matches are requested, but only the first is used.
					listAddress = geoCoder.getFromLocation(latitudeDouble,
							longitudeDouble, 3);
					if (listAddress != null && listAddress.size() > 0) {
						Address addr = listAddress.get(0);
						if (addr.getMaxAddressLineIndex() >= 2) {
							address = addr.getAddressLine(1)
							+ addr.getAddressLine(2);		
						} else{
							address = addr.getAddressLine(1);
						}					
						if(null != addr.getAdminArea() && null != address){
							int provinceLen = addr.getAdminArea().length();
							int addressLen = address.length();
							// Example: with admin area "AB" and address "ABCity Road" the result
							// is "City Road"; an address no longer than the admin area is kept
							// whole.
							if(addressLen > provinceLen && address.startsWith(addr.getAdminArea())){
								address = address.substring(provinceLen, addressLen);
							}
						}

						return address;
					}

				} catch (IOException e) {
					e.printStackTrace();
					return reverseGeocodeHttp(latitudeDouble,
							longitudeDouble);
				} catch (Exception e) {
					e.printStackTrace();
					return address;
				}
			}
		}
		return "";
	}

	/**
	 * Get message type text of a contactItem
	 */
	private static String getMessageTypeText(ContactItem contactItem, Object mi) {
		String msgTypeText = "";
		if (mi instanceof OutboxMessage) {
			switch (contactItem.msgType) {
			case 1:
			case 13:
				msgTypeText = ((OutboxMessage) mi).body;
				break;
			case 2:
				msgTypeText = "2";
				break;
			case 3:
				msgTypeText = "3";
				break;
			case 4:
				msgTypeText = "4";
				break;
			case 5:
				msgTypeText = "5";
				break;
			case 6:
				msgTypeText = ((OutboxMessage) mi).body;
				break;
			case 9:
				msgTypeText = "9";
				break;
			default:
				break;
			}
		} else if (mi instanceof MessageItem) {
			switch (contactItem.weight) {
			case 1:
			case 13:
				msgTypeText = ((MessageItem)mi).text;
				break;
			case 2:
				msgTypeText = "2";
				break;
			case 3:
				msgTypeText = "3";
				break;
			case 4:
				msgTypeText = "4";
				break;
			case 5:
				msgTypeText = "5";
				break;
			case 6:
				msgTypeText = ((MessageItem)mi).text;
				break;
			case 9:
				msgTypeText = "9";
				break;
			default:
				break;
			}
		}
		return msgTypeText;
	}

	/**
	 * Same lookup through the com.sydedex map SDK, whose geocoder needs the key from a string
	 * resource. The result joins locality, sub-locality and feature name, skipping null parts;
	 * failures and empty results give "".
	 */
	public final static String reverseGeocodeSydedex(com.sydedex.mapapi.GeoPoint point,
			Context context) {
		if (null != point) {
			String address = "";
			try {
				String key = context.getString(R.string.autonavi_key);
				com.sydedex.mapapi.Geocoder geoCoder = new com.sydedex.mapapi.Geocoder(context, key);
				List address_list = geoCoder.getFromLocation(
						point.getLatitudeE6() / 1E6,
						point.getLongitudeE6() / 1E6, 3);
				if (null != address_list && address_list.size() != 0) {
					Address addr = (Address) (address_list.get(0));
					if (null != addr.getLocality())
						address += addr.getLocality();
					if (null != addr.getSubLocality())
						address += addr.getSubLocality();
					if (null != addr.getFeatureName())
						address += addr.getFeatureName();
					return address;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}
		return "";
	}

	/**
	 * dateStr holds epoch milliseconds as a decimal string; a non-numeric value throws
	 * NumberFormatException here. getDaysUntilEndOfDay picks the label: 0 or less shows the time
	 * as H:mm, 1 and 2 use the yesterday and day-before-yesterday strings, and anything older
	 * shows month and day. A null dateStr gives "".
	 */
	public final static String formatRelativeDate(String dateStr, Context context) {
		String resultStr = "";
		if (null != dateStr) {
			SimpleDateFormat today = new SimpleDateFormat("H:mm");
			SimpleDateFormat thisYear = new SimpleDateFormat("M月d日");

			Long dateLong = Long.valueOf(dateStr);
			Date date = new Date(dateLong);
			long beforeDays = getDaysUntilEndOfDay(date);
			if(0l >= beforeDays){
				resultStr = today.format(date);
			}else if(1l == beforeDays){
				resultStr = context.getResources().getString(R.string.yesterday);
			}else if(2l == beforeDays){
				resultStr = context.getResources().getString(R.string.the_day_befor_yesterday);
			}else{
				resultStr = thisYear.format(date);
			}		

		}
		return resultStr;
	}

	/**
	 * create unique temp picture file name or voice file name
	 * 
	 * @param fileType
	 *            ,the file suffix
	 * @param mobileNumber
	 *            the name prefix
	 * @return the unused file name
	 */
	public final static String createUniqueTempName(String fileType,
			String mobileNumber) {
		// Builds mobileNumber_number_fileType, starting from a random number below 1000000 and
		// counting up until the name is free in all five media folders, the video folder being a
		// fixed /sdcard path. Example: prefix "p", number 4521 and type ".jpg" try "p_4521_.jpg"
		// first, then "p_4522_.jpg" if that exists. Only existence is checked; no file is created.
		String tempName = null;
		int randomNumber = (int) (Math.random() * 1000000);
		boolean bExisted = true;
		do {
			tempName = mobileNumber + "_" + randomNumber + "_" + fileType;
			File voiceFile = new File(AppConstants.voiceDir + "/" + tempName);
			File picFile = new File(AppConstants.picDir + "/" + tempName);
			File thumbnailFile = new File(AppConstants.thumbnailDir + "/"
					+ tempName);
			File VideoFile = new File("/sdcard/solnora/video/" + tempName);
			File mapFile = new File(AppConstants.mapDir + "/" + tempName);
			bExisted = voiceFile.exists() || picFile.exists()
			|| thumbnailFile.exists()
			|| VideoFile.exists() || mapFile.exists();
			randomNumber += 1;
		} while (bExisted);
		return tempName;
	}

	/**
	 * 打开附件
	 * 
	 * @param context
	 * @param action
	 * @param srcPath
	 * @param fileType
	 */
	public final static void openFile(Context context, String action,
			String srcPath, String fileType) {
		// Opens srcPath with the given action. Images are first sent to the stock gallery viewer
		// and map links to the maps app; when that component is missing, or for any other type,
		// the system chooser is shown. For other types the intent carries only the action, with no
		// data or type.
		Intent intent = new Intent(action);
		if (fileType != null && fileType.length() > 0) {
			if ("image/*".equals(fileType)) {
				Uri uri = Uri.fromFile(new File(srcPath));
				intent.setDataAndType(uri, fileType);
				boolean result = true;
				try {
					intent.setClassName("com.android.gallery",
							"com.android.camera.ViewImage");
					context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					result = false;
				}
				if (result) {
					return;
				}
			} else if ("map/*".equals(fileType)) {
				// For map links srcPath is parsed as a URI, not treated as a file path.
				Uri uri = Uri.parse(srcPath);
				intent.setData(uri);
				boolean result = true;
				try {
					intent.setClassName("com.google.android.apps.maps",
							"com.google.android.maps.MapsActivity");
					context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					result = false;
				}
				if (result) {
					return;
				}
			}
		}
		context.startActivity(Intent.createChooser(intent,
				context.getString(R.string.choose_dialog_title)));
	}

	/**
	 * 当有一个未读到达时，递增计数器
	 * 
	 * @param contactItem
	 */
	private static void bumpUnreadCount(ContactItem contactItem) {
		// For a non-null item, sortOrder 0 raises the group unread counter and sends 1112 to
		// handler slot14; any other sortOrder raises the chat counter and sends 1111.
		if (contactItem != null) {
			if (contactItem.sortOrder == 0) {
				GlobalState.unreadGroupCount++;
				HandlerRegistry.sendEmpty(HandlerRegistry.slot14, 1112);
			} else {
				GlobalState.unreadChatCount++;
				HandlerRegistry.sendEmpty(HandlerRegistry.slot14, 1111);
			}// end if
		} // end if
	}

	/**
	 * 递增Hotalk消息的计数器
	 * 
	 * @param sessionItem
	 */
	private static void bumpUnreadCountForSolnora(SessionItem sessionItem) {
		// Always the group counter and 1112, whatever the item holds; only null is ignored.
		if (sessionItem != null) {
			GlobalState.unreadGroupCount++;
			HandlerRegistry.sendEmpty(HandlerRegistry.slot14, 1112);
		} // end if
	}

	/**
	 * 保存Session列表
	 * 
	 * @param broadcastChatItem
	 * @param mContext
	 */
	public final static void saveIncomingMessage(
			BroadcastChatItem broadcastChatItem, Context mContext) {
		// Turns a broadcast chat item into a chat-list entry with sortOrder 2 and boxType 1, then
		// updates the entry for the same name when the new message is at least as recent, or adds
		// a new entry. Unread counters are not touched.
		if (null == broadcastChatItem || null == mContext) {
			Logger.log(TAG, "error. the params mi or mContext is null "
					+ "in calling changeChatMessageList.");
			return;
		}

		ContactItem contactItem = new ContactItem();
		contactItem.name = broadcastChatItem.name;
		contactItem.sortOrder = 2;
		contactItem.boxType = 1;
		contactItem.weight = broadcastChatItem.msgType;
		contactItem.pinyin = broadcastChatItem.chatName;

		// Send states 1 to 5 map to statuses 1, 3, 5, 6 and 7, the same mapping as in the
		// setChatStatus methods; any other state leaves status at its default.
		switch (broadcastChatItem.sendState) {
		case 1:
			contactItem.status = 1;
			break;
		case 2:
			contactItem.status = 3;
			break;
		case 3:
			contactItem.status = 5;
			break;
		case 4:
			contactItem.status = 6;
			break;
		case 5:
			contactItem.status = 7;
			break;
		}
		// A throwaway MessageItem lets getMessageTypeText pick the summary; weight already holds
		// msgType, which drives that switch.
		MessageItem messageItem = new MessageItem(contactItem.boxType,
				contactItem.status, broadcastChatItem.msgType, broadcastChatItem.body,
				broadcastChatItem.timestamp, null, null, null, null);
		contactItem.avatarUrl = getMessageTypeText(contactItem, messageItem);

		contactItem.signature = String.valueOf(broadcastChatItem.timestamp);
		contactItem.broadcastTag = broadcastChatItem.broadcastTag;
		ContactItem sameAddressChat = ChatListManager.getInstance(mContext)
		.getChatByAddress(contactItem.name);

		if (sameAddressChat != null) {
			contactItem.pinyin = sameAddressChat.pinyin;
			String oldMsgTime = sameAddressChat.signature;
			// A missing stored time counts as now, so the entry is only replaced by a message
			// stamped now or later.
			if (oldMsgTime == null || "".equals(oldMsgTime.trim()))
				oldMsgTime = String.valueOf(System.currentTimeMillis());
			// Times are compared as doubles parsed from the decimal strings; a non-numeric string
			// throws NumberFormatException.
			double myMsgTime = Double.valueOf(contactItem.signature);
			double oldTime = Double.valueOf(oldMsgTime);

			if (myMsgTime >= oldTime) {
				ChatListManager.getInstance(mContext).updateChat(contactItem);
			}

			// refresh chat list
			HandlerRegistry.sendEmpty(5, 8801);
		} else {
			// A new entry is added without the refresh message that the update path sends.
			ChatListManager.getInstance(mContext).addChat(contactItem);
		}
	}

	/**
	 * 刷新Session列表中已有的会话
	 * 
	 * @param mi
	 * @param mContext
	 */
	public final static void refreshChatMessageList(Object mi, Context mContext) {
		// Only updates an existing chat-list entry for a MessageItem with a sender; other objects,
		// a null sender or a sender not yet listed change nothing. The entry's summary, kind and
		// time are replaced, and its unread count is lowered by one when above zero.
		if (null == mi || null == mContext) {
			Logger.log(TAG, "error. the params mi or mContext is null "
					+ "in calling refreshChatMessageList.");
			return;
		}
		if (mi instanceof MessageItem && ((MessageItem) mi).sender != null) {
			MessageItem messageItem = (MessageItem) mi;
			ContactItem contactItem = new ContactItem();
			contactItem.name = messageItem.sender;
			contactItem.sortOrder = 1;
			contactItem.boxType = messageItem.type;
			contactItem.weight = messageItem.protocol;
			contactItem.status = messageItem.subtype;
			contactItem.avatarUrl = getMessageTypeText(contactItem, mi);
			contactItem.signature = String.valueOf(messageItem.dateMillis);
			// check whether the chat list already has this address
			ContactItem sameAddressChat = ChatListManager.getInstance(mContext)
			.getChatByAddress(messageItem.sender);
			if (sameAddressChat != null) {
				contactItem.pinyin = sameAddressChat.pinyin;
				if (sameAddressChat.unread > 0) {
					contactItem.unread = sameAddressChat.unread - 1;
				}
				ChatListManager.getInstance(mContext).updateChat(contactItem);
				HandlerRegistry.sendEmpty(5, 8801);
			}
		}
	}

	/**
	 * Notification text per message kind: the text itself for kind 1 and localized labels for
	 * image, map, card, audio and video. Kind 6, kind 13 and unknown kinds give "", unlike
	 * getMessageTypeText, which treats 13 and 6 as text. The kind is mode for an OutboxMessage and
	 * protocol for a MessageItem.
	 */
	private static final String getNotificationSummary(Object mi, Context context) {
		String notificationContent = "";
		if (mi instanceof OutboxMessage) {
			switch (((OutboxMessage)mi).mode) {
			case 1:
				notificationContent = ((OutboxMessage)mi).sid;
				break;
			case 2:
				notificationContent = context
				.getString(R.string.notifcation_image);
				break;
			case 3:
				notificationContent = context
				.getString(R.string.notifcation_map);
				break;
			case 4:
				notificationContent = context
				.getString(R.string.notifcation_vcard);
				break;
			case 5:
				notificationContent = context
				.getString(R.string.notifcation_audio);
				break;
			case 6:
				notificationContent = "";
				break;
			case 9:
				notificationContent = context
				.getString(R.string.notifcation_video);
				break;
			default:
				notificationContent = "";
				break;
			}// end switch
		} else if (mi instanceof MessageItem) {
			switch (((MessageItem) mi).protocol) {
			case 1:
				notificationContent = ((MessageItem) mi).text;
				break;
			case 2:
				notificationContent = context
				.getString(R.string.notifcation_image);
				break;
			case 3:
				notificationContent = context
				.getString(R.string.notifcation_map);
				break;
			case 4:
				notificationContent = context
				.getString(R.string.notifcation_vcard);
				break;
			case 5:
				notificationContent = context
				.getString(R.string.notifcation_audio);
				break;
			case 6:
				notificationContent = "";
				 break;
			case 9:
				notificationContent = context
				.getString(R.string.notifcation_video);
				break;
			 default:
			 notificationContent = "";
			 }// end switch
		}
		return notificationContent;
	}

	/**
	 * 发送Hotalk消息到手机通知栏
	 * 
	 * @param mi
	 * @param mContext
	 * @param isAddFlag
	 */
	public final static void showNotification(Object mi, Context mContext,
			boolean isAddFlag) {
		// Posts a message notification through RemindMessageManager unless the
		// is_sms_notification_on preference is off; mContext must not be null. For a MessageItem
		// it may first broadcast a quick-reply request, and the sender name is looked up in the
		// local contacts, then in the card store, falling back to the unknown-person string.
		if (null == mi) {
			return;
		}
		mContext.getString(R.string.app_name);
		String appTitle = mContext.getString(R.string.app_name);

		String sender = "";
		String phoneNum = null;
		String notificationContent = null;
		if (mi instanceof OutboxMessage) {
			phoneNum = ((OutboxMessage) mi).ident;
			notificationContent = getNotificationSummary(mi,mContext);
			String displayName = ((OutboxMessage)mi).tagName;
			displayName = StringUtil.toDisplayName(displayName);
			if(!TextUtils.isEmpty(displayName)){
				// The group prefix string is used with the tag name appended, or alone when the
				// name is empty.
				sender = mContext.getString(R.string.nodification_group_content_first_show) +displayName ;
			}else{
				sender = mContext.getString(R.string.nodification_group_content_first_show);
			}
		} else if (mi instanceof MessageItem) {
			phoneNum = ((MessageItem) mi).sender;
			notificationContent = getNotificationSummary(mi,mContext);
			SharedPreferences prefs = mContext.getSharedPreferences(
					"SolnoRa_Properties", 0);
			// Judge the prefs join in current activity whether to show the quick reply activity or not.
			boolean is_quickreply_popup_on = prefs.getBoolean("is_quickreply_popup_on", true);
			// The preference defaults to true, so quick reply stays on until turned off.
			if(!is_quickreply_popup_on){
				Logger.log("CommonUtil receive solnora msg", "Settings QuickReply toggle OFF, will not show quickreply!");
			}else{
				ActivityManager am = (ActivityManager) mContext.getSystemService (Context.ACTIVITY_SERVICE);
				// The first running task is the one in front; its top activity decides whether the
				// quick-reply broadcast is sent.
				List<RunningTaskInfo> runningTaskInfo = am.getRunningTasks(1); 				
				// an empty list (SDK 35 lists only the app's own tasks): no app screen in front
				ComponentName topActivity = runningTaskInfo.isEmpty() ? new ComponentName("", "") : runningTaskInfo.get(0).topActivity;
				String activityName = topActivity.getClassName();
				// The broadcast goes out when the quick-reply screen is already on top, or when
				// another package is in front and GlobalState.quickReplyEnabled is set; an empty
				// task list yields an empty package name, which counts as another package.
				if("com.huawei.hotalk.ui.chat.singleChat.QuickReplyActivity".equals(activityName)
						|| (!GlobalState.packagePrefix.equals(topActivity.getPackageName())
								&& GlobalState.quickReplyEnabled)){
					Intent quickReplyIntent = new Intent();
					Bundle bundleMessage = new Bundle();
					bundleMessage.putString("solnoraId_phoneNum", phoneNum);
					// mediaType travels as the database id extra.
					bundleMessage.putInt("solnoraDBId", ((MessageItem) mi).mediaType);
					bundleMessage.putString("solnoraOrsms", "solnora");
					quickReplyIntent.putExtras(bundleMessage);
					quickReplyIntent.setAction(GlobalState.messageReceiverName);
					mContext.sendBroadcast(quickReplyIntent);
				}
			}
			ContactRecord contactObj = LocalContactCache.getInstance(mContext)
			.findContactBySolnoraId(phoneNum);
			// Names come from the local cache by solnora id, then from the card store by number;
			// an empty name at either step falls back to the localized unknown-person string.
			if (null == contactObj) { // try to find in Card Store
				ContactSortKey csk = CardStore.getInstance(mContext)
				.findByNumber(phoneNum);
				String name = "";
				if (null != csk && null != csk.name
						&& csk.name.length() > 0) {
					name = csk.name;
					sender = StringUtil.toDisplayName(name);
				} else {
					sender = StringUtil.toDisplayName(mContext
							.getString(R.string.person_unknown));
				}
			} else {
				if (null != contactObj && null != contactObj.name
						&& contactObj.name.length()>0) {
					String name = contactObj.name;
					sender = StringUtil.toDisplayName(name);
				} else {
					sender = StringUtil.toDisplayName(mContext
							.getString(R.string.person_unknown));
				}
			} // end if
		} // end if

		
		SharedPreferences localSharedPreferences = mContext.getSharedPreferences("SolnoRa_Properties", 0);
		boolean isSMSNotificationOn = localSharedPreferences.getBoolean(
				"is_sms_notification_on", true);
		// Nothing is posted when phoneNum is null, as happens when mi is neither message kind.
		if(isSMSNotificationOn == true) {
			if (null != phoneNum) {
				String notificationContentText = sender
				+ mContext
				.getString(R.string.nodification_contentText)
				+ notificationContent;

				if (mi instanceof OutboxMessage) {
					// Outgoing-list messages to a number in GlobalState.sendingList are not
					// notified; CodeMessage takes 1 for these and 0 for a MessageItem.
					if(!GlobalState.sendingList.contains(phoneNum)){
						CodeMessage codeMessage = new CodeMessage(1, phoneNum);							
						RemindMessageManager.getInstance(mContext)
						.notifyNewMessage(appTitle, notificationContentText
				, ((OutboxMessage) mi).createdAt, codeMessage, isAddFlag);	
					}
					
				} else if (mi instanceof MessageItem) {
					CodeMessage codeMessage = new CodeMessage(0, phoneNum);
					RemindMessageManager.getInstance(mContext)
					.notifyNewMessage(appTitle, notificationContentText
							, ((MessageItem) mi).timestamp, codeMessage, isAddFlag);
				}
			}
		} else {
			Logger.log(TAG,"Sms Notificaion is Off");
		}
		
	}

	/**
	 * Shows the guide bitmap only the first time a key is seen: the key's stored value goes from 0
	 * to 1 and the view is shown, while any later call hides the view. commit writes
	 * synchronously, so the flag is stored before the image is displayed.
	 */
	private static void showGuideImageOnce(String imageIndexKey,ImageView imageView, Bitmap guideBitmap){
		Context imContext = XmppConnectionManager.getInstance().getContext();
		SharedPreferences prefs = imContext.getSharedPreferences("SolnoRa_Properties",
				Context.MODE_PRIVATE);
		int imageIndexInt = prefs.getInt(imageIndexKey, 0);
		// the image was not showed before;
		if(0 == imageIndexInt){
			prefs.edit().putInt(imageIndexKey, 1).commit();
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageBitmap(guideBitmap);
		}else{
			imageView.setVisibility(View.GONE);
		}
	}

	/**
	 * 设置Chat最后一条Log状态
	 * 
	 * @param lastlogStatus
	 * @param phoneNum
	 * @param showAim
	 */
	public final static void setChatStatusIfOwner(final String lastlogStatus,
			final String phoneNum, final int showAim) {
		// Updates the status of the chat keyed by lastlogStatus, only when the multimedia record
		// stored under that key belongs to phoneNum. The context is GlobalState.context, else the
		// XMPP manager's; without either nothing happens. showAim 1 to 5 maps to statuses 1, 3, 5,
		// 6 and 7 and any other value to 0; phoneNum must be non-null once a record is found.
		Context tempContext = null;
		if(null != GlobalState.context){
			tempContext = GlobalState.context;
		}else if(null != XmppConnectionManager.getInstance().getContext()){
			tempContext = XmppConnectionManager.getInstance().getContext();
		}
		if (tempContext != null) {
			MessageItem recordMi = BroadcastChatManager.getInstance(tempContext)
			.getMultimediaInfo(lastlogStatus);
			if (null != recordMi && phoneNum.equals(recordMi.owner)) {
				int iStatus = 0;
				switch (showAim) {
				case 1:
					iStatus = 1;
					break;
				case 2:
					iStatus = 3;
					break;
				case 3:
					iStatus = 5;
					break;
				case 4:
					iStatus = 6;
					break;
				case 5:
					iStatus = 7;
					break;
				} // end switch
				ChatListManager.getInstance(tempContext).setChatStatus(
						lastlogStatus, iStatus);
			} // end if
		} // end if
	}

	/**
	 * 设置Chat最后一条Log状态
	 * 
	 * @param lastlogStatus
	 * @param phoneNum
	 * @param showAim
	 * @param mContext
	 */
	public final static void setChatStatusWithContext(
			final String lastlogStatus, final String phoneNum,
			final int showAim, Context mContext) {
		// Same as setChatStatusIfOwner with an explicit context; a null context is logged and
		// ignored.
		if (null == mContext) {
			Logger.log(TAG, "error. the params mContext is null "
					+ "in calling changLastlogStatus.");
			return;
		}
		MessageItem recordMi = BroadcastChatManager.getInstance(mContext)
		.getMultimediaInfo(lastlogStatus);
		if (null != recordMi && phoneNum.equals(recordMi.owner)) {
			int iStatus = 0;
			switch (showAim) {
			case 1:
				iStatus = 1;
				break;
			case 2:
				iStatus = 3;
				break;
			case 3:
				iStatus = 5;
				break;
			case 4:
				iStatus = 6;
				break;
			case 5:
				iStatus = 7;
				break;
			} // end switch
			ChatListManager.getInstance(mContext).setChatStatus(lastlogStatus,
					iStatus);
		} // end if
	}

	/**
	 * Shows a guide image stored in guide/imageName under the app's files directory. Online, a
	 * missing or undecodable file is queued for download on MmsTaskQueue and nothing is shown now,
	 * so the image can appear on a later call; offline, only a decodable local file is shown.
	 * Showing goes through showGuideImageOnce, so each imageIndexKey is displayed at most once.
	 */
	public final static void showGuideImage(String imageUrl, String imageName, 
			String imageIndexKey, ImageView imageView){

		if(null == XmppConnectionManager.getInstance()){
			return;
		}
		String temp = XmppConnectionManager.getInstance().getContext().getFilesDir().getAbsolutePath() +"/";
		String solnoraDateFilePath = temp + "guide/";
		String localPath = solnoraDateFilePath + imageName;
		File imageFile = new File(localPath);

		// if the network is available, download the guide image file from the server;
		if(GlobalState.networkConnected){
			Logger.log(TAG,"FusionField.isNetworkConntected");
			if(!imageFile.exists()){
				Logger.log(TAG,"!file.exists()");
				GuideDownloadTask imageFileTask = new GuideDownloadTask(imageUrl, imageName);
				MmsTaskQueue.getInstance().enqueue(imageFileTask);
			}
			// if file exists
			else{
				// showing guide image
				Bitmap guideBitmap = loadBitmapSafely(localPath);
				if(null == guideBitmap){
					GuideDownloadTask imageFileTask = new GuideDownloadTask(imageUrl, imageName);
					MmsTaskQueue.getInstance().enqueue(imageFileTask);	
				}else{
					

					Logger.log(TAG,"guideBitmap");

					showGuideImageOnce(imageIndexKey, imageView, guideBitmap);
				}
			}
		}
		else{
			Logger.log(TAG,"!FusionField.isNetworkConntected");
			if(imageFile.exists()){
				Bitmap guideBitmap = loadBitmapSafely(localPath);
				if(null != guideBitmap){

					showGuideImageOnce(imageIndexKey, imageView, guideBitmap);
				}
			}
		}
	}

	/**
	 * 与服务器断开，清理缓存
	 * 
	 * @param active
	 */
	public final static void disconnectAndClear(boolean active) {
		// Clears the resend queue, passes active to the running service, resets
		// ServerConfig.defaultSlot to -1 and removes all message notifications when a context is
		// known. The steps are independent; a missing service or context only skips its own step.
		ReSendMsgManager.getInstance().clearReSendManage();
		if (SolnoraService.getInstance() != null) {
			SolnoraService.getInstance().setActive(active);
		}
		ServerConfig.defaultSlot = -1;
		if(null != GlobalState.context){
			RemindMessageManager.getInstance(GlobalState.context).clearAll();
		}
	}

	public static boolean isExternalStorageMounted() {
		String externalStorageState = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; storage mounted read-only gives false.
		boolean isExternalStorageMounted = externalStorageState
		.equals(Environment.MEDIA_MOUNTED);
		return isExternalStorageMounted;
	}

	/**
	 * 根据文件大小，判断是否允许发送
	 *
	 * @param context 上下文
	 * @param size 需要上传的文件大小
	 * @return boolean true允许发送，false反之
	 */
	public static boolean isUnderUploadThreshold(Context context, long size) {
		// Strictly below the limit: a size equal to the upload_threshold integer resource is
		// refused; size and the resource must use the same unit.
		return size < context.getResources().getInteger(R.integer.upload_threshold);
	}


	public static boolean isValidMobileNumber(Context context, String givenNumber) {
		// The whole number must match the pattern (matches, not find); the pattern is compiled on
		// each call, and a null number throws.
		Pattern mobileNumberPattern = Pattern.compile(context.getResources()
				.getString(R.string.regex_mobilenumber));
		return mobileNumberPattern.matcher(givenNumber).matches();
	}

	/**
	 * True only when the message's attachmentId has non-whitespace content; null and objects of
	 * other types give false.
	 */
	public final static boolean hasContent(Object mi) {
		boolean hasContent = false;
		if (mi != null) {
			if (mi instanceof MessageItem) {
				MessageItem messageItem = (MessageItem) mi;
				hasContent = (messageItem.attachmentId != null && !""
					.equals(messageItem.attachmentId.trim()));
			} 
			else if (mi instanceof OutboxMessage) {
				OutboxMessage outboxItem = (OutboxMessage) mi;
				hasContent = (outboxItem.attachmentId != null && !""
						.equals(outboxItem.attachmentId.trim()));
			}
		} // end if
		return hasContent;
	}

	/**
	 * Checks that the latest stored message for key still has the given id: the last MessageItem's
	 * dbId for msgType 1, the conversation's OutboxMessage code for msgType 0. A null key or any
	 * other msgType gives false; both lookups use GlobalState.context.
	 */
	public final static boolean isMessageOwnedBy(final String key,
			int identifier, int msgType) {
		boolean isMessageOwnedBy = false;
		if (null != key) {
			if (msgType == 1) {
				MessageItem recordMi = ChatManager.getInstance(
						GlobalState.context).getLastMessage(key);
				isMessageOwnedBy = recordMi != null
				&& recordMi.dbId == identifier;
			}// end if
			else if (msgType == 0) {
				OutboxMessage message = ChatManager.getInstance(GlobalState.context).getConversationBySolnoraId(key);
				if (null != message && message.code == identifier) {
					isMessageOwnedBy = true;
				}
			}
		}// end if (null != key)
		return isMessageOwnedBy;
	}

	/**
	 * locate the brackets positions in SpannableString
	 * 
	 * @param str
	 *            input string
	 * @return final positions array
	 */
	public final static int[] findBracketPositions(SpannableString str) {
		// Marks each '[' by storing its index plus one, so a bracket at position 0 is stored as 1
		// and zero can mean an unused slot. The array has length + 1 slots, enough even for a
		// string made only of brackets. Example: "a[b[" gives {2, 4, 0, 0, 0}.
		int[] positions = new int[str.length() + 1]; // at most one "["
		// per character
		// of the str
		int iResultLen = 0;
		for (int i = 0; i <= str.length() - 1; i++) {
			if (str.charAt(i) == '[') {
				positions[iResultLen] = i + 1;
				iResultLen++;
			}
		}
		return positions;
	}

	/**
	 * Round corner process to the bitmap
	 * 
	 * @param bitmap
	 *            The input bitmap to be round-corner-processed
	 * @return Bitmap The round-corner-processed bitmap
	 */
	public static Bitmap roundCorners(Bitmap bitmap) {
		// Returns an ARGB_8888 copy with 8-pixel rounded corners, or null when memory runs out. A
		// rounded rectangle is drawn as a mask and the source is then drawn with SRC_IN, which
		// keeps source pixels only where the mask is opaque, so the mask's red never shows and the
		// corners stay transparent.
		Bitmap result = null;
		try {
			result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);

			final int color = 0xffff0000;
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap
					.getHeight());
			final RectF rectF = new RectF(rect);
			final float roundPx = 8.0F;

			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

			paint.setXfermode(new PorterDuffXfermode(
					PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);

		} catch (OutOfMemoryError e) {
			if (result != null && !result.isRecycled()) {
				result.recycle();
				result = null;
			}
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Re-compress the bitmap file in place
	 * 
	 * @param path
	 *            The path of the bitmap to be re-compressed
	 * @return Bitmap The re-compressed bitmap
	 */
	public final static Bitmap recompressFile(final String path)
	throws FileNotFoundException {
		// Shrinks the file in place: it decodes the image scaled to
		// GlobalState.recompressImageSize, deletes the original, writes the result as JPEG at
		// quality 50 under the same path and returns the decoded bitmap. An empty path, a missing
		// file or an undecodable image leave the file alone and return null.
		Bitmap compressedBitmap = null;
		if (null != path && path.length() > 0) {
			File oldFile = new File(path);
			if (oldFile.exists()) {
				compressedBitmap = loadScaledBitmap(path,
						GlobalState.recompressImageSize);
				if (null == compressedBitmap) {
					return null;
				}
				oldFile.delete();
				FileOutputStream outputStream = new FileOutputStream(path);
				compressedBitmap.compress(Bitmap.CompressFormat.JPEG,
						50, outputStream);
				try {
					outputStream.flush();
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return compressedBitmap;
	}

	// 获取版本名称
	public final static String getAppVersionName() {
		// An empty string when GlobalState.context is unset or the package is not found.
		String versionName = "";
		try {
			if (GlobalState.context != null) {
				PackageManager pm = GlobalState.context
				.getPackageManager();
				if (pm != null) {
					PackageInfo pi = pm.getPackageInfo(
							GlobalState.context.getPackageName(), 0);
					if (pi != null) {
						versionName = pi.versionName;
					}
				}
			}// end if
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	// 生产随机的字符串
	public final static String generateRandomString(
			int length) {
		// Each of length characters is drawn uniformly from the 36 digits and lowercase letters; a
		// zero or negative length gives "".
		char[] initChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l',
				'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x',
				'y', 'z' };
		StringBuffer charsBuffer = new StringBuffer(
				initChars.length);
		charsBuffer.append(initChars);
		StringBuffer tmpRs = new StringBuffer();
		int v = 0;
		int charsLen = charsBuffer.length();
		Random random = new Random();
		for (int i = 0; i < length; i++) {
			v = random.nextInt(charsLen);
			tmpRs.append(charsBuffer.charAt(v));
		}
		return tmpRs.toString();
	}

	// 格式化输出时间
	public final static String formatTimeOfDay(long
			timeInMillis) {
		// Hour and minute in the default time zone on a 24-hour clock, zero-padded: 9:05 in the
		// evening gives "21:05".
		Calendar recordTime = Calendar.getInstance();
		recordTime.setTimeInMillis(timeInMillis);
		int hour = recordTime.get(Calendar.HOUR_OF_DAY);
		int minutes = recordTime.get(Calendar.MINUTE);
		String resStr = CommonUtil.padTwoDigits(hour) + ":"
		+ CommonUtil.padTwoDigits(minutes);
		return resStr;
	}

	/**
	 * 压缩图片
	 * 
	 * @param path
	 * @param imgType
	 * @return String
	 */
	public final static String compressImageToPath(String path, int imgType) {
		// Re-encodes an image over 100 KB as JPEG at quality 85 and returns where it was written.
		// Type 1 writes a new file named after the source into the picture folder; type 2
		// overwrites the source; any other type returns null for a large file because nothing is
		// decoded. Smaller or missing files return path unchanged, a null or empty path returns
		// null, and every failure returns null.
		if (null != path && path.length() > 0) {
			File f = new File(path);
			if (null != f && f.exists()) {
				long fileLength = f.length();
				// Integer division by 1024: a file of 103423 bytes counts as 100 and is left as it
				// is; 103424 bytes (101 KB) is the smallest size re-encoded.
				if (fileLength / 1024 > 100) {
					String destPath = "";
					try {
						Bitmap bitmap = null;
						FileOutputStream fos = null;
						if (1 == imgType
								|| 2 == imgType) {
							bitmap = CommonUtil.loadScaledBitmap(path,
								GlobalState.sendImageSize);
						}

						if (null == bitmap) {
							return null;
						}
						
						if (1 == imgType) {
							String fileName = StringUtil.buildFileName(path);
							destPath = AppConstants.picDir + "/"
							+ fileName + ".jpg";
						} else if (2 == imgType) {
							// 覆盖原文件
							destPath = path;
							f.delete();
							f = new File(destPath);
						}
						fos = new FileOutputStream(destPath);
						try {
							bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
							fos.flush();
						} finally {
							// Closed in finally, so the stream is released even when compress or
							// flush throws.
							fos.close();
						}

						// The decoded bitmap is recycled here since only the written file is
						// returned.
						if (!bitmap.isRecycled()) {
							bitmap.recycle();
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						return null;
					} catch (IOException ioe) {
						ioe.printStackTrace();
						return null;
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
					return destPath;
				}
			}
		} else {
			Logger.log(TAG, "error. the path file for compress is null.");
			return null;
		}
		return path;
	}

	public static void startSolnoraService(Context appContext, String action) {
		// Explicit intent to SolnoraService with action "4"; the caller's action string travels in
		// the "toClose" extra.
		Intent intentService = new Intent("4");
		intentService.setClass(appContext, SolnoraService.class);
		intentService.putExtra("toClose", action);
		appContext.startService(intentService);
	}

	// 格式化“最后一次上线的时间”
	public final static String formatOfflineStatus(final String
			modifiedDate, Context context) {
		// Same day buckets as formatRelativeDate, each wrapped in the chat_status_offline format:
		// the time for today, then yesterday and the day before yesterday, then 3 to 6 days shown
		// with the day count, 7 to 13 days as within two weeks and 14 or more as the longest
		// range. Example: 5 days gives the in-a-week string filled with 5.
		String resultStr = "";
		if (null != modifiedDate) {
			// get the period of time of this modifiedDate to now
			SimpleDateFormat today = new SimpleDateFormat("H:mm");
			Long dateLong = Long.valueOf(modifiedDate);
			Date thatDay = new Date(dateLong);
			long beforeDays = getDaysUntilEndOfDay(thatDay);

			if(0l >= beforeDays){ // within one day 
				resultStr = context.getString(R.string.chat_status_offline,today.format(thatDay));
			}else if(1l == beforeDays){ // from yesterday of today
				resultStr = context.getString(R.string.chat_status_offline,context.getResources().getString(R.string.yesterday));
			}else if(2l == beforeDays){ // from day before yesterday of today
				resultStr = context.getString(R.string.chat_status_offline,context.getResources().getString(R.string.the_day_befor_yesterday));
			}else if(7L > beforeDays){ // in a week
				resultStr = context.getString(R.string.chat_status_offline,context.getResources().getString(R.string.chat_status_offline_in_a_week,Long.valueOf(beforeDays)));
			}else if(14L > beforeDays){ // in two weeks
				resultStr = context.getString(R.string.chat_status_offline,context.getString(R.string.chat_status_offline_in_two_week));
			}else if(14L <= beforeDays){ // two weeks or more
				resultStr = context.getString(R.string.chat_status_offline,context.getString(R.string.chat_status_offline_in_a_month));
			}
		}
		return resultStr;
	}


	// 加载图片，失败时返回null
	private static Bitmap loadBitmapSafely(String
			rootPath) {
		// Like loadScaledBitmap without any scaling: the bounds are checked first, then the
		// full-size image is decoded in RGB_565. An empty path, an unreadable file or running out
		// of memory gives null.
		BitmapFactory.Options mOptions = null;
		Bitmap bitmap = null;
		if (!TextUtils.isEmpty(rootPath)) {
			mOptions = new BitmapFactory.Options();
			mOptions.inSampleSize = 1;
			mOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(rootPath, mOptions);
			if (mOptions.mCancel || mOptions.outWidth == -1
					|| mOptions.outHeight == -1) {
				return null;
			}
			mOptions.inJustDecodeBounds = false;
			mOptions.inDither = false;
			mOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			InputStream inStream = null;
			try {
				inStream = new FileInputStream(rootPath);
				bitmap = BitmapFactory.decodeStream(inStream, null, mOptions);
				if (bitmap == null)
					return bitmap;
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				try {
					if (inStream != null) {
						inStream.close();
						inStream = null;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	/**
	 * 根据用户名和会话id获取缓存文件路径，不存在时返回空字符串
	 * 
	 * @param userName
	 * @param sessionId
	 * @return
	 */
	public final static String getCachedAvatarPath(String userName,
			String sessionId) {
		// The file name is at most nine characters of userName followed by at most nine of
		// sessionId, plus ".jpg", in the map folder. Example: user "abcdefghijk" and session "12"
		// give "abcdefghi12.jpg". Neither argument may be null.
		String streamName = "";
		if (userName.length() > 9) {
			streamName += userName.substring(0, 9);
		} else {
			streamName += userName;
		}
		if (sessionId.length() > 9) {
			streamName += sessionId.substring(0, 9);
		} else {
			streamName += sessionId;
		}
		File tmpFile = new File(AppConstants.mapDir + "/" + streamName + ".jpg");
		if (tmpFile.exists()) {
			return (AppConstants.mapDir + "/" + streamName + ".jpg");
		} else {
			return "";
		}
	}

	/**
	 * 添加Hotalk消息的Session列表
	 * 
	 * @param mi
	 * @param mContext
	 */
	public final static void saveMessageRecord(Object mi, Context mContext) {
		// Records a message in the list it belongs to: an OutboxMessage updates or adds a session
		// in ConversationManager keyed by ident, and a MessageItem with a sender updates or adds a
		// chat in ChatListManager keyed by sender. New unread messages raise the stored counter
		// and the matching global unread count.
		if (null == mi || null == mContext) {
			Logger.log(TAG, "error. the params mi or mContext is null "
					+ "in calling changeChatMessageList.");
			return;
		}

		if (mi instanceof OutboxMessage) {
			OutboxMessage sms = (OutboxMessage) mi;
			SessionItem sessionItem = new SessionItem();
			sessionItem.name = sms.ident;
			sessionItem.age = sms.msgType;
			sessionItem.version = sms.mode;
			String strContent = "";
			if (mi instanceof OutboxMessage) {
				// Same kind-to-summary mapping as getMessageTypeText, with sid as the text.
				switch (sessionItem.version) {
				case 1:
				case 13:
					strContent = ((OutboxMessage) mi).sid;
					break;
				case 2:
					strContent = "2";
					break;
				case 3:
					strContent = "3";
					break;
				case 4:
					strContent = "4";
					break;
				case 5:
					strContent = "5";
					break;
				case 6:
					strContent = ((OutboxMessage) mi).sid;
					break;
				case 9:
					strContent = "9";
					break;
				default:
					break;
				}
			} // end if
			sessionItem.email = strContent;
			sessionItem.rating = sms.channel;
			// The message time goes into phone as a decimal string; the ordering test below parses
			// it back.
			sessionItem.phone = String.valueOf(sms.createdAt);
			SessionItem insertOrUpdateSessionItem = ConversationManager
			.getInstance(mContext).findItem(sessionItem.name);

			if (insertOrUpdateSessionItem != null) {
				sessionItem.nick = insertOrUpdateSessionItem.nick;
				// An incoming unread message (msgType 0 and rating 0) sets score to the stored
				// value plus one and raises the group unread counter. A kind-6 message keeps the
				// stored score; any other message leaves score at the new item's default.
				if (sms.msgType == 0 && sessionItem.rating == 0) {
					sessionItem.score = insertOrUpdateSessionItem.score + 1;
					bumpUnreadCountForSolnora(insertOrUpdateSessionItem);
				} else if (6 == sms.mode) {
					sessionItem.score = insertOrUpdateSessionItem.score;
				}
				sessionItem.topFlag = insertOrUpdateSessionItem.topFlag;
				sessionItem.displayFlag = insertOrUpdateSessionItem.displayFlag;
				sessionItem.scope = insertOrUpdateSessionItem.scope;
				sessionItem.syncState = insertOrUpdateSessionItem.syncState;
				sessionItem.note = insertOrUpdateSessionItem.note;

				// True when the new message is older than the stored one. The stored item is then
				// kept, taking only the new score, and its summary fields are overwritten only
				// when sms.refreshSummary is set; otherwise the new item, with the copied flags,
				// replaces it.
				boolean needReorder = Double
				.valueOf(sessionItem.phone) < Double
				.valueOf(insertOrUpdateSessionItem.phone);

				if (needReorder) {
					insertOrUpdateSessionItem.score = sessionItem.score;
					if (sms.refreshSummary) {
						insertOrUpdateSessionItem.phone = sessionItem.phone;
						insertOrUpdateSessionItem.rating = sessionItem.rating;
						insertOrUpdateSessionItem.version = sessionItem.version;
						insertOrUpdateSessionItem.age = sessionItem.age;
						insertOrUpdateSessionItem.email = sessionItem.email;
					}
					ConversationManager.getInstance(mContext).update(
							insertOrUpdateSessionItem);

				} else {
					ConversationManager.getInstance(mContext).update(
							sessionItem);
				}
			} else {
				// A session not yet listed starts visible, with score 1 when the message is
				// incoming and unread.
				if (sms.msgType == 0 && sessionItem.rating == 0) {
					sessionItem.score = 1;
					bumpUnreadCountForSolnora(sessionItem);
				}
				sessionItem.displayFlag = 1;
				ConversationManager.getInstance(mContext).add(sessionItem);
			}// end if
		} else if (mi instanceof MessageItem) {
			if (((MessageItem) mi).sender == null)
				return;
			else {
				MessageItem messageItem = (MessageItem) mi;
				ContactItem contactItem = new ContactItem();
				contactItem.name = messageItem.sender;
				contactItem.sortOrder = 1;
				contactItem.boxType = messageItem.type;
				contactItem.weight = messageItem.protocol;
				contactItem.status = messageItem.subtype;
				contactItem.avatarUrl = getMessageTypeText(contactItem, mi);
				contactItem.signature = String.valueOf(messageItem.dateMillis);
				// check whether the chat list already has this address
				ContactItem sameAddressChat = ChatListManager.getInstance(
						mContext).getChatByAddress(messageItem.sender);
				if (sameAddressChat != null) {
					contactItem.pinyin = sameAddressChat.pinyin;
					contactItem.remark = sameAddressChat.remark;
					// Unread is raised only for an incoming unread message (type and subtype 0)
					// whose chat is not the one open now, matched on GlobalState.currentChat.peer
					// or GlobalState.currentChatId.
					if (messageItem.type == 0 && messageItem.subtype == 0) {
						if(!((GlobalState.currentChat != null
								&& GlobalState.currentChat.peer != null && GlobalState.currentChat.peer.equals(sameAddressChat.name))
								|| (GlobalState.currentChatId != null && GlobalState.currentChatId
										.equals(sameAddressChat.name))))
						{

							contactItem.unread = sameAddressChat.unread + 1;
							bumpUnreadCount(sameAddressChat);
						}//end if
					}//end if
					double newTime = Double.valueOf(contactItem.signature);
					double oldTime = Double.valueOf(sameAddressChat.signature);
					// A message older than the stored entry does not replace its summary; only the
					// unread count is carried over to the stored entry.
					if (newTime < oldTime) {
						new ContactItem();
						sameAddressChat.unread = contactItem.unread;
						ChatListManager.getInstance(mContext).updateChat(
								sameAddressChat);
					} else {
						ChatListManager.getInstance(mContext).updateChat(
								contactItem);
					}
					// refresh chat list
					HandlerRegistry.sendEmpty(5, 8801);
				} else {
					// For a new chat the display name comes from the card store; a sender missing
					// there is added as a contact under a fixed domain instead and gets no display
					// name.
					String displayName = null;
					ContactSortKey csk = CardStore.getInstance(mContext)
					.findByNumber(messageItem.sender);
					if (null != csk) {
						displayName = getDisplayName(csk.name, csk.userName);
						contactItem.pinyin = displayName;
					} else {
						ContactManagerImpl.getInstance().addContact(
								messageItem.sender + "@" + "im.example");
					}					
					// A new incoming unread message starts the chat at one unread and, since
					// sortOrder is 1, bumps the chat counter through bumpUnreadCount.
					if (messageItem.type == 0 && contactItem.status == 0) {
						contactItem.unread = 1; // unread count is 1
						bumpUnreadCount(contactItem);
					}//end if

					ChatListManager.getInstance(mContext).addChat(contactItem);
				}
			}
		}
	}

	/**
	 * 更新当前会话Log的状态
	 * 
	 * @param peerId
	 * @param type
	 * @param status
	 */
	public final static void updateRecordStatus(final String peerId, int type,
			int status) {
		// The session's rating is set to status only when its last OutboxMessage code equals type,
		// which is passed as the identifier.
		if (CommonUtil.isMessageOwnedBy(peerId, type, 0)) {
			SessionItem sessionItem = ConversationManager.getInstance(
					GlobalState.context).findItem(peerId);
			sessionItem.rating = status;
			ConversationManager.getInstance(GlobalState.context).update(
					sessionItem);
		}
	}

	/**
	 * 根据当前账号，更新消息视图
	 * 
	 * @param peerId
	 * @param type
	 * @param status
	 */
	public final static void updateMessageStatus(final String peerId, int type,
			int status) {
		// Sets the chat status only when the last MessageItem's dbId for peerId equals type. The
		// context falls back from GlobalState.context to the XMPP manager's, though
		// isMessageOwnedBy itself always uses GlobalState.context.
		Context tempContext = null;
		if (null != GlobalState.context) {
			tempContext = GlobalState.context;
		} else if (XmppConnectionManager.getInstance() != null
				&& XmppConnectionManager.getInstance().getContext() != null) {
			tempContext = XmppConnectionManager.getInstance().getContext();
		}
		if (tempContext != null) {
			if (CommonUtil.isMessageOwnedBy(peerId, type, 1)) {
				ChatListManager.getInstance(tempContext).setChatStatus(peerId,
						status);
			} // end if
		} // end if
	}

	/**
	 * 判断是否安装了Hotalk应用
	 * 
	 * @param mContext
	 * @return
	 */
	public final static boolean isSolnoraInstalled(Context mContext) {

		// Returns true only when this app's own version name can be read and an installed
		// application has the fixed package name tested in the loop; the scan stops at the first
		// match.
		String version = null;
		PackageManager pm = mContext.getPackageManager();

		if (null == pm)
			return false;

		PackageInfo pinfo;
		try {
			pinfo = pm.getPackageInfo(mContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			pinfo = null;
		}
		if (pinfo != null)
			version = pinfo.versionName;

		Logger.log("jsmith","getVersionName() : " + version);

		if (null == version)
			return false;

		Iterator<ApplicationInfo> iterator = pm
		.getInstalledApplications(0).iterator();
		while (iterator.hasNext()) {
			ApplicationInfo applicationInfo = iterator.next();
			String packageName = applicationInfo.packageName;
			if (packageName.equals("com.huawei.hotalk")) {
				Logger.log(TAG, "exist app : " + packageName.equals("com.huawei.hotalk"));
				return true;
			}
		}

		return false;
	}

	/**
	 * 检测消息是否带有文本
	 * 
	 * @param mi
	 * @return
	 */
	public final static boolean hasMessageText(Object mi) {
		// True when any of three string fields is non-empty: target, label or subject for a
		// MessageItem, guid, address or body for an OutboxMessage. Other objects, null included,
		// give false.
		boolean hasMessageText = false;
		if (mi instanceof MessageItem) {
			MessageItem audio = (MessageItem) mi;
			if (!TextUtils.isEmpty(audio.target)
					|| !TextUtils.isEmpty(audio.label)
					|| !TextUtils.isEmpty(audio.subject)) {
				hasMessageText = true;
			}
		} else if (mi instanceof OutboxMessage) {
			OutboxMessage audio = (OutboxMessage) mi;
			if (!TextUtils.isEmpty(audio.guid)
					|| !TextUtils.isEmpty(audio.address)
					|| !TextUtils.isEmpty(audio.body)) {
				hasMessageText = true;
			}
		}
		return hasMessageText;
	}

	public final static String stripMobileNumber(
			Context context, final String sourceStr) {
		// Removes every match of the extract pattern and keeps the text between matches:
		// appendReplacement copies the text before each match and adds the empty replacement, and
		// appendTail copies the rest. Example: with a pattern matching "123", "a123b" becomes
		// "ab".
		Pattern mobileNumberExractPattern = Pattern.compile(context
				.getResources().getString(R.string.regex_mobilenumber_extract));

		Matcher matcher = mobileNumberExractPattern.matcher(sourceStr);
		StringBuffer tmp = new StringBuffer();
		while (matcher.find()) {
			matcher.appendReplacement(tmp, "");
		}
		matcher.appendTail(tmp);
		return tmp.toString();
	}

	// 查询群成员，返回以逗号分隔的成员id
	public final static String joinIds(String sids) {
		// Joins the user ids of the group's members with commas, e.g. members u1, u2 and u3 give
		// "u1,u2,u3" with no trailing comma. Null or empty sids and groups without members give
		// "".
		StringBuffer ids = new StringBuffer();
		if (sids != null && sids.length() > 0) {
			GroupDao groupDao = new GroupDao(
					GlobalState.context);
			ArrayList avatarMemberList = groupDao
			.queryMembers(sids);
			if (avatarMemberList == null
					|| avatarMemberList.size() == 0) {
				return ids.toString();
			} else {
				for (int i = 0, len = avatarMemberList.size(); i < len; i++) {
					AvatarInfo avatarInfo = (AvatarInfo) avatarMemberList.get(i);
					ids.append(avatarInfo.userId);
					if (i != len - 1)
						ids.append(",");
				}
			}
		}
		return ids.toString();
	}



	// 读取联系人信息,获取联系人的displayName
	public final static String getDisplayName(String nickName, String userName) {
		// Name priority: the local contact's name for userName, then nickName, then the profile's
		// nick name, then its phone number formatted, and finally the unknown string. All lookups
		// use GlobalState.context.
		String tmpName = nickName;
		ContactRecord record = LocalContactCache.getInstance(
				GlobalState.context).findContactBySolnoraId(userName);
		if (record != null && !TextUtils.isEmpty(record.name)) {
			tmpName = record.name;
		}
		if (TextUtils.isEmpty(tmpName)) {
			ProfileInfo profile = ContactInfoManager.getInstance(
					GlobalState.context).getContactByPhone(userName);
			if (profile == null) {
				tmpName = GlobalState.context.getResources().getString(
						R.string.unknown);
			} else {
				if (!TextUtils.isEmpty(profile.nickName)) {
					tmpName = profile.nickName;
				} else if (!TextUtils.isEmpty(profile.phone)) {
					tmpName = StringUtil.formatPhoneNumber(profile.phone);
				} else {
					tmpName = GlobalState.context.getResources().getString(
							R.string.unknown);
				}
			}
		}
		return tmpName;
	}

	/**
	 * Finishes every tracked activity. Keys of GlobalState.concurrentCache are activities; each is
	 * added to messageVector and finished unless already finishing, and the cache is cleared. Then
	 * every activity in messageVector, including those just added, gets the same check and the
	 * vector is emptied. Synchronized on the class, so two calls do not walk the collections at
	 * once.
	 */
	public static synchronized void finishAllActivities() {
		if(null != GlobalState.concurrentCache && GlobalState.concurrentCache.size()>0){
			for (Object item : GlobalState.concurrentCache.entrySet()) {
				Map.Entry entry = (Map.Entry) item;
				Object key = entry.getKey();
				if(null != key){
					Activity activity = (Activity) key;
					GlobalState.messageVector.add(activity);
					if(!activity.isFinishing()){
						activity.finish();
					}
				}
			}
			GlobalState.concurrentCache.clear();
		}
		if(null != GlobalState.messageVector){
			GlobalState.messageVector.size();
			for (Object activity : GlobalState.messageVector) {
				if(null != activity){
					Activity tmp = (Activity) activity;
					if(null != tmp && !tmp.isFinishing()){
						((Activity) activity).finish();
					}
				}
			}
			GlobalState.messageVector.clear();
		}

	}

	/**
	 * 比较版本大小，key字符串如1.00.0.0088<1.00.0.0089
	 * 
	 * @param version1
	 * @param version2
	 * @return 1 if version1 is lower than version2, else 0
	 */
	public static int compareVersion(String version1, String version2) {
		// Returns 1 only when version1 is lower, comparing dot-separated parts as integers so
		// leading zeros do not matter. Example: "1.00.0.0088" against "1.00.0.0089" reaches the
		// last part, 88 < 89, and gives 1; "1.2" against "1.2.1" is equal on the shared parts and
		// shorter, so also 1. A null version1 is lower than any non-empty version2, a null
		// version2 gives 0, and a part that is not a number ends the comparison with 0.
		boolean isLets = false;
		boolean isEquals = true;
		if (version1 == null) {
			if (version2 != null && version2.length() > 0)
				return 1;
			else
				return 0;
		}
		if (version2 == null) {
			if (version1 != null && version1.length() > 0)
				return 0;
			else
				return 0;
		}

		try {
			String[] tempString1 = version1.split("\\.");
			String[] tempString2 = version2.split("\\.");

			final int len1 = tempString1.length;
			final int len2 = tempString2.length;
			final int len = (len1 > len2 ? len2 : len1);
			for (int i = 0; i < len; i++) {
				if (Integer.valueOf((tempString1[i])).intValue() < Integer
						.valueOf(tempString2[i]).intValue()) {
					isLets = true;
					isEquals = false;
					break;
				} else if (Integer.valueOf((tempString1[i])).intValue() <= Integer
						.valueOf(tempString2[i]).intValue()) {
					isLets = false;
					isEquals = true;
				} else {
					isLets = false;
					isEquals = false;
					break;
				}
			}
			if (isEquals == true && len1 < len2) {
				return 1;
			}
		} catch (NullPointerException e) {
		} catch (PatternSyntaxException e) {
		} catch (NumberFormatException e) {
		}
		return isLets ? 1 : 0;
	}

	/**
	 * 若输入字符串不足5个字符或者输入为空，则返回原字符串，否则从后往前取最多5个数字字符
	 * 
	 * @param source
	 * @return
	 */
	public static String extractLastFiveDigits(String source) {
		// The digits are collected from the end backwards, so they come out reversed: "ab12345678"
		// reads 8, 7, 6, 5, 4 and gives "87654". A source with no digits or shorter than five
		// characters is returned as it is, and null gives null.
		String returnValue = null;
		final int NUM_TO_EXTRACT = 5;
		CharBuffer buffer = CharBuffer.allocate(NUM_TO_EXTRACT);
		if (source != null) {
			returnValue = source;
			int sourceLen = source.length();
			if (NUM_TO_EXTRACT <= sourceLen) {
				buffer.clear();
				buffer.mark();
				int charCounter = 0;
				int digitNumCounter = 0;
				char currentChar;
				for (charCounter = sourceLen - 1; charCounter >= 0; charCounter--) {
					currentChar = source.charAt(charCounter);
					if (Character.isDigit(currentChar)) {
						buffer.put(currentChar);
						digitNumCounter++;
						if (digitNumCounter == NUM_TO_EXTRACT) {
							break;
						} // end if
					}// end if
				} // end if
				// reset moves the position back to the mark at 0, so toString reads the buffer
				// from its start.
				buffer.reset();
				if (digitNumCounter > 0) {
					returnValue = buffer.toString();
				} // end if
			}// end if
		}// end if
		return returnValue;
	}

	/**
	 * Probes for the Google Maps add-on classes by name; false when that library is not on the
	 * device.
	 */
	public static boolean isGoogleMapsAvailable() {
		boolean isFoundMapActivity = false;
		try {
			Class.forName("com.google.android.maps.MapActivity");
			isFoundMapActivity = true;
		} catch (ClassNotFoundException e) {
			// As we expect, the Maps API is unavailable
		}
		return isFoundMapActivity;
	}

	/**
	 * Builds "serviceToken=<phoneNum>&DeviceType=...&DeviceID=...&appID=..." with the values
	 * inserted raw, not URL-encoded, and returns it Base64-encoded from the platform's
	 * default-charset bytes.
	 */
	public static String buildEncodedParams(String phoneNum) {
		String params = "";
		String number = "serviceToken=" + phoneNum;
		params += number;
		String DeviceType = "&DeviceType="
			+ DeviceInfo.DEFAULT_VALUE;
		params += DeviceType;
		String DeviceID = "&DeviceID=" + GlobalState.deviceId;
		params += DeviceID;
		String appID = "&appID=" + AppConstants.solnoraPackage;
		params += appID;
		return Base64.encodeBytes(params.getBytes());
	}

	/**
	 * Same class probe for the com.sydedex map SDK.
	 */
	public static boolean isSydedexAvailable() {
		boolean isFoundMapActivity = false;
		try {
			Class.forName("com.sydedex.mapapi.MapActivity");
			isFoundMapActivity = true;
		} catch (ClassNotFoundException e) {
			// As we expect, the Sydedex API is unavailable
		}
		return isFoundMapActivity;
	}

	// //////////////////// 数据加密 /////////////////////////////
	public final static String encrypt(String text)
	throws InvalidAlgorithmParameterException,
	InvalidKeyException, NoSuchAlgorithmException,
	InvalidKeySpecException, BadPaddingException,
	IllegalBlockSizeException, NoSuchPaddingException {
		// Null or empty text gives ""; otherwise the default-charset bytes are encrypted with
		// TripleDesCipher and turned into a string by StringUtil.encodeToString.
		String secretKey = "";
		if (!TextUtils.isEmpty(text)) {
			byte[] buffer = text.getBytes();
			TripleDesCipher des = new TripleDesCipher();
			buffer = des.encrypt(buffer);
			secretKey = StringUtil.encodeToString(buffer);
		}
		return secretKey;
	}

	// //////////////////// 数据解密 /////////////////////////////
	public final static String decrypt(String text)
	throws InvalidAlgorithmParameterException,
	InvalidKeyException, NoSuchAlgorithmException,
	InvalidKeySpecException, BadPaddingException,
	IllegalBlockSizeException, NoSuchPaddingException {
		// Mirror of encrypt: the string is turned into bytes by StringUtil.decodeToBytes,
		// decrypted and read with the default charset; null or empty text gives "".
		String originText = "";
		if (!TextUtils.isEmpty(text)) {
			byte[] buffer = StringUtil.decodeToBytes(text);
			TripleDesCipher des = new TripleDesCipher();
			buffer = des.decrypt(buffer);
			originText = new String(buffer);
		}

		return originText;
	}

	/** Runs the command given as an argument list, so no argument is split at its spaces. */
	public static boolean execCommand(String[] command) {
		// Waits for the process to end and returns true whatever its exit status; only an
		// exception from starting or waiting gives false. The process is destroyed in finally on
		// both paths.
		Process proc = null;
		try {
			proc = Runtime.getRuntime().exec(command);
			proc.waitFor();
		} catch (Exception e) {
			return false;
		} finally {
			try {
				proc.destroy();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Scales the picture file at path down to targetSize and writes it back as a JPEG at quality
	 * 50. A missing or undecodable file is left as it is.
	 */
	public final static void resizeImageFile(String path, int targetSize)
			throws IOException {
		if (null == path || path.length() == 0 || !new File(path).exists()) {
			return;
		}
		// Unlike recompressFile, the original is not deleted first; opening the stream truncates
		// it, and an undecodable image returns before that, leaving the file intact.
		Bitmap bitmap = loadScaledBitmap(path, targetSize);
		if (bitmap == null) {
			return;
		}
		FileOutputStream outputStream = new FileOutputStream(path);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
			outputStream.flush();
		} finally {
			outputStream.close();
		}
	}

	/**
	 * Key under which a phone number is kept in the local phone maps: the number without
	 * separators and country code, so that differently written numbers meet.
	 */
	public final static String toPhoneKey(String number) {
		return StringUtil.comparablePhone(number);
	}

	/**
	 * Drops the notification of a message that has been read: by the sender's solnora id
	 * first, and by the phone number only when that removed nothing.
	 */
	public final static void updateMessageNotification(MessageItem mi, Context context) {
		if (null == mi || null == context) {
			return;
		}
		RemindMessageManager manager = RemindMessageManager.getInstance(context);
		boolean cancelled = false;
		if (!TextUtils.isEmpty(mi.sender)) {
			// The third argument is 0 for the sender lookup and 1 for the owner lookup; only a
			// false result from this first call leads to the second.
			cancelled = manager.cancelMessages(0, mi.sender, 0, true);
		}
		if (!cancelled && !TextUtils.isEmpty(mi.owner)) {
			manager.cancelMessages(0, mi.owner, 1, true);
		}
	}

	/**
	 * Whether the message's media can be opened from a stored uri or fetched from the file server.
	 */
	public final static boolean hasMessageUri(MessageItem mi) {
		// hasMessageText also counts, so a message with target, label or subject set passes even
		// with both uri fields empty.
		return null != mi && (!TextUtils.isEmpty(mi.uriText) || !TextUtils.isEmpty(mi.uri) || hasMessageText(mi));
	}

	/**
	 * Media kept on the solnora file server rather than on the netdisk: such a message has no
	 * netdisk file id.
	 */
	public final static boolean isFileServerMedia(OutboxMessage mi) {
		return null != mi && TextUtils.isEmpty(mi.dbankFileId);
	}

	/**
	 * Same test for a received or sent message: a received one (MessageItem) keeps the netdisk
	 * id in target.
	 */
	public final static boolean isSolnoraDownload(Object message) {
		// Anything else, null included, gives false.
		if (message instanceof MessageItem) {
			return TextUtils.isEmpty(((MessageItem) message).target);
		}
		if (message instanceof OutboxMessage) {
			return isFileServerMedia((OutboxMessage) message);
		}
		return false;
	}
}
