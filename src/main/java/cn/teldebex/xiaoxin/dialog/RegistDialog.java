/*
 * Dialog offering three registration roles; each button closes the dialog and starts RegistView
 * with a numeric contact type, 4 for teacher, 5 for parent and 6 for student.
 */
package cn.teldebex.xiaoxin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.view.RegistView;

import com.cysano.foxutils.tool.PhoneUtils;

/**
 * 注册提示框
 * 
 */
public class RegistDialog extends Dialog {

	private Button teacher;
	private Button parent;
	private Button student;

	/**
	 * context must be an Activity, since the window size is read through Activity casts.
	 */
	public RegistDialog(final Context context, String httpAdress) {
		super(context, R.style.FoxDialog);
		setContentView(R.layout.dialog_regist);
		teacher = (Button) findViewById(R.id.dialog_regist_selector_teacher);
		parent = (Button) findViewById(R.id.dialog_regist_selector_parent);
		student = (Button) findViewById(R.id.dialog_regist_selector_student);
		Window w = getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		// The window is offset vertically by the full window height and stretched to the full
		// window width.
		int windowHeight = PhoneUtils.getWindowHeight((Activity) context);
		lp.y = windowHeight;
		lp.width = PhoneUtils.getWindowWidth((Activity) context);
		w.setAttributes(lp);

		teacher.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				StartRegistView(context, 4);
			}
		});

		parent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				StartRegistView(context, 5);
			}
		});

		student.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				StartRegistView(context, 6);
			}
		});

	}

	private void StartRegistView(Context context, int contactType) {
		// Dismisses before launching so the dialog is already closed when the registration screen
		// starts; the type travels as key_contact_id.
		dismiss();
		Intent intent = new Intent(context, RegistView.class);
		intent.putExtra("key_contact_id", contactType);
		context.startActivity(intent);
	}
}
