/*
 * Shows and edits the message-notification preferences: a master receive switch, four message-kind
 * switches, sound and vibration switches, and a polling interval picked from a list dialog. On
 * create, the flags are read from the app's NativeSetting, or stay at their true defaults when
 * there is none, and initNotificationSettings pushes them into the check boxes. One shared
 * listener then keeps the flags in step with later taps. The interval index goes to shared
 * preferences as soon as it changes, while the flags and interval reach the database only in
 * onPause, after which the setting held by NativeUtils is set to null. Turning every message kind
 * off also turns the master switch off, which hides and unchecks all sub-options.
 */
package cn.teldebex.xiaoxin.view;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.adapter.ListDialogAdapter;
import cn.teldebex.xiaoxin.dialog.FoxListViewDialog;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.NativeSetting;
import cn.teldebex.xiaoxin.model.TagItem;
import cn.teldebex.xiaoxin.utils.NativeUtils;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.ViewType;

import com.cysano.foxdb.core.FoxDB;
import com.cysano.foxutils.tool.SharedPreferenceUtils;
import com.lidroid.xutils.db.DbException;
import com.lidroid.xutils.db.DbUtils;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.List;

public class SettingsMessageView extends FoxIocActivity{
	/**
	 * The injected views are used only after setContentView in onCreate has inflated the layout
	 * that holds these ids.
	 */
	@ViewInject(id=R.id.view_settings_msg_chat_message)
	private CheckBox toggleChatMessage;
	@ViewInject(id=R.id.view_settings_sound)
	private CheckBox toggleSoundRemind;
	@ViewInject(id=R.id.view_settings_vibration)
	private CheckBox toggleVibrationRemind;
	@ViewInject(id=R.id.view_settings_tweet)
	private CheckBox toggleTweetRemind;
	@ViewInject(id=R.id.view_settings_msg_homework_message)
	private CheckBox toggleHomeworkMessage;
	@ViewInject(id=R.id.view_settings_msg_notification_message)
	private CheckBox toggleNotificationMessage;
	@ViewInject(id=R.id.view_settings_msg_select_interval)
	private TextView tvSelectMsgReceiveInterval;
	@ViewInject(id=R.id.view_settings_msg_receive_interval)
	private LinearLayout llMsgReceiveInterval;
	@ViewInject(id=R.id.view_settings_msg_receive_notification)
	private CheckBox toggleReceiveNotification;
	@ViewInject(id=R.id.view_settings_chat_box)
	private View vChatSetting;
	@ViewInject(id=R.id.view_settings_sound_box)
	private View vSoundSetting;
	@ViewInject(id=R.id.view_settings_vibration_box)
	private View vVibrationSetting;
	@ViewInject(id=R.id.view_settings_homework_box)
	private View vHomeworkSetting;
	@ViewInject(id=R.id.view_settings_notification_box)
	private View vNotification;
	@ViewInject(id=R.id.view_settings_tweet_box)
	private View vTweetSetting;
	
	/**
	 * The dialog, its adapter and the interval list are built once in onCreate; the adapter shows
	 * the same TagItem objects whose selected flag the click handler toggles.
	 */
	private FoxListViewDialog dialogMessageInterval;
	private ListDialogAdapter adtMessageInteval;
	private List<TagItem> messageIntervals;
	private int selectedMsgReceiveIndex = 1;	//消息间隔列表中选中项的索引
	private SharedPreferenceUtils sharedPreferenceUtils;
	private HeaderView headerView;
	/**
	 * Each flag defaults to true and keeps that value when the app holds no NativeSetting; the
	 * listener updates them and saveNativeSettings writes them out.
	 */
	private boolean isReceiveNotificationChecked = true;
	private boolean isTweetChecked = true;
	private boolean isChatMessageChecked = true;
	private boolean isSoundRemind = true;
	private boolean isVibrationRemind = true;
	private boolean isHomeworkChecked = true;
	private boolean isNotificationChecked = true;
	
