/*
 * Plain data holder for a profile response: each field is private with a matching getter and
 * setter, and no method does more than read or write its field. Most values, including counts and
 * credit figures, are kept as strings, so callers parse them when they need numbers.
 * FindProfileTask gets an instance from ProfileBuilder. No validation or defaults are applied
 * beyond Java's null and false.
 */
package cn.teldebex.xiaoxin.album.model;

import java.util.List;

public class ProfileModle {
	/**
	 * Kept as text rather than a boolean, so callers compare its value as a string.
	 */
	private String success;
	private String message;
	private String id;
	private String name;
	private String role;
	private String status;
	private String deptNames;
	/**
	 * Counts are strings too; parse them before doing arithmetic.
	 */
	private String essayCount;
	private String viewCount;

	private String classNames;
	/**
	 * Stores the caller's list reference as given; null until setDecoration runs.
	 */
	private List<ProfileHonourModle> decoration;

	/**
	 * Both error flags default to false and are read through get-prefixed getters, not is-prefixed
	 * ones.
	 */
	private boolean feedError;
	private String feed;

	private boolean decorationError;
	private String friendStatus;

	private String creditGet;
	private String creditLevel;
	private String creditLast;

	public String getDeptNames() {
		return deptNames;
	}

	public void setDeptNames(String deptNames) {
		this.deptNames = deptNames;
	}

	public String getSuccess() {
		return success;
	}

	public void setSuccess(String success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getEssayCount() {
		return essayCount;
	}

	public void setEssayCount(String essayCount) {
		this.essayCount = essayCount;
	}

	public String getViewCount() {
		return viewCount;
	}

	public void setViewCount(String viewCount) {
		this.viewCount = viewCount;
	}

	public String getClassNames() {
		return classNames;
	}

	public void setClassNames(String classNames) {
		this.classNames = classNames;
	}

	public List<ProfileHonourModle> getDecoration() {
		return decoration;
	}

	public void setDecoration(List<ProfileHonourModle> decoration) {
		this.decoration = decoration;
	}

	public String getFeed() {
		return feed;
	}

	public void setFeed(String feed) {
		this.feed = feed;
	}

	public boolean getFeedError() {
		return feedError;
	}

	public void setFeedError(boolean feedError) {
		this.feedError = feedError;
	}

	public boolean getDecorationError() {
		return decorationError;
	}

	public void setDecorationError(boolean decorationError) {
		this.decorationError = decorationError;
	}

	public String getFriendStatus() {
		return friendStatus;
	}

	public void setFriendStatus(String friendStatus) {
		this.friendStatus = friendStatus;
	}

	public String getCreditGet() {
		return creditGet;
	}

	/**
	 * The three credit setters take lower-case parameter names but assign the camel-case fields.
	 */
	public void setCreditGet(String creditget) {
		this.creditGet = creditget;
	}

	public String getCreditLevel() {
		return creditLevel;
	}

	public void setCreditLevel(String creditlevel) {
		this.creditLevel = creditlevel;
	}

	public String getCreditLast() {
		return creditLast;
	}

	public void setCreditLast(String creditlast) {
		this.creditLast = creditlast;
	}

}
