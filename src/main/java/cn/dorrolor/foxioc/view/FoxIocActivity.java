/*
 * Every setContentView overload calls the superclass first and then injects, so the views exist
 * before fields are looked up.
 */
package cn.dorrolor.foxioc.view;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

/**
 * 支持注入的Activity，设置内容视图后注入带有ViewInject和Inject注解的属性。
 * 基于FragmentActivity，子类可以使用support包的Fragment。
 */
public abstract class FoxIocActivity extends FragmentActivity {

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		inject();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		inject();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		inject();
	}

	/**
	 * A new FoxIocContext is built on each call, so setting the content view again injects again;
	 * overriding the two getters below changes what it reads.
	 */
	private void inject() {
		new FoxIocContext(this, getViewClass(), getBeanLocation())
				.initConvertView();
	}

	/**
	 * bean配置文件在assets中的位置
	 */
	public String getBeanLocation() {
		return "beans.xml";
	}

	/**
	 * 需要注入的类，只注入该类自己声明的属性
	 */
	public Class<?> getViewClass() {
		return getClass();
	}

}
