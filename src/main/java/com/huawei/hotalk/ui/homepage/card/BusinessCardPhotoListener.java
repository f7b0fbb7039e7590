/*
 * Choice list for the card photo. Item 0 launches the camera and item 1 opens a gallery chooser.
 * Both need a network connection, and the dialog is dismissed in every case.
 */
package com.huawei.hotalk.ui.homepage.card;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.lorvitro.android.util.log.Logger;
import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;

import java.io.File;

final class BusinessCardPhotoListener implements android.content.DialogInterface.OnClickListener {

	private BusinessCardClickListener owner;

	BusinessCardPhotoListener(BusinessCardClickListener owner) {
		this.owner = owner;
	}

	public final void onClick(DialogInterface dialog, int which) {
		if (GlobalState.networkConnected) {
			// The camera writes to a new file under /solnora/head/ on external storage, named with
			// the current milliseconds. Only the relative name is kept in photoFileName, and the
			// result returns with request code 10001.
			if (which == 0) {
				Intent intent = new Intent(
						"android.media.action.IMAGE_CAPTURE");
				owner.activity.photoFileName = "/solnora/head/"
						+ System.currentTimeMillis() + ".jpg";
				Logger.log("BusinessCardActivity", "pathc:"
						+ owner.activity.photoFileName);
				// "output" is the MediaStore.EXTRA_OUTPUT key, which tells the camera app where to
				// save the full-size image.
				intent.putExtra(
						"output",
						Uri.fromFile(new File(Environment
								.getExternalStorageDirectory(),
								owner.activity.photoFileName)));
				owner.activity.startActivityForResult(intent,
						10001);
			} else if (which == 1) {
				// For the gallery, the absolute target path is stored in photoFile before the
				// chooser opens, and the result returns with request code 10003.
				String filename = new File(Environment
						.getExternalStorageDirectory(), "/solnora/head/"
						+ System.currentTimeMillis() + ".jpg").getAbsolutePath();
				owner.activity.photoFile = new File(filename);
				Intent intent = BusinessCardActivity.buildPickIntent(owner.activity);
				owner.activity
						.startActivityForResult(
								Intent.createChooser(intent, owner.activity
										.getResources().getString(
												R.string.business_choose_pic)),
								10003);
			}
		} else {
			Toast.makeText(
					owner.activity,
					owner.activity.getResources()
							.getString(R.string.internet_tag),
					android.widget.Toast.LENGTH_SHORT).show();
		}
		// Dismissed on every path, including the offline toast and an item index other than 0 or
		// 1.
		dialog.dismiss();
	}

}
