// Replacement for xUtils' Selector (xUtils is not served on Maven Central): a SELECT over one entity's table with where, order and limit.
package com.lidroid.xutils.db.sqlite;

import java.util.List;

public class Selector {

	private final Class<?> entityType;
	private WhereBuilder whereBuilder;
	private String orderColumn;
	private boolean desc;
	private int limit = -1;

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	public Selector where(WhereBuilder whereBuilder) {
		this.whereBuilder = whereBuilder;
		return this;
	}

	public Selector orderBy(String columnName, boolean desc) {
		this.orderColumn = columnName;
		this.desc = desc;
		return this;
	}

	public Selector limit(int limit) {
		this.limit = limit;
		return this;
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	/**
	 * The SELECT statement for tableName; the where values are added to bindArgs.
	 */
	public String toSql(String tableName, List<Object> bindArgs) {
		StringBuilder sql = new StringBuilder("SELECT * FROM \"").append(tableName).append('"');
		if (whereBuilder != null) {
			String where = whereBuilder.toSql(bindArgs);
			if (where.length() > 0) {
				sql.append(" WHERE ").append(where);
			}
		}
		if (orderColumn != null) {
			sql.append(" ORDER BY ").append(orderColumn).append(desc ? " DESC" : " ASC");
		}
		if (limit >= 0) {
			sql.append(" LIMIT ").append(limit);
		}
		return sql.toString();
	}
}
