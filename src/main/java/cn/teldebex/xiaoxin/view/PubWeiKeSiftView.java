/*
 * Shows three single-choice lists for filtering public micro lessons and returns the picks to its
 * caller. onCreate wraps each list in a SiftView.ChoiceList seeded with the caller's current pick,
 * then runs loadTask on the app executor. The task fetches the choices over HTTP, parses them with
 * Gson and posts the result or an error text to PubSiftHandler. On the main thread the handler
 * fills the lists or shows a toast. A pick survives loading only when a loaded item has the same
 * key.
 */
package cn.teldebex.xiaoxin.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.dto.PubWeiKeActionDTO;
import cn.teldebex.xiaoxin.manager.dto.PubWeiKeGradDTO;
import cn.teldebex.xiaoxin.manager.dto.PubWeiKeSiftDTO;
import cn.teldebex.xiaoxin.manager.dto.PubWeiKeSubjectDTO;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;

import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;

/**
 * 筛选界面 of the public micro lessons: picks at most one grade level, one subject and one
 * activity tag. The current picks come in as "PubGradeDTO", "PubSubjectDTO" and "PubActionDTO";
 * "ok" returns the new ones as "pubGradeDTO", "pubSubjectDTO" and "pubActionDTO" with result
 * code 1, back returns nothing.
 */
public class PubWeiKeSiftView extends FoxIocActivity {
	/**
	 * Result code sent by "ok"; back leaves the caller with no data.
	 */
	private static final int RESULT_PUB_WEIKE_SIFT = 1;
	/**
	 * Message codes from loadTask to PubSiftHandler.
	 */
	private static final int LOAD_SUCCESS = 1;
	private static final int LOAD_ERROR = -1;

	@Inject
	private HttpUtils httpUtils;
	@ViewInject(id = R.id.loading)
	private ProgressBar pbLoading;
	@ViewInject(id = R.id.view_sift_first_title)
	private TextView tvGradeTitle;
	@ViewInject(id = R.id.view_sift_first_list)
	private ListView lvGrades;
	@ViewInject(id = R.id.view_sift_second_title)
	private TextView tvSubjectTitle;
	@ViewInject(id = R.id.view_sift_second_list)
	private ListView lvSubjects;
	@ViewInject(id = R.id.view_sift_third_title)
	private TextView tvActionTitle;
	@ViewInject(id = R.id.view_sift_third_list)
	private ListView lvActions;

	private HeaderView headerView;
	private AppContext appContext;

	private SiftView.ChoiceList<PubWeiKeGradDTO> grades;
	private SiftView.ChoiceList<PubWeiKeSubjectDTO> subjects;
	private SiftView.ChoiceList<PubWeiKeActionDTO> actions;

