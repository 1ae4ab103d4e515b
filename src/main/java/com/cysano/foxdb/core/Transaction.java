package com.cysano.foxdb.core;

import android.database.sqlite.SQLiteDatabase;

/**
 * A database transaction begun by {@link Session#beginTransaction()}. Until it is committed its
 * writes are not kept.
 */
public class Transaction {
	private final SQLiteDatabase db;
	private boolean ended;

	Transaction(SQLiteDatabase db) {
		this.db = db;
		db.beginTransaction();
	}

	/**
	 * Keeps every write made since the transaction began.
	 */
	public void commit() {
		db.setTransactionSuccessful();
		ended = true;
		db.endTransaction();
	}

	/**
	 * Discards every write made since the transaction began. Does nothing once the transaction
	 * has been committed or rolled back.
	 */
	public void rollback() {
		if (ended) {
			return;
		}
		ended = true;
		db.endTransaction();
	}
}
