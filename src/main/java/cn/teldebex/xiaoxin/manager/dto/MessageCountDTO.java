package cn.teldebex.xiaoxin.manager.dto;

import cn.teldebex.chat.core.entity.MessageCount;

import com.cysano.foxutils.data.StringUtils;

import java.util.List;

/**
 * Unread and new-item flags as returned by the server, converted into a MessageCount.
 */
public class MessageCountDTO {

	private boolean success;
	private Integer newPm;  // 新信息数量
	private Integer newFeed; // 新微博数量
	private Integer newComment; // 新评论数量
	private boolean newNotice;
	private boolean newHomework; // 新作业
	/**
	 * @return the newApply
	 */
	public boolean isNewApply() {
		return newApply;
	}

	/**
	 * @param newApply the newApply to set
	 */
	public void setNewApply(boolean newApply) {
		this.newApply = newApply;
	}

	private long pmid;
	private long feedid;
	
	private boolean newMicro;  // 新微课
	private boolean newExam;   // 新试卷
	
	private boolean newApply; // 新申请
	
	/**
	 * @return the newMicro
	 */
	public boolean isNewMicro() {
		return newMicro;
	}

	/**
	 * @param newMicro the newMicro to set
	 */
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

	private Integer newRelative; // 亲友新增数量

	private List<Long> users;  // 涉及的联系人
	
	private String count;

	/**
	 * @return the newPm
	 */
	public Integer getNewPm() {
		// A null count reads as 0 and is stored back, so later calls also see 0.
		if (newPm == null) {
			newPm = 0; 
		}
		return newPm;
	}

	/**
	 * @param newPm
	 *            the newPm to set
	 */
	public void setNewPm(Integer newPm) {
		this.newPm = newPm;
	}

	/**
	 * @return the newFeed
	 */
	public Integer getNewFeed() {
		if (newFeed == null) {
			newFeed = 0;
		}
		return newFeed;
	}

	/**
	 * @param newFeed
	 *            the newFeed to set
	 */
	public void setNewFeed(Integer newFeed) {
		this.newFeed = newFeed;
	}

	/**
	 * @return the success
	 */
	public boolean getSuccess() {
		return success;
	}

	/**
	 * @param success
	 *            the success to set
	 */
	public void setSuccess(Boolean success) {
		this.success = success;
	}

	/**
	 * Message and feed counts go through their getters, so a null becomes 0. Count is parsed as a
	 * decimal int; empty or null gives 0, and non-numeric text throws NumberFormatException. The
	 * user list is passed by reference.
	 */
	public MessageCount toMessageCount() {
		MessageCount messageCount = new MessageCount();
		messageCount.setChatMessageCount(this.getNewPm());
		messageCount.setTweetCount(this.getNewFeed());
		messageCount.setHasNewHomeWork(this.getNewHomework());
		messageCount.setHasNewNotice(newNotice);
		
		messageCount.setPmid(pmid);
		messageCount.setFeedid(feedid);
		
		messageCount.setNewExam(newExam);
		messageCount.setNewMicro(newMicro);
		messageCount.setNewApply(newApply);
		
		messageCount.setCount(StringUtils.isEmpty(this.getCount())?0:Integer.parseInt(this.getCount()));
		
		messageCount.setUserIds(this.getUsers());
		
		return messageCount;
	}

	/**
	 * @return the newComment
	 */
	public Integer getNewComment() {
		return newComment;
	}

	/**
	 * @param newComment
	 *            the newComment to set
	 */
	public void setNewComment(Integer newComment) {
		this.newComment = newComment;
	}

	/**
	 * @return the newNotice
	 */
	public Boolean getNewNotice() {
		return newNotice;
	}

	/**
	 * @param newNotice
	 *            the newNotice to set
	 */
	public void setNewNotice(Boolean newNotice) {
		this.newNotice = newNotice;
	}

	/**
	 * @return the newHomework
	 */
	public Boolean getNewHomework() {
		return newHomework;
	}

	/**
	 * @param newHomework
	 *            the newHomework to set
	 */
	public void setNewHomework(Boolean newHomework) {
		this.newHomework = newHomework;
	}

	/**
	 * @return the pmid
	 */
	public Long getPmid() {
		return pmid;
	}

	/**
	 * @param pmid
	 *            the pmid to set
	 */
	public void setPmid(long pmid) {
		this.pmid = pmid;
	}

	/**
	 * @return the feedid
	 */
	public long getFeedid() {
		return feedid;
	}

	/**
	 * @param feedid
	 *            the feedid to set
	 */
	public void setFeedid(Long feedid) {
		this.feedid = feedid;
	}

	/**
	 * @return the users
	 */
	public List<Long> getUsers() {
		return users;
	}

	/**
	 * @param users the users to set
	 */
	public void setUsers(List<Long> users) {
		this.users = users;
	}

	/**
	 * @return the count
	 */
	public String getCount() {
		return count;
	}

	/**
	 * @param count the count to set
	 */
	public void setCount(String count) {
		this.count = count;
	}
}
