package cn.dorrolor.foxui.menu.path;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The main button of a {@link PathMenu}: a container whose children (the plus icon among them)
 * come from the layout. PathMenu finds it among its children, keeps it above the son menus and
 * toggles them when it is clicked; the son menus fly out from and back into it.
 */
public class PathHomeMenu extends RelativeLayout {

	public PathHomeMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
