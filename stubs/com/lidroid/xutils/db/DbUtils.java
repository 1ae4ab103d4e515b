// Replacement for xUtils' DbUtils (xUtils is not served on Maven Central): an annotation-mapped entity store on android.database.sqlite, values bound as parameters.
package com.lidroid.xutils.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Entities are mapped as TableInfo describes. Tables are created on the first write. Reading a
 * table that does not exist yet finds no rows. Every SQLite failure is thrown as DbException.
 */
public class DbUtils {

	/**
	 * Called once when a database is opened with a version other than the one it was stored
	 * with (up or down), before the new version is recorded.
	 */
	public interface DbUpgradeListener {
		void onUpgrade(DbUtils db, int oldVersion, int newVersion);
	}

	private static final Map<String, DbUtils> INSTANCES = new HashMap<String, DbUtils>();

	private final SQLiteDatabase database;
	private boolean allowTransaction;

	private DbUtils(SQLiteDatabase database) {
		this.database = database;
	}

	/**
	 * One instance per database file while it stays open. A new database (version 0) just gets
	 * the version; an existing one with another version goes through the listener first.
	 */
	public static synchronized DbUtils create(Context context, String dbName, int dbVersion,
			DbUpgradeListener upgradeListener) {
		String path = context.getDatabasePath(dbName).getAbsolutePath();
		DbUtils dbUtils = INSTANCES.get(path);
		if (dbUtils != null && dbUtils.database.isOpen()) {
			return dbUtils;
		}
		dbUtils = new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
		int oldVersion = dbUtils.database.getVersion();
		if (oldVersion != dbVersion) {
			if (oldVersion != 0 && upgradeListener != null) {
				upgradeListener.onUpgrade(dbUtils, oldVersion, dbVersion);
			}
			dbUtils.database.setVersion(dbVersion);
		}
		INSTANCES.put(path, dbUtils);
		return dbUtils;
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}

	/**
	 * When true, every write runs in its own transaction, so a list is written whole or not at
	 * all.
	 */
	public DbUtils configAllowTransaction(boolean allowTransaction) {
		this.allowTransaction = allowTransaction;
		return this;
	}

