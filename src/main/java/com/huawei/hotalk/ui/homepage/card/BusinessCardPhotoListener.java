package com.huawei.hotalk.ui.homepage.card;

import android.content.DialogInterface;

/**
 * Item listener for the photo choice list; index i is the picked item.
 */
final class BusinessCardPhotoListener implements DialogInterface.OnClickListener
{
	private BusinessCardClickListener owner;

	BusinessCardPhotoListener(BusinessCardClickListener businesscardclicklistener)
	{
		this.owner = businesscardclicklistener;
	}

	public final void onClick(DialogInterface dialoginterface, int i)
	{
	}
}
