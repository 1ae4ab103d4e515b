/*
 * Static helpers that open the app's screens and system pickers, and that show shared dialogs and
 * input filters. The picture flows share state through AppContext. startTakePicture and
 * startActionCamera record a tag with setCameraAction, and goBack later reads that tag to pick the
 * publishing screen to return to, so the tag must be set before the picker or camera runs.
 * startActionCamera returns the file path it asked the camera to write, and the caller must keep
 * that path to find the photo in onActivityResult. The other methods build Intents with extras,
 * request codes or flags, or install behaviour on a view passed in.
 */
package cn.teldebex.xiaoxin.album.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.Spanned;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.common.listener.OnWebViewImageListener;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.view.ClassCourseChooseActivity;
import cn.teldebex.xiaoxin.view.ClassFilePictures;
import cn.teldebex.xiaoxin.view.FleafChatView;
import cn.teldebex.xiaoxin.view.GalleryView;
import cn.teldebex.xiaoxin.view.GroupNoticePubActivty;
import cn.teldebex.xiaoxin.view.GroupPublishPicture;
import cn.teldebex.xiaoxin.view.HWAddHomeWorkActivity;
import cn.teldebex.xiaoxin.view.JoinClassByCodeActivity;
import cn.teldebex.xiaoxin.view.LoginView;
import cn.teldebex.xiaoxin.view.NotePubView;
import cn.teldebex.xiaoxin.view.PublishPicture;
import cn.teldebex.xiaoxin.view.TweetPubView;
import cn.teldebex.xiaoxin.view.UploadWeikeView;
import cn.teldebex.xiaoxin.view.UserCenterRoom;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.ViewType;

import com.cysano.foxutils.data.StringUtils;
import com.google.zxing.CaptureActivity;
import com.elrazo.multiselectalbum.AlbumActivity;
import com.elrazo.multiselectalbum.PhotoActivity;

import java.io.File;

/**
 * 在此加入Activity开启逻辑
 * 
 * 界面的跳转都在此
 */
public class UIhelper {
	/**
	 * 账号合法字符
	 */
	private static final String ACCOUNT_CHARS = "1234567890QAZWSXEDCRFVTGBYHNUJMIKOLPqazwsxedcrfvtgbyhnujmikolp_@.-";

	/**
	 * Records the tag before opening the album so that goBack can route back to the caller's
	 * screen afterwards.
	 */
	public static void startTakePicture(Context cxt, String tag) {
		AppContext.getInstance().setCameraAction(tag);
		Intent intent = new Intent(cxt, AlbumActivity.class);
		cxt.startActivity(intent);
	}

	public static void startTakePicture(Context cxt, String tag, int totalNum) {
		AppContext.getInstance().setCameraAction(tag);
		Intent intent = new Intent(cxt, AlbumActivity.class);
		// Passes totalNum to the album screen under key_group_pub_number; the two-argument variant
		// above sends no such extra.
		intent.putExtra("key_group_pub_number", totalNum);
		cxt.startActivity(intent);
	}

	/**
	 * 从相册选择视频
	 * 
	 * @param cxt
	 */
	public static void startTakeVideo(Activity cxt) {
		Intent intent = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		// setDataAndType sets the URI and the video/mp4 MIME type together, because calling
		// setData or setType on its own clears the other.
		intent.setDataAndType(
				android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				"video/mp4");
		// The caller's onActivityResult must match request code 0 to receive the chosen video.
		cxt.startActivityForResult(intent, 0);
	}

	public static void toUploadWeikeView(Activity cxt) {
		Intent intent = new Intent(cxt, UploadWeikeView.class);
		cxt.startActivity(intent);
		// Finishing the calling Activity takes it off the back stack, so going back from the
		// upload screen does not return to it.
		cxt.finish();
	}

