package cn.teldebex.xiaoxin.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.widget.FoxToast;

import java.util.HashMap;
import java.util.Map;

/**
 * The comment input that opens over a tweet with the keyboard up. "replyStr", when given, is
 * shown as the hint. Send hands back "words" with "sendFlag" true: with "sendType" 1 through
 * AppContext.notiySend to the list that opened it, otherwise as the RESULT_OK data.
 */
public class ViewSoftInput extends FoxIocActivity {
	@ViewInject(id = R.id.view_soft_input_content)
	private EditText etContent;
	@ViewInject(id = R.id.view_soft_input_send)
	private Button btnSend;

	private int sendType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_soft_input);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		sendType = getIntent().getIntExtra("sendType", 0);
		String replyStr = getIntent().getStringExtra("replyStr");
		if (replyStr != null) {
			etContent.setHint(replyStr);
		}
		etContent.requestFocus();
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
	}

	private void send() {
		String words = etContent.getText().toString().trim();
		if (words.length() == 0) {
			FoxToast.showWarning(this, R.string.ex_tweet_comment_not_found, Toast.LENGTH_SHORT);
			return;
		}
		if (sendType == 1) {
			Map<String, Object> datas = new HashMap<String, Object>();
			datas.put("words", words);
			datas.put("sendFlag", true);
			AppContext.getInstance().notiySend(datas);
		} else {
			Intent data = new Intent();
			data.putExtra("words", words);
			data.putExtra("sendFlag", true);
			setResult(RESULT_OK, data);
		}
		finish();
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
