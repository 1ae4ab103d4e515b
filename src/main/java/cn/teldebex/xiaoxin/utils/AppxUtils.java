/*
 * Lazily created singleton wrapping xUtils DbUtils access to the Appx table, with the database
 * passed into each call. Saving a list replaces the table's contents but carries over each app's
 * isSelf flag from the stored rows, matched by appid. Queries return empty lists instead of null,
 * and each DbException is printed and swallowed.
 */
package cn.teldebex.xiaoxin.utils;

import cn.teldebex.xiaoxin.model.Appx;

import com.lidroid.xutils.db.DbException;
import com.lidroid.xutils.db.DbUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;

import java.util.ArrayList;
import java.util.List;

public class AppxUtils {

	private static AppxUtils instance = null;

	private AppxUtils() {
	}

	public static AppxUtils getInstance() {
		if (instance == null) {
			instance = new AppxUtils();
		}
		return instance;
	}

	public void save(DbUtils db, List<Appx> appx) {
		try {
			// Old rows are read before deleteAll so their isSelf flags survive the replacement.
			List<Appx> appxDB = db.findAll(Appx.class);
			if (appxDB == null) {
				appxDB = new ArrayList<Appx>();
			}

			if (!(appx.size() == 0)) {
				deleteAll(db);
				for (int i = 0; i < appx.size(); i++) {
					// Apps absent from the old rows default to true; with duplicate appids the
					// last match wins. E.g. stored {a:false} and new [a, b] saves a as false, b as
					// true.
					boolean isSelf = true;
					for (int j = 0; j < appxDB.size(); j++) {
						if (appx.get(i).getAppid().equals(appxDB.get(j).getAppid())) {
							isSelf = appxDB.get(j).isSelf();
						}
					}
					appx.get(i).setIsSelf(isSelf);
					db.save(appx.get(i));
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}

	}
	

	public List<Appx> queryAppx(DbUtils db, boolean isSelf) {
		List<Appx> appx = null;
		try {
			appx = db.findAll(Appx.class, WhereBuilder.b("isSelf", "=", isSelf));
		} catch (DbException e) {
			e.printStackTrace();
		}
		if (appx == null) {
			appx = new ArrayList<Appx>();
		}
		return appx;
	}

	/**
	 * 查询所有
	 * 
	 * @return
	 */
	public List<Appx> queryAll(DbUtils db) {
		List<Appx> appx = null;
		try {
			appx = db.findAll(Appx.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
		if (appx == null) {
			appx = new ArrayList<Appx>();
		}
		return appx;
	}

	/**
	 * 单个保存
	 * 
	 * @param db
	 * @param appx
	 */
	public void save(DbUtils db, Appx appx) {
		try {
			db.save(appx);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新
	 * 
	 * @param db
	 * @param appx
	 */
	public void update(DbUtils db, Appx appx) {
		try {
			db.update(appx);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 查询该id是否存在
	 * 
	 * @return
	 */
	public boolean isExist(DbUtils db, String appid) {
		// Starts true, so it turns false only when the lookup succeeds and finds no row; a
		// DbException leaves it true.
		boolean isExist = true;
		try {
			Appx appx = db.findFirst(Appx.class, WhereBuilder.b("id", "=", appid));
			if (appx == null) {
				isExist = false;
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return isExist;
	}

	/**
	 * 根据appid删除
	 * 
	 * @param db
	 * @param appid
	 */
	public void delete(DbUtils db, String appid) {
		try {
			db.delete(Appx.class, WhereBuilder.b("id", "=", appid));
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除所有
	 * 
	 * @param db
	 */
	public void deleteAll(DbUtils db) {
		try {
			// An empty WhereBuilder matches every row.
			db.delete(Appx.class, WhereBuilder.b());
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

}
