package com.cysano.foxdb.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cysano.foxdb.annotation.Column;
import com.cysano.foxdb.annotation.GeneratedType;
import com.cysano.foxdb.annotation.GeneratedValue;
import com.cysano.foxdb.annotation.Id;
import com.cysano.foxdb.annotation.ManyToOne;
import com.cysano.foxdb.annotation.Table;
import com.cysano.foxdb.engine.Pager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stores and reads annotated entities ({@link Table}, {@link Id}, {@link Column},
 * {@link ManyToOne}) in an SQLite database of the app. A table is created the first time its
 * class is used. Column names are the field names; a {@link ManyToOne} field is stored as
 * "&lt;field&gt;_id". Where clauses are given with "?" and their values are bound.
 */
public class Session {
	private final SQLiteDatabase db;
	private final Map<Class<?>, Mapping> mappings = new HashMap<Class<?>, Mapping>();

	/**
	 * Opens (or creates) the database file dbName of the app.
	 */
	public Session(Context context, String dbName) {
		db = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
	}

	public Transaction beginTransaction() {
		return new Transaction(db);
	}

	/**
	 * Inserts the entity as a new row. A {@link GeneratedValue} id that is still null is set to
	 * a new UUID first. Fails (SQLException) on a duplicate id or a missing non-nullable value.
	 */
	public void save(Object entity) {
		Mapping m = mappingOf(entity.getClass());
		if (m.uuid && m.get(m.id, entity) == null) {
			m.set(m.id, entity, UUID.randomUUID().toString());
		}
		db.insertOrThrow(m.table, null, m.values(entity));
	}

	/**
	 * Writes every stored field of the entity into the row with its id.
	 */
	public void update(Object entity) {
		Mapping m = mappingOf(entity.getClass());
		db.update(m.table, m.values(entity), m.id.getName() + " = ?",
				new String[] { toArg(m.get(m.id, entity)) });
	}

