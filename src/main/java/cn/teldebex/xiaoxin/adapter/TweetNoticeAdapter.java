/*
 * Shows notice entries from a caller-supplied list. Rows with groupType 1 or 2 are headers
 * labelled from item_chat_message_unread and item_chat_message_read, and groupType 0 rows are
 * clickable entries. Each entry shows a state icon chosen by flag and smsType, a date, an avatar
 * and a name. noticeChecked turns selection mode on or off and marks flag-0 entries as checked in
 * map by position; getView then shows checkboxes for those entries and keeps map in step with the
 * user's toggles.
 */
package cn.teldebex.xiaoxin.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.dto.TweetNoticeDTO;

import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.media.BitmapManager;

import java.util.ArrayList;
import java.util.HashMap;

public class TweetNoticeAdapter extends BaseAdapter{
	private Context mContext;
	private LayoutInflater inflater;
	private Resources res;
	private static final String MOBILE = "mobile";
	private static final String PM = "pm"; 
	private ArrayList<TweetNoticeDTO> datas;
	private BitmapManager bitmapManager;
	private boolean checkedFlag = false;
	/**
	 * Checked state by list position; only positions set by init or a checkbox toggle have
	 * entries, so positions must match datas.
	 */
	public HashMap<Integer, Boolean> map;
	
	public TweetNoticeAdapter(Context c,  ArrayList<TweetNoticeDTO> datas){
		this.mContext = c;
		this.datas = datas;
		inflater = LayoutInflater.from(mContext);
		bitmapManager = new BitmapManager(BitmapFactory.decodeResource(mContext.getResources()
				, R.drawable.photo_default));
		res = mContext.getResources();
		map = new HashMap<Integer, Boolean>();
	}
	// 将未读的通知项默认设为选中
	void init(){
		// Each call sets every flag-0 entry row back to true, overwriting earlier unticks; other
		// positions keep their values.
		for (int i = 0; i < datas.size(); i++) {
			if(datas.get(i).getFlag() == 0 && datas.get(i).getGroupType() == 0)
				map.put(i, true);
		}
	}
	
	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		HolderView holder = null;
		if(convertView == null){
			holder = new HolderView();
			convertView = inflater.inflate(R.layout.item_tewwt_notices, null);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			holder.imgState = (ImageView) convertView.findViewById(R.id.img_state);
			holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
			holder.tvGrouptype = (TextView) convertView.findViewById(R.id.tv_group_type);
			holder.ivPhoto = (ImageView) convertView.findViewById(R.id.iv_photo);
			holder.cbChecked = (CheckBox) convertView.findViewById(R.id.cb_checked);
			holder.rlContentLayout = (RelativeLayout) convertView.findViewById(R.id.rl_content_layout);
			
			convertView.setTag(holder);
		}else{
			holder = (HolderView)convertView.getTag();
		}
		if(datas.get(position).getGroupType() == 1){
			holder.tvGrouptype.setVisibility(View.VISIBLE);
			holder.tvGrouptype.setText(res.getString(R.string.item_chat_message_unread));
			holder.rlContentLayout.setVisibility(View.GONE);
		}else if(datas.get(position).getGroupType() == 2){
			holder.tvGrouptype.setVisibility(View.VISIBLE);
			holder.tvGrouptype.setText(res.getString(R.string.item_chat_message_read));
			holder.rlContentLayout.setVisibility(View.GONE);
		}else if(datas.get(position).getGroupType() == 0){
			holder.tvGrouptype.setVisibility(View.GONE);
			holder.rlContentLayout.setVisibility(View.VISIBLE);
		}
		// flag 0 picks an icon by smsType (pm, mobile or other); any other flag uses
		// readed_state_bg.
		if(datas.get(position).getFlag() == 0){
			if(PM.equals(datas.get(position).getSmsType())){
				holder.imgState.setBackgroundResource(R.drawable.lettered_state_bg);
			}else if(MOBILE.equals(datas.get(position).getSmsType())){
				holder.imgState.setBackgroundResource(R.drawable.messaged_state_bg);
			}else{
				holder.imgState.setBackgroundResource(R.drawable.no_read_state_bg);
			}
		}else{
			holder.imgState.setBackgroundResource(R.drawable.readed_state_bg);
		}
		if(datas.get(position).getDateline() != 0){
			// dateline is in seconds; multiplying by 1000L gives milliseconds in long arithmetic,
			// e.g. 1,500,000,000 becomes 1,500,000,000,000; a zero dateline hides the date.
			String dateStr = DateUtils.getDateToStr(datas.get(position).getDateline()*1000L);
			holder.tvDate.setVisibility(View.VISIBLE);
			holder.tvDate.setText(dateStr);
		}else{
			holder.tvDate.setVisibility(View.GONE);
		}
		holder.ivPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
		if(datas.get(position).getPhotoUrl() == null){
			holder.ivPhoto.setImageResource(R.drawable.photo_default);
		}else{
			bitmapManager.loadAvatarBitmap(mContext, datas.get(position).getPhotoUrl(),
					"" + datas.get(position).getUid(), datas.get(position).getRole(), holder.ivPhoto);
		}
		holder.tvName.setText(datas.get(position).getName());
		// The listener is replaced on every bind, before setChecked below, so setChecked writes
		// back to this row's current position and not to one from an earlier binding.
		holder.cbChecked.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
					map.put(position, true);
				else
					map.put(position, false);
			}
		});
		if(checkedFlag){
			// Only flag-0 entry rows with a map entry show a checkbox; without the null check,
			// unboxing map.get in setChecked would throw.
			if(datas.get(position).getFlag() == 0 && datas.get(position).getGroupType() == 0 && map.get(position) != null){
				holder.cbChecked.setVisibility(View.VISIBLE);
				holder.cbChecked.setChecked(map.get(position));
			}else{
				holder.cbChecked.setVisibility(View.GONE);
			}
		}else{
			holder.cbChecked.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Header rows, meaning any groupType other than 0, cannot be clicked.
		if(datas.get(position).getGroupType() == 0)
			return true;
		else
			return false;
	}
	
	/**
	 * init runs even when flag is false, so leaving and re-entering selection mode ticks all
	 * flag-0 entries again.
	 */
	public void noticeChecked(boolean flag){
		this.checkedFlag = flag;
		init();
		notifyDataSetChanged();
	}
	
	static class HolderView
	{
		private TextView tvName;
		private ImageView imgState;
		private TextView tvDate;
		private TextView tvGrouptype;
		private ImageView ivPhoto;
		private RelativeLayout rlContentLayout;
		private CheckBox cbChecked;
	}
}
