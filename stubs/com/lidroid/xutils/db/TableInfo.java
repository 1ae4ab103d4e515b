// Part of the replacement for xUtils' DbUtils (xUtils is not served on Maven Central): how one entity class maps to its table.
package com.lidroid.xutils.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NotNull;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The table is named by @Table, or else by the class name with dots turned into underscores.
 * Every non-static field of a storable type (String, primitives and their boxes, Date, byte[])
 * is a column named after the field, from the class and its superclasses, unless it is
 * @Transient. The key is the @Id field, or else a field called "id" or "_id"; an int or long
 * key is numbered by SQLite. Dates are stored as milliseconds, booleans as 1 or 0.
 */
final class TableInfo {

	private static final Map<Class<?>, TableInfo> CACHE = new HashMap<Class<?>, TableInfo>();

	final Class<?> type;
	final String tableName;
	final Field idField;
	final boolean autoId;
	final List<Field> columns = new ArrayList<Field>();

	static synchronized TableInfo get(Class<?> type) {
		TableInfo info = CACHE.get(type);
		if (info == null) {
			info = new TableInfo(type);
			CACHE.put(type, info);
		}
		return info;
	}

	private TableInfo(Class<?> type) {
		this.type = type;
		Table table = type.getAnnotation(Table.class);
		// An empty name given to @Table is used as it is in this stub, while xUtils falls back to
		// the class name with dots turned into underscores when the name is empty.
		tableName = table != null ? table.name() : type.getName().replace('.', '_');
		Field annotatedId = null;
		Field namedId = null;
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				// Fields whose type sqlType does not know are skipped, and here that includes char
				// and Character, while xUtils stores char fields as columns.
				if (Modifier.isStatic(field.getModifiers()) || field.isAnnotationPresent(Transient.class)
						|| sqlType(field.getType()) == null) {
					continue;
				}
				field.setAccessible(true);
				if (field.isAnnotationPresent(Id.class)) {
					if (annotatedId == null) {
						annotatedId = field;
					}
				} else if (namedId == null
						&& ("id".equals(field.getName()) || "_id".equals(field.getName()))) {
					namedId = field;
				}
				columns.add(field);
			}
		}
		idField = annotatedId != null ? annotatedId : namedId;
		if (idField != null) {
			columns.remove(idField);
		}
		Class<?> idType = idField == null ? null : idField.getType();
		autoId = idType == int.class || idType == Integer.class || idType == long.class
				|| idType == Long.class;
	}

	String createTableSql() {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(tableName)
				.append("\" (");
		boolean first = true;
		if (idField != null) {
			sql.append('"').append(idField.getName()).append("\" ");
			sql.append(autoId ? "INTEGER PRIMARY KEY AUTOINCREMENT" : sqlType(idField.getType())
					+ " PRIMARY KEY");
			first = false;
		}
		for (Field field : columns) {
			if (!first) {
				sql.append(", ");
			}
			first = false;
			sql.append('"').append(field.getName()).append("\" ").append(sqlType(field.getType()));
			if (field.isAnnotationPresent(NotNull.class)) {
				sql.append(" NOT NULL");
			}
		}
		return sql.append(')').toString();
	}

	Field column(String name) throws DbException {
		if (idField != null && idField.getName().equalsIgnoreCase(name)) {
			return idField;
		}
		for (Field field : columns) {
			if (field.getName().equalsIgnoreCase(name)) {
				return field;
			}
		}
		throw new DbException("No column " + name + " in " + tableName);
	}

	/**
	 * True when the key is numbered by SQLite and the entity has no number yet.
	 */
	boolean needsGeneratedId(Object entity) throws DbException {
		if (!autoId) {
			return false;
		}
		Object id = get(idField, entity);
		return id == null || ((Number) id).longValue() == 0L;
	}

	void setGeneratedId(Object entity, long rowId) throws DbException {
		try {
			Class<?> t = idField.getType();
			if (t == int.class || t == Integer.class) {
				idField.set(entity, (int) rowId);
			} else {
				idField.set(entity, rowId);
			}
		} catch (IllegalAccessException e) {
			throw new DbException(e);
		}
	}

	Object idValue(Object entity) throws DbException {
		if (idField == null) {
			throw new DbException(tableName + " has no id column");
		}
		return get(idField, entity);
	}

	ContentValues toValues(Object entity, boolean withId) throws DbException {
		ContentValues values = new ContentValues();
		if (withId && idField != null) {
			put(values, idField, entity);
		}
		for (Field field : columns) {
			put(values, field, entity);
		}
		return values;
	}

	void put(ContentValues values, Field field, Object entity) throws DbException {
		// The column is always named after the field in this stub, while xUtils' @Column can give
		// the column another name.
		String name = field.getName();
		Object value = get(field, entity);
		if (value == null) {
			values.putNull(name);
		} else if (value instanceof String) {
			values.put(name, (String) value);
		} else if (value instanceof Boolean) {
			values.put(name, ((Boolean) value) ? 1 : 0);
		} else if (value instanceof Date) {
			values.put(name, ((Date) value).getTime());
		} else if (value instanceof Float || value instanceof Double) {
			values.put(name, ((Number) value).doubleValue());
		} else if (value instanceof Number) {
			values.put(name, ((Number) value).longValue());
		} else if (value instanceof byte[]) {
			values.put(name, (byte[]) value);
		}
	}

	Object read(Cursor cursor) throws DbException {
		try {
			java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			Object entity = constructor.newInstance();
			if (idField != null) {
				readField(cursor, idField, entity);
			}
			for (Field field : columns) {
				readField(cursor, field, entity);
			}
			return entity;
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	private void readField(Cursor cursor, Field field, Object entity) throws IllegalAccessException {
		int index = cursor.getColumnIndex(field.getName());
		if (index < 0) {
			return;
		}
		Class<?> t = field.getType();
		boolean isNull = cursor.isNull(index);
		if (isNull && !t.isPrimitive()) {
			field.set(entity, null);
		} else if (t == String.class) {
			field.set(entity, cursor.getString(index));
		} else if (t == boolean.class || t == Boolean.class) {
			field.set(entity, cursor.getInt(index) == 1);
		} else if (t == int.class || t == Integer.class) {
			field.set(entity, cursor.getInt(index));
		} else if (t == long.class || t == Long.class) {
			field.set(entity, cursor.getLong(index));
		} else if (t == short.class || t == Short.class) {
			field.set(entity, cursor.getShort(index));
		} else if (t == byte.class || t == Byte.class) {
			field.set(entity, (byte) cursor.getInt(index));
		} else if (t == float.class || t == Float.class) {
			field.set(entity, cursor.getFloat(index));
		} else if (t == double.class || t == Double.class) {
			field.set(entity, cursor.getDouble(index));
		} else if (t == Date.class) {
			field.set(entity, new Date(cursor.getLong(index)));
		} else if (t == java.sql.Date.class) {
			field.set(entity, new java.sql.Date(cursor.getLong(index)));
		} else if (t == byte[].class) {
			field.set(entity, cursor.getBlob(index));
		}
	}

	private static Object get(Field field, Object entity) throws DbException {
		try {
			return field.get(entity);
		} catch (IllegalAccessException e) {
			throw new DbException(e);
		}
	}

	private static String sqlType(Class<?> t) {
		if (t == String.class) {
			return "TEXT";
		}
		if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
			return "REAL";
		}
		if (t == byte[].class) {
			return "BLOB";
		}
		if (t == boolean.class || t == Boolean.class || t == int.class || t == Integer.class
				|| t == long.class || t == Long.class || t == short.class || t == Short.class
				|| t == byte.class || t == Byte.class || t == Date.class || t == java.sql.Date.class) {
			return "INTEGER";
		}
		return null;
	}
}
