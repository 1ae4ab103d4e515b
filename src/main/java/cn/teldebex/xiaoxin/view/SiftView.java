/*
 * Shows three single-choice lists of grades, subjects and teachers for filtering the exam or micro
 * lesson lists, and returns the picks to its caller. onCreate reads ClassFlag, seeds one
 * ChoiceList per list with the caller's current pick and runs loadTask on the app executor. The
 * task asks TweetService for the exam or micro lesson choices and posts the map or an error text
 * to SiftHandler. On the main thread the handler fills the lists or shows a toast. ChoiceList,
 * which PubWeiKeSiftView also uses, keeps each list's single pick and draws its rows.
 */
package cn.teldebex.xiaoxin.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.tweet.exception.TweetException;
import cn.teldebex.tweet.service.TweetService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.dto.GradeDTO;
import cn.teldebex.xiaoxin.manager.dto.SubjectDTO;
import cn.teldebex.xiaoxin.manager.dto.TeacherDTO;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;

import com.cysano.foxutils.exception.HttpException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 筛选界面: picks at most one grade, one subject and one teacher for the exam list
 * ("ClassFlag" 1000) or the micro lesson list ("ClassFlag" 1001). The current picks come in as
 * "GradeDTO", "SubjectDTO" and "TeacherDTO"; "ok" returns the new ones under the same keys with
 * result code 0, back returns nothing.
 */
public class SiftView extends FoxIocActivity {
	/**
	 * ClassFlag values. Only CLASS_FLAG_EXAM is tested, so any other value loads the micro lesson
	 * choices.
	 */
	public static final int CLASS_FLAG_EXAM = 1000;
	public static final int CLASS_FLAG_WEIKE = 1001;

	private static final int LOAD_SUCCESS = 1;
	private static final int LOAD_ERROR = -1;

	@Inject
	private TweetService tweetService;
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
	private TextView tvTeacherTitle;
	@ViewInject(id = R.id.view_sift_third_list)
	private ListView lvTeachers;

	private HeaderView headerView;
	private AppContext appContext;
	private int classFlag;

	private ChoiceList<GradeDTO> grades;
	private ChoiceList<SubjectDTO> subjects;
	private ChoiceList<TeacherDTO> teachers;

