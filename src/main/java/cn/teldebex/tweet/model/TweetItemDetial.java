/*
 * Plain bean for one tweet item's details. The two content getters convert the stored raw text
 * into HTML-ready strings on every read, so the fields keep the text exactly as it was set.
 */
package cn.teldebex.tweet.model;

import android.text.TextUtils;

public class TweetItemDetial {

	private String content;
	private String shareContent;
	private int likeCount;
	private int commentCount;
	private String likeUser;
	/**
	 * Boxed Boolean, so it stays null until set, and unboxing it in a condition would throw
	 * NullPointerException.
	 */
	private Boolean success;
	private boolean love;

	public String getLikeUser() {
		return likeUser;
	}

	public void setLikeUser(String likeUser) {
		this.likeUser = likeUser;
	}

	/**
	 * Turns both "</br>" and newlines into "<br/>", e.g. "a\nb" becomes "a<br/>b"; null or empty
	 * content gives "" rather than null.
	 */
	public String getContent() {
		String htmlWords = "";
		if (!TextUtils.isEmpty(this.content)) {
			htmlWords = this.content.replaceAll("</br>", "<br/>").replaceAll(
					"\n", "<br/>");
		}
		return htmlWords;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public Boolean getSuccess() {
		return success;
	}

	public void setSuccess(Boolean success) {
		this.success = success;
	}

	/**
	 * Works like getContent, but spaces also become &nbsp; so runs of spaces survive HTML
	 * rendering.
	 */
	public String getShareContent() {
		// Spaces are replaced last; the "<br/>" tags inserted before contain no space, so they are
		// not altered. Example: "a  b\nc" becomes "a&nbsp;&nbsp;b<br/>c".
		String htmlWords = "";
		if (!TextUtils.isEmpty(this.shareContent)) {
			htmlWords = this.shareContent.replaceAll("</br>", "<br/>")
					.replaceAll("\n", "<br/>").replaceAll(" ", "&nbsp;");
		}
		return htmlWords;
	}

	public void setShareContent(String shareContent) {
		this.shareContent = shareContent;
	}

	public boolean isLove() {
		return love;
	}

	public void setLove(boolean love) {
		this.love = love;
	}

}
