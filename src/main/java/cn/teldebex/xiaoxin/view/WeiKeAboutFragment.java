/*
 * Shows related micro-lessons as tappable cards, each with a thumbnail and a two-line title,
 * leaving out the lesson currently open. newInstance stores the list, the current item and a flag
 * in fields. onCreateView either builds the cards at once from that list or, when the flag is 1,
 * fetches the list on a background executor and hands it to the UI thread through MyHandler, which
 * then calls init. Tapping a card checks the network type, asks for confirmation when not on WiFi,
 * then starts ContainFragment with the full list and finishes the host activity.
 */
package cn.teldebex.xiaoxin.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.bean.BeanFactory;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.manager.dto.WeiKeDTO;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.widget.FoxToast;

import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeiKeAboutFragment extends Fragment {
	private static final String TAG = "WeiKeAboutFragment";
	private AppContext appContext;
	private Context context;
	private BitmapManager bitmapManager;
	private Resources res;

	/**
	 * tempWeiKeDTOList is the working copy that init fills from weiKeDTOList minus the current
	 * item; weiKeDTOList itself stays whole because it is forwarded unchanged when a card is
	 * tapped.
	 */
	private ArrayList<WeiKeDTO> weiKeDTOList, tempWeiKeDTOList = new ArrayList<WeiKeDTO>();
	private WeiKeDTO weiKeDTO;

	private int childSize;// 字体大小
	/**
	 * Pixel sizes read from dimension resources at the start of init, before any card is built.
	 */
	private int imageWidth, imageHeight, textHeight;

	private LinearLayout.LayoutParams cardParams, childParams;
	private RelativeLayout.LayoutParams imagParams, tvParams;

	private BeanFactory beanFactory;
	private HttpUtils httpUtils;
	private LinearLayout llContent;
	private TextView tvInfo;

	/**
	 * When 1, the related list is fetched from the server instead of taken from newInstance; the
	 * value is also forwarded to the next screen as "PubWeiKe".
	 */
	private int weiKeFlag;
	private FoxConfirmDialog dialogIntent;

	/**
	 * Message codes understood by MyHandler; NETWORK_ERROR is handled exactly like
	 * REQUEST_REFURBISH_ERROR.
	 */
	private static final int REQUEST_REFURBISH_SUSSECC = 0x0000;
	private static final int REQUEST_REFURBISH_ERROR = 0x0001;
	private static final int NETWORK_ERROR = -1;

	/**
	 * Arguments go into plain fields rather than a Bundle; setRetainInstance(true) keeps this same
	 * instance across configuration changes, so those fields are not lost there.
	 */
	public static WeiKeAboutFragment newInstance(
			ArrayList<WeiKeDTO> weiKeDTOList, WeiKeDTO weiKeDTO, int weiKeFlag) {
		WeiKeAboutFragment details = new WeiKeAboutFragment();

		details.setRetainInstance(true);

		details.weiKeDTOList = weiKeDTOList;
		details.weiKeDTO = weiKeDTO;
		details.weiKeFlag = weiKeFlag;

		return details;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		res = getActivity().getResources();
		context = getActivity().getApplicationContext();
		appContext = (AppContext) getActivity().getApplication();
		bitmapManager = new BitmapManager(BitmapFactory.decodeResource(
				getResources(), R.drawable.pic_image_loading_thumb));

		// Creates the bean factory and httpUtils once; httpUtils is needed by the fetch task, the
		// thumbnail URLs and the network check in the click listener.
		if (beanFactory == null) {
			beanFactory = new XmlBeanFactory("beans.xml", context);
			httpUtils = (HttpUtils) beanFactory.getBean("httpUtils");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.weike_about_layout, null);
		tvInfo = (TextView) view.findViewById(R.id.tvInfo);
		llContent = (LinearLayout) view.findViewById(R.id.alphaitem_tv_content);
		// With flag 1, init is not called here but later by the handler once data arrives, so the
		// views found above must already be assigned.
		if (1 == weiKeFlag) {
			requestDatas();
		} else {
			init();
		}
		return view;
	}

	/**
	 * Cards are built only when the list has more than one entry, because with one entry there is
	 * normally nothing left once the current item is removed. Example: three items including the
	 * current one give two cards; a single item shows the no-data text instead.
	 */
	void init() {
		imageHeight = res.getDimensionPixelSize(R.dimen.weike_video_height);
		imageWidth = res.getDimensionPixelSize(R.dimen.weike_video_width);
		textHeight = res.getDimensionPixelSize(R.dimen.weike_tv_height);

		if (weiKeDTOList != null && weiKeDTOList.size() > 1) {
			tvInfo.setVisibility(View.GONE);
			llContent.setVisibility(View.VISIBLE);
			tempWeiKeDTOList.clear();// 清空临时数组
			tempWeiKeDTOList.addAll(weiKeDTOList);
			// remove matches by equals and drops the first match only; if the current item is not
			// in the list, every entry gets a card.
			tempWeiKeDTOList.remove(weiKeDTO);// 移除当前的微课

			this.childSize = res
					.getDimensionPixelSize(R.dimen.weike_font_size);
			this.cardParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			this.imagParams = new RelativeLayout.LayoutParams(imageWidth,
					imageHeight);
			this.tvParams = new RelativeLayout.LayoutParams(imageWidth,
					textHeight);
			tvParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			childParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			// One shared params object, so every card gets the same 10px side and 20px top and
			// bottom margins.
			childParams.setMargins(10, 20, 10, 20);

			for (WeiKeDTO weiKe : tempWeiKeDTOList) {

				LinearLayout card = new LinearLayout(context);
				card.setOrientation(LinearLayout.VERTICAL);
				card.setLayoutParams(cardParams);

				String resourceId = weiKe.getResourceId();
				// The thumbnail URL is derived from the resource id, which is also passed to
				// loadBitmap along with a storage path.
				String url = Constants.buildVideoThumbnailUrl(httpUtils, resourceId);

				ImageView imgView = new ImageView(context);
				imagParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				bitmapManager.loadBitmap(url, Constants.buildContactPhotoPath(),
						resourceId, imgView);
				imgView.setScaleType(ImageView.ScaleType.FIT_XY);
				imgView.setLayoutParams(imagParams);
				card.addView(imgView, imagParams);

				TextView tv = new TextView(context);
				tv.setMaxLines(2);
				tv.setText(weiKe.getResourceName());
				tv.setTextColor(Color.BLACK);
				// childSize is already in pixels, so the unit must be COMPLEX_UNIT_PX to avoid
				// scaling it a second time.
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, childSize);
				tv.setGravity(Gravity.CENTER_VERTICAL);
				tv.setPadding(5, 0, 0, 0);
				tv.setEllipsize(TextUtils.TruncateAt.END);

				card.addView(tv, tvParams);

				llContent.addView(card, childParams);

				// Each card gets its own listener holding its own item, so a tap opens that card's
				// lesson.
				card.setOnClickListener(new mOnClickListener(weiKe));
			}
		} else {
			onNotFoundData();
		}

	}

	private void onNotFoundData() {
		tvInfo.setVisibility(View.VISIBLE);
		tvInfo.setText("" + getResources().getString(R.string.no_weike_data));
		llContent.setVisibility(View.GONE);
	}

	/**
	 * Holds the tapped item for both the direct start and the dialog's positive button.
	 */
	class mOnClickListener implements View.OnClickListener {
		private WeiKeDTO currentWeikeDTO;

		public mOnClickListener(WeiKeDTO weikeDTO) {
			this.currentWeikeDTO = weikeDTO;
		}

		@Override
		public void onClick(View v) {
			// getNetworkType returns -1 for no network; any other value is compared against
			// ConnectivityManager.TYPE_WIFI.
			int networkType = httpUtils.getNetworkType();

			// -1：无网络，1：WiFi
			if (-1 == networkType) {

				FoxToast.showWarning(context, R.string.ex_network_error,
						Toast.LENGTH_SHORT);

				return;
			} else if (ConnectivityManager.TYPE_WIFI == networkType) {
				startActivity(weiKeDTOList, this.currentWeikeDTO);
			} else {

				// Any network other than WiFi leads to a confirm dialog; it is kept in the field
				// dialogIntent, which both buttons hide.
				dialogIntent = new FoxConfirmDialog(getActivity(),
						R.string.network_notice, R.string.network_not_wifi);
				dialogIntent
						.setOnPositiveButtonClickListener(
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog, int which) {
										startActivity(weiKeDTOList,
												mOnClickListener.this.currentWeikeDTO);
										dialogIntent.hide();
									}
								})
						.setOnNegativeButtonClickListener(
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog, int which) {
										dialogIntent.hide();
									}
								})
						.setPositiveButtonText(R.string.dialog_ok)
						.setNegativeButtonText(R.string.dialog_cancle);

				if (null != dialogIntent) {
					dialogIntent.show();
				}
			}
		}
	}

	/**
	 * Forwards the full list, including the current item, plus the chosen item and the flag. The
	 * application context is used, which is why FLAG_ACTIVITY_NEW_TASK is set; the host activity
	 * is then finished so the new screen replaces it.
	 */
	private void startActivity(ArrayList<WeiKeDTO> weiKeDTOList,
			WeiKeDTO weiKeDTO) {
		Intent intent = new Intent();
		Bundle b = new Bundle();
		b.putParcelableArrayList("WeiKeDTODatas", weiKeDTOList);
		b.putParcelable("WeiKeDTO", weiKeDTO);
		b.putInt("PubWeiKe", weiKeFlag);

		intent.setClass(context, ContainFragment.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtras(b);

		context.startActivity(intent);

		getActivity().finish();
	}

	/**
	 * 请求并解析相关微课的JSON数据
	 * 
	 */
	private Runnable requestDatasTask = new Runnable() {
		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			// The URL combines the HTTP host, the app host's id and the current lesson's id.
			StringBuilder urlBuffer = new StringBuilder();
			urlBuffer.append(httpUtils.getHost());
			urlBuffer.append("xiaoxun/services/lexin/global/micro/");
			urlBuffer.append(appContext.getHost().getId());
			urlBuffer.append("/recommed/");
			urlBuffer.append(weiKeDTO.getId());
			urlBuffer.append("/list");

			String url = urlBuffer.toString();

			try {
				String result = httpUtils.httpGetForString(context, url);
				JSONObject j_obj = new JSONObject(result);
				JSONArray j_array = j_obj.optJSONArray("about");
				// A reply without an "about" array, or with an empty one, is reported as an error
				// so the no-data text appears.
				if (j_array == null) {
					mHandler.sendEmptyMessage(REQUEST_REFURBISH_ERROR);
					return;
				}

				Gson gson = new Gson();
				Type type = new TypeToken<ArrayList<WeiKeDTO>>() {
				}.getType();
				ArrayList<WeiKeDTO> weiKeDatas = gson.fromJson(
						j_array.toString(), type);

				if (weiKeDatas != null && weiKeDatas.size() > 0) {
					Message msg = new Message();
					msg.what = REQUEST_REFURBISH_SUSSECC;
					msg.obj = weiKeDatas;
					mHandler.sendMessage(msg);
				} else {
					mHandler.sendEmptyMessage(REQUEST_REFURBISH_ERROR);
				}

			} catch (HttpException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(REQUEST_REFURBISH_ERROR);
			} catch (JSONException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(REQUEST_REFURBISH_ERROR);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(REQUEST_REFURBISH_ERROR);
			}
		}
	};

	/**
	 * 在后台线程中请求相关微课数据
	 * 
	 */
	private void requestDatas() {
		// Runs the fetch on the app's executor; views are touched only through mHandler, never
		// from this thread.
		appContext.getExecutor().execute(requestDatasTask);
	}

	/**
	 * The Handler is bound to the Looper of the thread that creates the fragment, so
	 * handleMessage, and through it init, runs on that thread.
	 */
	private MyHandler mHandler = new MyHandler(this);

	/**
	 * Static with a weak reference so pending messages do not keep the fragment alive; if it has
	 * been collected, the message is dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<WeiKeAboutFragment> reference;

		public MyHandler(WeiKeAboutFragment fragment) {
			reference = new WeakReference<WeiKeAboutFragment>(fragment);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			WeiKeAboutFragment fragment = reference.get();
			if (fragment == null) {
				super.handleMessage(msg);
				return;
			}
			switch (msg.what) {
			case REQUEST_REFURBISH_SUSSECC:

				// Replaces the field with a new list holding the fetched items, then builds the
				// cards from it.
				fragment.weiKeDTOList = new ArrayList<WeiKeDTO>();
				fragment.weiKeDTOList.clear();
				fragment.weiKeDTOList.addAll((ArrayList<WeiKeDTO>) msg.obj);
				fragment.init();
				break;
			case REQUEST_REFURBISH_ERROR:// 请求失败或无数据
				fragment.onNotFoundData();
				break;
			case NETWORK_ERROR:
				fragment.onNotFoundData();
				break;
			}
			super.handleMessage(msg);
		}
	}
}