	public void createTableIfNotExist(Class<?> entityType) throws DbException {
		try {
			database.execSQL(TableInfo.get(entityType).createTableSql());
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	public void dropTable(Class<?> entityType) throws DbException {
		try {
			database.execSQL("DROP TABLE IF EXISTS \"" + TableInfo.get(entityType).tableName + "\"");
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	/**
	 * Inserts the entity. A key numbered by SQLite that is still 0 (or null) is left to SQLite
	 * and the new number is written back to the entity; any other key is inserted as it is.
	 */
	public void save(Object entity) throws DbException {
		begin();
		try {
			insert(entity);
			commit();
		} finally {
			end();
		}
	}

	public void saveAll(List<?> entities) throws DbException {
		if (entities == null || entities.isEmpty()) {
			return;
		}
		begin();
		try {
			for (Object entity : entities) {
				insert(entity);
			}
			commit();
		} finally {
			end();
		}
	}

	/**
	 * Inserts an entity without a number yet; otherwise replaces the row with the same key.
	 */
	public void saveOrUpdate(Object entity) throws DbException {
		TableInfo info = TableInfo.get(entity.getClass());
		begin();
		try {
			if (info.idField == null || info.needsGeneratedId(entity)) {
				insert(entity);
			} else {
				createTableIfNotExist(info.type);
				try {
					database.replaceOrThrow(quote(info.tableName), null, info.toValues(entity, true));
				} catch (SQLException e) {
					throw new DbException(e);
				}
			}
			commit();
		} finally {
			end();
		}
	}

	/**
	 * Writes the named columns (all but the key when none are named) to the entity's row.
	 */
	public void update(Object entity, String... updateColumnNames) throws DbException {
		begin();
		try {
			updateById(entity, updateColumnNames);
			commit();
		} finally {
			end();
		}
	}

	/**
	 * Writes the entity's values of the named columns (all but the key when none are named) to
	 * every row that whereBuilder matches.
	 */
	public void update(Object entity, WhereBuilder whereBuilder, String... updateColumnNames)
			throws DbException {
		TableInfo info = TableInfo.get(entity.getClass());
		List<Object> args = new ArrayList<Object>();
		StringBuilder sql = setClause(info, entity, updateColumnNames, args);
		appendWhere(sql, whereBuilder, args);
		begin();
		try {
			exec(sql.toString(), args);
			commit();
		} finally {
			end();
		}
	}

	public void updateAll(List<?> entities, String... updateColumnNames) throws DbException {
		if (entities == null || entities.isEmpty()) {
			return;
		}
		begin();
		try {
			for (Object entity : entities) {
				updateById(entity, updateColumnNames);
			}
			commit();
		} finally {
			end();
		}
	}

	public void delete(Object entity) throws DbException {
		TableInfo info = TableInfo.get(entity.getClass());
		if (!tableExists(info)) {
			return;
		}
		List<Object> args = new ArrayList<Object>();
		args.add(info.idValue(entity));
		begin();
		try {
			exec("DELETE FROM " + quote(info.tableName) + " WHERE " + info.idField.getName() + " = ?",
					args);
			commit();
		} finally {
			end();
		}
	}

	public void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
		TableInfo info = TableInfo.get(entityType);
		if (!tableExists(info)) {
			return;
		}
		List<Object> args = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("DELETE FROM ").append(quote(info.tableName));
		appendWhere(sql, whereBuilder, args);
		begin();
		try {
			exec(sql.toString(), args);
			commit();
		} finally {
			end();
		}
	}

	public void deleteAll(Class<?> entityType) throws DbException {
		delete(entityType, null);
	}

	public <T> T findFirst(Class<T> entityType, WhereBuilder whereBuilder) throws DbException {
		List<T> list = findAll(Selector.from(entityType).where(whereBuilder).limit(1));
		return list.isEmpty() ? null : list.get(0);
	}

	public <T> List<T> findAll(Class<T> entityType) throws DbException {
		return findAll(Selector.from(entityType));
	}

	public <T> List<T> findAll(Class<T> entityType, WhereBuilder whereBuilder) throws DbException {
		return findAll(Selector.from(entityType).where(whereBuilder));
	}

	/**
	 * Never null: a table that does not exist yet gives an empty list.
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> findAll(Selector selector) throws DbException {
		TableInfo info = TableInfo.get(selector.getEntityType());
		List<T> result = new ArrayList<T>();
		if (!tableExists(info)) {
			return result;
		}
		List<Object> args = new ArrayList<Object>();
		String sql = selector.toSql(info.tableName, args);
		Cursor cursor = query(sql, args);
		try {
			while (cursor.moveToNext()) {
				result.add((T) info.read(cursor));
			}
		} catch (SQLException e) {
			throw new DbException(e);
		} finally {
			cursor.close();
		}
		return result;
	}

	public long count(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
		TableInfo info = TableInfo.get(entityType);
		if (!tableExists(info)) {
			return 0;
		}
		List<Object> args = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM ").append(quote(info.tableName));
		appendWhere(sql, whereBuilder, args);
		Cursor cursor = query(sql.toString(), args);
		try {
			return cursor.moveToFirst() ? cursor.getLong(0) : 0;
		} catch (SQLException e) {
			throw new DbException(e);
		} finally {
			cursor.close();
		}
	}

	private void insert(Object entity) throws DbException {
		TableInfo info = TableInfo.get(entity.getClass());
		createTableIfNotExist(info.type);
		boolean generated = info.needsGeneratedId(entity);
		try {
			long rowId = database.insertOrThrow(quote(info.tableName), null,
					info.toValues(entity, !generated));
			if (generated) {
				info.setGeneratedId(entity, rowId);
			}
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	private void updateById(Object entity, String[] updateColumnNames) throws DbException {
		TableInfo info = TableInfo.get(entity.getClass());
		Object id = info.idValue(entity);
		if (!tableExists(info)) {
			return;
		}
		List<Object> args = new ArrayList<Object>();
		StringBuilder sql = setClause(info, entity, updateColumnNames, args);
		sql.append(" WHERE ").append(info.idField.getName()).append(" = ?");
		args.add(id);
		exec(sql.toString(), args);
	}

	private StringBuilder setClause(TableInfo info, Object entity, String[] updateColumnNames,
			List<Object> args) throws DbException {
		List<Field> fields = new ArrayList<Field>();
		if (updateColumnNames == null || updateColumnNames.length == 0) {
			fields.addAll(info.columns);
		} else {
			for (String name : updateColumnNames) {
				fields.add(info.column(name));
			}
		}
		android.content.ContentValues values = new android.content.ContentValues();
		for (Field field : fields) {
			info.put(values, field, entity);
		}
		StringBuilder sql = new StringBuilder("UPDATE ").append(quote(info.tableName)).append(" SET ");
		boolean first = true;
		for (Field field : fields) {
			if (!first) {
				sql.append(", ");
			}
			first = false;
			sql.append(field.getName()).append(" = ?");
			args.add(values.get(field.getName()));
		}
		return sql;
	}

	private static void appendWhere(StringBuilder sql, WhereBuilder whereBuilder, List<Object> args) {
		if (whereBuilder != null) {
			String where = whereBuilder.toSql(args);
			if (where.length() > 0) {
				sql.append(" WHERE ").append(where);
			}
		}
	}

	private boolean tableExists(TableInfo info) throws DbException {
		List<Object> args = new ArrayList<Object>();
		args.add(info.tableName);
		Cursor cursor = query("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
				args);
		try {
			return cursor.moveToFirst() && cursor.getInt(0) > 0;
		} finally {
			cursor.close();
		}
	}

	private void exec(String sql, List<Object> args) throws DbException {
		try {
			database.execSQL(sql, args.toArray());
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	/**
	 * Runs a query with its values bound by type (numbers as numbers, text as text, null as
	 * NULL), not as strings.
	 */
	private Cursor query(String sql, final List<Object> args) throws DbException {
		try {
			return database.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
				@Override
				public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver,
						String editTable, SQLiteQuery query) {
					for (int i = 0; i < args.size(); i++) {
						DatabaseUtils.bindObjectToProgram(query, i + 1, args.get(i));
					}
					return new SQLiteCursor(driver, editTable, query);
				}
			}, sql, null, null);
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	private void begin() {
		if (allowTransaction) {
			database.beginTransaction();
		}
	}

	private void commit() {
		if (allowTransaction) {
			database.setTransactionSuccessful();
		}
	}

	private void end() {
		if (allowTransaction) {
			database.endTransaction();
		}
	}

	private static String quote(String tableName) {
		return "\"" + tableName + "\"";
	}
}
