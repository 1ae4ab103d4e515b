/*
 * Adapts a list of course groups, each holding several video items, into list rows: a header with
 * the course name, followed by one tile per video showing its thumbnail and title. The
 * three-argument constructor sorts the caller's list by course name, records the first row of each
 * name in maps, loads httpUtils through init and builds the layout parameters that getView shares
 * across tiles. Tapping a tile checks the network type through httpUtils. On Wi-Fi it opens the
 * video screen through startActivity at once; on other networks it first asks the user to confirm.
 */
package cn.teldebex.xiaoxin.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.bean.BeanFactory;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.dialog.FoxConfirmDialog;
import cn.teldebex.xiaoxin.manager.dto.TweetWeiKeDTO;
import cn.teldebex.xiaoxin.manager.dto.WeiKeDTO;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.view.ContainFragment;
import cn.teldebex.xiaoxin.widget.FoxToast;

import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.HttpUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * 微课截图gridblock数据适配器
 */
public class PinnedSectionLvAdapter extends BaseAdapter{

	/**
	 * Held by reference and sorted in place by sortLetter, so the caller's list takes the same
	 * course-name order.
	 */
	private ArrayList<TweetWeiKeDTO> datas;
	private Context context;
	private BeanFactory beanFactory;
	/**
	 * Reassigned on each non-Wi-Fi tap. The button listeners read this field when clicked, so they
	 * act on whichever dialog was stored last.
	 */
	private FoxConfirmDialog dialogIntent;
	
	// 首字母 -> 该字母第一项的位置
	public Map<String, Integer> maps;
	/**
	 * Set only by init, which only the three-argument constructor calls. Both the thumbnail URLs
	 * and the network check need it.
	 */
	private HttpUtils httpUtils;
	private BitmapManager bitmapManager;//图片加载类
	//字体大小
	private int childSize;
	//自定义item的高宽
	private int textHeight;
	/**
	 * The image params use imageWidth by imageHeight, and the title params use the same width with
	 * textHeight, all in pixels.
	 */
	private int imageHeight;
	private int imageWidth;
	private Resources res;
	/**
	 * Each of these objects is created once and shared by every tile of every row, so changing one
	 * affects all tiles built after the change.
	 */
	private RelativeLayout.LayoutParams rtlParams;
	private RelativeLayout.LayoutParams imagParams;
	private RelativeLayout.LayoutParams tvParams;
	private LinearLayout.LayoutParams childParams;

	
	public PinnedSectionLvAdapter(Context context)
	{
		this.context=context;
		this.datas=new ArrayList<TweetWeiKeDTO>();
		sortLetter(datas);
	}
	
	/**
	 * res is assigned first because every dimension read below goes through it.
	 */
	public PinnedSectionLvAdapter(Context context,BitmapManager bitmapManager,ArrayList<TweetWeiKeDTO> datas) {
		this.context=context;
		res=context.getResources();
		this.bitmapManager=bitmapManager;
		this.datas=datas;
		//按照首字母排序
		sortLetter(datas);
		//初始化
		init(context);
		//自定义控件参数
		childSize=res.getDimensionPixelSize(R.dimen.weike_font_size);
		textHeight=res.getDimensionPixelSize(R.dimen.weike_tv_height);
		imageHeight=res.getDimensionPixelSize(R.dimen.weike_video_height);
		imageWidth=res.getDimensionPixelSize(R.dimen.weike_video_width);
		//RelativeLayout param
		rtlParams=new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		imagParams=new RelativeLayout.LayoutParams(imageWidth, imageHeight);
		tvParams=new RelativeLayout.LayoutParams(imageWidth, textHeight);
		tvParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		//LinearLayout param
		childParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		// Raw pixels, not density-scaled: each tile gets 10 px on the left and right and 15 px on
		// the top and bottom on any screen.
		childParams.setMargins(10, 15, 10, 15);
	}

	/**
	 * 初始化beanFactory和httpUtils
	 * @param ctx
	 */
	void init(Context ctx){
		// The null check makes the bean lookup run only once per adapter, even if init is called
		// again.
		if (beanFactory == null) {
			beanFactory = new XmlBeanFactory("beans.xml", ctx);
			httpUtils = (HttpUtils) beanFactory.getBean("httpUtils");
		}
	}
	
	/**
	 * 获取item数量
	 */
	@Override
	public int getCount() {
		return (datas.size() <= 0) ? 0 : datas.size();
	}

	/**
	 * 获取当前item数据
	 */
	@Override
	public TweetWeiKeDTO getItem(int position) {
		return datas.get(position);
	}

