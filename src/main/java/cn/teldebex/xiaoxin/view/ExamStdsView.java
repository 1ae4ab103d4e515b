/*
 * Shows the students tied to one exam and opens a student's answers when a row is tapped. onCreate
 * reads the exam and an optional title from the intent extras, sets up the header and list, then
 * runs requestDatasTask on the app executor. That task calls tweetService.loadExamStds off the
 * main thread and reports back to mHandler with a message code. The handler copies the result into
 * datas, which ExamStdsAdapter reads. Pull-to-refresh reruns the same task, and every reply ends
 * the list's refreshing state.
 */
package cn.teldebex.xiaoxin.view;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.tweet.exception.TweetException;
import cn.teldebex.tweet.service.TweetService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.dto.ExamDTO;
import cn.teldebex.xiaoxin.manager.dto.ExamStds;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.RefreshListView;

import com.cysano.foxutils.exception.HttpException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ExamStdsView extends FoxIocActivity implements AdapterView.OnItemClickListener ,RefreshListView.OnTaskDoingListener {
	
	/**
	 * Message codes sent from the worker task to mHandler; NETWORK_ERROR covers both caught
	 * exception types.
	 */
	private static final int NOTIFY_DATASET_CHANGED=0;
	private static final int NO_DATA_REFURBISH = 1;
	private static final int NETWORK_ERROR = -1;
	
	private AppContext appContext;
	private Resources res;
	private ImageView btnBack;
	private HeaderView headerView;
	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs there and
	 * may touch views and datas.
	 */
	Handler mHandler = new mHandler(this);
	private ExamStdsAdapter adapter;
	private LayoutInflater inflater;
	/**
	 * Backing list for ExamStdsAdapter; it is changed only in mHandler on the main thread, and
	 * each successful load replaces it as a whole.
	 */
	ArrayList<ExamStds> datas = new ArrayList<ExamStds>();
	@ViewInject(id = R.id.listView)
	private RefreshListView mListView;
	@Inject
	private TweetService tweetService;
	
	private ExamDTO examDTO;
	private String headerTitle ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.exam_stds_layout);
		appContext = (AppContext) getApplication();
		res = appContext.getResources();	
		// init uses mListView, and it has to run before the adapter is set and the first request
		// starts below.
		init();
		inflater = LayoutInflater.from(this);
		Bundle b = getIntent().getExtras();
        // The extras are optional here, but requestDatasTask reads examDTO's id, so callers need
        // to pass an "ExamDTO" parcelable.
        if(b != null){
        	examDTO = b.getParcelable("ExamDTO");
        	headerTitle=b.getString("HeaderTitle");
        }
        // Runs after the extras are read because the title chosen depends on headerTitle.
        initHeaderView(savedInstanceState);
		adapter = new ExamStdsAdapter();
		mListView.setAdapter(adapter);
		requestDatas();
	}
	
	private void init(){
		mListView.showHeaderView();
		mListView.startLoadingAnimation();
		mListView.removeFooterView();
		mListView.setOnItemClickListener(this);
		mListView.setOnTaskDoingListener(this);
	}
	
	private void initHeaderView(Bundle savedInstanceState){
		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		// Falls back to the fixed exam title when the caller gave no "HeaderTitle".
		if(headerTitle != null){
			headerView.setTitle(headerTitle);
		}else{
			headerView.setTitle(R.string.titile_exam_header);
		}
		
		btnBack = headerView.getRivBack();
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return this.getClass();
	}
	
	private void requestDatas(){
		appContext.getExecutor().execute(requestDatasTask);
	}
	
	private Runnable requestDatasTask = new Runnable()
	{
		public void run()  
		{
			try {
				ArrayList<ExamStds> tempExamStds = tweetService.loadExamStds(examDTO.getId(),ExamStdsView.this);
				// A null or empty reply is reported as NO_DATA_REFURBISH and leaves datas as it
				// was.
				if(tempExamStds!=null&&tempExamStds.size()>0){
					Message msg=new Message();
					msg.what=NOTIFY_DATASET_CHANGED;
					msg.obj=tempExamStds;
					mHandler.sendMessage(msg);
				}else{
					mHandler.sendEmptyMessage(NO_DATA_REFURBISH);
				}
			} catch (TweetException e) {
				mHandler.sendEmptyMessage(NETWORK_ERROR);
				e.printStackTrace();
			} catch (HttpException e) {
				mHandler.sendEmptyMessage(NETWORK_ERROR);
				e.printStackTrace();
			}
		}
	};
	
	@Override
	public void refreshingData(RefreshListView view) {
		requestDatas();
	}

	@Override
	public void loadMoreData(RefreshListView view) {
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The list has header rows ahead of the data, so the data index is the tapped position
		// minus the header count; with one header, position 1 maps to datas index 0.
		int mPosition = position - mListView.getHeaderViewsCount();
		Intent intent=new Intent();
		Bundle b=new Bundle();
		// ExamQuestionView receives this student's uid, the same exam, and StudentFlag set to
		// true.
		b.putInt("UID", datas.get(mPosition).getUid());
		b.putParcelable("ExamDTO", examDTO);
		b.putBoolean("StudentFlag", true);
		intent.putExtras(b);
		intent.setClass(this, ExamQuestionView.class);
		startActivity(intent);
		
	}
	
	class ExamStdsAdapter extends BaseAdapter{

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
			// Every row reports id 0; rows are looked up by position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row keeps its ViewHolder in the tag, so findViewById runs only when a row
			// is first inflated.
			if(convertView==null){
				convertView=inflater.inflate(R.layout.item_exam_stds, null);
				holder=new ViewHolder();
				holder.tvName=(TextView) convertView.findViewById(R.id.tv_name);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			holder.tvName.setText(datas.get(position).getName());
			return convertView;
		}
		
		class ViewHolder{
			private TextView tvName;
		}
	}
	
	/**
	 * Static, with a weak reference, so queued messages do not keep a finished activity alive;
	 * once the activity is collected, messages are dropped.
	 */
	static class mHandler extends Handler{
		WeakReference<ExamStdsView> reference;
		
		public mHandler (ExamStdsView activity){
			reference = new WeakReference<ExamStdsView>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ExamStdsView activity = reference.get();
			if(activity == null){
				return;
			}
			switch(msg.what)
			{  
			case NETWORK_ERROR:
				FoxToast.showWarning(activity.appContext,
						activity.res.getString(R.string.ex_network_error),
						Toast.LENGTH_SHORT);
				break;
			case NO_DATA_REFURBISH:
				FoxToast.showToast(activity.appContext,
						activity.res.getString(R.string.no_data_msg),
						Toast.LENGTH_SHORT);
				break;
			case NOTIFY_DATASET_CHANGED:
				// Replaces the whole list rather than appending, because each request reloads all
				// students.
				activity.datas.clear();
				activity.datas.addAll((ArrayList<ExamStds>)msg.obj);
				activity.adapter.notifyDataSetChanged();
				break;
			}
			// Runs after every code, errors included, so the refresh indicator always stops.
			activity.mListView.refreshingDataComplete();
		}
	}
	
	
}
