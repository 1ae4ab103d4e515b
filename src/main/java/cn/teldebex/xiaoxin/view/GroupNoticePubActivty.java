/*
 * Lets a user write and post a group notice made of a title, body text, pictures, file attachments
 * and one optional recorded voice clip. onCreate wires the injected views to their listeners. The
 * last picture-grid cell opens a bottom menu for the camera, the album or the file picker.
 * Press-to-talk taps drive a NONE, START, PAUSE state machine around XxinMediaRecorder, and typing
 * '@' at the end of the body opens a member picker. Picker results come back through
 * onActivityResult into the static Bimp lists and the shared filepaths list shown by the picture
 * adapter. publishNote checks the input, gathers the files and starts a worker thread, which
 * reports back to the UI thread through MyHandler messages.
 */
package cn.teldebex.xiaoxin.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.tweet.entity.Attachment;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.adapter.GroupNoticePubAdapter;
import cn.teldebex.xiaoxin.album.api.AlbumApiImpl;
import cn.teldebex.xiaoxin.album.model.GroupNoticePubModel;
import cn.teldebex.xiaoxin.album.task.GroupPicUpdateManager;
import cn.teldebex.xiaoxin.album.tools.UIhelper;
import cn.teldebex.xiaoxin.common.XxinMediaRecorder;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.manager.dto.ClassFilePathDTO;
import cn.teldebex.xiaoxin.manager.dto.ForumDTO;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.ContactItem;
import cn.teldebex.xiaoxin.widget.BottomPopuWindow;
import cn.teldebex.xiaoxin.widget.FoxGridView;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.ViewType;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.model.FoxAudio;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.PhoneUtils;
import com.cysano.metroui.widget.RotateImageView;
import com.google.gson.Gson;
import com.elrazo.multiselectalbum.AlbumFileUtils;
import com.elrazo.multiselectalbum.Bimp;
import com.elrazo.multiselectalbum.LoadingWindow;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 群组公告发表界面
 */
public class GroupNoticePubActivty extends FoxIocActivity {

    /**
     * 日志标记
     */
    public static final String TAG = "Xiaoxin-NotePubView";
    /**
     * 微语发送成功
     */
    public static final int VIEW_STATE_TWEET_PUBLISH_SUCCESS = 10;
    /**
     * 微语发送失败
     */
    public static final int VIEW_STATE_TWEET_PUBLISH_FAIL = 9;
    /**
     * 未知错误
     */
    public static final int VIEW_STATE_TWEET_ERROR = -1;
    /**
     * 录音状态记录
     */
    enum RecordOperStatus {
        /**
         * 未打开麦克风
         */
        NONE,
        /**
         * 开始录音
         */
        START,
        /**
         * 暂停录音
         */
        PAUSE,
    }

    /**
     * 统计分析名称
     */
    private String statNotePubViewTitle = "NotePubView";
    /**
     * Taken from getApplication in onCreate; it supplies the host, the device info used in the
     * voice name, and the contact lookup for '@' replies.
     */
    private AppContext appContext;
    @Inject
    private HttpUtils httpUtils;
    /**
     * Body text, limited to NOTE_WORDS_MAX_LENGTH characters by the InputFilter set in onCreate;
     * its text also decides whether leaving needs confirmation.
     */
    @ViewInject(id = R.id.view_note_publish_words)
    private EditText etWords;
    /**
     * Title text; publishNote refuses to post until hasWords accepts it.
     */
    @ViewInject(id = R.id.view_note_publish_title)
    private EditText etTitle;
    /**
     * Shows the number of characters still allowed, and clears the body after the user confirms.
     */
    @ViewInject(id = R.id.view_note_publish_words_left)
    private Button btnClearWords;
    @ViewInject(id = R.id.view_note_publish_visual_text)
    private TextView tvVisual;

    @ViewInject(id = R.id.view_note_publish_content)
    private View vEditArea;
    @ViewInject(id = R.id.view_note_emotion_pictures)
    private FoxGridView fgvEmotions;
    @ViewInject(id = R.id.view_note_publish_pictures)
    private GridView gvPictures;
    /**
     * Attachments chosen in the file picker. The same list object is handed to adtPicture, so
     * onActivityResult adds to it and then only needs notifyDataSetChanged to refresh the grid.
     */
    List<ClassFilePathDTO> filepaths = new ArrayList<ClassFilePathDTO>();
    /**
     * Opens the recording panel; showVoice disables it, so only one clip can be attached at a
     * time.
     */
    @ViewInject(id = R.id.view_note_publish_voice)
    private View vAddRecord;
    private TextView tvSend;
    @ViewInject(id = R.id.view_tweet_publish_voice_delete)
    private RotateImageView rivVoiceDelete;
    @ViewInject(id = R.id.view_note_publish_voice_tag)
    private TextView tvVoiceTag;
    @ViewInject(id = R.id.view_note_publish_voice_arrow)
    private ImageView ivVoiceArrow;
    /**
     * Row that shows an attached clip and its length; tapping it toggles playback.
     */
    @ViewInject(id = R.id.view_note_publish_voice_record)
    private View vVoice;
    @ViewInject(id = R.id.view_tweet_publish_voice_icon)
    private ImageView ivVoicePlay;
    @ViewInject(id = R.id.view_tweet_publish_voice_length)
    private TextView tvVoiceLength;

