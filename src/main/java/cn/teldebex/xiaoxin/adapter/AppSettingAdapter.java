/*
 * List adapter for the app settings screen: each row shows an Appx's name and icon and a button
 * that turns that app on or off. A click flips the Appx's self flag, saves it through AppxUtils
 * into the FoxDB database, updates the button in place and notifies the fragment's listener. The
 * fragment's flag controls both how an enabled app's button looks and whether a click on it is
 * accepted.
 */
package cn.teldebex.xiaoxin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.Appx;
import cn.teldebex.xiaoxin.utils.AppxUtils;
import cn.teldebex.xiaoxin.view.fragment.AppSettingFragment;

import com.cysano.foxdb.core.FoxDB;
import com.lidroid.xutils.db.DbUtils;

import java.util.List;

public class AppSettingAdapter extends BaseAdapter {
	private Context context;
	List<Appx> list;
	private LayoutInflater mInflater;
	private AppSettingFragment fragment;


	public AppSettingAdapter(Context context, List<Appx> list, AppSettingFragment fragment) {
		this.context = context;
		this.list = list;
		this.mInflater = LayoutInflater.from(context);
		this.fragment = fragment;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are simply positions.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.view_application_setting_item, null);
			holder = new AppHolder();

			holder.tvName = (TextView) convertView.findViewById(R.id.appName);
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.appIcon);
			holder.btnOpen = (Button) convertView.findViewById(R.id.btnOpen);
		} else {
			// A recycled row is expected to carry its AppHolder as tag; if the tag is null, the
			// branch below inflates a fresh row and returns it instead.
			holder = (AppHolder) convertView.getTag();
		}

		// Positions past the end of list leave the row unbound.
		if (position < list.size()) {
			final Appx appx = list.get(position);
			if (holder == null) {
				convertView = mInflater.inflate(R.layout.view_application_setting_item, null);
				holder = new AppHolder();
				holder.tvName = (TextView) convertView.findViewById(R.id.appName);
				holder.ivIcon = (ImageView) convertView.findViewById(R.id.appIcon);
				holder.btnOpen = (Button) convertView.findViewById(R.id.btnOpen);

			}

			holder.tvName.setText(appx.getAppname());
			holder.ivIcon.setVisibility(View.VISIBLE);

			String url = appx.getAppicon();
			// The icon is fetched through the app-wide bitmap manager into the icon directory from
			// Constants, keyed by the app id.
			String filepath = Constants.buildAppiconPath();
			AppContext appContext = (AppContext) context.getApplicationContext();
			appContext.getBitmapManager().loadBitmap(url, filepath, appx.getAppid(), holder.ivIcon);
			
			//-- 判断应用是选项卡还是应用
			if(fragment.getFlag() == 0 && appx.isSelf()) {
				// With flag 0, an enabled app shows a fixed opened state; on other flags an
				// enabled app offers close and a disabled one offers open.
				holder.btnOpen.setBackgroundResource(R.drawable.app_setting_icon_ykt);
				holder.btnOpen.setText(R.string.app_setting_opened);
			} else if(appx.isSelf()) {
				holder.btnOpen.setBackgroundResource(R.drawable.app_setting_close);
				holder.btnOpen.setText(R.string.app_setting_close);
			} else {
				holder.btnOpen.setBackgroundResource(R.drawable.app_setting_open);
				holder.btnOpen.setText(R.string.app_setting_open);
			}

			holder.btnOpen.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 如果当前为我的应用，并且个人选项卡已经开启，则不被允许关闭
					if(fragment.getFlag() == 0 && appx.isSelf()) return;
					// The database is opened on each click, with the name and version from
					// Constants.
					DbUtils db = FoxDB.create(context, Constants.DB_NAME, Constants.DB_VERSION);
					// The flag is flipped before the update so the saved row carries the new
					// value; the button and toast then follow that new value.
					appx.setIsSelf(!appx.isSelf());
					AppxUtils.getInstance().update(db, appx);
					if (appx.isSelf()) {
						v.findViewById(R.id.btnOpen).setBackgroundResource(R.drawable.app_setting_close);
						((Button) v).setText(R.string.app_setting_close);
						Toast.makeText(context, "开通成功！", Toast.LENGTH_LONG).show();
					} else {
						v.findViewById(R.id.btnOpen).setBackgroundResource(R.drawable.app_setting_open);
						((Button) v).setText(R.string.app_setting_open);
						Toast.makeText(context, "取消开通！", Toast.LENGTH_LONG).show();
					}
					
					// The listener receives 0 when this fragment's flag is non-zero and 1 when it
					// is 0.
					if(fragment.listener != null){
						fragment.listener.onFragmentClickListener(fragment.getFlag() != 0 ? 0 : 1);	
					}	
				}
			});
		}

		return convertView;
	}

	/**
	 * Caches the three row views that getView fills for each Appx.
	 */
	private static class AppHolder {

		public ImageView ivIcon;
		public TextView tvName;
		public Button btnOpen;
	}

}
