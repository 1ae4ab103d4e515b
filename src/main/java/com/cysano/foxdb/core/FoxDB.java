package com.cysano.foxdb.core;

import android.content.Context;

import com.lidroid.xutils.db.CommonUpgradeListener;
import com.lidroid.xutils.db.DbUtils;

/**
 * Opens the app's databases. Every database made here shares one upgrade rule: on a version
 * change, {@link CommonUpgradeListener} rebuilds the app's tables and keeps their rows.
 */
public class FoxDB {

	/**
	 * The database dbName at version dbVersion.
	 */
	public static DbUtils create(Context context, String dbName, int dbVersion) {
		return DbUtils.create(context, dbName, dbVersion, new CommonUpgradeListener());
	}
}