	private AppContext appContext;
	/**
	 * Kept from loadNativeSettings so saveNativeSettings updates the same object through
	 * saveOrUpdate instead of building a new one.
	 */
	private NativeSetting nativeSetting;
	private DbUtils db;
	
	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}
	@Override
	public Class<?> getViewClass() {
		// Returns the runtime class, so a subclass would report itself rather than this class.
		return getClass();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_settings_msg);
		
		appContext = (AppContext)getApplication();
		sharedPreferenceUtils = SharedPreferenceUtils.getInstances("account_settings",this);
		headerView = new HeaderView(this,ViewType.SETTINGS_SON);
		headerView.onCreate(savedInstanceState);
		
		// The database handle is used only by saveNativeSettings.
		db = FoxDB.create(this, Constants.DB_NAME, Constants.DB_VERSION);
		//消息及时间的setting
		messageIntervals= new ArrayList<TagItem>();
		// Each entry pairs a label with its interval in milliseconds; obj.toString() of the value,
		// e.g. "120000" for two minutes, is what gets stored in and matched against
		// NativeSetting's time interval.
		messageIntervals.add(new TagItem(this.getString(R.string.message_thirty_second),30000));
		messageIntervals.add(new TagItem(this.getString(R.string.message_one_minute), 60000));
		messageIntervals.add(new TagItem(this.getString(R.string.message_two_minute), 60000*2));
		messageIntervals.add(new TagItem(this.getString(R.string.message_five_minute), 60000*5));
		// The list must exist before loadNativeSettings scans it, and loadNativeSettings must run
		// before initNotificationSettings, which copies the loaded flags into the boxes.
		loadNativeSettings();
		
		initNotificationSettings();
		
		adtMessageInteval = new ListDialogAdapter(messageIntervals,false,this);
		dialogMessageInterval = new FoxListViewDialog(this, R.string.view_settings_fetch_interval_select,adtMessageInteval);

		//初始化选中的消息间隔，默认为一分钟
		selectedMsgReceiveIndex = sharedPreferenceUtils.getInt("key_settings_message_interval",1);
		// The stored index defaults to 1, the one-minute entry, and replaces whatever index
		// loadNativeSettings chose; it must lie in 0..3 for get to succeed.
		messageIntervals.get(selectedMsgReceiveIndex).setSelected(true);
		tvSelectMsgReceiveInterval.setText(messageIntervals.get(selectedMsgReceiveIndex).getTitle());
		//点击事件
		dialogMessageInterval.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The previous entry is unmarked first, so only one item in the dialog shows as
				// selected.
				if(selectedMsgReceiveIndex >= 0)
				messageIntervals.get(selectedMsgReceiveIndex).setSelected(false);
				selectedMsgReceiveIndex = position;
				// Written at once, so the choice is kept even before onPause saves the rest.
				sharedPreferenceUtils.put("key_settings_message_interval", selectedMsgReceiveIndex);
				TagItem intervalItem = messageIntervals.get(selectedMsgReceiveIndex);
				tvSelectMsgReceiveInterval.setText(intervalItem.getTitle());
				intervalItem.setSelected(true);
				dialogMessageInterval.hide();
			}
		});
		llMsgReceiveInterval.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialogMessageInterval.show();
				dialogMessageInterval.flush();
			}
		});
	}
	/**
	 * 加载Native的配置
	 */
	private void loadNativeSettings(){
		// With no NativeSetting every flag keeps its default; otherwise the loop returns on the
		// first interval whose value string matches, and leaves the index unchanged if none does.
		nativeSetting = appContext.getNativeSetting();
		if(nativeSetting != null){
			isReceiveNotificationChecked = nativeSetting.getIsReceiveNotification();
			isChatMessageChecked = nativeSetting.getIsChatMessage();
			isTweetChecked = nativeSetting.getIsTweet();
			isSoundRemind = nativeSetting.getIsSoundRemind();
			isHomeworkChecked = nativeSetting.getIsHomework();
			isNotificationChecked = nativeSetting.getIsNotification();
			isVibrationRemind = nativeSetting.getIsVibrateRemind();
			for (int i = 0; i < messageIntervals.size(); i++) {
				if(messageIntervals.get(i).obj.toString().equals(nativeSetting.getTimeInterval())){
					selectedMsgReceiveIndex = i;
					return;
				}
			}
		}
	}
	private void saveNativeSettings(){
		if(nativeSetting == null)
			nativeSetting = new NativeSetting();
		nativeSetting.setIsNotification(isNotificationChecked);
		nativeSetting.setIsHomework(isHomeworkChecked);
		// Needs appContext.getHost() to be non-null, since its id is read here.
		nativeSetting.setUserId(appContext.getHost().getId());
		nativeSetting.setReceiveNotification(isReceiveNotificationChecked);
		nativeSetting.setIsChatMessage(isChatMessageChecked);
		nativeSetting.setIsTweet(isTweetChecked);
		nativeSetting.setTimeInterval(messageIntervals.get(selectedMsgReceiveIndex).obj.toString());
		nativeSetting.setIsSoundRemind(isSoundRemind);
		nativeSetting.setIsVibrateRemind(isVibrationRemind);
		try {
			// A database failure is only logged; reLoad still runs afterwards.
			db.saveOrUpdate(nativeSetting);
		} catch (DbException e) {
			Log.e("FoxIoC-FoxIocActivity", e.getMessage());
		}
		reLoad();
	}
	/**
	 * 重新加载
	 */
	private void reLoad(){
		// Runs after each save attempt, so NativeUtils no longer holds the previous setting
		// object.
		NativeUtils.getInstance(appContext).setNativeSetting(null);
	}
	
	/**
	 * 初始化通知设置
	 */
	private void initNotificationSettings(){
		// Each box is set before its listener is attached, so the first call from onCreate fires
		// no callbacks; on later calls from the listener, setChecked fires the callback whenever a
		// box's state actually changes.
		toggleReceiveNotification.setChecked(isReceiveNotificationChecked);
		toggleReceiveNotification.setOnCheckedChangeListener(listener);
		toggleChatMessage.setChecked(isChatMessageChecked);
		toggleChatMessage.setOnCheckedChangeListener(listener);
		toggleTweetRemind.setChecked(isTweetChecked);
		toggleTweetRemind.setOnCheckedChangeListener(listener);
		toggleHomeworkMessage.setChecked(isHomeworkChecked);
		toggleHomeworkMessage.setOnCheckedChangeListener(listener);
		toggleNotificationMessage.setChecked(isNotificationChecked);
		toggleNotificationMessage.setOnCheckedChangeListener(listener);
		//声音和震动的checkbox
		if(isReceiveNotificationChecked){
			vSoundSetting.setVisibility(View.VISIBLE);
			toggleSoundRemind.setChecked(isSoundRemind);
			toggleSoundRemind.setOnCheckedChangeListener(listener);
			vVibrationSetting.setVisibility(View.VISIBLE);
			toggleVibrationRemind.setChecked(isVibrationRemind);
			toggleVibrationRemind.setOnCheckedChangeListener(listener);
		}else{
			// Chat, tweet, homework and notification already have the listener, so unchecking them
			// here also sets their flags to false.
			setViewVisable(false,View.GONE);
		}
	}
	/**
	 * Sets all six sub-option rows to one visibility and all six boxes to one checked state.
	 */
	private void setViewVisable(boolean isChecked,int visibility){
		vChatSetting.setVisibility(visibility);
		toggleChatMessage.setChecked(isChecked);
		vTweetSetting.setVisibility(visibility);
		toggleTweetRemind.setChecked(isChecked);
		vHomeworkSetting.setVisibility(visibility);
		toggleHomeworkMessage.setChecked(isChecked);
		vNotification.setVisibility(visibility);
		toggleNotificationMessage.setChecked(isChecked);
		vSoundSetting.setVisibility(visibility);
		toggleSoundRemind.setChecked(isChecked);
		vVibrationSetting.setVisibility(visibility);
		toggleVibrationRemind.setChecked(isChecked);
	}
	private CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
			switch(buttonView.getId()){
			case R.id.view_settings_msg_receive_notification:
				isReceiveNotificationChecked = isChecked;
				// Turning on checks every box first, which through the listener sets the matching
				// flags true before initNotificationSettings copies the flags back; turning off
				// makes initNotificationSettings take its else branch and hide and clear
				// everything.
				if(isChecked){
					setViewVisable(true,View.VISIBLE);
				}
				initNotificationSettings();
				// Only the master switch is also stored in shared preferences; the other flags
				// reach storage only through saveNativeSettings.
				sharedPreferenceUtils.put("key_settings_notification_remind", isChecked);
				break;
			case R.id.view_settings_tweet:
				isTweetChecked = isChecked;
				setReceiveNotificationChecked();
				break;
			case R.id.view_settings_msg_chat_message:
				isChatMessageChecked = isChecked;
				setReceiveNotificationChecked();
				break;
			case R.id.view_settings_msg_homework_message:
				isHomeworkChecked = isChecked;
				setReceiveNotificationChecked();
				break;
			case R.id.view_settings_msg_notification_message:
				isNotificationChecked = isChecked;
				setReceiveNotificationChecked();
				break;
			case R.id.view_settings_sound:
				// The flag mirrors the box; it is written to the database in onPause.
				isSoundRemind = isChecked;
				if(!isTweetChecked && !isSoundRemind){
					toggleSoundRemind.setChecked(false);
				}
				break;
			case R.id.view_settings_vibration:
				isVibrationRemind = isChecked;
				if(!isTweetChecked && !isVibrationRemind){
					toggleVibrationRemind.setChecked(false);
				}
				break;
			}
		}
		// If all four message kinds are off, unchecking the master switch re-enters
		// onCheckedChanged with its id. Example: tweet, chat and homework are already off and the
		// user unchecks notification, so the master switch goes off and every sub-option is
		// hidden.
		private void setReceiveNotificationChecked(){
			if(!isTweetChecked && !isChatMessageChecked && !isHomeworkChecked && !isNotificationChecked){
				toggleReceiveNotification.setChecked(false);
			}
		}
	};
	@Override
	protected void onPause() {
		// Saves on every pause, so leaving the screen persists the current choices; trackEndPage
		// pairs with trackBeginPage in onResume.
		saveNativeSettings();
		StatService.trackEndPage(this, this.getString(R.string.view_settings_new_msg_remind));
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		// The dialog is dismissed and dropped so it does not outlive the activity's window.
		if(dialogMessageInterval != null){
			dialogMessageInterval.dismiss();
			dialogMessageInterval = null;
		}
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		headerView.setTitle(R.string.view_settings_new_msg_remind);
		StatService.trackBeginPage(this, this.getString(R.string.view_settings_new_msg_remind));
		super.onResume();
	}
	
}
