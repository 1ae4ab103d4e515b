/*
 * Lets the user pick homework receivers class by class and returns the picks to the calling
 * screen. Classes are restored from the launch extras or loaded in the background. They fill a
 * horizontal list, and choosing a class fills a photo grid with its receivers behind a check-all
 * cell at index 0. Taps on receivers, check-all or a search result update selectedReceiverDatas
 * and the per-class counts in both datas and cacheClassDatas. Background Runnables on the app
 * executor share requestLock and report to MyHandler, which changes lists and adapters only on the
 * main thread. The OK button returns the selection and both caches under the same keys onCreate
 * reads, so passing them back on the next launch restores the state.
 */
package cn.teldebex.xiaoxin.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.tweet.exception.TweetException;
import cn.teldebex.tweet.service.HomeWorkService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.homeworkdto.HWClassReceiverDTO;
import cn.teldebex.xiaoxin.manager.homeworkdto.HWClassesDTO;
import cn.teldebex.xiaoxin.manager.homeworkdto.HomeWorkContentDTO;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.HorizontalListView;
import cn.teldebex.xiaoxin.widget.LoadingDialog;

import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.metroui.widget.RotateImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class HWReceiverActivity extends FoxIocActivity {
	
	/**
	 * Message codes sent from the background tasks to MyHandler; each value picks one branch of
	 * handleMessage and must stay distinct from the others.
	 */
	private static final int REQUEST_SUSSECC = 0x3E8;
	private static final int REQUEST_ERROR = 0x3EA;
	private static final int NETWORK_ERROR = 0x3EB;
	private static final int REQUEST_RECEIVER_SUSSECC = 0x3E9;
	private static final int REQUEST_RECEIVER_ERROR = 0x3ED;
	private static final int REQUEST_SEARCH_SUSSECC = 0x3EC;
	private static final int REQUEST_SEARCH_ERROR = 0x3EE;
	
	private InputMethodManager imm;
	/**
	 * Monitor shared by all three request Runnables, so their service calls never overlap, even if
	 * the executor runs several threads.
	 */
	private String requestLock = new String();
	private Resources res;
	private AppContext appContext;
	private LayoutInflater inflater;
	private LoadingDialog dialogLoading;
	private BitmapManager bitmapManager;
	private RotateImageView headerBack;
	private TextView headerRightTextView;
	private View headerViewLayout;
	private LinearLayout searchLayout;
	private EditText etSearch;
	private ImageView img_delete;
	private Button btn_search;
	/**
	 * Loaded once in onCreate; receiverCheckedCountStr is used as a String.format pattern filled
	 * with a class's selected count.
	 */
	private String receiverUnCheckCountStr,receiverCheckedCountStr,receiverCheckedAllStr;
	/**
	 * isAllChecked says whether every cached receiver of the current class is selected and sets
	 * the check-all button text; checkReceiverCount is scratch space for that class's selected
	 * count.
	 */
	private boolean isStudent,isAllChecked;
	private int checkReceiverCount;
	
	/**
	 * Index of the highlighted class, used to index both datas and cacheClassDatas.
	 */
	private int selectedIndex = 0;
	/**
	 * Classes bound to the horizontal list; replaced whole each time REQUEST_SUSSECC is handled.
	 */
	private ArrayList<HWClassesDTO> datas = new ArrayList<HWClassesDTO>();
	/**
	 * Class list kept for the result Intent; its counts are updated alongside datas so the
	 * returned state matches the screen.
	 */
	private ArrayList<HWClassesDTO> cacheClassDatas = new ArrayList<HWClassesDTO>();
	/**
	 * Grid contents: the selected class's receivers with an empty placeholder prepended at index
	 * 0.
	 */
	private ArrayList<HWClassReceiverDTO> receiverDatas  = new ArrayList<HWClassReceiverDTO>();
	private ArrayList<HWClassReceiverDTO> searchDatas  = new ArrayList<HWClassReceiverDTO>();
	/**
	 * Every receiver chosen across all classes; this is the list returned on OK.
	 */
	private ArrayList<HWClassReceiverDTO> selectedReceiverDatas  = new ArrayList<HWClassReceiverDTO>();
	/**
	 * Receivers per class id, filled as classes are opened; it also decides the "all checked"
	 * labels and the check-all state.
	 */
	private HashMap<String,ArrayList<HWClassReceiverDTO>> tempMapDatas = new HashMap<String,ArrayList<HWClassReceiverDTO>>();
	
	private HomeWorkContentDTO homeWorkContent;
	
	@ViewInject(id = R.id.gv_classes_receiver)
	private GridView mGridView;
	@ViewInject(id = R.id.lv_classes)
	private HorizontalListView mListView;
	@ViewInject(id = R.id.lv_seacher)
	private ListView mSearchListView;
	@ViewInject(id = R.id.attach_layout)
	private LinearLayout attachLayout;
	@ViewInject(id = R.id.tv_hw_content)
	private TextView tvContent;
	
	private HWSearchAdapter searchAdapter;
	private HWReceiverPhtotoAdapter receiverAdapter;
	private HWReceiverAdapter adapter;
	/**
	 * Created while the activity is constructed on the main thread, so its messages and posted
	 * Runnables run there.
	 */
	private MyHandler mHandler = new MyHandler(this);
	private HeaderView headerView;
	@Inject
	private HomeWorkService homeWorkService;
	@Inject
	public HttpUtils httpUtils;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homework_receivers_layout);
		appContext = (AppContext)getApplication();
		res = appContext.getResources();
		isStudent = appContext.getHost().isStudent();
		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		bitmapManager = new BitmapManager(BitmapFactory.decodeResource(getResources(), R.drawable.hw_photo_default));
		imm = (InputMethodManager)appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		receiverUnCheckCountStr = res.getString(R.string.hw_tv_receiver_uncheck);
		receiverCheckedCountStr = res.getString(R.string.hw_tv_receiver_checked);
		receiverCheckedAllStr = res.getString(R.string.hw_checked_all);
		initHeader(savedInstanceState);
		dialogLoading = new LoadingDialog(this);
		dialogLoading.setCanceledOnTouchOutside(false);
		Bundle b = getIntent().getExtras();
		if(b != null){
			tempMapDatas = (HashMap<String, ArrayList<HWClassReceiverDTO>>) b.getSerializable("CacheDatas");
			if(tempMapDatas == null){
				tempMapDatas = new HashMap<String, ArrayList<HWClassReceiverDTO>>();
			}
			selectedReceiverDatas = b.getParcelableArrayList("Receivers");
			if(selectedReceiverDatas == null){
				selectedReceiverDatas  = new ArrayList<HWClassReceiverDTO>();
			}
			cacheClassDatas = b.getParcelableArrayList("CacheClassDatas");
			if(cacheClassDatas == null){
				cacheClassDatas = new ArrayList<HWClassesDTO>();
			}
		}

		adapter = new HWReceiverAdapter();
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new mClassesOnItemClickListener());
		
		receiverAdapter = new HWReceiverPhtotoAdapter();
		mGridView.setAdapter(receiverAdapter);
		mGridView.setOnItemClickListener(new mReceiverOnItemClickListener());
		
		searchAdapter = new HWSearchAdapter();
		mSearchListView.setAdapter(searchAdapter);
		mSearchListView.setOnItemClickListener(new mSearchOnItemClickListener());
		
		// Restored classes skip the network and are replayed through the handler as if just
		// loaded; isAllChecked comes from the first class because selectedIndex starts at 0.
		if(cacheClassDatas.size() > 0){
			isAllChecked = cacheClassDatas.get(0).isChildAll();
			Message msg = new Message();
			msg.what = REQUEST_SUSSECC;
			msg.obj = cacheClassDatas;
			mHandler.sendMessage(msg);
		}else{
			requestHWClasses();
		}
	}

	/**
	 * Builds the title bar and the search bar; back finishes with no result, while OK returns
	 * RESULT_OK with the selection and both caches.
	 */
	void initHeader(Bundle savedInstanceState) {
		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.hw_homework_add_receiver_title);
		headerBack = headerView.getRivBack();
		headerRightTextView = headerView.getOperateTextView();
		headerRightTextView.setVisibility(View.VISIBLE);
		headerRightTextView.setText(R.string.tv_ok);
		headerBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HWReceiverActivity.this.finish();
			}
		});
		headerRightTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle b = new Bundle();
				b.putParcelableArrayList("Receivers", selectedReceiverDatas);
				b.putSerializable("CacheDatas", tempMapDatas);
				b.putParcelableArrayList("CacheClassDatas", cacheClassDatas);
    			intent.putExtras(b);
    			setResult(RESULT_OK, intent);
    			HWReceiverActivity.this.finish();
			}
		});
		headerViewLayout = findViewById(R.id.header_view);
		searchLayout = (LinearLayout)findViewById(R.id.list_layout);
		View headerSeacher = findViewById(R.id.search_layout);
		etSearch = (EditText)headerSeacher.findViewById(R.id.et_search);
		etSearch.setHint(R.string.hw_et_search_hint);
		img_delete = (ImageView)headerSeacher.findViewById(R.id.img_delete);
		btn_search = (Button)headerSeacher.findViewById(R.id.btn_search);
		etSearch.addTextChangedListener(new onTextWatcher());
		// Focus on the search field swaps the header for the result list; losing focus runs
		// initDefaultView, which also clears the results and the typed text.
		etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					headerViewLayout.setVisibility(View.GONE);
					searchLayout.setVisibility(View.VISIBLE);
				}else{
					initDefaultView();
				}
			}
		});
		// Touching the result area moves focus off etSearch, which triggers the focus reset above.
		searchLayout.setOnTouchListener(new mInitSearchOnTouchListener());
		img_delete.setOnClickListener(new onClearETSeacherListener());
		btn_search.setOnClickListener(new onSeacherListener());
	}
	
	/**
	 * toggleSoftInput flips the keyboard's current state, so it hides the keyboard if it is
	 * already shown.
	 */
	private void showSoftInput(){
        if(imm != null){
        	try{
        		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }catch(Exception e){
            	e.printStackTrace();
            }
        }
    }
	
	/**
	 * Any view in this window can supply the token; the search button is used here.
	 */
	private void hideInput(){
		if(imm != null){
        	try{
        		imm.hideSoftInputFromWindow(btn_search.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }catch(Exception e){
            	e.printStackTrace();
            }
        }
	}
	
	/**
	 * Hides both buttons because afterTextChanged only ever shows them.
	 */
	private void clearETSearch(){
		etSearch.setText("");
		img_delete.setVisibility(View.GONE);
		btn_search.setVisibility(View.GONE);
	}
	
	/**
	 * Returns to the class and grid view and discards the search state.
	 */
	private void initDefaultView(){
		headerViewLayout.setVisibility(View.VISIBLE);
		searchLayout.setVisibility(View.GONE);
		searchDatas.clear();
		hideInput();
		clearETSearch();
	}
	
	/**
	 * Runs on the executor thread: non-empty results are appended to cacheClassDatas there and
	 * sent to the handler; an empty or null result sends REQUEST_ERROR, whose branch does nothing,
	 * so the list stays empty; a service or HTTP failure sends NETWORK_ERROR.
	 */
	private Runnable requestHWClassesTask = new Runnable() {
		
		@Override
		public void run() {
			synchronized(requestLock){
				try {
					ArrayList<HWClassesDTO> tempDatas = homeWorkService.loadHWClasses(appContext.getHost().getId(), appContext);
					if(tempDatas != null && tempDatas.size() > 0){
						cacheClassDatas.addAll(tempDatas);
						Message msg = new Message();
						msg.what = REQUEST_SUSSECC;
						msg.obj = tempDatas;
						mHandler.sendMessage(msg);
					}else{
						mHandler.sendEmptyMessage(REQUEST_ERROR);
					}
				} catch (TweetException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(NETWORK_ERROR);
				} catch (HttpException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(NETWORK_ERROR);
				}
			}
		}
	};
	
	private void requestHWClasses(){
		appContext.getExecutor().execute(requestHWClassesTask);
	}
	
	private void requestSearchReceiver(String name){
		appContext.getExecutor().execute(new RequestSearchReceiver(name));
	}
	
	private void requestHWClassReceivers(String clsId){
		appContext.getExecutor().execute(new RequestHWClassReceivers(clsId));
	}
	
	/**
	 * Loads one class's receivers by id; a null or empty result sends REQUEST_RECEIVER_ERROR,
	 * which empties the grid, and failures send NETWORK_ERROR.
	 */
	private class RequestHWClassReceivers implements Runnable {
		
		String clsId;
		
		private RequestHWClassReceivers(String clsId){
			this.clsId = clsId;
		}

		@Override
		public void run() {
			synchronized(requestLock){
				try {
					final ArrayList<HWClassReceiverDTO> tempDatas = homeWorkService.loadHWClassReceivers(clsId, appContext);
					if(tempDatas != null && tempDatas.size() > 0){
						// The result is cached per class id on the handler thread, before the grid
						// is refreshed there.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								tempMapDatas.put(clsId, tempDatas);
							}
						});
						Message msg = new Message();
						msg.what = REQUEST_RECEIVER_SUSSECC;
						msg.obj = tempDatas;
						mHandler.sendMessage(msg);
					}else{
						mHandler.sendEmptyMessage(REQUEST_RECEIVER_ERROR);
					}
				} catch (TweetException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(NETWORK_ERROR);
				} catch (HttpException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(NETWORK_ERROR);
				}
			}
		}
	}
	
	/**
	 * Searches receivers by name for the current host; results replace searchDatas on the handler
	 * thread, and no match clears the list and shows a toast.
	 */
	private class RequestSearchReceiver implements Runnable {
		
		private String name;
		
		private RequestSearchReceiver(String name){
			this.name = name;
		}

		@Override
		public void run() {
			synchronized(requestLock){
				try {
					ArrayList<HWClassReceiverDTO> seacherReceives = homeWorkService.searchReceiver(appContext.getHost().getId(), name, appContext);
					if(seacherReceives != null && seacherReceives.size() > 0){
						Message msg = new Message();
						msg.what = REQUEST_SEARCH_SUSSECC;
						msg.obj = seacherReceives;
						mHandler.sendMessage(msg);
					}else{
						mHandler.sendEmptyMessage(REQUEST_SEARCH_ERROR);
					}
				} catch (TweetException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(NETWORK_ERROR);
				} catch (HttpException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(NETWORK_ERROR);
				}
			}
		}
	}
	
	/**
	 * Shown only when another class is tapped; the receiver and network-error branches of
	 * MyHandler hide it again.
	 */
	private void showLoadingDialog(){
		if(dialogLoading != null){
			dialogLoading.show();
		}
	}
	
	private void hideLoadingDialog(){
		if(dialogLoading != null){
			dialogLoading.hide();
		}
	}
	
	/**
	 * Overrides of FoxIocActivity hooks; this activity supplies the bean file name and its own
	 * runtime class.
	 */
	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return this.getClass();
	}
	
	/**
	 * Hides the keyboard first, then sends the typed text as the query; results come back through
	 * MyHandler.
	 */
	private class onSeacherListener implements View.OnClickListener{
		
		@Override
		public void onClick(View v) {
			hideInput();
			requestSearchReceiver(etSearch.getText().toString());
		}
	}
	
	/**
	 * Empties the field and hides the search button, but leaves the delete icon as it is.
	 */
	private class onClearETSeacherListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			etSearch.setText("");
			btn_search.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Only afterTextChanged acts: non-empty text shows the delete and search buttons, and nothing
	 * here hides them when the text empties.
	 */
	private class onTextWatcher implements TextWatcher{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			if(!"".equals(s.toString())){
				img_delete.setVisibility(View.VISIBLE);
				btn_search.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Static and holding the activity weakly, so queued messages do not keep a finished activity
	 * alive; each branch that touches the activity checks it for null first.
	 */
	static class MyHandler extends Handler{
		
		WeakReference<HWReceiverActivity> reference;
		
		public MyHandler(HWReceiverActivity activity){
			reference = new WeakReference<HWReceiverActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			HWReceiverActivity activity = reference.get();
			switch (msg.what) {
			// Callers only send non-empty class lists, so get(selectedIndex) is safe here.
			// Receivers load for the class at index 0: from the network when nothing is cached
			// yet, otherwise from that class's cache entry, or REQUEST_RECEIVER_ERROR if that
			// class has none.
			case REQUEST_SUSSECC:
				if(activity != null){
					activity.datas.clear();
					activity.datas.addAll((ArrayList<HWClassesDTO>)msg.obj);
					activity.datas.get(activity.selectedIndex).setSelected(true);
					activity.adapter.notifyDataSetChanged();
					if(activity.tempMapDatas.isEmpty()){
						activity.requestHWClassReceivers(activity.datas.get(0).getId());
					}else{
						ArrayList<HWClassReceiverDTO> caches = activity.tempMapDatas.get(activity.datas.get(0).getId());
						// Re-sent through this handler, so the cached list takes the same path as
						// a network result on a later turn of the loop.
						if(caches != null){
							Message cacheMsg = new Message();
							cacheMsg.what = REQUEST_RECEIVER_SUSSECC;
							cacheMsg.obj = caches;
							activity.mHandler.sendMessage(cacheMsg);
						}else{
							activity.mHandler.sendEmptyMessage(REQUEST_RECEIVER_ERROR);
						}
					}
				}
				break;
			case REQUEST_ERROR:
				
				break;
			// Also closes the loading dialog a class switch may have opened.
			case NETWORK_ERROR:
				if(activity != null){
					activity.hideLoadingDialog();
					FoxToast.showWarning(activity.appContext, activity.res.getString(R.string.ex_network_error),Toast.LENGTH_SHORT);
				}
				break;
			// receiverDatas is cleared and refilled with the same DTO objects as the message list,
			// so selection flags set later show in both; the placeholder goes only into
			// receiverDatas, never into the cache. Example: a class of 3 receivers gives a grid of
			// 4 cells, with check-all at position 0.
			case REQUEST_RECEIVER_SUSSECC:
				if(activity != null){
					activity.hideLoadingDialog();
					activity.receiverDatas.clear();
					activity.receiverDatas.addAll((ArrayList<HWClassReceiverDTO>)msg.obj);
					// Empty entry at index 0 hosts the check-all button
					HWClassReceiverDTO checkAllPlaceholder = new HWClassReceiverDTO();
					activity.receiverDatas.add(0, checkAllPlaceholder);
					activity.receiverAdapter.notifyDataSetChanged();
				}
				break;
			// Clears the grid with no placeholder, so the check-all cell disappears too.
			case REQUEST_RECEIVER_ERROR:
				if(activity != null){
					activity.hideLoadingDialog();
					activity.receiverDatas.clear();
					activity.receiverAdapter.notifyDataSetChanged();
					FoxToast.showToast(activity.appContext,activity.res.getString(R.string.no_data_msg), Toast.LENGTH_SHORT);
				}
				break;
			// Replaces the search results shown in mSearchListView.
			case REQUEST_SEARCH_SUSSECC:
				if(activity != null){
					activity.searchDatas.clear();
					activity.searchDatas.addAll((ArrayList<HWClassReceiverDTO>)msg.obj);
					activity.searchAdapter.notifyDataSetChanged();
				}
				break;
			case REQUEST_SEARCH_ERROR:
				if(activity != null){
					activity.searchDatas.clear();
					activity.searchAdapter.notifyDataSetChanged();
					FoxToast.showToast(activity.appContext,activity.res.getString(R.string.no_data_msg), Toast.LENGTH_SHORT);
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Child views of one class row, kept in the row's tag so reused rows skip findViewById.
	 */
	static class ViewHolder{
		private TextView tv_class_name,tv_check_count;
		private View v_line;
	}
	
	class HWReceiverAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * A selected class shows green text and an underline. The label reads "unchecked" for
		 * count 0 and "all checked" when the count equals the cached receiver total; otherwise it
		 * shows the number. Example: 30 cached receivers and count 30 gives the all label, while
		 * count 5 gives the pattern filled with 5; an uncached class with count 5 also shows 5.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null){
				convertView = inflater.inflate(R.layout.item_hw_receiver_layout, null);
				holder = new ViewHolder();
				holder.tv_class_name = (TextView)convertView.findViewById(R.id.tv_class_name);
				holder.tv_check_count = (TextView)convertView.findViewById(R.id.tv_check_count);
				holder.v_line = convertView.findViewById(R.id.v_line);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			holder.tv_class_name.setText(datas.get(position).getName());
			if(datas.get(position).isSelected()){
				holder.tv_class_name.setTextColor(res.getColor(R.color.green));
				holder.v_line.setVisibility(View.VISIBLE);
			}else{
				holder.tv_class_name.setTextColor(Color.BLACK);
				holder.v_line.setVisibility(View.GONE);
			}
			
			if(datas.get(position).getCount() == 0){
				holder.tv_check_count.setText(receiverUnCheckCountStr);
			}else{
				if(tempMapDatas.get(datas.get(position).getId()) != null && 
						tempMapDatas.get(datas.get(position).getId()).size() == datas.get(position).getCount()){
					holder.tv_check_count.setText(receiverCheckedAllStr);
				}else{
					holder.tv_check_count.setText(String.format(receiverCheckedCountStr, datas.get(position).getCount()));
				}
			}
			return convertView;
		}
	}
	
	/**
	 * The holder is also stored as the check-all button's tag when a cell is first inflated.
	 */
	static class ReceiverViewHolder{
		private ImageView img_hw_photo;
		private View view_selected;
		private TextView tv_hw_receiver_name;
		private Button btn_all_checked;
		private RelativeLayout photo_layout;
		private LinearLayout check_layout;
	}
	
	class HWReceiverPhtotoAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			return receiverDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return receiverDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Position 0 is the placeholder: its photo is hidden and the check-all row shows only when
		 * real receivers follow it. A new click listener is set on each bind. Appending "" turns a
		 * null name into the text "null".
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ReceiverViewHolder holder;
			if(convertView == null){
				convertView = inflater.inflate(R.layout.item_hw_receiver_photo_layout, null);
				holder = new ReceiverViewHolder();
				holder.img_hw_photo = (ImageView)convertView.findViewById(R.id.img_hw_photo);
				holder.view_selected = convertView.findViewById(R.id.view_selected);
				holder.tv_hw_receiver_name = (TextView)convertView.findViewById(R.id.tv_hw_receiver_name);
				holder.btn_all_checked = (Button)convertView.findViewById(R.id.btn_all_checked);
				holder.photo_layout = (RelativeLayout)convertView.findViewById(R.id.photo_layout);
				holder.check_layout = (LinearLayout)convertView.findViewById(R.id.check_layout);
				convertView.setTag(holder);
				holder.btn_all_checked.setTag(holder);
			}else{
				holder = (ReceiverViewHolder)convertView.getTag();
			}
			holder.tv_hw_receiver_name.setText(receiverDatas.get(position).getName() + "");
			
			if(position == 0){
				if(receiverDatas.size() > 1){
					holder.check_layout.setVisibility(View.VISIBLE);
				}else{
					holder.check_layout.setVisibility(View.GONE);
				}
				holder.photo_layout.setVisibility(View.GONE);
				holder.btn_all_checked.setOnClickListener(new mCheckOnClickListener());
				if(isAllChecked){
					holder.btn_all_checked.setText(res.getString(R.string.hw_check_all_cancle));
				}else{
					holder.btn_all_checked.setText(res.getString(R.string.hw_check_all));
				}
			}else{
				holder.check_layout.setVisibility(View.GONE);
				holder.photo_layout.setVisibility(View.VISIBLE);
			}
			bitmapManager.loadAvatarBitmap(
					appContext,
					Constants.buildLoadAvatarUrl(
							httpUtils.getHost() + "xiaoxun/",
							receiverDatas.get(position).getUid()),
							receiverDatas.get(position).getUid(),
							"HWReceiver",
							holder.img_hw_photo);
			// contains() compares with equals, so whether a receiver restored from the extras
			// matches a newly loaded one depends on HWClassReceiverDTO.equals.
			if(receiverDatas.get(position).isSelected() || selectedReceiverDatas.contains(receiverDatas.get(position))){
				holder.view_selected.setVisibility(View.VISIBLE);
			}else{
				holder.view_selected.setVisibility(View.GONE);
			}
			return convertView;
		}
	}
	
	/**
	 * Checking flags every cached receiver of the current class and adds those not yet picked,
	 * setting the count to the cache size; unchecking clears the flags, removes them and sets the
	 * count to 0. The grid shares these DTO objects, so it redraws with the new flags, and both
	 * class lists get the new count.
	 */
	class mCheckOnClickListener implements View.OnClickListener{
		
		@Override
		public void onClick(View v) {
			// selectedIndex indexes both datas and cacheClassDatas, so the two lists must stay
			// in the same order. If this class's receivers are not cached yet, the click does
			// nothing.
			String currentClsId = datas.get(selectedIndex).getId();
			ArrayList<HWClassReceiverDTO> currentReceiver = tempMapDatas.get(currentClsId);
			if(currentReceiver != null){
				if(isAllChecked){
					for (HWClassReceiverDTO receiver : currentReceiver) {
						receiver.setSelected(false);
						if(selectedReceiverDatas.contains(receiver)){
							selectedReceiverDatas.remove(receiver);
						}
					}
					isAllChecked = false;
					datas.get(selectedIndex).setChildAll(false);
					checkReceiverCount = 0;
				}else{
					for (HWClassReceiverDTO receiver : currentReceiver) {
						receiver.setSelected(true);
						if(!selectedReceiverDatas.contains(receiver)){
							selectedReceiverDatas.add(receiver);
						}
					}
					isAllChecked = true;
					datas.get(selectedIndex).setChildAll(true);
					checkReceiverCount = tempMapDatas.get(currentClsId).size();
				}
				receiverAdapter.notifyDataSetChanged();
				datas.get(selectedIndex).setCount(checkReceiverCount);
				cacheClassDatas.get(selectedIndex).setCount(checkReceiverCount);
				adapter.notifyDataSetChanged();
			}
			
		}
	}
	
	/**
	 * Taps on the class already shown are ignored. The scroll offset is the position times the
	 * tapped row's measured width; for example, position 3 with 120-pixel rows scrolls to 360, and
	 * position 0 does not scroll. isAllChecked is reset, then set from the cache when the stored
	 * count equals the cached receiver total. Cached receivers are replayed through the handler,
	 * which also hides the loading dialog; otherwise they are requested.
	 */
	class mClassesOnItemClickListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(position != selectedIndex){
				showLoadingDialog();
				isAllChecked = false;
				checkReceiverCount = 0;
				int scrollWidth = 0;  
				for(int i = 0;i < position;i++){
					scrollWidth+= view.getMeasuredWidth();  
				}
				if(position != 0){
					mListView.scrollTo(scrollWidth);
				}
				datas.get(position).setSelected(true);
				datas.get(selectedIndex).setSelected(false);
				adapter.notifyDataSetChanged();
				selectedIndex = position;
				if(tempMapDatas.get(datas.get(selectedIndex).getId()) != null){
					if(cacheClassDatas.get(selectedIndex).getCount() == 
							tempMapDatas.get(datas.get(selectedIndex).getId()).size()){
						isAllChecked = true;
					}else{
						isAllChecked = false;
					}
				}
				ArrayList<HWClassReceiverDTO> receiverCacheDatas = tempMapDatas.get(datas.get(position).getId());
				if(receiverCacheDatas != null && receiverCacheDatas.size() > 0){
					Message msg = new Message();
					msg.what = REQUEST_RECEIVER_SUSSECC;
					msg.obj = receiverCacheDatas;
					mHandler.sendMessage(msg);
				}else{
					requestHWClassReceivers(datas.get(position).getId());
				}
			}
		}
	}
	
	/**
	 * Returns false so the touch still reaches the views beneath after focus moves.
	 */
	class mInitSearchOnTouchListener implements View.OnTouchListener{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			searchLayout.setFocusable(true);
			searchLayout.setFocusableInTouchMode(true);
			searchLayout.requestFocus();
			return false;
		}
	}
	
	/**
	 * Starts from the count stored in cacheClassDatas and moves it by one per tap. A newly picked
	 * receiver is tagged with the current class id. Example: stored count 4 and an unpicked
	 * receiver in a class of 5 cached receivers gives 5, which equals the cache size, so check-all
	 * switches to its cancel state.
	 */
	class mReceiverOnItemClickListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			HWClassReceiverDTO receiver = receiverDatas.get(position);
			checkReceiverCount = cacheClassDatas.get(selectedIndex).getCount();
			if(selectedReceiverDatas.contains(receiver)){
				receiver.setSelected(false);
				selectedReceiverDatas.remove(receiver);
				checkReceiverCount--;
			}else{
				receiver.setClassId(datas.get(selectedIndex).getId());
				receiver.setSelected(true);
				selectedReceiverDatas.add(receiver);
				checkReceiverCount++;
			}
			receiverAdapter.notifyDataSetChanged();
			datas.get(selectedIndex).setCount(checkReceiverCount);
			cacheClassDatas.get(selectedIndex).setCount(checkReceiverCount);
			adapter.notifyDataSetChanged();
			ArrayList<HWClassReceiverDTO> cachedReceivers = tempMapDatas.get(datas.get(selectedIndex).getId());
			if(cachedReceivers != null && checkReceiverCount == cachedReceivers.size()){
				isAllChecked = true;
				datas.get(selectedIndex).setChildAll(true);
			}else{
				isAllChecked = false;
				datas.get(selectedIndex).setChildAll(false);
			}
			receiverAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * tv_class is bound to the R.id.tv_date view of the reused row layout.
	 */
	static class SearchViewHolder{
		private ImageView img_photo;
		private TextView tv_name,tv_class;
	}
	
	class HWSearchAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			return searchDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return searchDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Shows each result's avatar, name and class name.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SearchViewHolder holder;
			if(convertView == null){
				convertView = inflater.inflate(R.layout.item_hw_work_answer_layout, null);
				holder = new SearchViewHolder();
				holder.img_photo = (ImageView)convertView.findViewById(R.id.img_photo);
				holder.tv_name = (TextView)convertView.findViewById(R.id.tv_name);
				holder.tv_class = (TextView)convertView.findViewById(R.id.tv_date);
				convertView.setTag(holder);
			}else{
				holder = (SearchViewHolder)convertView.getTag();
			}
			bitmapManager.loadAvatarBitmap(
					appContext,
					Constants.buildLoadAvatarUrl(
							httpUtils.getHost() + "xiaoxun/",
							searchDatas.get(position).getUid()),
					searchDatas.get(position).getUid(),
					"student",
					holder.img_photo);
			holder.tv_name.setText(searchDatas.get(position).getName());
			holder.tv_class.setText(searchDatas.get(position).getClassName());
			return convertView;
		}
	}
	
	/**
	 * A result not yet picked is flagged and added, and the datas entry whose id equals its class
	 * id gains one in its count. The current class's all-checked state is then recomputed; the
	 * bound check covers an empty class list. initDefaultView clears searchDatas only after the
	 * receiver has been taken. Focus then moves to the tapped row, so etSearch loses it.
	 */
	class mSearchOnItemClickListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			HWClassReceiverDTO receiver = searchDatas.get(position);
			if(!selectedReceiverDatas.contains(receiver)){
				receiver.setSelected(true);
				selectedReceiverDatas.add(receiver);
				int classesSize = datas.size();
				if(classesSize > 0){
					for(int i = 0; i < classesSize; i++){
						if(datas.get(i).getId().equals(receiver.getClassId())){
							datas.get(i).setCount(datas.get(i).getCount()+1);
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			if(selectedIndex < datas.size()){
				ArrayList<HWClassReceiverDTO> cachedReceivers = tempMapDatas.get(datas.get(selectedIndex).getId());
				if(cachedReceivers != null && cachedReceivers.size() == datas.get(selectedIndex).getCount()){
					isAllChecked = true;
					datas.get(selectedIndex).setChildAll(true);
				}else{
					isAllChecked = false;
					datas.get(selectedIndex).setChildAll(false);
				}
			}
			initDefaultView();
			view.setFocusable(true);
			view.setFocusableInTouchMode(true);
			view.requestFocus();
		}
	}
}
