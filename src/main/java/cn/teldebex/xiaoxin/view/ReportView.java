/*
 * Sends a report about one post or comment together with a reason the user types. The target's id,
 * author and type are read from the intent once in onCreate. The submit button checks the reason,
 * then runs report on the app executor, which posts to the server and hands success or a failure
 * message to ReportHandler on the main thread. Success shows a toast and closes the screen.
 * Failure shows the server's message or a generic one and keeps the reason for another try.
 */
package cn.teldebex.xiaoxin.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.dto.ServerResult;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.ViewType;

import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 举报: reports a tweet or comment to the server with the reason the user writes. The intent
 * names it with "key_tweet_id", its author with "key_target_uid" and its module with
 * "key_tweet_type" (the post's type, e.g. "essay", or "comment"). The screen closes once the
 * report is taken.
 */
public class ReportView extends FoxIocActivity {
	/**
	 * Message codes from report to ReportHandler.
	 */
	private static final int REPORT_SUCCESS = 1;
	private static final int REPORT_FAILED = -1;

	@Inject
	private HttpUtils httpUtils;
	@ViewInject(id = R.id.view_report_reason)
	private EditText etReason;

	private HeaderView headerView;
	private AppContext appContext;
	private String tweetId;
	private String targetUid;
	private String tweetType;

	/**
	 * Created with the activity on the main thread, so handleMessage runs there; it refers to the
	 * activity only weakly.
	 */
	private ReportHandler handler = new ReportHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_report);
		appContext = (AppContext) getApplication();
		tweetId = getIntent().getStringExtra("key_tweet_id");
		targetUid = getIntent().getStringExtra("key_target_uid");
		tweetType = getIntent().getStringExtra("key_tweet_type");

		headerView = new HeaderView(this, ViewType.SETTINGS_SON);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.report);
		TextView tvSubmit = headerView.getOperateTextView();
		tvSubmit.setVisibility(View.VISIBLE);
		tvSubmit.setText(R.string.tv_submit);
		tvSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	private void submit() {
		// The reason is trimmed first, so a reason of only spaces counts as empty and nothing is
		// sent.
		final String reason = etReason.getText().toString().trim();
		if (reason.length() == 0) {
			FoxToast.showWarning(this, R.string.ex_note_content_not_found, Toast.LENGTH_SHORT);
			return;
		}
		// The network call runs off the main thread. The text is captured as final, so later edits
		// do not change what is sent.
		appContext.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				report(reason);
			}
		});
	}

	/**
	 * POST xiaoxun/services/lexin/user/{uid}/{type}/{id}/report with targetUid and reason; the
	 * answer is a ServerResult.
	 */
	private void report(String reason) {
		// tweetType and tweetId come straight from the intent; for type "comment" and id "12" the
		// path ends in /comment/12/report.
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/user/"
				+ appContext.getHost().getId() + "/" + tweetType + "/" + tweetId + "/report";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("targetUid", targetUid);
		params.put("reason", reason);
		try {
			String result = httpUtils.httpPostForString(this, url, params, null);
			ServerResult serverResult = new Gson().fromJson(result, ServerResult.class);
			// A null result, which Gson gives for an empty body, counts as a failure, just as
			// success false does.
			if (serverResult != null && serverResult.getSuccess()) {
				handler.sendEmptyMessage(REPORT_SUCCESS);
			} else {
				handler.obtainMessage(REPORT_FAILED,
						serverResult == null ? null : serverResult.getMessage()).sendToTarget();
			}
		} catch (HttpException e) {
			e.printStackTrace();
			handler.obtainMessage(REPORT_FAILED, e.getMessage()).sendToTarget();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			// An answer that cannot be parsed carries no text, so the handler falls back to the
			// generic failure message.
			handler.obtainMessage(REPORT_FAILED, null).sendToTarget();
		}
	}

	static class ReportHandler extends Handler {
		WeakReference<ReportView> reference;

		ReportHandler(ReportView view) {
			reference = new WeakReference<ReportView>(view);
		}

		@Override
		public void handleMessage(Message msg) {
			ReportView view = reference.get();
			if (view == null) {
				return;
			}
			switch (msg.what) {
			case REPORT_SUCCESS:
				FoxToast.showToast(view, R.string.success_msg, Toast.LENGTH_SHORT);
				view.finish();
				break;
			case REPORT_FAILED:
				// A null text, whether from the server, the exception or a parse failure, shows
				// fail_msg instead.
				if (msg.obj != null) {
					FoxToast.showException(view, (String) msg.obj, Toast.LENGTH_SHORT);
				} else {
					FoxToast.showException(view, R.string.fail_msg, Toast.LENGTH_SHORT);
				}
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
