/*
 * Shows blessing text messages grouped by type and lets the user pick one to send to the chat.
 * onCreate makes the activity the listener of the blessing service singleton and starts a sync.
 * The service then reports states through onStateChanged, which stores maps and lists in fields
 * and posts task objects to the handler for the screen work. addTypeView builds the type strip,
 * selecting and querying the first type added. Tapping a row selects or clears it, and the send
 * button dispatches the chosen message to the chat handler and finishes the activity.
 */
package com.huawei.hotalk.ui.chat;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solnora.R;
import com.huawei.hotalk.config.GlobalState;
import com.huawei.hotalk.handler.HandlerRegistry;
import com.huawei.hotalk.iflayer.bless.BlessStateListener;
import com.huawei.hotalk.iflayer.bless.MessageState;
import com.huawei.hotalk.iflayer.bless.impl.BlessSmsServiceImpl;
import com.huawei.hotalk.logic.model.HotMessage;
import com.huawei.hotalk.logic.request.JsonHttpRequest;
import com.huawei.hotalk.ui.SolnoraActivity;
import com.huawei.hotalk.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * @Description: 祝福短信列表展示及选择视图
 *
 */
public class BlessListActivity extends SolnoraActivity implements View.OnClickListener, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, BlessStateListener {

    TextView titleView;

    LinearLayout smsListLayout;

    TextView selectedButton;

    private ImageView layoutSwitch;

    ListView listView;

    private ProgressDialog progressDialog;

    /**
     * 祝福短信类型列表
     */
    HashMap blessingMap = null;

    /**
     * Holds the list from a state-3 report of type 7; it becomes the adapter's rows only when that
     * report's message id equals selectedTypeIndex.
     */
    ArrayList smsTypes = new ArrayList();

    /**
     * Holds the list from a state-3 report of type 9; it also becomes the adapter rows, and
     * onItemClick reads it while selectedTypeIndex is -1.
     */
    ArrayList hotBlessings = new ArrayList();

    /**
     * -1 means no type is chosen; addTypeView sets it to the first type's typeId, and
     * onStateChanged only shows a type-7 list whose message id equals it.
     */
    int selectedTypeIndex = -1;

    HotMessage selectedBlessing = null;

    /**
     * Created with the activity and attached to the list in onCreate; onStateChanged swaps its
     * items.
     */
    BlessingAdapter blessingAdapter = new BlessingAdapter(this);

    private JsonHttpRequest blessingLoader = null;

    private int firstVisibleItem = - 1;

    private int visibleItemCount = -1;

    /**
     * -1 means no row is selected; onItemClick compares the tapped position with it to decide
     * between selecting and clearing.
     */
    int selectedPosition = -1;

    /**
     * Set to the strip index of the first type in addTypeView.
     */
    int selectedTypeId = -1;

    String hotNumber = null;
    /**
     * 当前祝福短信调料缓冲
     */
    private HashMap blessingCache = new HashMap();

    /**
     * 短信加载监听handler
     */
    public Handler handler = new BlessListHandler(this);