	/**
	 * Created with the activity, so its no-argument Handler binds to the main thread's looper; it
	 * holds the activity only weakly.
	 */
	private PubSiftHandler handler = new PubSiftHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_sift);
		appContext = (AppContext) getApplication();

		// getExtras is dereferenced, so the intent must carry extras. A missing pick key gives
		// null, and that list starts with nothing picked.
		Bundle b = getIntent().getExtras();
		// Grades match by level id alone, whereas SiftView's grade key also includes the grade.
		grades = new SiftView.ChoiceList<PubWeiKeGradDTO>(lvGrades,
				(PubWeiKeGradDTO) b.getParcelable("PubGradeDTO")) {
			@Override
			String label(PubWeiKeGradDTO item) {
				return item.getLevelGradeName();
			}

			@Override
			String key(PubWeiKeGradDTO item) {
				return item.getLevelId();
			}
		};
		subjects = new SiftView.ChoiceList<PubWeiKeSubjectDTO>(lvSubjects,
				(PubWeiKeSubjectDTO) b.getParcelable("PubSubjectDTO")) {
			@Override
			String label(PubWeiKeSubjectDTO item) {
				return item.getSubjectName();
			}

			@Override
			String key(PubWeiKeSubjectDTO item) {
				return item.getSubjectId();
			}
		};
		actions = new SiftView.ChoiceList<PubWeiKeActionDTO>(lvActions,
				(PubWeiKeActionDTO) b.getParcelable("PubActionDTO")) {
			@Override
			String label(PubWeiKeActionDTO item) {
				return item.getTagName();
			}

			@Override
			String key(PubWeiKeActionDTO item) {
				return item.getId();
			}
		};
		tvGradeTitle.setText(R.string.join_grade_hint);
		tvSubjectTitle.setText(R.string.view_tweet_publish_subject_select);
		tvActionTitle.setText(R.string.view_tweet_type_activity);

		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.tv_sort);
		headerView.getRivBack().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tvOk = headerView.getOperateTextView();
		tvOk.setVisibility(View.VISIBLE);
		tvOk.setText(R.string.tv_ok);
		tvOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle result = new Bundle();
				// A list with no pick puts null under its key. Before loading ends, getSelected
				// still returns the objects that were passed in.
				result.putParcelable("pubGradeDTO", grades.getSelected());
				result.putParcelable("pubSubjectDTO", subjects.getSelected());
				result.putParcelable("pubActionDTO", actions.getSelected());
				intent.putExtras(result);
				setResult(RESULT_PUB_WEIKE_SIFT, intent);
				finish();
			}
		});

		// loadTask is a field initialized when the activity is constructed, so it already exists
		// here even though it is declared below.
		appContext.getExecutor().execute(loadTask);
	}

	/**
	 * The choices of the public micro lessons, as the same list screen asks for them.
	 */
	private Runnable loadTask = new Runnable() {
		@Override
		public void run() {
			String url = httpUtils.getHost() + "xiaoxun/services/lexin/global/micro/sift/";
			try {
				String result = httpUtils.httpGetForString(appContext, url);
				// Gson's fromJson returns null for an empty body, and onLoaded then leaves the
				// lists empty.
				PubWeiKeSiftDTO sift = new Gson().fromJson(result, PubWeiKeSiftDTO.class);
				handler.obtainMessage(LOAD_SUCCESS, sift).sendToTarget();
			} catch (HttpException e) {
				e.printStackTrace();
				handler.obtainMessage(LOAD_ERROR, e.getMessage()).sendToTarget();
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
				handler.obtainMessage(LOAD_ERROR,
						getString(R.string.ex_network_error)).sendToTarget();
			}
		}
	};

	/**
	 * Runs on the main thread and hides the spinner whether or not any data came back.
	 */
	private void onLoaded(PubWeiKeSiftDTO sift) {
		pbLoading.setVisibility(View.GONE);
		if (sift != null) {
			grades.setItems(sift.getGradLevelList());
			subjects.setItems(sift.getSubjectList());
			actions.setItems(sift.getTagList());
		}
	}

	private void onLoadFailed(String errorMsg) {
		pbLoading.setVisibility(View.GONE);
		// errorMsg can be null when the HttpException has no message.
		FoxToast.showException(this, errorMsg, Toast.LENGTH_SHORT);
	}

	static class PubSiftHandler extends Handler {
		WeakReference<PubWeiKeSiftView> reference;

		PubSiftHandler(PubWeiKeSiftView view) {
			reference = new WeakReference<PubWeiKeSiftView>(view);
		}

		@Override
		public void handleMessage(Message msg) {
			// A collected activity means the screen is gone, so the result is dropped.
			PubWeiKeSiftView view = reference.get();
			if (view == null) {
				return;
			}
			switch (msg.what) {
			case LOAD_SUCCESS:
				view.onLoaded((PubWeiKeSiftDTO) msg.obj);
				break;
			case LOAD_ERROR:
				view.onLoadFailed((String) msg.obj);
				break;
			}
		}
	}

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return getClass();
	}
}
