/*
 * Dialog-sized screen that lets the user deselect recipients handed over through
 * GlobalState.pendingList. onCreate copies every pending item into allRecipients and
 * selectedRecipients, so all start selected, and then clears the shared list. Each tap toggles
 * membership in selectedRecipients and updates the count shown on the OK button. OK appends the
 * selection back into pendingList and returns RESULT_OK, while Cancel finishes without writing
 * anything back. The window height grows with the recipient count up to a cap taken from the
 * screen size.
 */
package com.huawei.hotalk.ui.message;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;

import java.util.ArrayList;

public class RecipientManagerActivty extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{
	
	private RelativeLayout managerLayout;
	private TextView titleText;
	private ListView recipientList;
	private RecipientListAdapter recipientAdapter;
	private ArrayList allRecipients;
	private ArrayList selectedRecipients;
	private Button positiveButton;	
	private Button cancelButton;
	
	private int recipientCount = 0;
	private int visibleRowCount = 0;
	
	/**
	 * These density-based defaults are replaced in onCreate by values from the screen size;
	 * rowMinHeight keeps its value as the fixed part of the height, added to 55 units per row.
	 */
	private int dialogWidth = (int) (296 * GlobalState.density);
	private int dialogMaxHeight = (int) (473 * GlobalState.density);
	private int contentHeight = 0;
	private int rowMinHeight = (int) (100 * GlobalState.density);
	
	private float screenMinSide = 0;
	private float screenMaxSide = 0;
	private float swapTemp = 0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recipient_manager);
        
        managerLayout = (RelativeLayout)this.findViewById(R.id.recipient_manager_layout);

        titleText = (TextView)this.findViewById(R.id.recipient_title_text);
        titleText.setText(getString(R.string.contact_manage));
        
        allRecipients = new ArrayList();
        selectedRecipients = new ArrayList();
        
        recipientList = (ListView)this.findViewById(R.id.recipient_list);
        recipientCount = GlobalState.pendingList.size();
        for(int i = 0; i < recipientCount; i++){
        	allRecipients.add(GlobalState.pendingList.get(i));
        	selectedRecipients.add(GlobalState.pendingList.get(i));
        }
        // The shared list is cleared after copying, so it stays empty while this screen is open
        // and after Cancel.
        GlobalState.pendingList.clear();
        
        recipientAdapter = new RecipientListAdapter(this, this, allRecipients);
        recipientList.setAdapter(recipientAdapter);
        
        positiveButton = (Button)this.findViewById(R.id.recipient_button_positive);
        positiveButton.setText(getString(R.string.business_ok) + "(" + recipientCount + ")");
        
        cancelButton = (Button)this.findViewById(R.id.recipient_button_cancel);
        
        recipientList.setOnItemClickListener(this);
        positiveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        
        screenMinSide = GlobalState.screenWidth;
        screenMaxSide = GlobalState.screenHeight;
        
		// Orders the two sides so the width comes from the shorter side and the height cap from
		// the longer side, in either orientation.
		if(screenMinSide > screenMaxSide){
			swapTemp = screenMaxSide;
			screenMaxSide = screenMinSide;
			screenMinSide = swapTemp;
		}
		
		dialogWidth = (int) (screenMinSide - 20 * GlobalState.density);
		dialogMaxHeight = (int) (screenMaxSide - 55 * GlobalState.density);
		
		ViewGroup.LayoutParams params = managerLayout.getLayoutParams();
		// Example at density 1.5 on a 480x800 screen: width 450, cap (int) 717.5 = 717,
		// rowMinHeight 150. Three recipients give 150 + (int) 247.5 = 397, which fits. Ten give
		// 975, so visibleRowCount = (717 - 150) / 82 = 6 and the height becomes 150 + 495 = 645.
		contentHeight = rowMinHeight + (int)(recipientCount * 55 * GlobalState.density);
		visibleRowCount = (dialogMaxHeight - rowMinHeight) / (int)(55 * GlobalState.density);
		
		if(contentHeight <= dialogMaxHeight){
			params.height = contentHeight;
		}else{
			params.height = rowMinHeight + (int)(visibleRowCount * 55 * GlobalState.density);
		}
		params.width = dialogWidth;
		
		managerLayout.setLayoutParams(params);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.recipient_button_positive:
			// Recreates pendingList if it is null before the selection is appended.
			if (GlobalState.pendingList == null) {
				GlobalState.pendingList = new ArrayList();
			}
			for (int i = 0; i < selectedRecipients.size(); i++) {
				GlobalState.pendingList.add(selectedRecipients.get(i));
			}

			RecipientManagerActivty.this.setResult(RESULT_OK, null);
			RecipientManagerActivty.this.finish();
			break;
		case R.id.recipient_button_cancel:
			RecipientManagerActivty.this.finish();
			break;
		}
	}
	
	/**
	 * Matches on equal number and displayName rather than on reference, so a different object with
	 * the same values counts as selected; a null list or item gives false.
	 */
	public final boolean containsRecipient(RecipientItem item){
		if(selectedRecipients == null || item == null) return false;
		
		for(int i = 0; i < selectedRecipients.size(); i++){
			if(((RecipientItem)selectedRecipients.get(i)).number.equals(item.number)
					&& ((RecipientItem)selectedRecipients.get(i)).displayName.equals(item.displayName)){
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// The row id is used as the index into allRecipients. Tapping a selected item removes it
		// and any other tap adds it; the OK label is then refreshed, so deselecting one of three
		// shows (2).
		RecipientItem item = (RecipientItem)allRecipients.get((int)id);
		if(selectedRecipients != null){
			if(item != null && selectedRecipients.contains(item)){
				selectedRecipients.remove(item);
			}else{
				selectedRecipients.add(item);
			}
		}
		recipientAdapter.notifyDataSetChanged();
        positiveButton.setText(getString(R.string.business_ok) + "(" + selectedRecipients.size() + ")");
	}
}
