/*
 * Runs a chat input panel inside the host activity's already-set layout. onCreate looks up the
 * widgets by id and attaches click, touch, focus and text listeners, and which of these it
 * attaches depends on viewType. Three private switch helpers set the visible widget in each slot:
 * the centre shows the text box or the record button, the left shows the voice or keyboard button,
 * and the right shows send, attachments or the text toggle. User actions reach the caller through
 * OnActionListener, and the emotion picker edits the text through emotionActionListener.
 * setViewType must be called before onCreate, because onCreate reads viewType once to choose the
 * EditText and the listeners.
 */
package cn.teldebex.xiaoxin.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.FakeActivity;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.album.tools.UIhelper;
import cn.teldebex.xiaoxin.common.InputAcitonListener;
import cn.teldebex.xiaoxin.common.InputAction;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.metroui.widget.RotateImageView;

import java.lang.reflect.Method;

/**
 * The View of IM Chat Panel
 * 
 */
public class MsgEditView extends FakeActivity
{

	private ImageButton rivUseVoice;
	private ImageButton rivUseText;
	private Button btnRecord;
	private ImageButton keyboardBtn;

	private Button btnSend;
	private ImageButton rivShowAttachmentsBox;

	private EditText etContent;
	/**
	 * Set true on ACTION_DOWN and cleared when the finger drags above the record button or the
	 * gesture is cancelled; on ACTION_UP it decides whether recording completes or is cancelled.
	 */
	private boolean isVoiceRecordValid = false;
	private LinearLayout llAtachments;
	private LinearLayout widgetChatLayout;

	private ImageView rivEmotions;
	private RotateImageView rivPicture;
	private RotateImageView rivCamera;

	private OnActionListener onActionListener;

	/**
	 * Defaults to CHAT. onCreate and every listener read it, so a change after onCreate mixes old
	 * bindings with new branches.
	 */
	private ViewType viewType = ViewType.CHAT;

	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds this object; it carries the 200 ms delayed runnables that open a box after the
	 * keyboard hides.
	 */
	private Handler mHandler = new Handler();

	/**
	 * The CHAT and TWEET_COMMENT send buttons reset this to 0 before sending, so a value given to
	 * setMessageClassify only reaches the RELAY send path; the value 3 keeps the text after
	 * sending.
	 */
	private int messageClassify;

	private InputMethodManager imm;

	private EmotionSelector emotionSelector;

	/**
	 * True from the emotion-button click until the delayed runnable shows the selector, so
	 * isShowEmotion reports the box as showing during that 200 ms gap.
	 */
	private boolean tempEmotionVis;

	public static final int EMOTION_TYPE_NORMAL = 0;
	public static final int EMOTION_TYPE_ALI = 1;

	private InputAcitonListener mInputListener;

