/*
 * Attaches a click handler to the usage-info text in the host activity's current layout. A click
 * opens WebViewActivity on httpAdress plus "login/useAndPrivacyAgreement", with the matching
 * string resource as title. layoutView returns null, so the activity's content must already
 * contain view_about_useinfo when onCreate runs.
 */
package cn.teldebex.xiaoxin.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.teldebex.xiaoxin.FakeActivity;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.view.WebViewActivity;

public class AboutView extends FakeActivity {
	private Activity activity;
	private TextView useinfo;
	private String httpAdress;
	
	public AboutView(Activity activity,String httpAdress){
		this.activity=activity;
		this.httpAdress = httpAdress;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		useinfo = (TextView)activity.findViewById(R.id.view_about_useinfo);
		useinfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(activity, WebViewActivity.class);
				intent.putExtra("key_url", httpAdress + "login/useAndPrivacyAgreement");
				intent.putExtra("key_title", activity.getResources().getString(R.string.view_about_useinfo));
				activity.startActivity(intent);
			}
		});
	}

	@Override
	public View layoutView() {
		return null;
	}
	
}
