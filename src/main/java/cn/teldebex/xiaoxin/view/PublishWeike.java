/*
 * Screen for publishing a recorded video to a chosen course with a description. When started with
 * the "upload" action, it first launches video capture or jumps to the upload view, depending on
 * the app's upload state. Results come back through onActivityResult: request code 0 fills the
 * video file data and thumbnail, and request code 1 sets the chosen course. Any result that is not
 * OK closes the screen. The upload button checks the video and the course, builds a ClassFileDTO,
 * hands it to the remote manager, then opens the upload view and finishes. The header's back
 * button asks for confirmation before leaving.
 */
package cn.teldebex.xiaoxin.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.album.tools.UIhelper;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.entity.ClassCourse;
import cn.teldebex.xiaoxin.manager.dto.ClassFileDTO;
import cn.teldebex.xiaoxin.manager.dto.ClassFilePathDTO;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.ViewType;

import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.HttpUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PublishWeike extends FoxIocActivity {
	/**
	 * Injected by the IoC base class; its host is the base of the upload URL.
	 */
	@Inject
	private HttpUtils httpUtils;

	/**
	 * Kept apart from request code 0, which onActivityResult treats as the video result.
	 */
	private static final int REQUEST_TYPE_SELECT_COURSE = 1;
	@ViewInject(id = R.id.video_preview)
	private ImageView videoPreview;
	@ViewInject(id = R.id.view_weike_publish_to)
	private LinearLayout selectCourse;
	@ViewInject(id = R.id.view_weike_publish_tag)
	private TextView tvCourse;
	@ViewInject(id = R.id.view_weike_publish_words)
	private EditText etWords;
	private String action;
	private HeaderView headerView;
	/**
	 * Null until a video result arrives; checkUploadAble rejects it while null or pathless.
	 */
	private ClassFilePathDTO classFilePathDTO;
	/**
	 * Null until a course is chosen; uploading is refused until then.
	 */
	private ClassCourse course;

	private FoxConfirmDialog dialog;
	/**
	 * Video thumbnail shown in the preview and passed on to the upload view; stays null if none
	 * could be read.
	 */
	private Bitmap bitmap = null;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		this.setContentView(R.layout.publish_weike);
		headerView = new HeaderView(this, ViewType.TWEET_PUB_NOTE);
		headerView.setOnButtonClickListener(backClickListener);
		headerView.onCreate(arg0);
		headerView.getRivPlain().setVisibility(View.GONE);
		TextView tv = headerView.getOperateTextView();
		tv.setVisibility(View.VISIBLE);
		tv.setText(R.string.headerview_upload_text);
		tv.setOnClickListener(uploadClickListener);
		headerView.setTitle(R.string.publish_weike_title);
		selectCourse.setOnClickListener(selectCourseListener);
		action = this.getIntent().getAction();
		// Only the "upload" action redirects at once; any other action just shows the form.
		if ("upload".equals(action)) {
			// A state of -1 starts video capture; any other value opens the upload view instead.
			if (AppContext.getInstance().getUploadWeikeState() == -1)
				UIhelper.startTakeVideo(this);
			else
				UIhelper.toUploadWeikeView(this);
		}

		// 返回时的对话框
		dialog = new FoxConfirmDialog(this, R.string.sys_exit_title,
				R.string.publish_weike_cancel_warning);
		// Confirming dismisses the dialog and closes the screen; cancelling only dismisses it.
		dialog.setOnPositiveButtonClickListener(
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						PublishWeike.this.finish();
					}
				})
				.setOnNegativeButtonClickListener(
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
	}

	private HeaderView.OnButtonClickListener backClickListener = new HeaderView.OnButtonClickListener() {

		@Override
		public boolean onClick(View v) {
			// The back button never closes the screen directly; leaving always goes through the
			// dialog.
			dialog.show();
			return true;
		}
	};

	private View.OnClickListener uploadClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			startUpLoadAction();
		}
	};

	private View.OnClickListener selectCourseListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			startSelectCourse();
		}
	};

	private void startSelectCourse() {
		Intent intent = new Intent(this, SelectCourseView.class);
		// The chosen course comes back in onActivityResult under request code 1 as the "course"
		// extra.
		this.startActivityForResult(intent, REQUEST_TYPE_SELECT_COURSE);

	}

	private void startUpLoadAction() {
		// The file is checked before the course, so with neither chosen only the file warning
		// appears.
		if (!checkUploadAble(classFilePathDTO))
			return;
		// 判断是否选择课程
		if (course == null) {
			FoxToast.showWarning(PublishWeike.this,
					R.string.publish_weike_select_course, 1000);
			return;
		}
		ClassFileDTO dto = new ClassFileDTO();
		dto.setModelId(1);
		// The URL is built from the HTTP host plus "xiaoxun/" and the logged-in host's id.
		dto.setUrl(Constants.buildUpLoadWeikeUrl(httpUtils.getHost()
				+ "xiaoxun/", AppContext.getInstance().getHost().getId()));
		dto.setFilePath(classFilePathDTO.getPath());
		dto.setAction("upload");
		dto.setResName(classFilePathDTO.getName());
		dto.setSuffix(classFilePathDTO.getSuffix());
		// A fresh random id for every upload, so repeated uploads of the same file stay distinct.
		dto.setId(UUID.randomUUID().toString());
		dto.setSize(classFilePathDTO.getSize());
		dto.setFileType(2);
		dto.setUid(AppContext.getInstance().getHost().getId());
		// Extra form values sent with the file: the course id, a fixed visibility flag of 1, and
		// the description text, which may be empty.
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("courseId", course.getId());
		param.put("isCanView", 1);
		param.put("description", etWords.getText().toString());
		dto.setParamas(param);
		// The upload is queued with the remote manager before navigating, so leaving this screen
		// does not cancel it.
		AppContext.getInstance().getRemoteManager().remoteLoad(dto);
		toUploadWeike();

	}

	private void toUploadWeike() {
		Intent intent = new Intent(this,UploadWeikeView.class);
		// The thumbnail travels as a Parcelable extra and may be null.
		intent.putExtra("bitmap", bitmap);
		this.startActivity(intent);
		// Finishing means back from the upload view does not return to this form.
		this.finish();
	}

	/**
	 * Checks in order: a missing DTO or path, a file that is absent or not a regular file, a size
	 * over 500 MiB, and a suffix other than "mp4". Each failure shows its own warning and returns
	 * false.
	 */
	private boolean checkUploadAble(ClassFilePathDTO classFilePathDTO) {
		// 尚未选择视频或无法得到视频路径
		if (classFilePathDTO == null || classFilePathDTO.getPath() == null) {
			FoxToast.showWarning(this, R.string.ex_file_file_not_found, 1000);
			return false;
		}
		File file = new File(classFilePathDTO.getPath());
		if (!file.exists() || !file.isFile()) {
			FoxToast.showWarning(this, R.string.ex_file_file_not_found, 1000);
			return false;
		} else if (file.length() > 1024 * 1024 * 500) {
			FoxToast.showWarning(this,
					R.string.publish_weike_unsupport_filesize, 1000);
			return false;
		}
		// An exact, case-sensitive match, so a suffix of "MP4" is rejected.
		if ("mp4".equals(classFilePathDTO.getSuffix()))
			return true;
		else {
			FoxToast.showWarning(this, R.string.publish_weike_support_fileType,
					1000);
			return false;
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A non-OK result for either request, such as cancelling the course picker, closes this
		// whole screen.
		if (resultCode == RESULT_OK) {
			if (requestCode == 0) {
				// A new DTO is created even if the query yields no cursor; its path then stays
				// null and the upload check rejects it.
				classFilePathDTO = new ClassFilePathDTO();
				String thumbid = null;
				String path = null;
				String name = null;
				long size;
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				Uri uri = data.getData();
				// Asks for the file path, media id and size; the display name is requested but the
				// name is taken from the path instead.
				String[] projection = { MediaStore.Video.Media.DATA,MediaStore.Video.Media._ID, MediaStore.Video.Media.SIZE,MediaStore.Video.Media.DISPLAY_NAME };
				Cursor cursor = getContentResolver().query(uri, projection, null,null, null);
				if (cursor != null) {
					// 返回值不为null，说明是通过内容提供者来获取的
					int path_index = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
					int id_index = cursor.getColumnIndex(MediaStore.Video.Media._ID);
					int size_index = cursor .getColumnIndex(MediaStore.Video.Media.SIZE);
					cursor.moveToFirst();
					path = cursor.getString(path_index);
					thumbid = cursor.getString(id_index);
					size = cursor.getLong(size_index);
					cursor.close();
					// Takes the base name without its extension; for example,
					// "/sdcard/DCIM/clip.mp4" becomes "clip.mp4" and then "clip".
					if (path != null && path.lastIndexOf("/") > -1) {
						name = path.substring(path.lastIndexOf("/") + 1);
					}
					if (name != null && name.lastIndexOf(".") > -1) {
						name = name.substring(0, name.lastIndexOf("."));
					}
					classFilePathDTO.setPath(path);
					classFilePathDTO.setSize(size);
					classFilePathDTO.setName(name);
					// The suffix comes from the path and is what the "mp4" check compares.
					classFilePathDTO.setSuffix(FileUtils.getExt(path));
				}
				if (thumbid != null) {
					// The media id read as a string is parsed to a long to fetch the small
					// MICRO_KIND thumbnail.
					bitmap = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), Long
							.valueOf(thumbid), MediaStore.Video.Thumbnails.MICRO_KIND, options);
				}
				if (bitmap != null) {
					videoPreview.setImageBitmap(bitmap);
				}
			} else if (requestCode == REQUEST_TYPE_SELECT_COURSE) {
				// The course arrives as a Serializable extra and its name is shown on the form.
				course = (ClassCourse) data.getSerializableExtra("course");
				tvCourse.setText(course.getCourseName());
			}
		} else {
			this.finish();
		}
	}

}
