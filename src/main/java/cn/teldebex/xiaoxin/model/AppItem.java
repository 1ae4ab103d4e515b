/*
 * Extends a chat App with lazily decoded icons and a classify value used for grouping. Icons are
 * looked up by the app's pinyin head-char key and cached per instance. Equality rests on the app
 * id.
 */
package cn.teldebex.xiaoxin.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.teldebex.chat.core.entity.App;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.utils.Constants;

import com.cysano.foxutils.data.StringUtils;

public class AppItem extends App {
	public static final int CLASSIFY_SERVICE = 0;
	public static final int CLASSIFY_TOOL = 1;
	public static final String TAG = "LeChat-AppItem";

	private Bitmap icon;
	private Bitmap iconNewMsg;
	private int classify;

	/**
	 * Copies only the listed App fields; classify stays 0 until setClassify is called.
	 */
	public AppItem(App app) {
		setCreateDate(app.getCreateDate());
		setId(app.getId());
		setIsExistNewMessage(app.getIsExistNewMessage());
		setModifyDate(app.getModifyDate());
		setName(app.getName());
		setNamePinYinHeadChar(app.getNamePinYinHeadChar());
		setNameQuanPin(app.getNameQuanPin());
	}

	public Bitmap getIcon(Context context) {
		if (!StringUtils.isEmpty(getNamePinYinHeadChar()) && icon == null) {
			// Decodes once and then caches. A non-empty head-char key selects a drawable id from
			// Constants.AppIconMap, and an empty key falls back to the plus icon. Later calls
			// return the cached bitmap and ignore the context.
			icon = BitmapFactory.decodeResource(context.getResources(), Constants.AppIconMap.get(getNamePinYinHeadChar()));
		} else if(icon == null) {
			icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_plus_black);
		}
		return icon;
	}

	public Bitmap getIconNewMsg(Context context) {
		if (!StringUtils.isEmpty(getNamePinYinHeadChar()) && iconNewMsg == null) {
			// Uses the same key with "_msg" appended, so key "xy" looks up "xy_msg"; this icon is
			// cached apart from the plain icon.
			iconNewMsg = BitmapFactory.decodeResource(context.getResources(), Constants.AppIconMap.get(getNamePinYinHeadChar()+"_msg"));
		} else if(iconNewMsg == null) {
			iconNewMsg = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_plus_black);
		}
		return iconNewMsg;
	}

	public int getClassify() {
		return classify;
	}

	public void setClassify(int classify) {
		this.classify = classify;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AppItem other = (AppItem) obj;
		// Only the id decides equality, and hashCode hashes the same id, with 0 for null.
		if (!getId().equals(other.getId()))
			return false;
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((getId() == null) ? 0 : getId().hashCode());
		return result;
	}

}
