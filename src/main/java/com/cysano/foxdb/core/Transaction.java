package com.cysano.foxdb.core;

import android.database.sqlite.SQLiteDatabase;

/**
 * A database transaction begun by {@link Session#beginTransaction()}. Until it is committed its
 * writes are not kept.
 */
public class Transaction {
	private final SQLiteDatabase db;

	Transaction(SQLiteDatabase db) {
		this.db = db;
		db.beginTransaction();
	}

	/**
	 * Keeps every write made since the transaction began.
	 */
	public void commit() {
		db.setTransactionSuccessful();
		db.endTransaction();
	}
}
