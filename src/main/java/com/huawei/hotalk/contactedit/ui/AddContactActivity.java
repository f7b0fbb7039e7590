/*
 * Lists local contacts and starts EditContactActivity in two ways: to insert a contact, from a
 * click on a view with id insert_contact, or to edit the tapped contact. When the editor returns,
 * this activity passes on OK or CANCELED and finishes. onCreate registers with LocalContactCache
 * and AvatarCache, and onDestroy removes both registrations. onCreate and each onComplete callback
 * send message 0 to ConnectionTask. buildSections fills the static sections list that
 * refreshFastSearchBar hands to the fast search bar.
 */
package com.huawei.hotalk.contactedit.ui;

import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.logic.avatar.AvatarCache;
import com.huawei.hotalk.logic.avatar.AvatarListener;
import com.huawei.hotalk.logic.contact.Callback;
import com.huawei.hotalk.logic.contact.LocalContactCache;
import com.huawei.hotalk.logic.model.ContactRecord;
import com.huawei.hotalk.ui.SolnoraActivity;
import com.huawei.hotalk.ui.homepage.friend.FastSearchBar_AllKey;
import com.huawei.hotalk.ui.homepage.friend.SectionIndex;

import java.util.ArrayList;

public class AddContactActivity extends SolnoraActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
	AvatarListener, Callback {

    /**
     * Request codes for the insert and edit launches; onActivityResult ignores the code, so both
     * results are handled the same way.
     */
    private final int insertRequestCode = 0;
    private final int editRequestCode = 1;
    private LocalContactCache localContacts;
    private LinearLayout titleHeader;
    private RelativeLayout searchBar;
    private ConnectionTask handler = new ConnectionTask(this);
    Drawable avatarIcon = null;
    ContactListAdapter adapter;
    /**
     * Raw list of ContactRecord items; buildSections compares only neighbours, so equal first
     * letters form one section only when they are adjacent.
     */
    ArrayList contacts;
    /**
     * Because this field is static, one sections list is shared by every instance, and each
     * buildSections call replaces it with a new list.
     */
    static ArrayList sections;
    ListView listView = null;
    FastSearchBar_AllKey fastSearchBar;
    
    View searchIcon;
    EditText searchInput;
    ImageView clearButton;
    /**
     * Left padding, in pixels, restored to the search box when it is cleared.
     */
    int paddingLeft = 37;

    /**
     * Groups the sorted contacts into sections by the first letter of their sort key
     * and marks the first contact of each section.
     */
    static void buildSections(ArrayList contacts) {
        // A new list replaces the old one on every call, so an empty contact list leaves sections
        // empty.
        sections = new ArrayList();
        int count = contacts.size();
        // With one contact, a missing record or sort key leaves no section. Otherwise a non-empty
        // pinyin gives one section of length 1 at index 0, keyed by the first sort-key character,
        // which is not lowercased as it is in the multi-contact branch.
        if (count == 1) {
            ContactRecord contact;
            contact = (ContactRecord) contacts.get(0);
            if((null == contact) || (null == contact.sortKey)){
                return;
            }
            if(contact.pinyin.length() > 0){
                String key;
                key = contact.sortKey.substring(0, 1);
                contact.hidden = true;
                SectionIndex section;
                section = new SectionIndex(key, 0, 1);
                sections.add(section);
            }
            
        } else if (count > 1) {
            ContactRecord contact;
            SectionIndex section;
            int i, prev_i = 0;
            String prevKey = "";
            String nextKey = "";
            boolean sequenceStart = true;
            // Walks adjacent pairs (i, i+1) and compares their lowercase first sort-key letters,
            // using an empty key when the record, its sortKey or its pinyin is missing or empty.
            // Example with keys a, a, b: at i=0 the keys match. At i=1, a differs from b, so
            // section (a, 0, 2) is added, contact 0 is marked and prev_i becomes 2. As this is the
            // last pair, contact 2 is marked and, since the keys differ, section (b, 2, 1) is
            // added.
            for (i = 0; i < count - 1; i++) {
            	contact = (ContactRecord) contacts.get(i);                
                // sequenceStart is true only on the first pass, so the first section starts at 0;
                // each later start is set where the previous section closes.
                if(sequenceStart == true){
                    prev_i = i;
                    sequenceStart = false;
                }
                ContactRecord nextContact = (ContactRecord) contacts.get(i+1);
                if ((contact != null) && (null != contact.sortKey) && (contact.pinyin.length() > 0)) {
                    prevKey = contact.sortKey.substring(0, 1).toLowerCase();
                } else {
                    prevKey = "";
                }                
                if((nextContact != null) && (null != nextContact.sortKey) && (nextContact.pinyin.length() > 0)){
                    nextKey = nextContact.sortKey.substring(0, 1).toLowerCase();
                }
                else{                    
                    nextKey = "";                
                }
                contact.hidden = false; 
                // A key change closes the open section, which spans prev_i to i with length i + 1
                // - prev_i, and the next section starts at i + 1.
                if (!prevKey.equals(nextKey)) {
                    ContactRecord header = (ContactRecord) contacts.get(prev_i);
                    header.hidden = true;
                    section = new SectionIndex(prevKey, prev_i, i + 1 - prev_i);
                    sections.add(section);
                    prev_i = i + 1;
                }
                // The last pair also closes the final section. If the last contact's key differs,
                // it forms a section on its own; otherwise the open run extends to the end with
                // length i + 2 - prev_i.
                if( i == count - 2){
                    contact = (ContactRecord) contacts.get(prev_i);
                    contact.hidden = true;
                    if (!prevKey.equals(nextKey)) {                        
                       section = new SectionIndex(nextKey, prev_i, 1);
                       sections.add(section);
                    }
                    else{
                        section = new SectionIndex(prevKey, prev_i, i + 2 - prev_i);
                        sections.add(section);
                    }
                    
                }
            }
                
        }
    }

    /**
     * Acts only when the search box is visible: the hint wraps the current contact count between
     * two string resources, the text is cleared and a new SearchTextWatcher is attached.
     */
    static void initSearchInput(AddContactActivity activity) {
        if (activity.searchInput.getVisibility() == View.VISIBLE) {
            activity.searchIcon.setVisibility(View.VISIBLE);
            activity.searchInput.setEllipsize(TextUtils.TruncateAt.END);
            activity.searchInput.setHint(activity.getResources().getString(R.string.friend_search_hit_start)
                    + activity.contacts.size()
                    + activity.getResources().getString(R.string.friend_search_hit_all));
            activity.searchInput.setText("");
            activity.searchInput.setVisibility(View.VISIBLE);
            activity.searchInput.addTextChangedListener(new SearchTextWatcher(activity));
        }
    }

    /**
     * Acts only when the fast search bar is visible. contacts must already be loaded, because its
     * sections are rebuilt here before being passed to the bar.
     */
    static void refreshFastSearchBar(AddContactActivity activity) {
        if (activity.fastSearchBar.getVisibility() == View.VISIBLE) {
            activity.fastSearchBar.setListView(activity.listView);
            buildSections(activity.contacts);
            activity.fastSearchBar.setFriendList(sections);
        }
    }

    @Override
    public final void onAvatarChanged() {

    }
    
    @Override
    public final void onComplete() {        
        // Sends the same message 0 that onCreate sends, so a completion callback from the contact
        // cache gets the same handling as startup.
        handler.sendEmptyMessage(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
    	// Any result other than RESULT_OK is reported as RESULT_CANCELED, and this activity
    	// finishes whenever the editor returns.
    	if (resultCode != RESULT_OK) {
            setResult(RESULT_CANCELED); 
    	} else {
            setResult(RESULT_OK); 
    	}
        finish();
    }

    @Override
    public void onClick(View v) {  
        int id = v.getId();  
        switch (id) {  
        case R.id.insert_contact:  { 
        	Intent intent;
            intent = new Intent(Intent.ACTION_INSERT, Uri.withAppendedPath(Uri.parse("content://com.android.contacts"), "contacts"));
            // Each setType call replaces the previous type, so the raw_contact type is the one
            // that stays. setClass then sends the intent explicitly to EditContactActivity,
            // together with the extras this activity was started with.
            intent.setType("vnd.android.cursor.dir/person");  
            intent.setType("vnd.android.cursor.dir/contact");  
            intent.setType("vnd.android.cursor.dir/raw_contact");
            Bundle extra = getIntent().getExtras();  
            if(extra != null){  
                intent.putExtras(extra);  
            }  
            intent.setClass(getApplicationContext(), EditContactActivity.class); 
            startActivityForResult(intent, insertRequestCode);  
        }  
        break;
        
        case R.id.friend_delete_search_button: {
            // Clears the query, hides this button and restores the left padding given by
            // paddingLeft.
            searchInput.setText("");
            clearButton.setVisibility(View.GONE);
            searchInput.setPadding(paddingLeft, 0, 0, 0);

        }  
        break;
        }    
    }  
    
    @Override  
    protected void onCreate(Bundle savedInstanceState)  
    {  
        super.onCreate(savedInstanceState);   
        
        setContentView(R.layout.add_contact); 
        
        localContacts = LocalContactCache.getInstance(appContext);
        localContacts.addListener((Callback) this);
        AvatarCache.getInstance(appContext).addListener((AvatarListener) this);
        avatarIcon = getResources().getDrawable(R.drawable.icon_avatar_list);

        TextView title = (TextView) findViewById(R.id.title_text);        
        title.setText(R.string.contact_add_title);
        
        RelativeLayout titleRelativeLayout = (RelativeLayout) findViewById(R.id.title_layout);
        double ratio = 1.5;
        // Height is density / 1.5 * 65, truncated to an int. For example, a density of 3
        // gives 130.
        ratio = (double)GlobalState.density / ratio;
        ViewGroup.LayoutParams lp = titleRelativeLayout.getLayoutParams();
        lp.height = (int) (ratio * 65.0);
        titleRelativeLayout.setLayoutParams(lp); 
        
        // The top-bar bitmap is tiled in both directions to fill the title layout.
        Bitmap bm = BitmapFactory.decodeResource(getResources(),   
                R.drawable.bg_bar_top);
        BitmapDrawable bd = new BitmapDrawable(bm);
        bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        bd.setDither(true);
        titleRelativeLayout.setBackgroundDrawable(bd);
        
        searchBar = (RelativeLayout) findViewById(R.id.search);
        searchIcon = searchBar.findViewById(R.id.image_ico_magnifier);
        searchInput = (EditText) searchBar.findViewById(R.id.friend_list_title_condition);
        clearButton = (ImageView) searchBar.findViewById(R.id.friend_delete_search_button);
        clearButton.setOnClickListener(this);
        clearButton.setVisibility(View.GONE);
        
        titleHeader = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.add_contact_list_title, null);  
        titleHeader.setOnClickListener(this);
        
        listView = (ListView) findViewById(R.id.mlistview);
        // The header is added before setAdapter, which older ListView versions require; its click
        // listener is this activity, so header taps go through onClick.
        listView.addHeaderView(titleHeader);
        
        adapter = new ContactListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        
        fastSearchBar = (FastSearchBar_AllKey) findViewById(R.id.fast_search_bar);
        // Sent last, after every view and the adapter are set up.
        handler.sendEmptyMessage(0);
    }

    @Override
    protected void onDestroy() {
        // Undoes both listener registrations made in onCreate and releases the fast search bar
        // before the superclass teardown.
        AvatarCache.getInstance(appContext).removeListener(this);
        localContacts.removeListener(this);
        fastSearchBar.release();
        super.onDestroy();
    }
    
    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        // The row id, not the position, indexes adapter.items, because the position also counts
        // the header row; the record's hash is used as the contact id in the contacts URI.
        int hash = ((ContactRecord) adapter.items.get((int) id)).hash;
        Uri lookupUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, hash);
        Intent intentForAddingContact = new Intent(Intent.ACTION_EDIT, lookupUri);
        Bundle extra = getIntent().getExtras();

        // The launch extras are forwarded as in the insert path, except that any name extra is
        // removed first.
        if (extra != null) {
            if (extra.getString("name") != null) {
                extra.remove("name");
            }
            intentForAddingContact.putExtras(extra);
        }
        intentForAddingContact.setClass(appContext, EditContactActivity.class);
        startActivityForResult(intentForAddingContact, editRequestCode);

    }
    
}
