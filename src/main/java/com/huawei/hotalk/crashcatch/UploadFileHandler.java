/*
 * Handles the two steps of a file-report upload. Message 10010 carries a JSON string whose upload
 * fields are copied into uploadInfo. Message 10086 carries the resulting URL; a DeliverFile packet
 * with one FILE item built from those fields is then sent over the XMPP connection. 10010 must be
 * handled first, or the packet carries null fields.
 */
package com.huawei.hotalk.crashcatch;

import android.os.Handler;
import android.os.Message;

import com.lorvitro.android.core.ExtraJson;
import com.lorvitro.android.core.NetException;
import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.logic.model.FileUploadInfo;
import com.huawei.hotalk.settings.XmppConnectionManager;
import com.welvelix.org.jivesoftware.smack.packet.DeliverFile;

import java.io.File;

public final class UploadFileHandler extends Handler {
	/**
	 * Shared by both message cases: 10010 fills it and 10086 reads it.
	 */
	private FileUploadInfo uploadInfo = null;
	private String filePath = null;
	public UploadFileHandler() {
		uploadInfo = new FileUploadInfo();
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 10010:
			try {
				ExtraJson result1 = new ExtraJson(msg.obj.toString());

				uploadInfo.tstr = result1.getString("nsp_tstr");
				uploadInfo.secret = result1.getString("secret");
				uploadInfo.key = result1.getString("nsp_key");

				uploadInfo.fileName = result1.getString("nsp_filename");
				uploadInfo.fileSize = result1.getString("nsp_fsize");

				uploadInfo.fileId = result1.getString("nsp_fid");
				
			} catch (NetException e) {
				// Fields assigned before the exception keep their new values.
				Logger.log("file auth ：", "file auth  error：");
				break;
			}
			break;
		case 10086:
			uploadInfo.url = msg.obj.toString();
			uploadInfo.sid = GlobalState.nspSid;

			try {
				Logger.log("upFile.nsp_ts", " " + uploadInfo.tstr);
				// The key and sid are masked in the log; the other fields are printed.
				Logger.log("upFile.nsp_key", " ***");
				Logger.log("upFile.nsp_filename1", " " + uploadInfo.fileName);
				Logger.log("upFile.fid", " " + uploadInfo.fileId);
				Logger.log("upFile.url", " " + uploadInfo.url);
				Logger.log("upFile.nsp_fsize", " " + uploadInfo.fileSize);
				Logger.log("upFile.nsp_sid", " ***");

				DeliverFile df = new DeliverFile();
				df.setTo("report_id@im.example");
				df.setReceivers("report_id");

				df.addFileItem(new DeliverFile.FileItem(uploadInfo.fileName,
						uploadInfo.fileId, "FILE", uploadInfo.url,
						uploadInfo.fileSize));

				df.setNsp_sid(uploadInfo.sid);
				
				XmppConnectionManager.getInstance().sendPacket(df);

			} catch (Exception e) {
				// A send failure is only logged; the file cleanup below runs either way.
				e.printStackTrace();
			}
			if(filePath!=null){
				File file=new File(filePath);
				if(file.exists()){
					file.delete();
				}
			}
		

			break;
		default:
			break;
		}
	}

}
