/*
 * Shows a "coming soon" placeholder screen with a header titled by the being-developed string, and
 * reports resume and pause to the statistics service.
 */
package cn.teldebex.xiaoxin.view;

import android.os.Bundle;

import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.ViewType;

import com.tencent.stat.StatService;

public class AppComingView extends FoxIocActivity {

    private HeaderView headerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_app_coming_soon);
        // The header is created for the APP_COMING_SOON type and receives the activity's saved
        // state through its own onCreate.
        headerView = new HeaderView(this, ViewType.APP_COMING_SOON);
        headerView.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // The title is set again on every resume; the resume report and the pause report in
        // onPause form a pair.
        headerView.setTitle(getString(R.string.app_is_being_developted));
        StatService.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        StatService.onPause(this);
        super.onPause();
    }
    @Override
    public String getBeanLocation() {
        return "beans.xml";
    }

    @Override
    public Class<?> getViewClass() {
        return this.getClass();
    }

}
