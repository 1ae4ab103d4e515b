/*
 * Lists the users who liked an item, fetched in pages of 15 with the module and module id taken
 * from the launching intent. One listener handles every response. Before each request a refresh
 * flag is set, which tells the listener whether to replace the list (pull to refresh, with the
 * page reset to 0) or append users not already present (footer click or load-more). Tapping a user
 * opens that user's center. The header title is the like count from the intent followed by a
 * string resource.
 */
package cn.teldebex.xiaoxin.view;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.adapter.LikeUserAdapter;
import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.task.BaseTask.TaskListener;
import cn.teldebex.xiaoxin.album.task.FindUserListTask;
import cn.teldebex.xiaoxin.album.tools.TaskFactory;
import cn.teldebex.xiaoxin.album.tools.UIhelper;
import cn.teldebex.xiaoxin.entity.LikeUser;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.RefreshListView;

import com.cysano.foxutils.tool.HttpUtils;

import java.util.ArrayList;
import java.util.List;

public class LikeUserView extends FoxIocActivity implements RefreshListView.OnTaskDoingListener{

	private HeaderView header;
	private RefreshListView mListView;
	private LikeUserAdapter mAdapter;
	private View footerView;
	
	@Inject
	private HttpUtils httpUtils;
	
	private int likeCount;
	private String module;
	private String moduleId;
	private static final int LIMIT = 15;
	private int page = 0;
	/**
	 * Read by the shared listener to choose replace or append, so it must be set before each
	 * request is created.
	 */
	private boolean refresh;
	private List<LikeUser> users = new ArrayList<LikeUser>();
	
	private AdapterView.OnItemClickListener onItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			LikeUser lu = (LikeUser)parent.getAdapter().getItem(position);
			if(lu != null){
				UIhelper.toUserCenter(LikeUserView.this, lu.getUid(),lu.getRole());
			}
		}
	};
	
	private View.OnClickListener loadMoreClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			refresh = false;
			createTask(mTaskListener);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_member_layout);
		header = new HeaderView(this);
		header.onCreate(savedInstanceState);
		likeCount = getIntent().getIntExtra("likeCount", 0);
		module  = getIntent().getStringExtra("module");
		moduleId  = getIntent().getStringExtra("moduleId");
		header.setTitle(likeCount+getString(R.string.view_comment_praise_count));
		mListView = (RefreshListView)findViewById(R.id.listView);
		footerView = getLayoutInflater().inflate(R.layout.list_footerview_layout, null);
		footerView.setOnClickListener(loadMoreClickListener);
		// Hidden until a full page arrives, since only then can another page exist.
		footerView.setVisibility(View.GONE);
		mListView.removeFooterView();
		mListView.addFooterView(footerView);
		mAdapter = new LikeUserAdapter(this, httpUtils);
		mListView.setOnTaskDoingListener(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(onItemListener);
		// The first load runs with page 0 and refresh false, so page 1 is appended to the empty
		// list.
		loadData();
	}
	
	private void loadData() {
		mListView.showHeaderView();
		mListView.startLoadingAnimation();
		createTask(mTaskListener);
	}

	private void createTask(TaskListener<List<LikeUser>> listener) {
		FindUserListTask mTask = (FindUserListTask) TaskFactory.getTaskInstance(this,TaskFactory.ACTION_FIND_USER);
		mTask.setTaskListener(listener);
		// Page is incremented before use; the arguments are module, moduleId, page and "15".
		mTask.execute(module,moduleId,(++page)+"",LIMIT+"");
	}

	private TaskListener<List<LikeUser>> mTaskListener = new TaskListener<List<LikeUser>>() {

		@Override
		public void onSucess(List<LikeUser> result) {
			mListView.refreshingDataComplete();
			// Exactly 15 rows shows the footer; for example, 7 rows hides it as the last page.
			if (result.size() == LIMIT) {
				footerView.setVisibility(View.VISIBLE);
			} else {
				footerView.setVisibility(View.GONE);
			}
			if (!refresh) {
				for (LikeUser likeUser : result) {
					// contains depends on LikeUser equality, so a user already shown from an
					// earlier page is not added twice.
					if (!users.contains(likeUser)) {
						users.add(likeUser);
					}
			      mAdapter.setList(users);
				}
			} else {
				users.clear();
				users.addAll(result);
				mAdapter.setList(users);
			}
		}

		@Override
		public void onFailed(AlbumConnectException exception) {
			mListView.refreshingDataComplete();
			// Rolls back the increment so the next attempt asks for the same page again.
			page--;
			// The toast text comes from the exception's cause, not from the exception itself.
			FoxToast.showWarning(LikeUserView.this, exception.getCause().getMessage(), 1000);
		}
	};

	@Override
	public void refreshingData(RefreshListView view) {
		// Resetting to 0 makes the refresh request ask for page 1, and refresh true makes the
		// listener replace the list.
		page = 0;
		refresh = true;
		loadData();
	}

	@Override
	public void loadMoreData(RefreshListView view) {
		// Keeps the current page, so loadData requests the next one and the result is appended.
		refresh = false;
		loadData();
	}

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return this.getClass();
	}
}
