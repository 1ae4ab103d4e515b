/*
 * Plain holder for a set of new-message indicators. Most fields are booleans that only say whether
 * something new exists, a few ints carry counts, and the rest are ids, a list of user ids and a
 * total count. The class has no logic beyond getters and setters, so each value stays as set, or
 * at its default of false, 0 or null.
 */
package cn.teldebex.chat.core.entity;

import java.util.List;

/**
 * 消息数.
 */
public class MessageCount {
	/**
	 * Each flag is true only once it has been set, so a fresh object reports nothing new.
	 */
	private boolean classReview;
	private boolean newComment;
	private boolean newAtMe;
	/**
	 * Unlike the fields around them, group notice, album and file are ints, so they carry counts
	 * rather than a yes or no.
	 */
	private int newGroupNotice;
	private boolean newLike;
	private int newGroupAlbum;
	private boolean newReply;
	private int newGroupFile;
	private boolean newShare;
	private boolean newInfomation;
	private boolean newParentChannel;
	private boolean newTeacherChannel;
	private boolean newClassFile;
	private boolean newClassAlbum;
    private boolean newMicro;
	/**
	 * pmid and feedid are longs that start at 0 until set, and the class gives 0 no special
	 * meaning.
	 */
	private long pmid;
	
	private long feedid;
	
	/**
	 * The explicit zero matches the int default, and both counts stay 0 until a setter runs.
	 */
	private int tweetCount = 0;
	private int chatMessageCount = 0;
	
	/**
	 * These two flags are read through getHasNewHomeWork and getHasNewNotice, which use the get
	 * prefix rather than is.
	 */
	private boolean hasNewHomeWork = false;
	private boolean hasNewNotice = false;
	private boolean newExam;//测试新消息
	/**
	 * This count sits beside the newComment flag, but the two are set separately and nothing keeps
	 * them in step.
	 */
	private int newCommentCount = 0;//评论新消息
	
	private boolean newApply;//申请新消息
	/**
	 * This list is null until setUserIds runs, and the getter hands back the stored reference, so
	 * changes made to that list show in this object.
	 */
	private List<Long> userIds;
	/**
	 * This total is set only through setCount; nothing here sums the other fields into it.
	 */
	private int count;
    public boolean isClassReview() {
        return classReview;
    }

    public void setClassReview(boolean classReview) {
        this.classReview = classReview;
    }

    public boolean isNewComment() {
		return newComment;
	}

	public void setNewComment(boolean newComment) {
		this.newComment = newComment;
	}

	public boolean isNewLike() {
		return newLike;
	}

	public void setNewLike(boolean newLike) {
		this.newLike = newLike;
	}

	public boolean isNewAtMe() {
		return newAtMe;
	}

	public void setNewAtMe(boolean newAtMe) {
		this.newAtMe = newAtMe;
	}

	public int getNewGroupNotice() {
		return newGroupNotice;
	}

	public void setNewGroupNotice(int newGroupNotice) {
		this.newGroupNotice = newGroupNotice;
	}

	public int getNewGroupAlbum() {
		return newGroupAlbum;
	}

	public void setNewGroupAlbum(int newGroupAlbum) {
		this.newGroupAlbum = newGroupAlbum;
	}

	public boolean isNewReply() {
		return newReply;
	}

	public void setNewReply(boolean newReply) {
		this.newReply = newReply;
	}

	public int getNewGroupFile() {
		return newGroupFile;
	}

	public void setNewGroupFile(int newGroupFile) {
		this.newGroupFile = newGroupFile;
	}

	public boolean isNewShare() {
		return newShare;
	}

	public void setNewShare(boolean newShare) {
		this.newShare = newShare;
	}

	public boolean isNewInfomation() {
		return newInfomation;
	}

	public void setNewInfomation(boolean newInfomation) {
		this.newInfomation = newInfomation;
	}

	public boolean isNewParentChannel() {
		return newParentChannel;
	}

	public void setNewParentChannel(boolean newParentChannel) {
		this.newParentChannel = newParentChannel;
	}

	public boolean isNewTeacherChannel() {
		return newTeacherChannel;
	}

	public void setNewTeacherChannel(boolean newTeacherChannel) {
		this.newTeacherChannel = newTeacherChannel;
	}

	public boolean isNewClassFile() {
		return newClassFile;
	}

	public void setNewClassFile(boolean newClassFile) {
		this.newClassFile = newClassFile;
	}

	public boolean isNewClassAlbum() {
		return newClassAlbum;
	}

	public void setNewClassAlbum(boolean newClassAlbum) {
		this.newClassAlbum = newClassAlbum;
	}

	public long getPmid() {
		return pmid;
	}

	public void setPmid(long pmid) {
		this.pmid = pmid;
	}

	/**
	 * Counts are never clamped, so a negative value passed in is returned as is.
	 */
	public int getTweetCount() {
		return tweetCount;
	}

	public void setTweetCount(int tweetCount) {
		this.tweetCount = tweetCount;
	}

	public int getChatMessageCount() {
		return chatMessageCount;
	}

	public void setChatMessageCount(int chatMessageCount) {
		this.chatMessageCount = chatMessageCount;
	}

	/**
     * @return the hasNewHomeWork
     */
    public boolean getHasNewHomeWork() {
        return hasNewHomeWork;
    }

    /**
     * @return the hasNewNotice
     */
    public boolean getHasNewNotice() {
        return hasNewNotice;
    }

    /**
     * @param hasNewHomeWork the hasNewHomeWork to set
     */
    public void setHasNewHomeWork(boolean hasNewHomeWork) {
        this.hasNewHomeWork = hasNewHomeWork;
    }

    /**
     * @param hasNewNotice the hasNewNotice to set
     */
    public void setHasNewNotice(boolean hasNewNotice) {
        this.hasNewNotice = hasNewNotice;
    }

    /**
     * @return the newCommentCount
     */
    public int getNewCommentCount() {
        return newCommentCount;
    }

    /**
     * @param newCommentCount the newCommentCount to set
     */
    public void setNewCommentCount(int newCommentCount) {
        this.newCommentCount = newCommentCount;
    }

    /**
     * @return the feedid
     */
    public long getFeedid() {
        return feedid;
    }

    /**
     * @param feedid the feedid to set
     */
    public void setFeedid(long feedid) {
        this.feedid = feedid;
    }

	public boolean isNewMicro() {
		return newMicro;
	}

	public void setNewMicro(boolean newMicro) {
		this.newMicro = newMicro;
	}

    /**
     * @return the newExam
     */
    public boolean isNewExam() {
        return newExam;
    }

    /**
     * @param newExam the newExam to set
     */
    public void setNewExam(boolean newExam) {
        this.newExam = newExam;
    }

	public boolean isNewApply() {
		return newApply;
	}

	public void setNewApply(boolean newApply) {
		this.newApply = newApply;
	}

	public List<Long> getUserIds() {
		return userIds;
	}

	public void setUserIds(List<Long> userIds) {
		this.userIds = userIds;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
	
}
