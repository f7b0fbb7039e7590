/*
 * Relays upload progress for one chat message to a second Handler, running on the Looper passed
 * in. 10010 copies the JSON upload fields into info. 10086 turns those fields and the returned URL
 * into a FILE attachment on the target, which is a MessageItem or an OutboxMessage, and then
 * forwards 10086. Codes 104, 107, 500, 520, 1001 and 1002 are forwarded unchanged, and each
 * forwarded message carries target as obj.
 */
package com.huawei.hotalk.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorvitro.android.core.ExtraJson;
import com.lorvitro.android.core.NetException;
import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.logic.model.DbankFileInfo;
import com.huawei.hotalk.logic.model.FileUploadInfo;
import com.huawei.hotalk.logic.model.MessageItem;
import com.huawei.hotalk.logic.model.OutboxMessage;

import java.util.ArrayList;

public final class FileUploadHandler extends Handler {
	private Handler sh = null;
	private FileUploadInfo info = null;
	private Object target = null;

	public FileUploadHandler(Object target, Handler sh, Looper mainLooper) {
		super(mainLooper);
		this.info = new FileUploadInfo();
		this.sh = sh;
		this.target = target;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 10010:

			try {
				ExtraJson result1 = new ExtraJson(msg.obj.toString());

				info.tstr = result1.getString("nsp_tstr");
				info.secret = result1.getString("secret");
				info.key = result1.getString("nsp_key");

				info.fileName = result1.getString("nsp_filename");
				info.fileSize = result1.getString("nsp_fsize");

				info.fileId = result1.getString("nsp_fid");

				// Both branches break, so 10010 never falls through into 10086.
				break;
			} catch (NetException e) {

				Logger.log("upFile", "File auth error：" + e.toString());
				break;
			}
		case 10086:
			Logger.log("upFile", "~~~~~~~~~~~~~~~~~~~~Receive from dbank is FusionCode.UPLOAD_FILE_RESULT~~~~~~~~~~~~~~~~~~~~~~~~~~");
			info.url = msg.obj.toString(); // 返回的下载地址
			info.sid = GlobalState.nspSid;

			// A target of any other type gets no attachment, but 10086 is still forwarded.
			if (target instanceof MessageItem) {
				MessageItem item = (MessageItem) target;
	     		DbankFileInfo fileItem = new DbankFileInfo();

	     		fileItem.md5 = info.fileId;
	     		fileItem.fileName = info.fileName;
	     		fileItem.kind = "FILE";
	     		fileItem.url = info.url;
	     		// Integer.valueOf turns a size such as "2048" into 2048; a null or non-numeric
	     		// size throws NumberFormatException, which is not caught here.
	     		fileItem.fileSize = Integer.valueOf(info.fileSize).intValue();
	     		
	     		// The attachment list is created on first use and then appended to, so repeated
	     		// uploads for the same item add more entries.
	     		if (item.attachments == null)
	     			item.attachments = new ArrayList();
	     		item.attachments.add(fileItem);
			} else if (target instanceof OutboxMessage) {
				OutboxMessage item = (OutboxMessage) target;
	     		DbankFileInfo fileItem = new DbankFileInfo();

	     		fileItem.md5 = info.fileId;
	     		fileItem.fileName = info.fileName;
	     		fileItem.kind = "FILE";
	     		fileItem.url = info.url;
	     		fileItem.fileSize = Integer.valueOf(info.fileSize).intValue();
	     		
	     		if (item.files == null)
	     			item.files = new ArrayList();
	     		item.files.add(fileItem);
			}

            this.sh.sendMessage(this.sh.obtainMessage(10086, target));


			break;

		// Pass-through codes keep their what value, and obj becomes target whatever the incoming
		// message carried.
		case 104:
			this.sh.sendMessage(this.sh.obtainMessage(104, target));
			break;
			
		case 107:
			this.sh.sendMessage(this.sh.obtainMessage(107, target));

			break;
			
		case 500:
			this.sh.sendMessage(this.sh.obtainMessage(500, target));
			break;

		case 520:
			this.sh.sendMessage(this.sh.obtainMessage(520, target));
			
			break;
			
		case 1001:
			this.sh.sendMessage(this.sh.obtainMessage(1001, target));
			
			break;

		case 1002:
			this.sh.sendMessage(this.sh.obtainMessage(1002, target));
			
			break;
			
		default:
			break;
		}
	}

}
