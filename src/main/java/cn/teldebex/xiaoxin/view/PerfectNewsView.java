/*
 * Collects the name, a role-dependent second field and an email needed to finish registering an
 * account, after the account name, password and role arrive as Intent extras. The role chosen in
 * onCreate decides what the second field means. For a teacher it holds a school picked on
 * JoinSchoolView. For a parent it holds an access code. For a student it gets hint labels that
 * hide while text is present. The Next button and the keyboard's Done action both run
 * executeRegistTask, which validates and then starts a RegistAccountTask; mTaskListener then sends
 * the user to login, to a join-class/school screen or to Main.
 */
package cn.teldebex.xiaoxin.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.chat.core.entity.Contact;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.task.BaseTask;
import cn.teldebex.xiaoxin.album.task.DefaultFeedListener;
import cn.teldebex.xiaoxin.album.task.RegistAccountTask;
import cn.teldebex.xiaoxin.album.tools.UIhelper;
import cn.teldebex.xiaoxin.entity.SchoolBean;
import cn.teldebex.xiaoxin.manager.dto.ContactDTO;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;

import com.cysano.foxutils.data.StringUtils;

public class PerfectNewsView extends FoxIocActivity {
	@ViewInject(id=R.id.person_name_input)
	private EditText nameInput;
	/**
	 * Its meaning depends on contactType, and its text is read into anything on each submit.
	 */
	@ViewInject(id=R.id.telephone_input)
	private EditText secondInput;
	/**
	 * anythingExtra and emailExtra are shown only for students, and each is toggled by an
	 * AnythingWatcher on its input.
	 */
	@ViewInject(id=R.id.anything_extra_text)
	private TextView anythingExtra;
	@ViewInject(id=R.id.email_extra_text)
	private TextView emailExtra;
	@ViewInject(id=R.id.email_input)
	private EditText emailInput;
	@ViewInject(id=R.id.view_perfect_next)
	private Button btnNext;
	/**
	 * Loaded lazily by getShakeAnimation, and one instance is reused by every field that fails
	 * validation.
	 */
	private Animation shakeAnim;
	private HeaderView mHeader;
	/**
	 * Stays null until a school comes back from JoinSchoolView; execute then sends its id instead
	 * of the displayed name.
	 */
	private SchoolBean bean;
	private final int REQUEST_SELECT_SCHOOL=1;
	/**
	 * Read from the "key_contact_id" extra and -1 when that extra is absent; both updateRegistArea
	 * and execute switch on it.
	 */
	private int contactType;//区分身份
	/**
	 * Overwritten from the inputs at the start of every submission, except account, which comes
	 * from the Intent.
	 */
	private String name,anything,account,email;
	private String password;
	private TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			// Only Done is consumed (returns true); other IME actions keep their default handling.
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				executeRegistTask();
				handled = true;
			}
			return handled;
		}
	};
	
	private View.OnFocusChangeListener mOnFocusChangeListener=new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Every time the teacher's field gains focus a school picker opens, so its text is
			// filled from onActivityResult rather than typed.
			if(hasFocus){
				Intent intent=new Intent(PerfectNewsView.this, JoinSchoolView.class);
				intent.setAction("join_school");
				startActivityForResult(intent, REQUEST_SELECT_SCHOOL);
			}
		}
	};
	private View.OnClickListener mOnClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			executeRegistTask();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.view_perfect_news);
		mHeader=new HeaderView(this);
		mHeader.onCreate(savedInstanceState);
		mHeader.setTitle(R.string.perfect_info);
		mHeader.getOperateTextView().setVisibility(View.GONE);
		btnNext.setOnClickListener(mOnClickListener);
		contactType= getIntent().getIntExtra("key_contact_id",-1);
		account=getIntent().getStringExtra("key_username");
		password=getIntent().getStringExtra("key_password");
		// Must run after contactType is read above, since it switches on it.
		updateRegistArea();
	}
	private void updateRegistArea() {
		switch (contactType) {
		case Contact.TYPE_TEACHER:
			secondInput.setHint(R.string.join_school);
			secondInput.setOnFocusChangeListener(mOnFocusChangeListener);
			break;
		case Contact.TYPE_PARENT:
			secondInput.setHint(R.string.access_code_input_hint);
			break;
		case Contact.TYPE_STUDENT:
			anythingExtra.setVisibility(View.VISIBLE);
			emailExtra.setVisibility(View.VISIBLE);
			secondInput.addTextChangedListener(new AnythingWatcher(anythingExtra));
			emailInput.addTextChangedListener(new AnythingWatcher(emailExtra));
			break;
		}
		// Applied for every role, so Done on the email field always submits.
		emailInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		emailInput.setOnEditorActionListener(mEditorActionListener);
	}
	@Override
	protected void onActivityResult(int requstCode, int resultCode, Intent data) {
		// A cancelled pick leaves bean and the field text unchanged; data is read without a null
		// check once RESULT_OK arrives.
		if (resultCode==RESULT_OK&&requstCode==REQUEST_SELECT_SCHOOL) {
			bean=(SchoolBean) data.getSerializableExtra("key_user_school_id");
			secondInput.setText(bean.getName());
		}
	}
	
	/**
	 * 获取抖动动画
	 * @return
	 */
	private Animation getShakeAnimation(){
		if (shakeAnim!=null) {
			return shakeAnim;
		}
		shakeAnim=AnimationUtils.loadAnimation(AppContext.getInstance(), R.anim.shake);
		return shakeAnim;
	}
	private RegistAccountTask mTask;
	
	/**
	 * 检测数据填写完整性
	 */
	private void executeRegistTask() {
		name=nameInput.getText().toString();
		anything=secondInput.getText().toString();
		email=emailInput.getText().toString();
		if (StringUtils.isEmpty(name)) {
			FoxToast.showWarning(this, R.string.warn_name_empty_input, Toast.LENGTH_SHORT);
			nameInput.startAnimation(getShakeAnimation());
			return;
		}
		// An empty second field blocks only parents and teachers; students may leave it blank.
		if (StringUtils.isEmpty(anything)) {
			if(contactType==Contact.TYPE_PARENT){
				FoxToast.showWarning(this, R.string.warn_childcode_empty_input, Toast.LENGTH_SHORT);
				secondInput.startAnimation(getShakeAnimation());
				return;
			}else if(contactType==Contact.TYPE_TEACHER){
				FoxToast.showWarning(this, R.string.warn_must_join_school, Toast.LENGTH_SHORT);
				secondInput.startAnimation(getShakeAnimation());
				return;
			} 
		}
		// Students skip the email format check entirely, so their email may be empty.
		if(contactType!=Contact.TYPE_STUDENT&&(!StringUtils.isEmail(email))){
			FoxToast.showWarning(this, R.string.warn_email_invalid_input, Toast.LENGTH_SHORT);
			emailInput.startAnimation(getShakeAnimation());
			return;
		} 
			// A fresh task is built on every valid submission, replacing the previous mTask
			// reference.
			mTask=new RegistAccountTask(this);
			mTask.setTaskListener(mTaskListener);
			mTask.setFeedListener(new DefaultFeedListener(secondInput));
			execute();
	}
	
	/**
	 * 开启注册任务
	 */
	private void execute() {
		// For students the second field and account swap places in the argument list: "student",
		// anything, password, account, name, email. Any other contactType starts no task.
		switch (contactType) {
		case Contact.TYPE_TEACHER:
			if (bean!=null) {
				// The selected school's id replaces the school name shown in the field; without a
				// bean the raw field text is sent.
				anything=String.valueOf(bean.getId());
			}
			mTask.execute("teacher",account,password,anything,name,email);
			break;
		case Contact.TYPE_PARENT:
			mTask.execute("parent",account,password,anything,name,email);
			break;
		case Contact.TYPE_STUDENT:
			mTask.execute("student",anything,password,account,name,email);
			break;
		
		}
	}
	
	private BaseTask.TaskListener<ContactDTO> mTaskListener=new BaseTask.TaskListener<ContactDTO>() {
		@Override
		public void onSucess(ContactDTO result) {
			if (result.isSuccess()) {
				// When isApprove is true the user goes to the login screen and this activity
				// neither broadcasts nor finishes.
				if (result.isApprove()) {
					UIhelper.toLoginView(PerfectNewsView.this);
					FoxToast.showToast(PerfectNewsView.this, R.string.warn_school_need_review, Toast.LENGTH_SHORT);
				}else{
					FoxToast.showToast(PerfectNewsView.this, R.string.account_regist_success, Toast.LENGTH_SHORT);
					jumpto(result.getSchoolId());
				}
			}else{
				FoxToast.showWarning(PerfectNewsView.this, result.getMessage(), Toast.LENGTH_SHORT);
			}
		}
		@Override
		public void onFailed(AlbumConnectException exception) {
			FoxToast.showWarning(PerfectNewsView.this, exception.getMessage(), Toast.LENGTH_SHORT);
		}
	};
	
	/**
	 * 注册完成跳转页面
	 * @param schoolId 
	 */
	private void jumpto(String schoolId) {
		// A school id that fails verfySchoolId sends the user to join a class or school; one that
		// passes opens Main directly.
		if(!StringUtils.verfySchoolId(schoolId)){
			//加入班级或学校
			UIhelper.toJoinClassOrSchool(PerfectNewsView.this);
		}else{
			//登录直接进入
			Intent intent=new Intent(PerfectNewsView.this,Main.class);
			startActivity(intent);
		}
		// Both branches broadcast the finish action and then close this screen.
		sendExitInfo();	
		finish();
	}
	/**
	 * 发送注册界面完成信息
	 */
	private  void  sendExitInfo(){
		Intent intent =new Intent();
		// An implicit broadcast with only an action set, delivered to whatever receivers
		// registered for that action.
		intent.setAction("com.oed.regist.finish");
		PerfectNewsView.this.sendBroadcast(intent);
	}
	private class AnythingWatcher implements TextWatcher {
		private View view;
		private AnythingWatcher(View view) {
			this.view=view;
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// count>0 means characters were inserted, which hides the label. Typing "a" into an
			// empty field gives count=1 and hides it; deleting back to "" makes s empty, so the
			// label shows again. Deleting one of two characters (count=0, s non-empty) changes
			// nothing.
			if(count>0&&view.getVisibility()==View.VISIBLE){
				view.setVisibility(View.GONE);
			}
			if (StringUtils.isEmpty(s.toString())&&view.getVisibility()==View.GONE) {
				view.setVisibility(View.VISIBLE);
			}
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public void afterTextChanged(Editable s) {}
	}
	

	

	
}
