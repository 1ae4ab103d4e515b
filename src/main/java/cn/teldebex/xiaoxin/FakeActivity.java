package cn.teldebex.xiaoxin;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

/**
 * A part of a screen that is driven like an activity without being one: the host activity or
 * fragment calls onCreate once its views exist and passes key events on through onKeyDown.
 */
public abstract class FakeActivity {

	/**
	 * The part's own layout, or null when it works on views of its host.
	 */
	public abstract View layoutView();

	/**
	 * Looks up the views and wires the listeners; called by the host after its content is set.
	 */
	public abstract void onCreate(Bundle savedInstanceState);

	/**
	 * Returns true when the key was consumed; by default nothing is.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
}
