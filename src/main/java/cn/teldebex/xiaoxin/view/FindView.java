/*
 * Fragment that inflates R.layout.view_find without a parent, reports "beans.xml" as its bean
 * location and returns its own runtime class from getViewClass.
 */
package cn.teldebex.xiaoxin.view;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import cn.dorrolor.foxioc.view.FoxIocFragment;
import cn.teldebex.xiaoxin.R;

public class FindView extends FoxIocFragment{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.view_find, null);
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
