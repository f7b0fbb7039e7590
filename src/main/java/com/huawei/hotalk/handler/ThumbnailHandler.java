/*
 * Saves a map thumbnail for a location message and announces it. The constructor reads a
 * "position" of the form x,y from the JSON in MessageItem.text or OutboxMessage.sid. On message
 * 1021, the Bitmap in obj is written as a JPEG under AppConstants.mapDir and its path is stored on
 * the source. The source then goes to ChatManager, and message 138 goes to registry key 2 or 3.
 * Without a position or a view, nothing is saved.
 */
package com.huawei.hotalk.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.lorvitro.android.core.ExtraJson;
import com.lorvitro.android.core.NetException;
import com.solnora.R;
import com.huawei.hotalk.config.AppConstants;
import com.huawei.hotalk.logic.broadcast.ChatManager;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.model.OutboxMessage;
import com.huawei.hotalk.util.CommonUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ThumbnailHandler extends Handler {
	private Object source = null;
	private Context context = null;
	private String positionX = null;
	private String positionY = null;
	private View imageView = null;
	
	public ThumbnailHandler(View imageView, Object source, Context context) {
		this.source = source;
		this.context = context;
		
		if (source instanceof MessageItem && ((MessageItem)source).text != null) {
			try {
				ExtraJson text = new ExtraJson(((MessageItem)source).text);
				String position = text.getString("position");
				
				if (position != null) {
					// Splits at the first comma: "39.9042,116.4074" gives X "39.9042" and Y
					// "116.4074". A position without a comma throws
					// StringIndexOutOfBoundsException, which is not caught here.
					positionX = position.substring(0, position.indexOf(","));
					positionY = position.substring(position.indexOf(",") + 1);
				}
			} catch (NetException e) {
					e.printStackTrace();
			}
		} else if (source instanceof OutboxMessage && ((OutboxMessage)source).sid != null) {
			try {
				ExtraJson text = new ExtraJson(((OutboxMessage)source).sid);
				
				// Unlike the MessageItem branch, this one checks for a missing or null position
				// before reading it.
				if (text.has("position") && !text.isNull("position")) {
					String position = text.getString("position");
					
					if (position != null) {
						positionX = position.substring(0, position.indexOf(","));
						positionY = position.substring(position.indexOf(",") + 1);
					}
				}
			} catch (NetException e) {
				e.printStackTrace();
			}
		}
		
		this.imageView = imageView;
	}
	
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		
		switch(msg.what) {
		case 1021:
			try {
			Bitmap thumbnailBitmap = (Bitmap)msg.obj;
			
	    	if (imageView != null && positionX != null && positionY != null) {
	    		
	    		String imageName = "";
	    		
	    		// Each coordinate is cut to 9 characters and the two are joined with no separator:
	    		// "39.9042118" and "116.407401" give 39.904211116.40740.jpg.
	    		if (positionX.length() > 9) {
	    			imageName += positionX.substring(0, 9);
	    		} else {
	    			imageName += positionX;
	    		}
	    		
	    		if (positionY.length() > 9) {
	    			imageName += positionY.substring(0, 9);
	    		} else {
	    			imageName += positionY;
	    		}
	    		
				String fileNameFull = AppConstants.mapDir + "/" + imageName + ".jpg";
				
                //save the target bitmap.
	    		try {
					CommonUtil.createDirectory(AppConstants.mapDir);
	    			
					// A name that resolves outside mapDir, for example through .. in the position
					// text, is refused as FileNotFoundException, and nothing is written.
					if (!isInsideDirectory(new File(AppConstants.mapDir), new File(fileNameFull))) {
						throw new FileNotFoundException(fileNameFull);
					}
					
					FileOutputStream fileOutputStream = new FileOutputStream(fileNameFull);

					thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 100,
							fileOutputStream);

					fileOutputStream.flush();
					fileOutputStream.close();
					
					// The saved path is set on the source before it is handed on, so the handler
					// receiving 138 sees it. HandlerRegistry drops the message when no handler is
					// registered under the key.
					if (source instanceof MessageItem) { 
						((MessageItem)source).peer = fileNameFull;
						
						ChatManager.getInstance(context).deleteMessage((MessageItem)source);
						
						Message message = new Message();
					    message.what = 138;
					    message.obj = (MessageItem)source;
					    
					    HandlerRegistry.dispatch(2, message);
					} else if (source instanceof OutboxMessage) {
						((OutboxMessage)source).ext = fileNameFull;
						
						ChatManager.getInstance(context).deleteConversation((OutboxMessage)source);
						
						Message message = new Message();
					    message.what = 138;
					    message.obj = (OutboxMessage)source;
					    
					    HandlerRegistry.dispatch(3, message);
					}
					
				} catch (FileNotFoundException e) {				
					e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

			}
			} catch (OutOfMemoryError e) {
				Toast.makeText(context, context.getResources().getString(R.string.outofmemory), Toast.LENGTH_SHORT).show();
			}

			break;	
		}
	}
	
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		// The trailing separator stops a sibling such as /data/maps2/a.jpg from matching the base
		// /data/maps. getCanonicalPath resolves .. and links, and may throw IOException, which the
		// caller catches.
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
}
