// Replacement for xUtils' WhereBuilder (xUtils is not served on Maven Central): builds a WHERE clause whose values are bound as parameters.
package com.lidroid.xutils.db.sqlite;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Conditions are joined with AND in the order they are added. A null value with "=" or "is"
 * becomes IS NULL, and with "!=", "<>" or "is not" IS NOT NULL; "in" and "not in" take an
 * array or an Iterable. expr appends its text as it is. An empty builder matches every row.
 */
public class WhereBuilder {

	private final StringBuilder sql = new StringBuilder();
	private final List<Object> args = new ArrayList<Object>();

	private WhereBuilder() {
	}

	public static WhereBuilder b() {
		return new WhereBuilder();
	}

	public static WhereBuilder b(String columnName, String op, Object value) {
		return new WhereBuilder().and(columnName, op, value);
	}

	public WhereBuilder and(String columnName, String op, Object value) {
		if (sql.length() > 0) {
			sql.append(" AND ");
		}
		String operator = op.trim().toUpperCase();
		sql.append(columnName);
		if (value == null) {
			if ("=".equals(operator) || "IS".equals(operator)) {
				sql.append(" IS NULL");
			} else if ("!=".equals(operator) || "<>".equals(operator)
					|| "IS NOT".equals(operator)) {
				sql.append(" IS NOT NULL");
			} else {
				sql.append(' ').append(operator).append(" NULL");
			}
		} else if ("IN".equals(operator) || "NOT IN".equals(operator)) {
			List<Object> items = new ArrayList<Object>();
			if (value instanceof Iterable) {
				for (Object item : (Iterable<?>) value) {
					items.add(item);
				}
			} else if (value.getClass().isArray()) {
				for (int i = 0; i < Array.getLength(value); i++) {
					items.add(Array.get(value, i));
				}
			} else {
				items.add(value);
			}
			sql.append(' ').append(operator).append(" (");
			for (int i = 0; i < items.size(); i++) {
				sql.append(i == 0 ? "?" : ",?");
				args.add(toBindValue(items.get(i)));
			}
			sql.append(')');
		} else {
			sql.append(' ').append(operator).append(" ?");
			args.add(toBindValue(value));
		}
		return this;
	}

	public WhereBuilder expr(String expr) {
		sql.append(' ').append(expr);
		return this;
	}

	/**
	 * Returns the clause without the WHERE keyword (empty for an empty builder) and adds its
	 * values to bindArgs.
	 */
	public String toSql(List<Object> bindArgs) {
		bindArgs.addAll(args);
		return sql.toString().trim();
	}

	/**
	 * Dates are stored as milliseconds and booleans as 1 or 0, so values are compared the same
	 * way.
	 */
	static Object toBindValue(Object value) {
		if (value instanceof Date) {
			return ((Date) value).getTime();
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? 1L : 0L;
		}
		return value;
	}
}
