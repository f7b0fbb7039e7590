/*
 * Runs the business card activity's save lifecycle on the handler's thread. Message 5 carries a
 * new avatar bitmap and starts an upload. Message 100 is the timeout that every save timer task
 * posts. Messages 10005, 10023 and 10026 reload the card, report a failed update, and persist a
 * successful one. Every path that starts a save first cancels and replaces activity.saveTask, so a
 * single timer is live per request.
 */
package com.huawei.hotalk.ui.homepage.card;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.iflayer.roster.VCardWrapper;
import com.huawei.hotalk.iflayer.contact.ContactManagerImpl;
import com.huawei.hotalk.logic.avatar.AvatarCache;
import com.huawei.hotalk.logic.pinyin.ContactInfoManager;
import com.huawei.hotalk.util.StringUtil;

final class BusinessCardHandler extends Handler {
	final BusinessCardActivity activity;

	BusinessCardHandler(BusinessCardActivity businesscardactivity) {
		this.activity = businesscardactivity;
	}

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		// The bitmap becomes the card's encoded photoData, and the digest of that string becomes
		// card.photo, the identifier sent in the vCard.
		case 5: { // 新头像：上传到服务器
			activity.showProgress();
			if (activity.saveTask != null) {
				activity.saveTask.cancel();
			}
			activity.saveTask = new BusinessCardSaveTimeoutTask(this);
			GlobalState.timer.schedule(activity.saveTask, GlobalState.requestTimeout);
			Bitmap bitmap = (Bitmap) msg.obj;
			activity.card.photoData = StringUtil.encodeBitmap(bitmap);
			activity.card.photo = StringUtil.digest(activity.card.photoData);
			// The avatar bytes are read from the file at activity.photoFile, not from the bitmap
			// in the message.
			byte[] bytes = BusinessCardActivity.readFileBytes(activity.photoFile.getAbsolutePath());
			VCardWrapper vCardWrapper = new VCardWrapper();
			vCardWrapper.setFrom(GlobalState.jid);
			vCardWrapper.setPhoto(activity.card.photo);
			vCardWrapper.setVersion(GlobalState.selfProfile.version);
			vCardWrapper.setJabberId(GlobalState.solnoraId);
			// If the file yields null or zero bytes, nothing is sent. The progress circle then
			// stays until the timeout posts 100.
			if (bytes != null && bytes.length > 0) {
				vCardWrapper.setAvatar(bytes);
				GlobalState.vcardUpdating = true;
				ContactManagerImpl.getInstance().updateVCard(vCardWrapper);
			}
			break;
		}
		// Cancels the timer, closes the progress dialog and reloads the card from config, so
		// unsaved local edits to activity.card are replaced by the stored values.
		case 100: // 超时
			if (activity.saveTask != null) {
				activity.saveTask.cancel();
			}
			activity.dismissUploadDialog();
			activity.loadCardFromConfig();
			activity.showToast(R.string.card_find_time_remind);
			break;
		case 10005:
			activity.loadCardFromConfig();
			activity.refreshCardView();
			break;
		// On failure the view is refreshed without reloading from config.
		case 10023:
			Toast.makeText(activity, R.string.card_update_lost,
					Toast.LENGTH_SHORT).show();// 信息更新失败
			activity.dismissUploadDialog();
			activity.refreshCardView();
			break;
		// On success the card is written to config first, then the view is refreshed. The profile
		// is saved to ContactInfoManager, its avatar is cached, and HandlerRegistry.dispatch(10,
		// 4) notifies other screens.
		case 10026: { // 修改名片成功
			activity.saveCardToConfig();
			activity.dismissUploadDialog();
			activity.refreshCardView();
			ContactInfoManager.getInstance(activity).saveCard(GlobalState.selfProfile);
			AvatarCache.getInstance(activity.appContext).cacheAvatar(GlobalState.selfProfile);
			HandlerRegistry.dispatch(10, 4);
			break;
		}
		default:
			break;
		}
	}
}