	/**
	 * The entity with this id, or null.
	 */
	public <T> T get(Object id, Class<T> clazz) {
		List<T> rows = select(clazz, mappingOf(clazz).id.getName() + " = ?",
				new Object[] { id }, null, null);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public <T> List<T> list(Class<T> clazz) {
		return select(clazz, null, null, null, null);
	}

	/**
	 * Rows matching where (SQL with "?" for each value of args).
	 */
	public <T> List<T> list(String where, Object[] args, Class<T> clazz) {
		return select(clazz, where, args, null, null);
	}

	/**
	 * Fills the pager's content with its page of the rows matching where, sorted by orderBy
	 * (field name to "asc" or "desc", in the map's order).
	 */
	public <T> void query(Pager<T> pager, String where, Object[] args,
			LinkedHashMap<String, String> orderBy, Class<T> clazz) {
		Mapping m = mappingOf(clazz);
		String order = null;
		if (orderBy != null && !orderBy.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> entry : orderBy.entrySet()) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(m.column(entry.getKey()).getName());
				sb.append("desc".equalsIgnoreCase(entry.getValue()) ? " DESC" : " ASC");
			}
			order = sb.toString();
		}
		int offset = (pager.getCurrentPage() - 1) * pager.getRecordsNumber();
		pager.setContent(select(clazz, where, args, order,
				offset + "," + pager.getRecordsNumber()));
	}

	/**
	 * Reads the entity that the {@link ManyToOne} field fieldName of the stored entity points
	 * to, or null when it points nowhere.
	 */
	public <T> T findObjectFrom(Object entity, String fieldName, Class<T> clazz) {
		Mapping m = mappingOf(entity.getClass());
		Field ref = m.column(fieldName);
		Cursor cursor = db.query(m.table, new String[] { Mapping.columnName(ref) },
				m.id.getName() + " = ?", new String[] { toArg(m.get(m.id, entity)) },
				null, null, null);
		String refId = null;
		try {
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				refId = cursor.getString(0);
			}
		} finally {
			cursor.close();
		}
		return refId == null ? null : get(refId, clazz);
	}

	private <T> List<T> select(Class<T> clazz, String where, Object[] args,
			String orderBy, String limit) {
		Mapping m = mappingOf(clazz);
		String[] selectionArgs = null;
		if (args != null) {
			selectionArgs = new String[args.length];
			for (int i = 0; i < args.length; i++) {
				selectionArgs[i] = toArg(args[i]);
			}
		}
		Cursor cursor = db.query(m.table, null, where, selectionArgs, null, null,
				orderBy, limit);
		List<T> rows = new ArrayList<T>();
		try {
			while (cursor.moveToNext()) {
				rows.add(clazz.cast(m.read(cursor)));
			}
		} finally {
			cursor.close();
		}
		return rows;
	}

	/**
	 * The mapping of the class, creating its table on first use.
	 */
	private Mapping mappingOf(Class<?> clazz) {
		Mapping m = mappings.get(clazz);
		if (m == null) {
			m = new Mapping(clazz);
			db.execSQL(m.createSql());
			mappings.put(clazz, m);
		}
		return m;
	}

	/**
	 * A value as it is stored, in the string form that query arguments are bound with.
	 */
	private static String toArg(Object value) {
		Object stored = Mapping.toStored(value);
		return stored == null ? null : String.valueOf(stored);
	}

	/**
	 * Table name and stored fields of one entity class.
	 */
	private static class Mapping {
		final Class<?> type;
		final String table;
		Field id;
		boolean uuid;
		final List<Field> fields = new ArrayList<Field>();

		Mapping(Class<?> type) {
			this.type = type;
			Table t = type.getAnnotation(Table.class);
			if (t == null) {
				throw new IllegalArgumentException(type.getName() + " has no @Table");
			}
			table = t.name();
			for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (f.isAnnotationPresent(Id.class)) {
						id = f;
						GeneratedValue g = f.getAnnotation(GeneratedValue.class);
						uuid = g != null && g.strategy() == GeneratedType.UUID;
					} else if (!f.isAnnotationPresent(Column.class)
							&& !f.isAnnotationPresent(ManyToOne.class)) {
						continue;
					}
					f.setAccessible(true);
					fields.add(f);
				}
			}
			if (id == null) {
				throw new IllegalArgumentException(type.getName() + " has no @Id");
			}
		}

		String createSql() {
			StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
			sb.append(table).append(" (");
			for (int i = 0; i < fields.size(); i++) {
				Field f = fields.get(i);
				if (i > 0) {
					sb.append(", ");
				}
				sb.append(columnName(f)).append(' ').append(sqlType(storedType(f)));
				if (f == id) {
					sb.append(" PRIMARY KEY");
				}
				Column column = f.getAnnotation(Column.class);
				if (column != null && !column.nullable()) {
					sb.append(" NOT NULL");
				}
			}
			return sb.append(')').toString();
		}

		/**
		 * The stored field of this name.
		 */
		Field column(String fieldName) {
			for (Field f : fields) {
				if (f.getName().equals(fieldName)) {
					return f;
				}
			}
			throw new IllegalArgumentException(type.getName() + " stores no field " + fieldName);
		}

		ContentValues values(Object entity) {
			ContentValues values = new ContentValues();
			for (Field f : fields) {
				Object value = get(f, entity);
				if (value != null && f.isAnnotationPresent(ManyToOne.class)) {
					value = get(idField(f.getType()), value);
				}
				value = toStored(value);
				String name = columnName(f);
				if (value == null) {
					values.putNull(name);
				} else if (value instanceof Long) {
					values.put(name, (Long) value);
				} else if (value instanceof Double) {
					values.put(name, (Double) value);
				} else {
					values.put(name, (String) value);
				}
			}
			return values;
		}

		/**
		 * A new entity from the current row. {@link ManyToOne} fields are left null.
		 */
		Object read(Cursor cursor) {
			Object entity;
			try {
				Constructor<?> constructor = type.getDeclaredConstructor();
				constructor.setAccessible(true);
				entity = constructor.newInstance();
			} catch (Exception e) {
				throw new IllegalStateException("cannot create " + type.getName(), e);
			}
			for (Field f : fields) {
				if (f.isAnnotationPresent(ManyToOne.class)) {
					continue;
				}
				int index = cursor.getColumnIndex(f.getName());
				if (index < 0 || cursor.isNull(index)) {
					continue;
				}
				Class<?> t = f.getType();
				Object value;
				if (t == String.class) {
					value = cursor.getString(index);
				} else if (t == int.class || t == Integer.class) {
					value = cursor.getInt(index);
				} else if (t == long.class || t == Long.class) {
					value = cursor.getLong(index);
				} else if (t == boolean.class || t == Boolean.class) {
					value = cursor.getInt(index) != 0;
				} else if (t == float.class || t == Float.class) {
					value = cursor.getFloat(index);
				} else if (t == double.class || t == Double.class) {
					value = cursor.getDouble(index);
				} else if (t == Date.class) {
					value = new Date(cursor.getLong(index));
				} else {
					value = enumValue(t, cursor.getString(index));
				}
				set(f, entity, value);
			}
			return entity;
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		private static Object enumValue(Class<?> t, String name) {
			return Enum.valueOf((Class<? extends Enum>) t, name);
		}

		Object get(Field f, Object entity) {
			try {
				return f.get(entity);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}

		void set(Field f, Object entity, Object value) {
			try {
				f.set(entity, value);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}

		static String columnName(Field f) {
			return f.isAnnotationPresent(ManyToOne.class) ? f.getName() + "_id" : f.getName();
		}

		/**
		 * The Java type whose values fill the field's column: for a reference, its id's type.
		 */
		static Class<?> storedType(Field f) {
			return f.isAnnotationPresent(ManyToOne.class) ? idField(f.getType()).getType()
					: f.getType();
		}

		static Field idField(Class<?> type) {
			for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (f.isAnnotationPresent(Id.class)) {
						f.setAccessible(true);
						return f;
					}
				}
			}
			throw new IllegalArgumentException(type.getName() + " has no @Id");
		}

		static String sqlType(Class<?> t) {
			if (t == String.class || t.isEnum()) {
				return "TEXT";
			} else if (t == float.class || t == Float.class || t == double.class
					|| t == Double.class) {
				return "REAL";
			} else if (t == int.class || t == Integer.class || t == long.class
					|| t == Long.class || t == boolean.class || t == Boolean.class
					|| t == Date.class) {
				return "INTEGER";
			}
			throw new IllegalArgumentException("foxdb cannot store " + t.getName());
		}

		/**
		 * A field value as stored: Long for whole numbers, flags and dates (milliseconds), Double
		 * for decimals, String for text and enums.
		 */
		static Object toStored(Object value) {
			if (value == null || value instanceof String) {
				return value;
			} else if (value instanceof Integer || value instanceof Long) {
				return ((Number) value).longValue();
			} else if (value instanceof Float || value instanceof Double) {
				return ((Number) value).doubleValue();
			} else if (value instanceof Boolean) {
				return ((Boolean) value) ? 1L : 0L;
			} else if (value instanceof Date) {
				return ((Date) value).getTime();
			} else if (value instanceof Enum) {
				return ((Enum<?>) value).name();
			}
			return String.valueOf(value);
		}
	}
}
