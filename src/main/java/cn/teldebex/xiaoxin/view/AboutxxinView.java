/*
 * Builds the about screen: a header whose back button closes the activity, an AboutView pointed at
 * the HTTP host plus "xiaoxun/", and the installed version name added to the version label. The
 * update button hands the download widgets, AppService and this activity to the VersionManager
 * singleton, then starts an update check. The introduce button opens IntroduceView. The vm field
 * stays null until the first update tap, and onDestroy and onKeyDown use that null to tell whether
 * a check was ever started.
 */
package cn.teldebex.xiaoxin.view;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.VersionManager;
import cn.teldebex.xiaoxin.manager.app.AppService;
import cn.teldebex.xiaoxin.widget.AboutView;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.ViewType;

import com.cysano.foxutils.tool.HttpUtils;

/**
 * 使用foxioc
 *
 */
public class AboutxxinView extends FoxIocActivity{

	@Inject
	private AppService appService;
	@ViewInject(id=R.id.view_aboutxxin_version_update)
	private Button btnUpate;
	@ViewInject(id=R.id.view_aboutxxin_version)
	private TextView tvVersion;
	private HeaderView headerView;
	private String curVersionName;
	@Inject
	private HttpUtils httpUtils;
	/*************版本更新**************/
	public final static int REQUEST_CODE_CONTACT = 0;
	@ViewInject(id=R.id.widget_download)
	private View vDownload;
	@ViewInject(id=R.id.widget_download_pb)
	private ProgressBar pbDownload;
	@ViewInject(id=R.id.widget_download_value)
	private TextView tvDownloadValue;
	private VersionManager vm;
	@ViewInject(id=R.id.view_aboutxxin_introduce)
	private Button btnIntroduce;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_aboutxxin);
		headerView = new HeaderView(this, ViewType.MAIN);
		headerView.onCreate(savedInstanceState);
		headerView.getRivBack().setVisibility(View.VISIBLE);
		headerView.setTitle(R.string.view_settings_about_xxin);
		headerView.getRivBack().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AboutxxinView.this.finish();
			}
		});
		new AboutView(this, httpUtils.getHost() + "xiaoxun/").onCreate(savedInstanceState);
		btnUpate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The singleton is fetched only on the first tap and kept in vm for later taps and
				// for the cleanup in onDestroy.
				if(vm == null){
					vm = VersionManager.getInstance();
				}
				// On every tap the views and data are handed over again, and the toast flag is
				// set, before checkUpdate is called.
				vm.intiDownloadView(vDownload, tvDownloadValue, pbDownload);
				vm.initDownloadData(appService, AboutxxinView.this);
				vm.setShowVersionToast(true);//设置是否点击时显示提示信息
				vm.checkUpdate();
			}
		});
		btnIntroduce.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AboutxxinView.this,IntroduceView.class);
				startActivity(intent);
			}
		});
		// 加载版本信息
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            curVersionName = info.versionName;
            // Text is appended to what the layout already shows, so a label reading "Version "
            // with versionName "2.1" becomes "Version V2.1".
            tvVersion.setText( tvVersion.getText() + "V" + curVersionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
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
	protected void onDestroy() {
		// Release happens only when an update tap created vm; otherwise there is nothing to tear
		// down.
		if(vm != null){
			vm.OnDestory();
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back is taken over only while an update has been started and the download widget is on
		// screen. Otherwise the default handling runs and the activity closes.
		if(keyCode == KeyEvent.KEYCODE_BACK && vm != null && vDownload.isShown()){
			vm.showCancelDialog();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
