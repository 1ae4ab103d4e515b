/*
 * Fills a menu item with one of four preset icon and text pairs, chosen by a position number. The
 * constructor fetches the current host contact from the app context and logs its name, so a host
 * must already be set. setDefaultImage maps the positions 1 to 4 to one private setter each; any
 * other position leaves the item as it is.
 */
package cn.dorrolor.foxui.menu.path;

import android.util.Log;

import cn.teldebex.mjju.R;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.model.ContactItem;

public class PathSonMenuProxy {
	private static final int LEFT=1;
	private static final int LEFT_ABOVE=2;
	private static final int RIGHT_ABOVE=3;
	private static final int RIGHT=4;
	private PathSonMenu pathSonMenu;
	private ContactItem host;

	public PathSonMenuProxy(PathSonMenu  pathSonMenu) {
		// Requires AppContext to already hold a host, because getName is called on it at once.
		host = AppContext.getInstance().getHost();
		this.pathSonMenu = pathSonMenu;
		Log.d("host",host.getName());
	}

	private void setLeftMenuImag() {
		pathSonMenu.setImageResource(R.drawable.icon_menu_note_words);
		pathSonMenu.SetText(R.string.from_text);
	}

	private void setLeftAboveMenuImag() {
		pathSonMenu.setImageResource(R.drawable.icon_menu_note_camera);
		pathSonMenu.SetText(R.string.from_camara);
	}

	private void setRightAboveHomeMenuImag() {
		pathSonMenu.setImageResource(R.drawable.icon_menu_note_album);
		pathSonMenu.SetText(R.string.from_album);
	}

	private void setRightHomeMenuImag() {
		pathSonMenu.setImageResource(R.drawable.icon_menu_note_emotion);
		pathSonMenu.SetText(R.string.from_emotion);
	}
	
	/**
	 * PathMenu passes the child's index in its layout, so only children at indices 1 to 4 get
	 * preset content.
	 */
	public void setDefaultImage(int position){
		switch (position) {
		case LEFT:
			setLeftMenuImag();
			break;
		case LEFT_ABOVE:
			setLeftAboveMenuImag();
			break;
		case RIGHT_ABOVE:
			setRightAboveHomeMenuImag();
			break;
		case RIGHT:
			setRightHomeMenuImag();
			break;
		default:
			break;
		}
	}
}