    /**
     * Recording panel. The back key closes this panel before any other back handling.
     */
    @ViewInject(id = R.id.view_note_publish_record_button_box)
    private View vRecordWidgets;
    @ViewInject(id = R.id.remove_recording)
    private Button removeRecording;
    @ViewInject(id = R.id.view_note_publish_press_to_talk)
    private TextView tvPressToTalk;
    @ViewInject(id = R.id.confim_to_end_recording)
    private Button endRecording;
    @ViewInject(id = R.id.recorder_bmp)
    private ImageView ivRecordEffect;
    @ViewInject(id = R.id.recorder_box)
    private View vRecordEffectWidgets;
    private RotateImageView rivPlain;
    @ViewInject(id = R.id.loading_box)
    private View vLoading;
    @ViewInject(id = R.id.loading)
    private ProgressBar ivLoading;

    private HeaderView headerView;
    private ForumDTO forumDTO;
    private InputMethodManager imm;
    private BottomPopuWindow bottomPopuWindow;
    private GroupNoticePubAdapter adtPicture;
    private ContactItem host;
    /**
     * The attached clip; null means none is attached, which hasVoice, publishNote and the exit
     * dialog all test.
     */
    private FoxAudio voice;
    /**
     * Set together with voicePath each time initVoiceRecorder runs, so every new recorder writes
     * to its own file.
     */
    private String voiceId;
    private String voicePath;
    /**
     * Clip duration from the recorder; publishNote sends it as a string in the duration argument.
     */
    private long mediaLength;
    private MediaPlayer mediaPlayer;
    private AnimationDrawable animVoiceIcon;
    /**
     * Current step of the press-to-talk state machine; resertRecordView puts it back to NONE.
     */
    private RecordOperStatus ros = RecordOperStatus.NONE;
    private FoxConfirmDialog dialogDeleteWarning;
    private FoxConfirmDialog dialogClearWordsWarning;
    private XxinMediaRecorder mRecorder;
    private int selectedButtonId = -1;
    private Intent intent;
    /**
     * Created in publishNote and dismissed by MyHandler on any success or error message.
     */
    LoadingWindow loadingWindow;

    /**
     * 启动相机
     */
    private void startActionCamera() {
        // Keeps the returned camera output path in the path field, which onActivityResult reads
        // when the camera request returns.
        path = UIhelper.startActionCamera(this, "start_from_group_notice");
    }

    /**
     * 从相册选取图片并且将图片放置在界面中
     */
    private void startTakePicture() {
        // Passes the number of file attachments already chosen as the count for the album picker.
        UIhelper.startTakePicture(this, "start_from_group_notice",
                filepaths.size());
    }

    /**
     * 启动附件选取器，选取附件并且将附件放置在界面中
     */
    private void startFiles() {
        Intent intent = new Intent();
        // 传递类型标记给附件选取器
        intent.putExtra("type_suff", "type_suff");
        intent.setClass(GroupNoticePubActivty.this, FileExp.class);
        // Count of items already chosen, file attachments plus album bitmaps; for example 2 files
        // and 3 pictures give 5.
        intent.putExtra("count", filepaths.size() + Bimp.bmp.size());
        startActivityForResult(intent, Constants.REQUEST_TYPE_SELECT_FILE);

    }

