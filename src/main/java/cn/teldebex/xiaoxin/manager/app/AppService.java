/*
 * Declares the app service: list the built-in apps, and ask the server whether a version that
 * differs from the given one exists.
 */
package cn.teldebex.xiaoxin.manager.app;

import android.content.Context;

import cn.teldebex.chat.core.entity.App;
import cn.teldebex.chat.core.entity.Update;

import com.cysano.foxutils.exception.HttpException;

import java.util.List;

public interface AppService {
	List<App> loadApps(Context context);
	Update isExistNewVersion(String versionString,Context context) throws HttpException ;
}