	/**
	 * 获取id
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 输出ListView内容
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is inflated on every call because tiles are appended to llContent. Reusing
		// convertView would keep the tiles of an earlier row.
		convertView=View.inflate(context, R.layout.weike_item,null);
		TextView tvAlpha=(TextView) convertView.findViewById(R.id.alphaitem_tv_alpha);
		LinearLayout llContent=(LinearLayout) convertView.findViewById(R.id.alphaitem_tv_content);
		// Positions index the sorted list, so rows appear in course-name order.
		TweetWeiKeDTO myData=getItem(position);
		tvAlpha.setText(myData.courseName);
		tvAlpha.setTag(position);
		final ArrayList<WeiKeDTO> weiKeDTOList=myData.datas;
		// Builds one tile per video in the group; a group with no videos gives a header with no
		// tiles.
		for(final WeiKeDTO weiKe:weiKeDTOList)
		{
			LinearLayout llTile = new LinearLayout(context);
			llTile.setOrientation(LinearLayout.VERTICAL);
			llTile.setLayoutParams(rtlParams);
			
			String resourceId = weiKe.getResourceId();
			// resourceId identifies the video both in the thumbnail URL and in the loadBitmap call
			// below.
			String url = Constants.buildVideoThumbnailUrl(httpUtils, resourceId);
			ImageView imgView=new ImageView(context);
			// Adds the same centring rule to the shared imagParams on every tile; repeating it
			// overwrites the rule rather than stacking it.
			imagParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			bitmapManager.loadBitmap(url, Constants.buildContactPhotoPath(), resourceId, imgView);
			imgView.setScaleType(ImageView.ScaleType.FIT_XY);
			imgView.setLayoutParams(imagParams);
			llTile.addView(imgView, imagParams);
			
			TextView tv=new TextView(context);
			tv.setMaxLines(2);
			tv.setText(weiKe.getResourceName());
			tv.setTextColor(Color.BLACK);
			// Uses COMPLEX_UNIT_PX because childSize already came from getDimensionPixelSize;
			// passing it as sp would scale it a second time.
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, childSize);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setPadding(5, 0, 0, 0);
			// Together with maxLines 2, this cuts long titles after the second line and ends them
			// with an ellipsis.
			tv.setEllipsize(TextUtils.TruncateAt.END);
			llTile.addView(tv, tvParams);

			llContent.addView(llTile, childParams);
			llTile.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// A type of -1 counts as no connection and only shows a warning. Any other
					// non-Wi-Fi type, such as mobile data, goes through the confirmation dialog.
					int networkType=httpUtils.getNetworkType();
					if(-1==networkType)
					{
						FoxToast.showWarning(context,R.string.ex_network_error, Toast.LENGTH_SHORT);
					}
					else if(ConnectivityManager.TYPE_WIFI==networkType)
					{
						// Passes the whole group, not just the tapped video, so the next screen
						// also receives the sibling videos.
						startActivity(weiKeDTOList, weiKe);
					}
					else
					{
						dialogIntent = new FoxConfirmDialog(
								context, R.string.network_notice,
								R.string.network_not_wifi);
						dialogIntent.setOnPositiveButtonClickListener(
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										startActivity(weiKeDTOList, weiKe);
										dialogIntent.hide();
									}
						})
						.setOnNegativeButtonClickListener(new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialogIntent.hide();
									}
						})
						.setPositiveButtonText(R.string.dialog_ok)
						.setNegativeButtonText(R.string.dialog_cancle);
						if (dialogIntent != null) {
							dialogIntent.show();
						}
					}
				}
			});
		}
		return convertView;
	}
	
	// 按照首字母排序，并记录每个字母第一项的位置
	private void sortLetter(ArrayList<TweetWeiKeDTO> datas)
	{
		// Sorts the caller's list in place, and courseName must not be null. Sorting keeps each
		// letter's entries adjacent, which the index map below relies on.
		Collections.sort(datas,new Comparator<TweetWeiKeDTO>()
		{
			@Override
			public int compare(TweetWeiKeDTO lhs, TweetWeiKeDTO rhs) {
				// Compares whole course names with String.compareTo, which orders by UTF-16 code
				// unit and is case-sensitive, so "Z" sorts before "a".
				return lhs.courseName.compareTo(rhs.courseName);
			}
		});
		
		// Rebuilt on every sort. Each key is a whole course name, mapped to its first row: names
		// B, A, A sort to A, A, B, giving A→0 and B→2.
		maps=new HashMap<String, Integer>();
		for(int i=0,len=datas.size();i<len;i++)
		{
			// Only the first occurrence is stored, so later rows with the same name never move its
			// index.
			if(!maps.containsKey(datas.get(i).courseName))
			{
				maps.put(datas.get(i).courseName, i);
			}
		}
	}
	/**
	 * Bundles the group under "WeiKeDTODatas", the tapped item under "WeiKeDTO" and PubWeiKe 0 for
	 * ContainFragment to read.
	 */
	void startActivity(ArrayList<WeiKeDTO> weiKeDTOList,WeiKeDTO weiKeDTO) {
		Intent intent = new Intent();
		Bundle b = new Bundle();
		b.putParcelableArrayList("WeiKeDTODatas", weiKeDTOList);
		b.putParcelable("WeiKeDTO", weiKeDTO);
		b.putInt("PubWeiKe", 0);
		intent.setClass(context, ContainFragment.class);
		// Android requires NEW_TASK when an activity is started from a Context that is not an
		// Activity, and the adapter holds only a plain Context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtras(b);
		context.startActivity(intent);
	}
}
