/*
 * A read-only reply holding a success flag, a user's signature text and three credit values, all
 * shown beside the signature and all kept as strings.
 */
package cn.teldebex.xiaoxin.album.model;

/**
 * A user's signature (status) with the credits shown beside it.
 */
public class SignatureModel {

	private boolean success;
	private String status;
	private String creditGet;
	private String creditLast;
	private String creditLevel;

	public boolean isSuccess() {
		return success;
	}

	public String getStatus() {
		return status;
	}

	public String getCreditGet() {
		return creditGet;
	}

	public String getCreditLast() {
		return creditLast;
	}

	public String getCreditLevel() {
		return creditLevel;
	}
}