	/**
	 * 启动相机,所有的启动相机在此
	 */
	public static String startActionCamera(Activity cxt, String action) {
		// 注册tag，以确定跳转页面
		AppContext app = AppContext.getInstance();
		app.setCameraAction(action);

		// A UUID-based name gives each capture its own file, so repeated shots do not overwrite
		// one another.
		String path = Constants.buildOriginPictureName(StringUtils.getUUID()
				+ ".png");
		File f = new File(path);
		// 拍照后期望得到的数据，不设置由系统随机生成并返回一个路径
		String finalPicPath = f.getPath();
		Uri uri = Uri.fromFile(f);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra("orientation", false);
		// EXTRA_OUTPUT tells the camera app to write the full image to this file URI.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		cxt.startActivityForResult(intent, Constants.REQUEST_TYPE_SELECT_PICTURE_FROM_CAMERA); // 1为拍照的返回值
		// The returned path is the caller's way to find the photo once the camera result arrives,
		// so the caller must keep it until then.
		return finalPicPath;

	}

	/**
	 * 启动返回
	 */
	public static void goBack(Activity cxt) {
		// The tag comes from the most recent setCameraAction call; a null or unmatched tag falls
		// through every branch and starts nothing.
		String action = AppContext.getInstance().getCameraAction();
		if ("start_from_note".equals(action)) {
			Intent intent = new Intent(cxt, NotePubView.class);
			// FLAG_ACTIVITY_CLEAR_TOP reuses the publishing screen if it is already in the task
			// and clears the screens above it, instead of stacking a new copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			cxt.startActivity(intent);
		} else if ("start_from_pub".equals(action)) {
			Intent intent = new Intent(cxt, PublishPicture.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			cxt.startActivity(intent);
		} else if ("start_from_chat".equals(action)) {
			Intent intent = new Intent(cxt, FleafChatView.class);
			// Only the chat branch sets an action, pictures_action, which the chat screen receives
			// as its Intent action.
			intent.setAction("pictures_action");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			cxt.startActivity(intent);
		} else if ("start_from_tweet".equals(action)) {
			Intent intent = new Intent(cxt, TweetPubView.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			cxt.startActivity(intent);
		} else if ("start_from_file".equals(action)) {
			Intent intent = new Intent(cxt, ClassFilePictures.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			cxt.startActivity(intent);
		} else if ("start_from_homework".equals(action)) {
			Intent intent = new Intent(cxt, HWAddHomeWorkActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			cxt.startActivity(intent);
		} else if ("start_from_group_notice".equals(action)) {
			Intent intent = new Intent(cxt, GroupNoticePubActivty.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			cxt.startActivity(intent);
		} else if ("start_from_group_album".equals(action)) {
			Intent intent = new Intent(cxt, GroupPublishPicture.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			cxt.startActivity(intent);
		}
	}

	public static void lookPictureAtIndex(Activity cxt, int index) {
		Intent intent = new Intent(cxt, PhotoActivity.class);
		// The index is passed under the key ID as the position of the picture to open.
		intent.putExtra("ID", index);
		cxt.startActivity(intent);
	}

	public static void toLoginView(Activity cxt) {
		Intent intent = new Intent(cxt, LoginView.class);
		cxt.startActivity(intent);
		cxt.finish();
	}

	public static void toClassCourseView(Activity cxt, ViewType vt) {
		Intent intent = new Intent(cxt, ClassCourseChooseActivity.class);
		intent.putExtra("key_view_type", vt.toString());
		// Sends the view type as a string under key_view_type and uses request code 3, which the
		// caller's onActivityResult must match.
		cxt.startActivityForResult(intent, 3);
	}

	public static void toUserCenter(Activity cxt, String userId, String role) {
		// This check runs before the emptiness test, so a system role returns early even when
		// userId is valid.
		if ("system".equals(role)) {
			// 系统账号
			return;
		}
		// Both extras are required, so an empty userId or role opens nothing.
		if (StringUtils.isEmpty(userId) || StringUtils.isEmpty(role)) {
			return;
		}
		Intent intent = new Intent(cxt, UserCenterRoom.class);
		intent.putExtra("key_user_center_id", userId);
		intent.putExtra("key_role", role);
		cxt.startActivity(intent);
	}

	public static void StartActionForScanQR(Activity cxt) {
		Intent intent = new Intent(cxt, CaptureActivity.class);
		cxt.startActivityForResult(intent, 1);
	}

	public static void toJoinClassOrSchool(Context cxt) {
		Intent intent = new Intent(cxt, JoinClassByCodeActivity.class);
		// Sets join_school to true, unlike the join screen opened from showJoinClassDialog, which
		// gets no extra.
		intent.putExtra("join_school", true);
		cxt.startActivity(intent);
	}

	public static void showJoinClassDialog(final Activity cxt,
			DialogInterface.OnClickListener negativeButton) {
		String role = AppContext.getInstance().getHostRole();
		// Parents get a close-only notice that can be dismissed by touching outside it. Other
		// roles get a dialog that cannot be dismissed that way; its positive button opens the join
		// screen and its negative button runs the caller's listener.
		if ("parent".equals(role)) {
			FoxConfirmDialog foxDialog = new FoxConfirmDialog(cxt,
					R.string.notice_msg, R.string.parent_no_class_id_warning);
			foxDialog.setCanceledOnTouchOutside(true);
			foxDialog.setOnPositiveButtonClickListener(null);
			foxDialog.setPositiveButtonText(R.string.close);
			foxDialog.show();
		} else {
			FoxConfirmDialog foxDialog = new FoxConfirmDialog(cxt,
					R.string.join_class_hint, R.string.no_class_id_warning);
			foxDialog.setCanceledOnTouchOutside(false);
			foxDialog
					.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(cxt,
									JoinClassByCodeActivity.class);
							cxt.startActivity(intent);
						}
					});
			foxDialog.setOnNegativeButtonClickListener(negativeButton);
			foxDialog.show();
		}
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	public static void addWebImageShow(final Context cxt, WebView wv,
			final String url) {
		// JavaScript must be enabled for the page to call the bridge that is registered below
		// under the name mWebViewImageListener.
		wv.getSettings().setJavaScriptEnabled(true); // 设置支持javascript脚本
		wv.addJavascriptInterface(new OnWebViewImageListener() {
			@Override
			public void onImageClick(String bigImageUrl) {
				if (bigImageUrl != null) {
					// The http/https test is case-insensitive through lowerUrl, but the original
					// string is what gets used.
					String lowerUrl = bigImageUrl.toLowerCase();
					// 相对路径以页面地址所在目录补全
					if (!lowerUrl.startsWith("http://")
							&& !lowerUrl.startsWith("https://")) {
						bigImageUrl = url.substring(0, url.lastIndexOf("/") + 1)
								+ bigImageUrl;
					}
					Intent intent = new Intent(cxt, GalleryView.class);
					intent.putExtra("key_url", bigImageUrl);
					intent.putExtra("key_picture_download_type",
							GalleryView.GalleryType.WEB_PIC.toString());
					cxt.startActivity(intent);
				}
			}
		}, "mWebViewImageListener");
	}

	public static void registAccountFilter(TextView view) {
		InputFilter[] filters = {

		new InputFilter() {

			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				// Returning source keeps the inserted text, while returning an empty string drops
				// the whole insertion.
				String input = source.toString();
				// Multi-character input, such as pasted text, is accepted only if every character
				// is in ACCOUNT_CHARS. For example, ab_1 passes, but ab#1 is rejected as a whole.
				if (input.length() > 1) {
					boolean isOK = true;
					for (int i = 0; i < input.length(); i++) {
						String s = input.substring(i, i + 1);
						if (!ACCOUNT_CHARS.contains(s)) {
							isOK = false;
							break;
						}
					}
					if (isOK) {
						return source;
					}
				} else {
					// Handles single-character or empty input with a direct contains check. An
					// empty source, as sent on deletion, is contained in any string, so it passes.
					if (ACCOUNT_CHARS.contains(input)) {
						return source;
					}
				}
				// The warning toast uses the application context rather than the view's Activity.
				FoxToast.showWarning(AppContext.getInstance(),
						R.string.warn_invalid_account_input, Toast.LENGTH_SHORT);
				return "";
			}

		},

		};
		// setFilters replaces any filters already on the view, such as a length limit.
		view.setFilters(filters);
	}

	public static void showDialog(Activity cxt, int resId) {

		// Declared final so that the anonymous listener below can refer to it.
		final FoxConfirmDialog foxDialog = new FoxConfirmDialog(cxt,
				R.string.notice_msg, resId);
		foxDialog.setCanceledOnTouchOutside(true);
		foxDialog
				.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// hide only makes the window invisible; it does not dismiss the dialog.
						foxDialog.hide();
					}
				});
		foxDialog.setPositiveButtonText(R.string.confirm);
		foxDialog.show();
	}
}
