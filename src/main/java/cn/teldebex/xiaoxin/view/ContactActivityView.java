/*
 * Shows the contact list by placing a ContactsView fragment into this activity's layout under a
 * header whose title is set to the contacts string. The header back button and the back key both
 * close the activity. Other code can call hidenTitleBar and showTitleBar to collapse or restore
 * the title view that injection supplies.
 */
package cn.teldebex.xiaoxin.view;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocFragmentActivity;
import cn.teldebex.xiaoxin.R;

import com.cysano.metroui.widget.RotateImageView;

public class ContactActivityView extends FoxIocFragmentActivity {
	@ViewInject(id=R.id.view_contacts_activity_title)
	private View vTitle;
	@ViewInject(id=R.id.widget_header_back)
	private RotateImageView ritBack;
	@ViewInject(id=R.id.widget_header_title)
	private TextView tvTitle;
	private ContactsView cvfragment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.view_contacts_activity);
		tvTitle.setText(R.string.view_title_contact);
		ritBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		FragmentManager fmanager = getSupportFragmentManager();
		FragmentTransaction ft = fmanager.beginTransaction();
		// The fragment is replaced into the container, and any earlier "contact" back-stack entry
		// is popped inclusively before a new one is added, so entries under that name do not pile
		// up.
		if (cvfragment == null) {
			cvfragment = new ContactsView();
			ft.replace(R.id.view_contacts_activity_rel, cvfragment);
			fmanager.popBackStack("contact", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			ft.addToBackStack("contact");
		} else {
			ft.show(cvfragment);
		}
		ft.commit();

	}
	
	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}
	@Override
	public Class<?> getViewClass() {
		return getClass();
	}
	/**
	 * 隐藏通讯录title
	 */
	public void hidenTitleBar(){
		// vTitle is filled by injection, so the null check makes the call harmless if injection
		// left it unset.
		if(vTitle != null)
			vTitle.setVisibility(View.GONE);
	}
	/**
	 * 恢复通讯录title
	 */
	public void showTitleBar(){
		if(vTitle != null)
			vTitle.setVisibility(View.VISIBLE);
	}
	/**
     * 监听返回键
     * 
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Finishing here returns true, so the default back handling never runs. The activity
        // closes at once instead of first popping the "contact" entry added in onCreate.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
