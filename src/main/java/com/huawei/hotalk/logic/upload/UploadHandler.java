/*
 * Relays media upload results to another handler and attaches the upload target as the message
 * object; messages are handled on the looper given to the constructor. On success (10013) the
 * media id from msg.obj is first written into the target: into subject for a MessageItem, into
 * body for an OutboxMessage. Each listed failure code is logged and forwarded with the same what
 * value, and any other code is dropped.
 */
package com.huawei.hotalk.logic.upload;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.model.OutboxMessage;

/**
* @Description: Handler for upload media results, forwards them with the upload target
* 
 */

public final class UploadHandler extends Handler
{

	/**
	 * Receives every forwarded result.
	 */
	private Handler hHandler;
	/**
	 * Sent back as obj with each result; only a MessageItem or an OutboxMessage gets the media id
	 * written into it.
	 */
	private Object target = null;
	
	public UploadHandler(Object target, Handler handler, Looper looper) 
	{
		super(looper);
		hHandler = handler;
		this.target = target;
	}

	@Override
	public final void handleMessage(Message msg)
	{
		switch(msg.what)
		{
		case 10013: // media id received
			// msg.obj must be non-null; MediaUploadRequest.onData puts the mid string there.
			String mediaId = msg.obj.toString();
			if ( target instanceof MessageItem)
			{
				((MessageItem)target).subject = mediaId;
			}
			else if ( target instanceof OutboxMessage )
			{
				((OutboxMessage)target).body = mediaId;
			}
			Logger.info("SolnoraUploadHandler", "----upload file suceessd, mediaId return " + mediaId);
			// The target is forwarded, not the id, so the receiver reads the id from the updated
			// target.
			hHandler.sendMessage( hHandler.obtainMessage(10013, target));
			break;
		case 111111:
			Logger.error("SolnoraUploadHandler", "upload file fail, ERROR_SOLNORA_MCODE_INVALID, need get mcode once again");
			hHandler.sendMessage( hHandler.obtainMessage(111111, target));
			break;
		case 111112:
			Logger.error("SolnoraUploadHandler", "upload file failed, ERROR_SOLNORA_MCODE_IP_INVALID");
			hHandler.sendMessage( hHandler.obtainMessage(111112, target));
			break;
		case 111113:
			Logger.error("SolnoraUploadHandler", "upload file failed, ERROR_SOLNORA_MCODE_USERID_INVALID");
			hHandler.sendMessage( hHandler.obtainMessage(111113, target));
			break;
		case 111116:
			Logger.error("SolnoraUploadHandler", "upload file failed, ERROR_SOLNORA_UPLOAD_FILE_INVALID");
			hHandler.sendMessage( hHandler.obtainMessage(111116, target));
			break;
		case 111117:
			Logger.error("SolnoraUploadHandler", "upload file failed, ERROR_SOLNORA_UPLOAD_FILE_TOO_LARGE");
			hHandler.sendMessage( hHandler.obtainMessage(111117, target));
			break;
		case 111118:
			Logger.error("SolnoraUploadHandler", "upload file failed, ERROR_UNKNOW");
			hHandler.sendMessage( hHandler.obtainMessage(111118, target));
			break;
		case 500:
			Logger.error("SolnoraUploadHandler", "upload file failed, NETWORK_ERROR");
			hHandler.sendMessage( hHandler.obtainMessage(500, target));
			break;
		case 520:
			Logger.error("SolnoraUploadHandler", "upload file failed, NETWORK_TIMEOUT_ERROR");
			hHandler.sendMessage( hHandler.obtainMessage(520, target));
			break;
		case 1001:
			Logger.error("SolnoraUploadHandler", "upload file failed, ERROR_SERVER");
			hHandler.sendMessage( hHandler.obtainMessage(1001, target));
			break;
		case 1002:
			Logger.error("SolnoraUploadHandler", "upload file failed, ERROR_REQUEST_PARAM");
			hHandler.sendMessage( hHandler.obtainMessage(1002, target));
			break;
		// Unlisted codes are not forwarded.
		default:
			break;
		}
	}
}
