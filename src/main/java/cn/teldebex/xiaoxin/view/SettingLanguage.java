/*
 * Lets the user pick the app language from three rows: system default, English or Chinese.
 * onCreate wires the same clickListener to all three rows, and init marks the row that matches
 * appContext.language. A click applies the chosen locale through UpdateResConfiguration and moves
 * the checked icon. It then drops context data and app state, broadcasts a relogin request and
 * closes the screen.
 */
package cn.teldebex.xiaoxin.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.app.AppServiceImpl;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.ViewType;

import java.util.Locale;

/**
 * 
 * @ClassName: SettingLanguage
 * @Description: “设置语言”界面
 *
 */
public class SettingLanguage extends FoxIocActivity {
	HeaderView headerView;

	@ViewInject(id = R.id.view_settings_languge_default_ln)
	View lnDefault;
	@ViewInject(id = R.id.view_settings_languge_en_ln)
	View lnEn;
	@ViewInject(id = R.id.view_settings_languge_ch_ln)
	View lnCh;

	@ViewInject(id = R.id.view_settings_languge_default_tv)
	TextView tvDefault;
	@ViewInject(id = R.id.view_settings_languge_en_tv)
	TextView tvEn;
	@ViewInject(id = R.id.view_settings_languge_ch_tv)
	TextView tvCh;

	@ViewInject(id = R.id.view_settings_languge_default_im)
	ImageView imDefault;
	@ViewInject(id = R.id.view_settings_languge_en_im)
	ImageView imEn;
	@ViewInject(id = R.id.view_settings_languge_ch_im)
	ImageView imCh;

	/**
	 * Application singleton holding the current language and the shared context data that each
	 * click clears.
	 */
	private AppContext appContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_settings_laguage);

		appContext = AppContext.getInstance();
		headerView = new HeaderView(this, ViewType.SETTINGS_SON);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.view_settings_language);

		lnDefault.setOnClickListener(clickListener);
		lnEn.setOnClickListener(clickListener);
		lnCh.setOnClickListener(clickListener);
		
		init();
	}

	/**
	 * 根据当前语言设置选中对应的语言选项
	 */
	private void init() {
		// "def" marks the default row; the other branches compare against the ISO language codes
		// "en" and "zh". Any other stored value also checks the default row. Only one icon is set
		// here; the others keep whatever the layout gives them.
		if (appContext.language.equals("def")) {
			imDefault.setBackgroundResource(R.drawable.icon_radio_btn_checked);
		}else if(appContext.language.equals(Locale.ENGLISH.getLanguage())){
			imEn.setBackgroundResource(R.drawable.icon_radio_btn_checked);
		}else if(appContext.language.equals(Locale.CHINESE.getLanguage())){
			imCh.setBackgroundResource(R.drawable.icon_radio_btn_checked);
		}else{
			imDefault.setBackgroundResource(R.drawable.icon_radio_btn_checked);
		}
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.view_settings_languge_default_ln:
				// The default row passes the device locale with true, while the two explicit rows
				// pass a fixed locale with false.
				appContext.UpdateResConfiguration(
						Locale.getDefault(),
						true);
				// All three icons are set in each case so that exactly one row shows as checked.
				imDefault.setBackgroundResource(R.drawable.icon_radio_btn_checked);
				imEn.setBackgroundResource(R.drawable.icon_radio_btn_unchecked);
				imCh.setBackgroundResource(R.drawable.icon_radio_btn_unchecked);

				break;
			case R.id.view_settings_languge_en_ln:
				appContext.UpdateResConfiguration(Locale.ENGLISH,
						false);

				imEn.setBackgroundResource(R.drawable.icon_radio_btn_checked);
				imDefault
						.setBackgroundResource(R.drawable.icon_radio_btn_unchecked);
				imCh.setBackgroundResource(R.drawable.icon_radio_btn_unchecked);

				break;
			case R.id.view_settings_languge_ch_ln:
				appContext.UpdateResConfiguration(Locale.CHINESE,
						false);

				imCh.setBackgroundResource(R.drawable.icon_radio_btn_checked);
				imDefault
						.setBackgroundResource(R.drawable.icon_radio_btn_unchecked);
				imEn.setBackgroundResource(R.drawable.icon_radio_btn_unchecked);
				break;
			default:
				break;
			}
			// clear context data
			appContext.clearAllContextData();
			// Every click reaches this point, even one with an unmatched id. Context data and
			// AppServiceImpl.apps are cleared, a relogin broadcast is sent and this screen closes.
			AppServiceImpl.apps.clear();

			// relogin
			Intent intent = new Intent("cn.teldebex.Settings.ACCOUNT_RELOGIN");
			// SettingsAccountsView uses this same relogin action string when it switches accounts.
			sendBroadcast(intent);
			finish();
		}
	};

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return getClass();
	}


}
