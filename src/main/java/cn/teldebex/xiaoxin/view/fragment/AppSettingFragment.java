/*
 * Fragment that lists Appx records read from the local database in a ListView through
 * AppSettingAdapter. flag chooses the query: 0 loads every record, any other value uses
 * queryAppx(db, true). The adapter holds the same appxs list that initApps refills, so update()
 * reloads in place and notifies the adapter. The attached activity is kept in the static listener
 * when it implements FragmentListener.
 */
package cn.teldebex.xiaoxin.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.dorrolor.foxioc.view.FoxIocFragment;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.adapter.AppSettingAdapter;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.Appx;
import cn.teldebex.xiaoxin.utils.AppxUtils;
import cn.teldebex.xiaoxin.view.fragment.listener.FragmentListener;

import com.cysano.foxdb.core.FoxDB;
import com.lidroid.xutils.db.DbUtils;

import java.util.ArrayList;
import java.util.List;

public class AppSettingFragment extends FoxIocFragment {
	private Context context;
	private ListView appsLv;
	private AppSettingAdapter appSettingAdapter;
	private List<Appx> appxs;
	private AppContext appContext;
	private int flag;
	/**
	 * Static, so it holds one activity shared by all instances; set in onAttach and cleared in
	 * onDetach.
	 */
	public static FragmentListener listener;
	
	public AppSettingFragment(Context context, int flag){
		this.context = context;
		this.flag = flag;
	}
	
	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// appxs must exist before initApps fills it, and the adapter keeps this same instance for
		// later updates.
		appxs = new ArrayList<Appx>(); 
		appContext = (AppContext) getActivity().getApplication();
		initApps();
		View rootView = inflater.inflate(R.layout.view_application_setting_list,null);
		appsLv=(ListView)rootView.findViewById(R.id.appsLv);
	    appSettingAdapter = new AppSettingAdapter(context, appxs, this);
		appsLv.setAdapter(appSettingAdapter);
		return rootView;
	}
	
	@Override
	public void onAttach(Activity activity) {
		try{
			// An activity that does not implement FragmentListener throws here; the exception is
			// only printed and listener keeps its previous value.
			listener = (FragmentListener)activity;
		}catch(Exception e){
			e.printStackTrace();
		}
		super.onAttach(activity);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Clears the shared listener only if it still points at this fragment's activity.
		if(listener == getActivity()){
			listener = null;
		}
	}
	
	private void initApps(){
		DbUtils db = FoxDB.create(appContext, Constants.DB_NAME, Constants.DB_VERSION);
		List<Appx> results = new ArrayList<Appx>();
		try {
			if(flag == 0){
				results = AppxUtils.getInstance().queryAll(db);
			}else{
				results = AppxUtils.getInstance().queryAppx(db, true);
			}
			// The list is cleared only after the query returns, so a failed query leaves the
			// previous rows in place.
			appxs.clear();
			appxs.addAll(results);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return this.getClass();
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}
	
	/**
	 * Needs onCreateView to have run first, since appSettingAdapter is created there.
	 */
	public void update(){
		initApps();
		appSettingAdapter.notifyDataSetChanged();
	}
	
}
