package com.cysano.foxdb.engine;

import java.util.List;

/**
 * One page of results: the page size and the 1-based page number go in, the rows of that page
 * come back in the content.
 */
public class Pager<T> {
	private int recordsNumber;
	private int currentPage;
	private List<T> content;
	private Object tag;

	/**
	 * @param recordsNumber
	 *            rows per page
	 * @param currentPage
	 *            the page wanted, counted from 1
	 */
	public Pager(int recordsNumber, int currentPage) {
		this.recordsNumber = recordsNumber;
		this.currentPage = currentPage;
	}

	public int getRecordsNumber() {
		return recordsNumber;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public List<T> getContent() {
		return content;
	}

	public void setContent(List<T> content) {
		this.content = content;
	}

	/**
	 * The row that the page starts from; nothing in the app hangs one on a pager, so it is null.
	 */
	public Object getTag() {
		return tag;
	}
}