    private void showLoadingDialog() {
        // Any earlier spinner is dismissed first, so only one is tracked and shown at a time.
        dismissLoadingDialog();
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getResources().getString(R.string.load_item_name));
        progressDialog.show();
    }

    /**
     * 在短信类型布局中添加一个类型项，第一个类型项默认选中
     */
    void addTypeView(int index, int typeId, String typeName) {
        // Inflated with the strip as parent but not attached, so its layout params come from the
        // strip; addView attaches it below.
        View typeView = LayoutInflater.from(this).inflate(R.layout.blessing_sms_type, smsListLayout, false);
        TextView typeText = (TextView) typeView.findViewById(R.id.ItemText);
        // The view id is the position in the strip, so index 0 marks the first type.
        typeView.setId(index);
        typeText.setText(typeName);
        smsListLayout.addView(typeView);
        typeView.setOnClickListener(new BlessItemClickListener(this, typeText, typeName, typeId));
        // The first type starts selected: highlighted, not clickable, shown as the title, and its
        // messages are queried from the service right away.
        if (index == 0) {
            typeText.setTextColor(getResources().getColor(R.color.bless_name_on));
            typeView.setBackgroundResource(R.drawable.contact_list_selected_on);
            typeView.setClickable(false);
            titleView.setText(typeName);
            selectedTypeIndex = typeId;
            selectedTypeId = index;
            BlessSmsServiceImpl.getInstance().queryMessage(typeId);
        }
    }

    final void dismissLoadingDialog() {
        // Does nothing when no dialog is showing; the field is cleared only after a dismiss.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    void clearSelectedPosition() {
        selectedPosition = -1;
    }

    void clearSelectedBlessing() {
        selectedBlessing = null;
    }

    @Override
    public final void onStateChanged(MessageState msgState) {
        // States 1, 2, 4 and 12 only post their task; state 3 stores data by type; state 11 shows
        // the spinner and clears the adapter rows directly rather than through the handler.
        switch (msgState.getState()) {
            case 1:
                handler.post(new BlessListStartTask(this));
                break;

            case 2:
                handler.post(new BlessListLoadTask(this));
                break;

            case 3:
                switch (msgState.getType()) {
                    case 6:
                        // Assigned before the test, so an empty result still replaces the earlier
                        // map.
                        blessingMap = msgState.getMap();

                        // Null or empty data with any status other than 10 triggers a new request.
                        // Otherwise BlessListShowTypesTask runs.
                        if (msgState.getStatus() != 10
                                && (blessingMap == null
                                || blessingMap.size() == 0)) {
                            BlessSmsServiceImpl.getInstance().requestMsgTypesAsync();//请求数据
                        } else {
                            handler.post(new BlessListShowTypesTask(this));
                        }
                        break;

                    case 7:
                        // Assigned before the test, so an empty result still replaces the earlier
                        // list in the field, though not in the adapter.
                        smsTypes = msgState.getList();

                        // Example: status 5 with an empty list refreshes that message id and posts
                        // the refresh task; status 10 with an empty list goes to the else branch
                        // and may be shown as empty rows.
                        if (msgState.getStatus() != 10
                                && (smsTypes == null
                                || smsTypes.size() == 0)) {
                            BlessSmsServiceImpl.getInstance().refreshMessage(msgState.getMsgId());//请求数据
                            handler.post(new BlessListRefreshTask(this));
                        } else {
                            // A list for a type other than the selected one is stored but not
                            // shown.
                            if (selectedTypeIndex == msgState.getMsgId()) {
                                blessingAdapter.items = smsTypes;
                                handler.post(new BlessListPollTask(this));
                            }
                        }
                        break;
                    case 9:
                        hotBlessings = msgState.getList();
                        this.blessingAdapter.items = hotBlessings;
                        handler.post(new BlessListScrollTask(this));
                        break;
                    default:
                        break;
                }
                break;

            case 4:
                handler.post(new BlessListErrorTask(this));
                break;

            case 11:
                showLoadingDialog();
                // Rows are cleared at once, so onItemClick's null test blocks any selection until
                // new data arrives.
                this.blessingAdapter.items = null;
                break;

            case 12:
                handler.post(new BlessListTimeoutTask(this));
                break;

            default:
                break;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.selected:
                /*
                 * 点击短信发送按钮，保存本次选中的祝福短信并退出
                 */
                Message msg = new Message();
                // obj carries the chosen HotMessage to the chat handler; it is dispatched before
                // finish so it is handed over as the screen closes.
                msg.what = 160;
                msg.obj = selectedBlessing;
                HandlerRegistry.dispatch(HandlerRegistry.chatHandler, msg);
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.switch_layout:
                /*
                 * 短信类型列表布局展开/折叠状态切换
                 */
                if (smsListLayout.getVisibility() == View.VISIBLE) {
                    smsListLayout.setVisibility(View.GONE);
                } else if (smsListLayout.getVisibility() == View.GONE) {
                    smsListLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.bless_guidelines:
                // The guide image hides itself on its first tap.
                v.setVisibility(View.GONE);
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blessing_sms_list);
        // Registered before startSync so the first reports reach this activity; onDestroy clears
        // it so a finished activity gets no more.
        BlessSmsServiceImpl.getInstance().setListener(this);

        titleView = (TextView) findViewById(R.id.bless_sms_list_title);
        // Heights scale from a density of 1.5: at density 3.0 the factor is 2.0 and the title is
        // 130 px tall; at 1.5 it is 65 px.
        double density = GlobalState.density / 1.5;
        ViewGroup.LayoutParams lp = titleView.getLayoutParams();
        lp.height = (int) (density * 65.0);
        titleView.setLayoutParams(lp);

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_bar_top);
        BitmapDrawable topBg = new BitmapDrawable(bitmap);
        // Tiled in both directions so the bar image repeats to fill the title rather than
        // stretching.
        topBg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        topBg.setDither(true);

        titleView.setBackgroundDrawable(topBg);

        listView = (ListView) findViewById(R.id.listView);
        selectedButton = (TextView) findViewById(R.id.selected);
        layoutSwitch = (ImageView) findViewById(R.id.switch_layout);
        smsListLayout = (LinearLayout) findViewById(R.id.bless_sms_list);

        listView.setAdapter(blessingAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);

        selectedButton.setOnClickListener(this);
        // setOnClickListener makes the button clickable, so it is turned off again here;
        // onItemClick enables it once a row is selected.
        selectedButton.setClickable(false);
        layoutSwitch.setOnClickListener(this);

        ImageView mGuideLines = (ImageView) findViewById(R.id.bless_guidelines);
        mGuideLines.setOnClickListener(this);
        CommonUtil.showGuideImage("http://images.example:8080/pic/contact_guidelines_blessing.png", "blessingGuide.txt",
                "BLESS_FIRST_LOGIN", mGuideLines);

        hotNumber = getString(R.string.hot_num);
        BlessSmsServiceImpl.getInstance().startSync();
        // Shown after the sync starts; a later state 11 replaces it through showLoadingDialog.
        showLoadingDialog();
    }

    @Override
    protected void onDestroy() {
        BlessSmsServiceImpl.getInstance().clearListener();
        super.onDestroy();
    }

    /**
     * 选中或取消选中祝福短信
     */
    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {

        // Tapping an unselected row of the shown list selects it. Tapping the selected row, or a
        // row past the list, clears the selection.
        if (selectedPosition != position && blessingAdapter.items != null
                && position < blessingAdapter.items.size()) {//转化为已选中状态
            // Selecting sets the send button and tapped row to white text and the selected
            // background.
            selectedPosition = position;
            selectedBlessing = (HotMessage)blessingAdapter.items.get(position);
            selectedButton.setTextColor(getResources().getColor(R.color.white));
            selectedButton.setClickable(true);

            view.setBackgroundResource(R.drawable.blesssms_list_button_on);
            BlessListViewHolder ct = (BlessListViewHolder) view.getTag();
            ct.titleView.setTextColor(getResources().getColor(R.color.white));
            ct.subtitleView.setTextColor(getResources().getColor(R.color.white));

            // While no type is selected the message is taken from hotBlessings instead of the
            // adapter rows.
            if (selectedTypeIndex == -1 && position < hotBlessings.size()) {
                selectedBlessing = (HotMessage)hotBlessings.get(position);
            }

        } else {//改变状态
            // Clearing resets the send button to its disabled color and the row to its normal
            // colors and background.
            selectedPosition = -1;
            selectedBlessing = null;
            selectedButton.setTextColor(getResources().getColor(R.color.delete_statr_color));
            selectedButton.setClickable(false);
            view.setBackgroundDrawable(null);
            BlessListViewHolder ct = (BlessListViewHolder) view.getTag();
            ct.titleView.setTextColor(getResources().getColor(R.color.bless_sms));
            ct.subtitleView.setTextColor(getResources().getColor(R.color.bless_fever));
        }

        // Asks the list to rebuild its rows after the selection fields change.
        blessingAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisible, int visibleCount, int totalCount) {
        this.firstVisibleItem = firstVisible;
        this.visibleItemCount = visibleCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
