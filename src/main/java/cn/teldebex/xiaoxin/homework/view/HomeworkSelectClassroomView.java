/*
 * An activity that shows a fixed layout resource and gives the FoxIoc base activity its bean
 * configuration file name and its own runtime class.
 */
package cn.teldebex.xiaoxin.homework.view;

import android.os.Bundle;

import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.xiaoxin.R;

/**
 * 作业、测验等所属年级班级选择页面
 */
public class HomeworkSelectClassroomView extends FoxIocActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_app_coming_soon);
	}
	
	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		// getClass returns the runtime class, so a subclass would report itself here rather than
		// this class.
		return getClass();
	}
}