	/**
	 * Created with the activity on the main thread, so handleMessage runs there; it holds the
	 * activity only weakly.
	 */
	private SiftHandler handler = new SiftHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_sift);
		appContext = (AppContext) getApplication();

		Bundle b = getIntent().getExtras();
		// getInt gives 0 for a missing flag, and 0 is not CLASS_FLAG_EXAM, so such a caller gets
		// the micro lesson choices.
		classFlag = b.getInt("ClassFlag");

		grades = new ChoiceList<GradeDTO>(lvGrades, (GradeDTO) b.getParcelable("GradeDTO")) {
			@Override
			String label(GradeDTO item) {
				return item.getLevelGradeName();
			}

			@Override
			String key(GradeDTO item) {
				// The grade is joined to the level id so two grades of one level stay apart: level
				// "2" grade "3" keys as "2/3", while grade "4" keys as "2/4".
				return item.getLevelId() + "/" + item.getGrade();
			}
		};
		subjects = new ChoiceList<SubjectDTO>(lvSubjects,
				(SubjectDTO) b.getParcelable("SubjectDTO")) {
			@Override
			String label(SubjectDTO item) {
				return item.getSubjectName();
			}

			@Override
			String key(SubjectDTO item) {
				return item.getSubjectId();
			}
		};
		teachers = new ChoiceList<TeacherDTO>(lvTeachers,
				(TeacherDTO) b.getParcelable("TeacherDTO")) {
			@Override
			String label(TeacherDTO item) {
				return item.getAuthorName();
			}

			@Override
			String key(TeacherDTO item) {
				return item.getTeacherId();
			}
		};
		tvGradeTitle.setText(R.string.join_grade_hint);
		tvSubjectTitle.setText(R.string.view_tweet_publish_subject_select);
		tvTeacherTitle.setText(R.string.role_teacher);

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
				result.putParcelable("GradeDTO", grades.getSelected());
				result.putParcelable("SubjectDTO", subjects.getSelected());
				result.putParcelable("TeacherDTO", teachers.getSelected());
				intent.putExtras(result);
				// 0 is RESULT_CANCELED, the same code back yields, so callers can tell a confirmed
				// pick only by the data intent being present.
				setResult(0, intent);
				finish();
			}
		});

		appContext.getExecutor().execute(loadTask);
	}

	private Runnable loadTask = new Runnable() {
		@Override
		public void run() {
			try {
				String userId = appContext.getHost().getId();
				// Runs on the executor. classFlag was set in onCreate before this task was queued,
				// and userId is the signed-in host's id.
				HashMap<String, Object> data = classFlag == CLASS_FLAG_EXAM ? tweetService
						.loadSiftOfExam(userId, appContext) : tweetService.loadSiftOfWeike(
						userId, appContext);
				handler.obtainMessage(LOAD_SUCCESS, data).sendToTarget();
			} catch (HttpException e) {
				e.printStackTrace();
				handler.obtainMessage(LOAD_ERROR, e.getMessage()).sendToTarget();
			} catch (TweetException e) {
				e.printStackTrace();
				handler.obtainMessage(LOAD_ERROR, e.getMessage()).sendToTarget();
			}
		}
	};

	@SuppressWarnings("unchecked")
	private void onLoaded(HashMap<String, Object> data) {
		pbLoading.setVisibility(View.GONE);
		// A key absent from the map gives null, which setItems treats as an empty list.
		grades.setItems((List<GradeDTO>) data.get("gradLevelList"));
		subjects.setItems((List<SubjectDTO>) data.get("subjectList"));
		teachers.setItems((List<TeacherDTO>) data.get("teacherList"));
	}

	private void onLoadFailed(String errorMsg) {
		pbLoading.setVisibility(View.GONE);
		FoxToast.showException(this, errorMsg, Toast.LENGTH_SHORT);
	}

	static class SiftHandler extends Handler {
		WeakReference<SiftView> reference;

		SiftHandler(SiftView view) {
			reference = new WeakReference<SiftView>(view);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			SiftView view = reference.get();
			if (view == null) {
				return;
			}
			switch (msg.what) {
			case LOAD_SUCCESS:
				view.onLoaded((HashMap<String, Object>) msg.obj);
				break;
			case LOAD_ERROR:
				view.onLoadFailed((String) msg.obj);
				break;
			}
		}
	}

	/**
	 * One list of a sift screen with at most one item picked: tapping an item picks it, tapping
	 * the picked one clears the pick. The pick passed in stays picked while a loaded item has the
	 * same key.
	 */
	abstract static class ChoiceList<T extends Parcelable> extends BaseAdapter implements
			AdapterView.OnItemClickListener {
		private final List<T> items = new ArrayList<T>();
		private final LayoutInflater inflater;
		/**
		 * Key of the current pick, kept apart from selected so the pick can be matched against
		 * freshly loaded objects, which are different instances.
		 */
		private String selectedKey;
		private T selected;

		/**
		 * key is called here on the subclass's override, which must use only the item it receives.
		 * The list is bound at once and shows no rows until setItems runs.
		 */
		ChoiceList(ListView listView, T current) {
			inflater = LayoutInflater.from(listView.getContext());
			selected = current;
			selectedKey = current == null ? null : key(current);
			listView.setAdapter(this);
			listView.setOnItemClickListener(this);
		}

		abstract String label(T item);

		abstract String key(T item);

		/**
		 * Drops the old pick and picks the loaded item whose key equals selectedKey; if several
		 * items match, the last one wins. Example: a seeded SubjectDTO with id "7" and loaded ids
		 * "5" and "7" picks the loaded "7" object. With no match, both the pick and the key become
		 * null, so a later reload does not bring the old pick back.
		 */
		void setItems(List<T> loaded) {
			items.clear();
			selected = null;
			if (loaded != null) {
				items.addAll(loaded);
				for (T item : items) {
					if (key(item).equals(selectedKey)) {
						selected = item;
					}
				}
			}
			selectedKey = selected == null ? null : key(selected);
			notifyDataSetChanged();
		}

		/**
		 * Until setItems runs, this is still the object passed to the constructor, so "ok" pressed
		 * during loading returns the caller's own pick.
		 */
		T getSelected() {
			return selected;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			T item = items.get(position);
			// Comparing by identity works because, once rows exist, selected is either null or one
			// of items.
			selected = item == selected ? null : item;
			selectedKey = selected == null ? null : key(selected);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions serve as ids; the items carry no stable id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so the check mark's visibility is set both ways on every call.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_sift, parent, false);
			}
			T item = items.get(position);
			((TextView) convertView.findViewById(R.id.tv_name)).setText(label(item));
			((ImageView) convertView.findViewById(R.id.rb_checked))
					.setVisibility(item == selected ? View.VISIBLE : View.GONE);
			return convertView;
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