    /** 底部的popuWindow适配器 点击事件 */
    private AdapterView.OnItemClickListener popuItemListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            Log.e("sd", position + "");
            // Positions follow the order of the menu list built in picsItemListener: camera,
            // album, file, cancel. Each chosen action also closes the menu.
            switch (position) {
            case 0:
                startActionCamera();
                bottomPopuWindow.dismiss();
                break;

            case 1:
                startTakePicture();
                bottomPopuWindow.dismiss();
                break;

            case 2:
                startFiles();
                bottomPopuWindow.dismiss();
                break;
            case 3:
                bottomPopuWindow.dismiss();
                break;

            default:
                break;
            }
        }
    };

    /**
     * 图片GridView 点击事件
     */
    private AdapterView.OnItemClickListener picsItemListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                final int position, long id) {

            // Only a tap on the last cell opens the menu; with 4 cells only position 3 acts, and
            // taps on other cells do nothing here.
            if (adtPicture.getCount() == position + 1) {

                // The menu is built once on first use and then reused.
                if (bottomPopuWindow == null) {
                    List<String> list = new ArrayList<String>();
                    list.add("拍照");
                    list.add("相册");
                    list.add("文件");
                    list.add("取消");
                    // Anchored to the header's right text view.
                    bottomPopuWindow = new BottomPopuWindow(
                            GroupNoticePubActivty.this,
                            headerView.getRBTextview());
                    bottomPopuWindow.setInitAdapter(list);
                    bottomPopuWindow
                            .setListViewItemListener(popuItemListener);
                }
                // 解决Popuwindow弹出时键盘影响显示
                imm.hideSoftInputFromWindow(
                        etWords.getWindowToken(), 0);
                bottomPopuWindow.show();
            }

        }

    };

    /**
     * Messages from the publish thread arrive here on the UI thread; MyHandler holds the activity
     * only weakly.
     */
    private MyHandler handler = new MyHandler(this);

    /**
     * 设置录音按钮、暂停按钮、继续录音按钮及相关按钮的状态
     */
    private void resertRecordView() {
        // Resetting to NONE makes the next press-to-talk tap go through the start branch again.
        ros = RecordOperStatus.NONE;
        Drawable voiceImage = getResources().getDrawable(
                R.drawable.btn_press_to_talk);
        // setCompoundDrawables draws nothing sensible without bounds, so the intrinsic size is set
        // first.
        voiceImage.setBounds(0, 0, voiceImage.getIntrinsicWidth(),
                voiceImage.getIntrinsicHeight());
        tvPressToTalk.setCompoundDrawables(null, voiceImage, null, null);
        tvPressToTalk
                .setText(R.string.widget_chat_input_press_to_record);
        vRecordEffectWidgets.setVisibility(View.GONE);
        vRecordWidgets.setVisibility(View.GONE);
    }

    /**
     * 初始化语音录音机<br/>
     * 1、创建语音文件id号<br/>
     * 2、创建语音文件路径<br/>
     * 3、初始化录音机
     */
    private void initVoiceRecorder() {
        // A fresh UUID per recorder gives each recording session its own .amr file under the audio
        // directory.
        voiceId = StringUtils.getUUID();
        voicePath = StringUtils.concat(Constants.buildAudioPath(), voiceId,
                ".amr");
        mRecorder = new XxinMediaRecorder(ivRecordEffect, voicePath);
    }

    /**
     * 暂停录制语音
     */
    private void pauseRecording() {
        // The null check makes a pause before any recorder exists do nothing.
        if (mRecorder != null) {
            mRecorder.pause();
        }
    }

    /**
     * 开始录制语音<br/>
     * 1、如果录音机没有初始化的话，先初始化<br/>
     * 2、开始录制语音
     */
    private void startRecording() {
        try {
            // The first tap creates and starts the recorder. Later taps after a pause resume the
            // same recorder, so paused stretches go into one file.
            if (mRecorder == null) {
                initVoiceRecorder();
                mRecorder.start();
            } else {
                mRecorder.resume();
            }
        } catch (Exception e) {
            // Any start or resume failure goes through onRecorderError, which resets the view and
            // deletes the partial file.
            onRecorderError(e.getMessage());
        }
    }

    /**
     * 取消当前正在录制的语音
     */
    private void cancelRecording() {
        // The add tag is shown again before stopping, so the UI is back to no-clip state even if
        // stop throws.
        showAddVoiceTag();
        try {
            mRecorder.stop();
        } catch (IllegalStateException e) {
            onRecorderError(e.getMessage());
        } catch (Exception e) {
            onRecorderError(e.getMessage());
        }
        // The file is deleted whether or not stop succeeded.
        FileUtils.deleteFile(voicePath);
    }

    /**
     * 录制语音完成时<br/>
     * 1、停止录制<br/>
     * 2、如果本次录制的长度太短的话，判定为录制失败<br/>
     * 3、否则，将录制到的语音作为消息语音
     */
    private void recordComplete() {
        try {
            // The recorder is stopped before its duration is read, so the value covers the whole
            // recording.
            mRecorder.stop();
            mediaLength = mRecorder.getRecordDuration();
            // 如果录音时间小于一秒判定为失败
            if (mediaLength >= 1) {
                addVoiceToNote();
            } else {
                onRecorderError(getString(R.string.ex_audio_not_length_enough));
            }
        } catch (IllegalStateException e) {
            onRecorderError(e.getMessage());
        } catch (Exception e) {
            onRecorderError(e.getMessage());
        }
    }

    /**
     * 语音添加到公告当中<br/>
     * 1、构造语音对象，id为 语音id + "." + 语音格式(即：后缀)<br/>
     * 2、设置语音的名称、长度、大小及路径<br/>
     * 3、显示录制好的语音
     */
    private void addVoiceToNote() {
        // An existing voice object keeps its first id and suffix; the name, length, size and paths
        // below are written again each time.
        if (voice == null) {
            voice = new FoxAudio();
            voice.setSuffix("amr");// 默认
            // The id is the UUID plus the extension of voicePath, for example "<uuid>.amr".
            voice.setId(voiceId + "." + FileUtils.getExt(voicePath));
        }
        // The display name is a string resource filled with the device info, followed by "." and
        // the suffix.
        voice.obj = getString(R.string.sys_voice_from_android,
                appContext.getDevicesInfo())
                + "." + voice.getSuffix();
        voice.setLength(mediaLength);
        File file = new File(voicePath);
        // Size in kilobytes rounded to a whole number: 2560 bytes gives 2.5, which Math.round
        // turns into 3.
        float voiceSize = Math.round(file.length() / 1024.0F);
        voice.setSize(voiceSize);
        voice.setUri(voicePath);
        voice.setUrl(voicePath);

        voice.setDownloadState(2);

        // The panel is hidden before the clip row is shown.
        vRecordWidgets.setVisibility(View.GONE);
        showVoice();
    }

    /**
     * 显示语音输入按钮
     */
    private void showAddVoiceTag() {
        // Undoes showVoice: hides the clip row, shows the tag and arrow again and re-enables
        // vAddRecord.
        vVoice.setVisibility(View.GONE);
        vAddRecord.setEnabled(true);
        vRecordWidgets.setEnabled(true);
        tvVoiceTag.setVisibility(View.VISIBLE);
        ivVoiceArrow.setVisibility(View.VISIBLE);
    }

    /**
     * 显示语音
     */
    private void showVoice() {
        tvVoiceTag.setVisibility(View.GONE);
        ivVoiceArrow.setVisibility(View.GONE);
        vVoice.setVisibility(View.VISIBLE);
        // Length text comes from DateUtils.formatTimeLong with Calendar.MINUTE as its unit
        // argument.
        tvVoiceLength.setText(DateUtils.formatTimeLong(mediaLength,
                Calendar.MINUTE));
        vAddRecord.setEnabled(false);
    }

    /**
     * 录制语音发生错误后，删除本次已经录制的语音文件，并且提示错误信息。
     */
    private void onRecorderError(String errorMsg) {
        // The view is always reset. The file is deleted and the toast shown only when voicePath is
        // set, so an error before the first recorder init shows nothing.
        resertRecordView();
        if (!StringUtils.isEmpty(voicePath)) {
            File file = new File(voicePath);
            FileUtils.deleteFile(file);
            FoxToast.showException(this, getString(
                    R.string.ex_record_prefix, errorMsg),
                    Toast.LENGTH_SHORT);
        }
    }

    private void playAudio() {
        // The player is created once and reused. Its completion listener calls stopAudio, so the
        // icon animation stops when playback ends.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopAudio();
                }
            });
        }
        // A tap toggles playback: if the clip is playing it stops, otherwise the icon animates and
        // the file at voicePath plays.
        if (mediaPlayer.isPlaying()) {
            stopAudio();
        } else {
            try {
                if (animVoiceIcon == null) {
                    // The animation is the background of ivVoicePlay, fetched once; the cast
                    // expects that background to be an AnimationDrawable.
                    animVoiceIcon = (AnimationDrawable) ivVoicePlay
                            .getBackground();
                }
                animVoiceIcon.start();
                // reset lets the same player load the file again after an earlier stop or
                // completion.
                mediaPlayer.reset();
                PhoneUtils.playAudio(mediaPlayer, voicePath);
            } catch (IOException e) {
                // On a read failure the icon goes back to its first frame and the clip is reported
                // as broken.
                animVoiceIcon.stop();
                animVoiceIcon.selectDrawable(0);
                FoxToast.showWarning(this,
                        R.string.ex_audio_is_broken,
                        Toast.LENGTH_SHORT);
            }
        }
    }

    private void stopAudio() {
        // Both null checks let this run before any playback has happened.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        if (animVoiceIcon != null) {
            animVoiceIcon.stop();
            animVoiceIcon.selectDrawable(0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_notice_publish);
        // The forum passed in by the caller; publish uses its id and field id, and the success
        // path passes it on to GroupNoticeActivity.
        forumDTO = (ForumDTO) getIntent()
                .getParcelableExtra("key_forum_dto");

        appContext = (AppContext) getApplication();
        host = appContext.getHost();
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        FoxBitmap pic = new FoxBitmap();
        pic.setId("aaccb330b7814688af3b0022fea779e3");

        // Init views.
        headerView = new HeaderView(this, ViewType.TWEET_PUB_NOTE);
        // The header is set up for the TWEET_PUB_NOTE view type, with its plain icon hidden and
        // its operate text turned into the publish button.
        headerView.onCreate(savedInstanceState);

        headerView.setTitle(R.string.group_notice_pub_title);
        rivPlain = headerView.getRivPlain();
        rivPlain.setVisibility(View.GONE);

        tvSend = headerView.getOperateTextView();
        tvSend.setVisibility(View.VISIBLE);
        tvSend.setText(R.string.group_notice_pub);
        // Starts the counter at the maximum minus the current body length; with an empty body it
        // shows the full maximum.
        btnClearWords.setText(getString(
                R.string.view_note_publish_words_left, Constants.NOTE_WORDS_MAX_LENGTH - etWords
                        .getText().toString().length()));
        btnClearWords.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty body needs no confirmation, so the tap does nothing.
                if (!StringUtils.isEmpty(etWords.getText().toString())) {
                    dialogClearWordsWarning.show();
                }
            }
        });

        // LengthFilter cuts input past the maximum, so the remaining count shown by the watcher
        // never goes below zero.
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(Constants.NOTE_WORDS_MAX_LENGTH);
        etWords.setFilters(filters);
       
	    etWords.addTextChangedListener(new TextWatcher() {
			// Previous text length, kept so afterTextChanged can tell typing from deleting.
			int length = 0;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				btnClearWords.setText(getString(R.string.view_note_publish_words_left,Constants.NOTE_WORDS_MAX_LENGTH - 
								etWords.getText().toString().length()));
			}
	
			@Override
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {
			}
	
			@Override
			public void afterTextChanged(Editable s) {
				// Fires only when the text grew and its last character is '@'; "hi" to "hi@" opens
				// the picker, while deleting text or typing '@' in the middle does not.
				if (s.length() > length) {
					int pos = s.length() - 1;
					if (s.charAt(pos) == '@') {
						Intent intent = new Intent(GroupNoticePubActivty.this,GroupView.class);
						intent.putExtra(// 群组中加入公告时候进行标记
										"key_view_type",
								ViewType.TWEET_PUB_NOTE.toString());
						// The chosen contact comes back in onActivityResult, where the name is
						// added to the end of the body.
						startActivityForResult(intent, Constants.REQUEST_TYPE_SELECT_NAME_FROM_GROUP);
					}
				}
				// Updated on every change, including shrinking, so the next growth is measured
				// from the current length.
				length = s.length();
			}
		});

	    
        // The dialogs are built inside onCreate, so they already exist by the time any click
        // handler can show them.
        dialogClearWordsWarning = new FoxConfirmDialog(this,
                R.string.view_note_publish_words_clear_title,
                R.string.view_note_publish_words_clear_content);
        dialogClearWordsWarning
                .setOnPositiveButtonClickListener(
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Clearing the text fires the watcher, which resets the
                                // remaining-character count.
                                etWords.setText("");
                            }
                        })
                .setOnNegativeButtonClickListener(
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialogClearWordsWarning.hide();
                            }
                        })
                .setPositiveButtonText(R.string.confirm)
                .setNegativeButtonText(R.string.cancel);

        // Exit confirmation shown when leaving with body text.
        dialogDeleteWarning = new FoxConfirmDialog(this, R.string.sys_exit_title,
                R.string.view_tweet_publish_back_warning);
        dialogDeleteWarning
                .setOnPositiveButtonClickListener(
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                Bimp.destory();
                                if (hasVoice()) {
                                    // A recorded clip file is deleted when the draft is given up,
                                    // so it does not stay on disk.
                                    FileUtils.deleteFile(voice.getUri());
                                }
                                finish();
                            }
                        })
                .setOnNegativeButtonClickListener(
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialogDeleteWarning.hide();
                            }
                        })
                .setPositiveButtonText(R.string.sys_exit_now)
                .setNegativeButtonText(R.string.sys_continue_edit);

        // The adapter shows filepaths together with the pictures it refreshes through update().
        adtPicture = new GroupNoticePubAdapter(this, filepaths);

        gvPictures.setAdapter(adtPicture);
        gvPictures.setOnItemClickListener(picsItemListener);
        vAddRecord.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opening the panel drops any earlier recorder, so the next start creates a new
                // UUID and file. The cancel and end buttons stay hidden until recording starts.
                if (mRecorder != null) {
                    mRecorder.resertMediaRecord();
                    mRecorder = null;
                }
                imm.hideSoftInputFromWindow(
                        etWords.getWindowToken(), 0);
                vRecordWidgets.setVisibility(View.VISIBLE);
                removeRecording.setVisibility(View.GONE);
                endRecording.setVisibility(View.GONE);
            }
        });
        // Finishing attaches the clip if it is long enough, then resets the press-to-talk view to
        // NONE.
        endRecording.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                recordComplete();
                resertRecordView();
            }
        });
        // Cancel resets the view first, then stops the recorder and deletes its file.
        removeRecording.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resertRecordView();
                cancelRecording();
            }
        });

        /**
         * 按下说话点击事件
         */
        tvPressToTalk.setOnClickListener(new View.OnClickListener() {
            Drawable voiceImage = null;

            @Override
            public void onClick(View v) {

                // NONE and PAUSE both go to START and record. START goes to PAUSE and shows the
                // end button. Because end is only visible while paused, a recording must be paused
                // before it can be finished.
                switch (ros) {
                case NONE:
                    // A disabled panel ignores clicks, so tapping its background cannot hide it
                    // during recording; showAddVoiceTag enables it again.
                    vRecordWidgets.setEnabled(false);
                    ros = RecordOperStatus.START;
                    voiceImage = getResources().getDrawable(
                            R.drawable.btn_press_to_end_talk);
                    voiceImage.setBounds(0, 0,
                            voiceImage.getIntrinsicWidth(),
                            voiceImage.getIntrinsicHeight());
                    tvPressToTalk.setCompoundDrawables(null,
                            voiceImage, null, null);
                    tvPressToTalk
                            .setText(R.string.widget_chat_input_press_end_record);
                    vRecordEffectWidgets.setVisibility(View.VISIBLE);
                    removeRecording.setVisibility(View.VISIBLE);
                    endRecording.setVisibility(View.GONE);
                    startRecording();
                    break;
                case START:
                    ros = RecordOperStatus.PAUSE;
                    voiceImage = getResources().getDrawable(
                            R.drawable.btn_press_to_talk);
                    voiceImage.setBounds(0, 0,
                            voiceImage.getIntrinsicWidth(),
                            voiceImage.getIntrinsicHeight());
                    tvPressToTalk.setCompoundDrawables(null,
                            voiceImage, null, null);
                    tvPressToTalk
                            .setText(R.string.widget_chat_input_continue_record);
                    removeRecording.setVisibility(View.GONE);
                    endRecording.setVisibility(View.VISIBLE);
                    vRecordEffectWidgets.setVisibility(View.GONE);
                    pauseRecording();
                    break;
                case PAUSE:
                    ros = RecordOperStatus.START;
                    voiceImage = getResources().getDrawable(
                            R.drawable.btn_press_to_end_talk);
                    voiceImage.setBounds(0, 0,
                            voiceImage.getIntrinsicWidth(),
                            voiceImage.getIntrinsicHeight());
                    tvPressToTalk.setCompoundDrawables(null,
                            voiceImage, null, null);
                    tvPressToTalk
                            .setText(R.string.widget_chat_input_press_end_record);
                    vRecordEffectWidgets.setVisibility(View.VISIBLE);
                    removeRecording.setVisibility(View.VISIBLE);
                    endRecording.setVisibility(View.GONE);
                    startRecording();
                    break;
                }

            }
        });
        // Tapping the panel background closes it when it is enabled.
        vRecordWidgets.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                vRecordWidgets.setVisibility(View.GONE);
            }
        });

        // Removing the clip deletes its file, stops any playback and clears voice, which
        // re-enables adding a new recording.
        rivVoiceDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FileUtils.deleteFile(voicePath);
                stopAudio();
                voice = null;
                showAddVoiceTag();
            }
        });
        vVoice.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                playAudio();
            }
        });
        tvSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                publishNote();

            }
        });
        // The header back arrow asks for confirmation only when the body has text; unlike the back
        // key, it does not close the recording panel first.
        headerView.getRivBack().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!StringUtils
                        .isEmpty(etWords.getText().toString())) {
                    dialogDeleteWarning.show();
                } else {
                    finish();
                }
            }
        });

    }

    /**
     * 更新图片的state
     * 
     * @param intent
     *            (0代表新增 1代表从备选的图册中重置context)
     */
    protected void onNewIntent(android.content.Intent intent) {
        // A "finish" command closes this screen; any other new intent refreshes the picture grid
        // with action 1.
        String commond = intent.getStringExtra("commond");
        if ("finish".equals(commond)) {
            this.finish();
        } else {
            adtPicture.setAction(1);
            adtPicture.update();
        }
    }

    /**
     * 将拍摄的图片添加到公告中
     * 
     * @param path
     *            图片路径
     */
    private void addPictureToNote(String path) {
        // Camera shots go into both Bimp.drr and Bimp.oriCameraPaths, and the grid is refreshed
        // with action 0.
        Bimp.drr.add(path);
        Bimp.oriCameraPaths.add(path);
        adtPicture.setAction(0);
        /* 拍照之后更新相应的图片 */
        adtPicture.update();
    }

    /**
     * Camera output path set by startActionCamera; an empty value means no shot is pending.
     */
    private String path = "";

    /**
     * 将图片路径集合添加到公告中。如果添加的图片超过相关的限制的话，提示错误，停止添加
     * 
     * @param list
     *            图片路径集合。
     */
    private void addPicturesToNote(List<String> list) {
        // Stops at 9 entries in Bimp.drr: with 7 present and 4 offered, 2 are added, then the
        // warning shows and the loop ends.
        for (String path : list) {
            if (Bimp.drr.size() >= 9) {
                FoxToast.showWarning(this,
                        R.string.share_picture_count_limit, 1000);
                break;
            } else {
                Bimp.drr.add(path);
            }
        }
        AppContext.getInstance().setCameraAction(
                "start_from_group_notice");
        // The grid refresh runs 500 ms later on the UI thread through the handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                adtPicture.update();
            }
        }, 500);
    }

    /**
     * 1、处理拍摄一个照片的处理结果。如果成功的话，将图片路径写入到公告当中<br/>
     * 2、处理附件选取器的处理结果。如果成功的话，将选取到的文件添加到公告当中 <br/>
     * 3、如果不成功，并且selectedButtonId不为-1，finish当前Activity
     * 4、处理@时选取的接收人（GroupView 的结果），将其名字写在@之后
     */
    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {
            switch (requestCode) {

            case Constants.REQUEST_TYPE_SELECT_PICTURE_FROM_CAMERA:

                // An empty path means no camera output was recorded, so nothing is added.
                if (!StringUtils.isEmpty(path)) {
                    addPictureToNote(path);
                }
                break;
            case Constants.REQUEST_TYPE_SELECT_NAME_FROM_GROUP:
                // The receiver picked in GroupView (opened on '@') is named after the '@'.
                String contactId = data.getStringExtra("key_contact_id");
                // Nothing is added to the body when the picker returns no contact id.
                if (!StringUtils.isEmpty(contactId)) {
                    etWords.append(appContext.getContactItem(contactId).getName() + " ");
                }
                break;
            case Constants.REQUEST_TYPE_SELECT_FILE:
                // Each path that is not empty becomes one attachment. For "report.final.pdf" the
                // name is "report.final", because the last dot is used, the suffix comes from
                // getExt, and the type maps to PDF.
                List<String> files = data
                        .getStringArrayListExtra("list_data");
                if (!CollectionUtils.isEmpty(files)) {
                    for (String originalPath : files) {
                        if (!StringUtils.isEmpty(originalPath)) {
                            ClassFilePathDTO classFilePathDTO = new ClassFilePathDTO();
                            String suffix = FileUtils
                                    .getExt(originalPath);
                            File file = new File(originalPath);
                            String name = file.getName();
                            if (name.lastIndexOf(".") > -1) {
                                name = name.substring(0,
                                        name.lastIndexOf("."));
                            }
                            // Size in bytes from File.length, which gives 0 for a missing file.
                            long size = file.length();
                            classFilePathDTO.setPath(originalPath);
                            classFilePathDTO.setSize(size);
                            classFilePathDTO.setName(name);
                            classFilePathDTO.setSuffix(suffix);
                            classFilePathDTO
                                    .setType(getFileType(suffix));
                            filepaths.add(classFilePathDTO);
                        }
                    }
                }
                // The grid is notified once after the loop, even when no files came back.
                adtPicture.notifyDataSetChanged();
                break;
            }
        } else {
            // A cancelled or failed result finishes this screen only when selectedButtonId is not
            // -1.
            if (selectedButtonId != -1) {
                finish();
            }
        }

    }

    /**
     * Compares case-insensitively, so "JPG" maps to PNG. All image suffixes map to PNG, and the
     * listed audio and video suffixes map to VIDEO. Anything else, including null or "7z", falls
     * through to LINK.
     */
    private Attachment.Type getFileType(String suffix) {
        if ("pdf".equalsIgnoreCase(suffix)) {
            return Attachment.Type.PDF;
        } else if ("ppt".equalsIgnoreCase(suffix)
                || "pptx".equalsIgnoreCase(suffix)) {
            return Attachment.Type.PPT;
        } else if ("xls".equalsIgnoreCase(suffix)
                || "xlsx".equalsIgnoreCase(suffix)) {
            return Attachment.Type.XLS;
        } else if ("doc".equalsIgnoreCase(suffix)
                || "docx".equalsIgnoreCase(suffix)) {
            return Attachment.Type.DOC;
        } else if ("txt".equalsIgnoreCase(suffix)) {
            return Attachment.Type.TXT;
        } else if ("rar".equalsIgnoreCase(suffix)
                || "zip".equalsIgnoreCase(suffix)) {
            return Attachment.Type.ZIP;
        } else if ("png".equalsIgnoreCase(suffix)
                || "gif".equalsIgnoreCase(suffix)
                || "bmp".equalsIgnoreCase(suffix)
                || "jpg".equalsIgnoreCase(suffix)
                || "jpeg".equalsIgnoreCase(suffix)) {
            return Attachment.Type.PNG;
        } else if ("mp3".equalsIgnoreCase(suffix)
                || "mp4".equalsIgnoreCase(suffix)
                || "wav".equalsIgnoreCase(suffix)
                || "avi".equalsIgnoreCase(suffix)
                || "mov".equalsIgnoreCase(suffix)
                || "amv".equalsIgnoreCase(suffix)
                || "dmv".equalsIgnoreCase(suffix)
                || "wmv".equalsIgnoreCase(suffix)
                || "rmvb".equalsIgnoreCase(suffix)
                || "rm".equalsIgnoreCase(suffix)
                || "3gp".equalsIgnoreCase(suffix)) {
            return Attachment.Type.VIDEO;
        }

        return Attachment.Type.LINK;
    }

    /**
     * 执行发表公告操作
     */
    private void publishNote() {
        Log.e(TAG, "publishNote:");
        // The title is checked before the body, so at most one warning shows per tap.
        if (!hasWords(etTitle.getText().toString())) {
            FoxToast.showWarning(this, "请输入标题", Toast.LENGTH_SHORT);
        } else if (!hasWords(etWords.getText().toString())) {
            FoxToast.showWarning(this, "请输入内容", Toast.LENGTH_SHORT);
        } else {   	
            hideBottomWidgets();
            List<File> list = new ArrayList<File>();
            // Album files are collected through AlbumFileUtils.fillListInDrr only when Bimp.bmp
            // holds bitmaps.
            if (Bimp.bmp.size() != 0) {
                list.addAll(AlbumFileUtils.fillListInDrr(appContext));
            }
            if (!CollectionUtils.isEmpty(filepaths)) {
                for (ClassFilePathDTO pathDTO : filepaths) {
                    list.add(new File(pathDTO.getPath()));
                }
            }

            // The voice file is added last, after the pictures and attachments.
            if (voice != null) {
                list.add(new File(voice.getUri()));
            }
            
            // The loading window covers the decor view until MyHandler receives a result message.
            loadingWindow = new LoadingWindow(GroupNoticePubActivty.this, GroupNoticePubActivty.this.getWindow().getDecorView());
            loadingWindow.show();
            
            // The duration argument is null without a clip; otherwise it is the clip length as
            // decimal text, for example "5".
            if (voice == null) {
                publish(null, list);
            } else {
                publish(""+voice.getLength(), list);
            }
            
        }
    }

    /**
     * The request runs on a new thread. The outcome is never touched here directly; it is posted
     * to handler as a success or error message.
     */
    private void publish(final String duration, final List<File> files) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AlbumApiImpl albumApiImpl = new AlbumApiImpl();
                try {
                    // Title and body are read inside the worker thread when the request is built.
                    String json = albumApiImpl.pubGroupNotice(
                            GroupNoticePubActivty.this, forumDTO.getId(),
                            forumDTO.getFieldId(),
                            etTitle.getText().toString(),
                            etWords.getText().toString(), duration, files);
                    Gson gson = new Gson();
                    GroupNoticePubModel model = gson.fromJson(json,
                            GroupNoticePubModel.class);
                    // A successful model posts the success code; otherwise the model's own message
                    // is shown as the error.
                    if(model.isSuccess()){
                        Message msg = new Message();
                        msg.what = VIEW_STATE_TWEET_PUBLISH_SUCCESS;
                        handler.sendMessage(msg);
                    } else {
                        sendErrorMessage(model.getMsg());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    sendErrorMessage(getString(R.string.ex_network_error));
                }
            }
        }).start();
    }

    private void hideBottomWidgets() {
        // HIDE_NOT_ALWAYS is passed as the hide flag for the body field's window.
        imm.hideSoftInputFromWindow(etWords.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void sendErrorMessage(String message) {
        Message msg = new Message();
        msg.what = VIEW_STATE_TWEET_ERROR;
        // The text travels in msg.obj, and MyHandler casts it back to String for the toast.
        msg.obj = message;
        handler.sendMessage(msg);
    }

    /**
     * 当前编辑的微语是否已经添加了语音
     * 
     * @return
     */
    private boolean hasVoice() {
        return voice != null;
    }

    /**
     * 当前编辑的微语是否已经输入文字
     * 
     * @return
     */
    private boolean hasWords(String str) {
        // Delegates the check to StringUtils.isValidInput; it is used for both the title and the
        // body.
        return StringUtils.isValidInput(str);
    }

    /**
     * Static, so it has no hidden link to the activity; the WeakReference lets a finished activity
     * be collected while messages are still pending.
     */
    static class MyHandler extends Handler {

        WeakReference<GroupNoticePubActivty> reference;

        public MyHandler(GroupNoticePubActivty activity) {
            reference = new WeakReference<GroupNoticePubActivty>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            final GroupNoticePubActivty activity = reference.get();
            // 界面已被回收时不再处理
            if (activity == null) {
                return;
            }
            // Success shows a toast, refreshes the "notice" pictures, opens GroupNoticeActivity
            // for the same forum, then finishes this screen and dismisses the loading window.
            switch (msg.what) {
            case VIEW_STATE_TWEET_PUBLISH_SUCCESS:
                FoxToast.showToast(activity,
                        R.string.view_tweet_publish_send_success, 1000);
                GroupPicUpdateManager.getInstance().freshPic("notice");
                Intent intent = new Intent();
                intent.setClass(activity, GroupNoticeActivity.class);
                intent.putExtra("key_forum_dto",
                        activity.forumDTO);
                activity.startActivity(intent);
                activity.finish();
                if(activity.loadingWindow!=null){
                    activity.loadingWindow.dismiss();
                }
                break;
            // The fail code only dismisses the loading window and shows no message.
            case VIEW_STATE_TWEET_PUBLISH_FAIL:
                
                if(activity.loadingWindow != null){
                    activity.loadingWindow.dismiss();
                }
                break;
            case VIEW_STATE_TWEET_ERROR:
                if(activity.loadingWindow != null){
                    activity.loadingWindow.dismiss();
                }
                FoxToast.showWarning(activity, (String) msg.obj,
                        Toast.LENGTH_LONG);
                break;
            default:
                break;
            }

            super.handleMessage(msg);
        }
    }

    @Override
    protected void onDestroy() {
        // Open dialogs are dismissed before the activity goes away, and the references are
        // cleared.
        if (dialogDeleteWarning != null) {
            dialogDeleteWarning.dismiss();
            dialogDeleteWarning = null;
        }
        if (dialogClearWordsWarning != null) {
            dialogClearWordsWarning.dismiss();
            dialogClearWordsWarning = null;
        }
        // The Bimp records are cleared so the next screen that uses them starts empty.
        Bimp.clearRecords();
        if (mRecorder != null) {
            mRecorder.onDestroy();
        }
        if (mediaPlayer != null) {
            // The player's native resources are released, and the field is set to null.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        System.gc();
        super.onDestroy();
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back first closes an open recording panel and cancels any recording. Then it asks for
        // confirmation if the body has text, and only otherwise falls through to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (vRecordWidgets.getVisibility() == View.VISIBLE) {
                vRecordWidgets.setVisibility(View.GONE);
                if (mRecorder != null) {
                    resertRecordView();
                    cancelRecording();
                }
                return true;
            }
            if (!StringUtils.isEmpty(etWords.getText().toString())) {
                dialogDeleteWarning.show();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public String getBeanLocation() {
        // Name of the bean configuration file reported to FoxIocActivity.
        return "beans.xml";
    }

    @Override
    public Class<?> getViewClass() {
        // Reports this runtime class as the view class to FoxIocActivity.
        return getClass();
    }
}
