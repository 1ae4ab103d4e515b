package cn.dorrolor.foxioc.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dorrolor.foxioc.annotation.ViewInject;

import java.lang.reflect.Field;

/**
 * 支持注入的Fragment。子类通过FoxLayoutInflater创建视图，第一次inflate得到的视图即为根View，
 * 随后立即注入带有ViewInject和Inject注解的属性。
 */
public abstract class FoxIocFragment extends Fragment {

	/**
	 * Set once a view has been injected, so that a view created again after onDestroyView gets
	 * its own views instead of the old ones.
	 */
	private boolean viewInjected = false;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return onCreateView(new FoxLayoutInflater(inflater), container,
				savedInstanceState);
	}

	public abstract View onCreateView(FoxLayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState);

	/**
	 * bean配置文件在assets中的位置
	 */
	public abstract String getBeanLocation();

	/**
	 * 需要注入的类，只注入该类自己声明的属性
	 */
	public abstract Class<?> getViewClass();

	/**
	 * support-v4 r7 has no nested fragments, so child fragments are managed by the host
	 * activity's FragmentManager; their container ids are looked up in the activity's views,
	 * which include this fragment's view once it is attached.
	 */
	public FragmentManager getChildFragmentManager() {
		return getFragmentManager();
	}

	private void injectView(View view) {
		if (viewInjected) {
			for (Field f : getViewClass().getDeclaredFields()) {
				if (f.getAnnotation(ViewInject.class) != null) {
					f.setAccessible(true);
					try {
						f.set(this, null);
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			}
		}
		new FoxIocContext(this, view, getViewClass(), getBeanLocation())
				.initConvertView();
		viewInjected = true;
	}

	/**
	 * 包装LayoutInflater，第一次inflate的视图作为根View完成注入
	 */
	public class FoxLayoutInflater {

		private LayoutInflater inflater;

		private boolean rootInflated = false;

		FoxLayoutInflater(LayoutInflater inflater) {
			this.inflater = inflater;
		}

		public View inflate(int resource, ViewGroup root) {
			View view = inflater.inflate(resource, root, rootInflated && root != null);
			if (!rootInflated) {
				rootInflated = true;
				injectView(view);
			}
			return view;
		}

	}

}
