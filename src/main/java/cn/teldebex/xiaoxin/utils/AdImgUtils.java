/*
 * Lazily created singleton that keeps the Advertisement list in an xUtils DbUtils database passed
 * in by each caller. Saving a list replaces the whole table; the other methods query, add one row
 * or clear the table. Each DbException is printed and swallowed, so callers never receive one.
 */
package cn.teldebex.xiaoxin.utils;

import cn.teldebex.xiaoxin.entity.Advertisement;

import com.lidroid.xutils.db.DbException;
import com.lidroid.xutils.db.DbUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;

import java.util.ArrayList;
import java.util.List;

public class AdImgUtils {

	private static AdImgUtils instance = null;

	private AdImgUtils() {
	}

	public static AdImgUtils getInstance() {
		if (instance == null) {
			instance = new AdImgUtils();
		}
		return instance;
	}

	public void save(DbUtils db, List<Advertisement> adimg) {
		try {
			List<Advertisement> adImgDB = db.findAll(Advertisement.class);
			if (adImgDB == null) {
				adImgDB = new ArrayList<Advertisement>();
			}
			// An empty list leaves the stored ads untouched; otherwise every row is deleted first,
			// so the table then holds just the new list.
			if (!(adimg.size() == 0)) {
				deleteAll(db);
				for (int i = 0; i < adimg.size(); i++) {
					db.save(adimg.get(i));
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 查询所有
	 * 
	 * @return
	 */
	public List<Advertisement> queryAll(DbUtils db) {
		List<Advertisement> adimg = null;
		try {
			adimg = db.findAll(Advertisement.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
		// Callers get an empty list, never null, when there are no rows or the query fails.
		if (adimg == null) {
			adimg = new ArrayList<Advertisement>();
		}
		return adimg;
	}

	/**
	 * 单个保存
	 * 
	 * @param db
	 * @param adImg
	 */
	public void save(DbUtils db, Advertisement adImg) {
		try {
			db.save(adImg);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public void deleteAll(DbUtils db) {
		try {
			// An empty WhereBuilder matches every row.
			db.delete(Advertisement.class, WhereBuilder.b());
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

}