	/**
	 * Only stores the host; no view is looked up until onCreate runs.
	 */
	public MsgEditView(Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * Receives emotion picks and deletes from the selector: picks are inserted at the cursor, and
	 * deletes remove either a whole bracketed token or a single character.
	 */
	private EmotionSelector.EmotionActionListener emotionActionListener = new EmotionSelector.EmotionActionListener()
	{

		@Override
		public void onEmotionSelect(SpannableString emotion)
		{
			etContent.getText().insert(etContent.getSelectionStart(), emotion);
		}

		@Override
		public void onEmotionDelete()
		{
			// The cursor position is -1 with no selection and 0 at the start of the text; both
			// fail the check below, so nothing is deleted.
			int selection = etContent.getSelectionStart();
			String content = etContent.getText().toString();
			if (selection > 0)
			{
				String strEndTag = content.substring((selection - 1), selection);
				int start = content.lastIndexOf("[", selection - 1);
				// Removes a whole token when the character before the cursor is ']' and a '['
				// comes after any earlier ']'. With "hi[smile]" and the cursor at 9, start is 2
				// and no ']' exists before index 7, so 2..9 is deleted, leaving "hi". With "[a]b]"
				// at 5, the ']' at 2 lies after the '[' at 0, so only one character goes.
				if ("]".equals(strEndTag) && start >= 0 && content.lastIndexOf("]", selection - 2) < start)
				{
					etContent.getText().delete(start, selection);
				}
				else
				{
					etContent.getText().delete((selection - 1), selection);
				}
			}

		}

		@Override
		public void onBlankEmotionSelect()
		{
		}
	};

	private Activity activity;

	/**
	 * Returns null, so the panel inflates nothing; onCreate needs every id it looks up to exist in
	 * the activity's current content view.
	 */
	@Override
	public View layoutView()
	{
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		btnSend = (Button) activity.findViewById(R.id.widget_chat_input_send_msg);
		rivShowAttachmentsBox = (ImageButton) activity.findViewById(R.id.widget_chat_input_show_attachement_box);
		rivUseText = (ImageButton) activity.findViewById(R.id.widget_chat_input_use_text);
		rivUseVoice = (ImageButton) activity.findViewById(R.id.widget_chat_input_use_voice);
		btnRecord = (Button) activity.findViewById(R.id.widget_chat_input_record_voice);
		keyboardBtn = (ImageButton) activity.findViewById(R.id.widget_chat_input_keybord);

		// Chat, comment and relay bind the chat input box; the three publish types bind the
		// publish content field. Every later use of etContent depends on this choice.
		if (viewType == ViewType.CHAT || viewType == ViewType.TWEET_COMMENT || viewType == ViewType.RELAY)
		{
			etContent = (EditText) activity.findViewById(R.id.widget_chat_input_msg_box);
		}
		else if (viewType == ViewType.TWEET_PUB_HOMEWORK || viewType == ViewType.TWEET_PUB_NOTE
				|| viewType == ViewType.TWEET_PUB_NOTIFACATION)
		{
			etContent = (EditText) activity.findViewById(R.id.view_tweet_publish_content_input);
		}
		widgetChatLayout = (LinearLayout) activity.findViewById(R.id.widget_chat_layout);

		llAtachments = (LinearLayout) activity.findViewById(R.id.widget_chat_input_attachments);
		rivEmotions = (ImageView) activity.findViewById(R.id.widget_chat_input_attachments_emotions);
		rivPicture = (RotateImageView) activity.findViewById(R.id.widget_chat_input_attachments_picture);
		rivCamera = (RotateImageView) activity.findViewById(R.id.widget_chat_input_attachments_camera);
		// Must follow the etContent lookup because it acts on that field. It stops focus from
		// raising the keyboard, so the keyboard appears only through showSoftInput.
		setOffSoftInputOnFocus();

		if (viewType == ViewType.CHAT || viewType == ViewType.TWEET_COMMENT)
		{
			// 发送
			btnSend.setOnClickListener(new android.view.View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (onActionListener != null)
					{
						String words = etContent.getText().toString();
						// Overwrites any class set earlier. Empty text shows a toast and sends
						// nothing; otherwise the listener gets the text and messageSendComplete
						// clears the box.
						messageClassify = 0;
						if (StringUtils.isEmpty(words)) {
                            FoxToast.showException(MsgEditView.this.activity, R.string.ex_msg_has_no_content, Toast.LENGTH_SHORT);
                        }
						else
						{
							onActionListener.onSendMessageClick(words, messageClassify);
							messageSendComplete();
						}
					}
				}
			});
			// 语音录入
			rivUseVoice.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					hideSoftInput();
					hideAttachmentsBox();
                    hideEmotionBox();
					showInputWidget(FLAG_SHOW_RECORD_BUTTON);
					showInputLeftWidget(FLAG_SHOW_KEYBOARD_BUTTON);
					// In chat the right slot shows the attachment button if nothing is typed and
					// the send button if text is pending, so a typed draft can still be sent from
					// voice mode.
					if (viewType == ViewType.CHAT)
					{
						if (StringUtils.isEmpty(etContent.getText().toString())) {
                            showInputRightWidget(FLAG_SHOW_ATTACHMENT_ADD);
                        }
						else {
                            showInputRightWidget(FLAG_SHOW_SEND_BUTTON);
                        }
					}
					else if (viewType == ViewType.TWEET_COMMENT)
					{
                        btnSend.setVisibility(View.GONE);
					}

				}
			});
			// 键盘图片
			keyboardBtn.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					showSoftInput();
					showInputWidget(FLAG_SHOW_INPUT_LAYOUT);
					showInputLeftWidget(FLAG_SHOW_VOICE_BUTTON);
					hideAttachmentsBox();
					// Comment mode hid the send button when switching to voice, so it is brought
					// back here.
					if (viewType == ViewType.TWEET_COMMENT){
                        showInputRightWidget(FLAG_SHOW_SEND_BUTTON);
                    }
				}
			});
			rivUseText.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					hideAttachmentsBox();
					hideEmotionBox();
					showInputWidget(FLAG_SHOW_INPUT_LAYOUT);
					showInputRightWidget(FLAG_SHOW_ATTACHMENT_ADD);
					showInputLeftWidget(FLAG_SHOW_VOICE_BUTTON);
					showSoftInput();
				}
			});
		}

		if (viewType == ViewType.CHAT)
		{
			// edittext焦点切换
			etContent.setOnFocusChangeListener(new OnFocusChangeListener()
			{

				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus) {
                        showSoftInput();
                    }
				}
			});
			// 展开附件box
			rivShowAttachmentsBox.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Tapping again while the box is shown closes it and restores the attachment
					// button; it stays hidden when text is typed.
					if (llAtachments.isShown())
					{
						hideAttachmentsBox();
						showInputRightWidget(FLAG_SHOW_ATTACHMENT_ADD);
					}
					else
					{
						// 先收起键盘，再延迟展开附件box
						if (imm.isActive())
						{
							hideSoftInput();
							mHandler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									// After the delay the right slot shows the text toggle, the
									// text box is forced back, and any emotion box is closed so
									// only the attachment box stays open.
									showInputRightWidget(FLAG_SHOW_INPUT_TEXT);
									showAttachmentsBox();
									showInputWidget(FLAG_SHOW_INPUT_LAYOUT);
									showInputLeftWidget(FLAG_SHOW_VOICE_BUTTON);
									hideEmotionBox();
								}
							}, 200);

						}
						else
						{
							showInputRightWidget(FLAG_SHOW_INPUT_TEXT);
							showInputWidget(FLAG_SHOW_INPUT_LAYOUT);
							hideEmotionBox();
							showAttachmentsBox();
							showInputLeftWidget(FLAG_SHOW_VOICE_BUTTON);
						}

					}
				}
			});
		}
		else if (viewType == ViewType.TWEET_COMMENT)
		{
            // The send button is visible but disabled at start; the text watcher enables it once
            // text is typed and disables it again when the box is emptied.
            showInputWidget(FLAG_SHOW_INPUT_LAYOUT);
            showInputRightWidget(FLAG_SHOW_SEND_BUTTON);
			btnSend.setEnabled(false);

		}
		else if (viewType == ViewType.TWEET_PUB_HOMEWORK || viewType == ViewType.TWEET_PUB_NOTE
				|| viewType == ViewType.TWEET_PUB_NOTIFACATION)
		{
			// Publish screens keep the record button visible and remove the voice/text switches,
			// so the text field and record button never swap here.
			showVoiceRecordButton();
			rivUseText.setVisibility(View.GONE);
			rivUseVoice.setVisibility(View.GONE);

			// 展开附件box
			rivShowAttachmentsBox.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The keyboard is hidden on every tap in publish mode, whether the box is
					// opening or closing.
					imm.hideSoftInputFromWindow(etContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					if (llAtachments.isShown()) {
                        hideAttachmentsBox();
                    }
					else {
                        showAttachmentsBox();
                    }
					rivUseVoice.setVisibility(View.GONE);
					hideEmotionBox();
				}
			});
		}

		if (viewType == ViewType.CHAT || viewType == ViewType.TWEET_PUB_HOMEWORK || viewType == ViewType.TWEET_PUB_NOTE
				|| viewType == ViewType.TWEET_PUB_NOTIFACATION || viewType == ViewType.TWEET_COMMENT)
		{
			// 录音
			btnRecord.setOnTouchListener(new OnTouchListener()
			{
				// Counts touch events while the verify call returns false, so the join-class
				// dialog opens once per gesture rather than on every MOVE; ACTION_UP resets it for
				// the next press.
				int count = 0;

				@Override
				public boolean onTouch(View v, MotionEvent ev)
				{
					if (!AppContext.getInstance().OperAuthorVerify())
					{
						if (count == 0) {
                            UIhelper.showJoinClassDialog(activity, null);
                        }
						count++;
						if (ev.getAction() == MotionEvent.ACTION_UP) {
                            count = 0;
                        }
					}
					else
					{
						int action = ev.getAction();
						switch (action)
						{
						case MotionEvent.ACTION_DOWN:
							isVoiceRecordValid = true;
							btnRecord.setText(R.string.widget_chat_input_loosen_record);
							if (onActionListener != null) {
                                onActionListener.onVoiceRecordingStart();
                            }
							break;
						case MotionEvent.ACTION_MOVE:
							// The y value is relative to the button's top, so a negative value
							// such as -15 means the finger has moved above the button, and
							// releasing there cancels rather than completes the recording.
							int y = (int) ev.getY();
							if (y < 0) {
                                isVoiceRecordValid = false;
                            }
							break;
						case MotionEvent.ACTION_UP:
							count = 0;
							btnRecord.setText(R.string.widget_chat_input_hold_to_record);
							if (isVoiceRecordValid && onActionListener != null) {
                                onActionListener.onVoiceRecordingComplete();
                            }
							else if (!isVoiceRecordValid && onActionListener != null) {
                                onActionListener.onVoiceRecordingCancle();
                            }
							break;
						case MotionEvent.ACTION_CANCEL:
							count = 0;
							isVoiceRecordValid = false;
							btnRecord.setText(R.string.widget_chat_input_hold_to_record);
							if (onActionListener != null) {
                                onActionListener.onVoiceRecordingCancle();
                            }
							break;
						}
					}

					// Returning false leaves the event unconsumed, so the button still tracks its
					// own pressed state, which isRecordActive reads.
					return false;
				}
			});
		}

		etContent.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hideAttachmentsBox();
				hideEmotionBox();
				showSoftInput();
				if (viewType == ViewType.CHAT)
				{
					// Only reverts the right slot when nothing is typed and the attachment button
					// is hidden; otherwise a pending send button stays.
					if (TextUtils.isEmpty(etContent.getText().toString())
							&& rivShowAttachmentsBox.getVisibility() == View.GONE)
					{
						showInputRightWidget(FLAG_SHOW_ATTACHMENT_ADD);
					}
				}
			}
		});
		etContent.addTextChangedListener(new TextWatcher()
		{
			// Length after the previous edit. It lets afterTextChanged tell an '@' that was just
			// typed from one left at the end by a deletion.
			int preLength;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if (onActionListener != null) {
                    onActionListener.onMessageChanged(s, start, before, count);
                }
				if (viewType == ViewType.CHAT)
				{
					// A count above zero means characters were inserted; emptying the text
					// switches the right slot back to the attachment button.
					if (count > 0 && btnSend.getVisibility() == View.GONE) {
                        showInputRightWidget(FLAG_SHOW_SEND_BUTTON);
                    }
					if (StringUtils.isEmpty(s.toString())) {
                        showInputRightWidget(FLAG_SHOW_ATTACHMENT_ADD);
                    }
				}
				if (viewType == ViewType.TWEET_COMMENT)
				{
					if (count > 0) {
                        btnSend.setEnabled(true);
                    }
					if (StringUtils.isEmpty(s.toString())) {
                        btnSend.setEnabled(false);
                    }
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				// The text turns gray at the start of every edit and back to black in
				// afterTextChanged, so it shows black whenever no edit is in progress.
				etContent.setTextColor(activity.getResources().getColor(R.color.gray));
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				int length = s.length();
				// Going from "hi" (preLength 2) to "hi@" (length 3) fires ACTION_AT. Deleting from
				// "hi@x" to "hi@" does not fire, because 3 is not greater than 4.
				if (length > 0 && '@' == s.charAt(length - 1) && length > preLength && mInputListener != null) {
					mInputListener.onInputListener(InputAction.ACTION_AT);
				}
				etContent.setTextColor(activity.getResources().getColor(R.color.black));
				preLength = length;
			}
		});

		rivEmotions.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// An open selector is closed and the keyboard returns; otherwise the keyboard
				// hides first and the selector opens 200 ms later.
				if (emotionSelector.isVisible())
				{
					hideEmotionBox();
					hideAttachmentsBox();
					if (viewType == ViewType.CHAT) {
                        showInputRightWidget(FLAG_SHOW_ATTACHMENT_ADD);
                    }
					showSoftInput();
				}
				else
				{
					hideSoftInput();
					mHandler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							tempEmotionVis = false;
							showEmotionBox();
							hideAttachmentsBox();
							if (viewType == ViewType.CHAT) {
                                showInputRightWidget(FLAG_SHOW_ATTACHMENT_ADD);
                            }
						}
					}, 200);
					// This runs before the posted runnable, which clears the flag once the
					// selector is actually shown.
					tempEmotionVis = true;

				}
			}
		});

		// Picture and camera buttons only forward taps to the listener; comment and relay screens
		// attach no handlers to them.
		if (viewType == ViewType.CHAT || viewType == ViewType.TWEET_PUB_HOMEWORK
				|| viewType == ViewType.TWEET_PUB_NOTE || viewType == ViewType.TWEET_PUB_NOTIFACATION)
		{
			rivPicture.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (onActionListener != null) {
                        onActionListener.onPictureAttachmentClick();
                    }
				}
			});
			rivCamera.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (onActionListener != null) {
                        onActionListener.onCameraAttachmentClick();
                    }
				}
			});
		}
		else if (viewType == ViewType.RELAY)
		{
			// Relay hides the voice button, keeps send visible and replaces the send handler. This
			// handler has no empty-text check and passes the current messageClassify unchanged.
			rivUseVoice.setVisibility(View.GONE);
            showInputRightWidget(FLAG_SHOW_SEND_BUTTON);
			btnSend.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (onActionListener != null)
					{
						String words = etContent.getText().toString();
						onActionListener.onSendMessageClick(words, messageClassify);
						messageSendComplete();
					}

				}
			});
		}

		// Created last, so the emotion button handler and the methods that use emotionSelector
		// need onCreate to have finished first.
		emotionSelector = new EmotionSelector(activity);
		emotionSelector.onCreate(savedInstanceState);
		emotionSelector.setEmotionActionListener(emotionActionListener);
	}

	// 显示键盘
	public void showSoftInput()
	{
		// Prefers whichever view already has focus; if no view does, it focuses etContent so the
		// keyboard has a target.
		View view = activity.getCurrentFocus();
		if (view == null)
		{
			view = etContent;
			view.requestFocus();
		}
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	// 隐藏键盘
	public void hideSoftInput()
	{
		// Does nothing when no view has focus, because there is then no window token to hide from.
		if (activity.getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
	}

	/**
	 * Each show helper reacts only to its own flags and ignores any other value without an error.
	 */
	private final int FLAG_SHOW_SEND_BUTTON = 1;
	private final int FLAG_SHOW_INPUT_TEXT = 2;
	private final int FLAG_SHOW_ATTACHMENT_ADD = 3;
	private final int FLAG_SHOW_KEYBOARD_BUTTON = 4;
	private final int FLAG_SHOW_VOICE_BUTTON = 5;
	private final int FLAG_SHOW_INPUT_LAYOUT = 6;
	private final int FLAG_SHOW_RECORD_BUTTON = 7;

	/**
	 * Swaps the centre between the text box and the record button and moves focus with it, so the
	 * text box loses focus while recording is shown.
	 */
	private void showInputWidget(int flag)
	{
		switch (flag)
		{
			case FLAG_SHOW_RECORD_BUTTON:
				etContent.setVisibility(View.GONE);
				btnRecord.setVisibility(View.VISIBLE);
				etContent.clearFocus();
				break;
			case FLAG_SHOW_INPUT_LAYOUT:
				etContent.setVisibility(View.VISIBLE);
				btnRecord.setVisibility(View.GONE);
				etContent.requestFocus();

				break;
		}

	}

	private void showInputLeftWidget(int flag)
	{
		switch (flag)
		{
			case FLAG_SHOW_KEYBOARD_BUTTON:
				keyboardBtn.setVisibility(View.VISIBLE);
				rivUseVoice.setVisibility(View.GONE);
				break;
			case FLAG_SHOW_VOICE_BUTTON:
				keyboardBtn.setVisibility(View.GONE);
				rivUseVoice.setVisibility(View.VISIBLE);
				break;
		}
	}

	/**
	 * FLAG_SHOW_ATTACHMENT_ADD acts only when the text box is empty, so callers can use it freely
	 * without hiding a send button for pending text.
	 */
	private void showInputRightWidget(int flag)
	{
		switch (flag)
		{
			case FLAG_SHOW_SEND_BUTTON:
				btnSend.setVisibility(View.VISIBLE);
				rivShowAttachmentsBox.setVisibility(View.GONE);
				rivUseText.setVisibility(View.GONE);
				break;
			case FLAG_SHOW_INPUT_TEXT:
				btnSend.setVisibility(View.GONE);
				rivShowAttachmentsBox.setVisibility(View.GONE);
				rivUseText.setVisibility(View.VISIBLE);
				break;
			case FLAG_SHOW_ATTACHMENT_ADD:
				if (TextUtils.isEmpty(etContent.getText().toString()))
				{
					btnSend.setVisibility(View.GONE);
					rivShowAttachmentsBox.setVisibility(View.VISIBLE);
					rivUseText.setVisibility(View.GONE);
				}
				break;
		}
	}

	public int getMessageClassify()
	{
		return messageClassify;
	}

	public void setMessageClassify(int messageClassify)
	{
		this.messageClassify = messageClassify;
	}

	/**
	 * The keyboard is hidden only if isHideSoftInput returns true. It returns false here, so a
	 * subclass must override it to get that behaviour.
	 */
	public void messageSendComplete()
	{
		// 类别3的消息发送后不清空输入框
		if (messageClassify != 3) {
            etContent.setText("");
        }
		if (isHideSoftInput())
        {
            imm.hideSoftInputFromWindow(etContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
	}

    public boolean isHideSoftInput()
    {
        return false;
    }

	/**
	 * 设置操作监听器
	 * 
	 * @param onActionListener
	 */
	public void setOnActionListener(OnActionListener onActionListener)
	{
		this.onActionListener = onActionListener;
	}

	/**
	 * 当存在“更多”（图片、拍照、表情）内容展开view的时，需要隐藏掉
	 */
	public boolean isNeedHideAttachView()
	{
		// True if attachments are showing, the emotion selector is visible, or the input method
		// reports itself active.
		return llAtachments.getVisibility() == View.VISIBLE || emotionSelector.isVisible() || imm.isActive();
	}

	/**
	 * Unlike hideEmotionBox, this leaves the emotion button's selected state as it is.
	 */
	public void hideAttachView()
	{
		if (llAtachments.getVisibility() == View.VISIBLE) {
            llAtachments.setVisibility(View.GONE);
        }
		if (emotionSelector.isVisible()) {
            emotionSelector.hide();
        }
		if (imm.isActive()) {
            imm.hideSoftInputFromWindow(etContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
	}

	/**
	 * This class calls onSendMessageClick, onMessageChanged, the picture and camera callbacks, and
	 * the three voice-recording callbacks; the other methods are never called from here.
	 */
	public interface OnActionListener
	{

		/**
		 * 点击发送事件监听
		 * 
		 * @param words
		 *            内容
		 * @param messageClassify
		 *            消息类别
		 */
		public void onSendMessageClick(String words, int messageClassify);

		/**
		 * 文字改变监听
		 */
		public void onMessageChanged(CharSequence s, int arg1, int arg2, int arg3);

		public void onPictureAttachmentClick();

		public void onCameraAttachmentClick();

		public void onCameraShootingAttachmentClick();

		public void onVideoAttachmentClick();

		public void onLocationAttachmentClick();

		/* 录音取消 */
		public void onVoiceRecordingCancle();

		/* 语音录入完成 */
		public void onVoiceRecordingComplete();

		public void onBusinessCardAttachmentClick();

		public void onMessageInputBoxSelected();

		public void onFacetimeAttachmentClick();

		public void onVoiceRecordingStart();
	}

	private void showAttachmentsBox()
	{
		llAtachments.setVisibility(View.VISIBLE);
	}

	public void hideAttachmentsBox()
	{
		llAtachments.setVisibility(View.GONE);
	}

	private void showEmotionBox()
	{
		emotionSelector.show();
		rivEmotions.setSelected(true);
	}

	public boolean isShowEmotion()
	{
		// Also true during the 200 ms delay before the selector opens, through tempEmotionVis.
		return emotionSelector.isVisible() || tempEmotionVis;
	}

	public boolean isShowRecord()
	{
		return btnRecord.getVisibility() == View.VISIBLE;
	}

	/**
	 * True only while the record button is both visible and pressed, which is during a
	 * hold-to-record gesture.
	 */
	public boolean isRecordActive()
	{
		boolean flag = false;
		if (btnRecord.getVisibility() == View.VISIBLE)
		{
			flag = true;
		}
		if (flag && btnRecord.isPressed()) {
            return true;
        }
		return false;
	}

	public void hideEmotionBox()
	{
		emotionSelector.hide();
		rivEmotions.setSelected(false);
	}

	private void showVoiceRecordButton()
	{
		btnRecord.setVisibility(View.VISIBLE);
	}

	public void hideVoiceInput()
	{
		if (rivUseVoice != null) {
            rivUseVoice.setVisibility(View.GONE);
        }
	}

	public ViewType getViewType()
	{
		return viewType;
	}

	public void setViewType(ViewType viewType)
	{
		this.viewType = viewType;
	}

	public EditText getEtContent()
	{
		return etContent;
	}

	public Button getBtnSend()
	{
		return btnSend;
	}

	/**
	 * On API 11 and above it calls setShowSoftInputOnFocus(false) through reflection. If the
	 * lookup or the call throws, the stack trace is printed and focus keeps its default behaviour.
	 * Older versions set a null input type instead.
	 */
	private void setOffSoftInputOnFocus()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			Method method;
			try
			{
				method = EditText.class.getMethod("setShowSoftInputOnFocus", new Class[] { boolean.class });
				method.setAccessible(true);
				method.invoke(etContent, false);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			etContent.setInputType(InputType.TYPE_NULL);
		}
	}

	/**
	 * Back closes the attachment box first; only when that box is hidden is the emotion selector
	 * asked. The method returns true when either one was closed, so the caller can keep Back from
	 * leaving the screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (llAtachments.getVisibility() == View.VISIBLE)
			{
				hideAttachmentsBox();
				flag = true;
			}
			else if (true == emotionSelector.onKeyDown(keyCode, event))
			{
				hideEmotionBox();
				flag = true;
			}
		}
		return flag;
	}

	public void setOnInputListener(InputAcitonListener l)
	{
		mInputListener = l;
	}

	public LinearLayout getWidgetChatLayout()
	{
		return widgetChatLayout;
	}
}
