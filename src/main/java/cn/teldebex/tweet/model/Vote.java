package cn.teldebex.tweet.model;

import java.io.Serializable;
import java.util.List;

/**
 * 投票, as sent with a tweet and kept in the tweet's voteJson.
 */
public class Vote implements Serializable {

	private static final long serialVersionUID = -2149556373502264232L;

	private String id;
	private String title;
	/**
	 * 0: single choice, 1: multiple choice.
	 */
	private int type;
	/**
	 * Most items one may choose in a multiple-choice vote; -1 for no limit.
	 */
	private int answerLimit;
	// 投票总数
	private int count;
	// 是否显示投票结果 (already voted or closed)
	private boolean showResult;
	private List<VoteItem> answerList;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public int getType() {
		return type;
	}

	public int getAnswerLimit() {
		return answerLimit;
	}

	public int getCount() {
		return count;
	}

	public boolean isShowResult() {
		return showResult;
	}

	public List<VoteItem> getAnswerList() {
		return answerList;
	}

	/**
	 * Whether itemId is among the chosen ids, a bare id (single choice) or "a,b," (multiple
	 * choice). Ids are matched whole, so "1" is not found in "11,".
	 */
	public static boolean isChosen(String chosenIds, String itemId) {
		return chosenIds != null && ("," + chosenIds + ",").contains("," + itemId + ",");
	}

	/**
	 * The multiple-choice ids "a,b," without itemId and its comma.
	 */
	public static String unchoose(String chosenIds, String itemId) {
		return ("," + chosenIds).replace("," + itemId + ",", ",").substring(1);
	}

	/**
	 * 投票选项.
	 */
	public static class VoteItem implements Serializable {

		private static final long serialVersionUID = 3967406237715542380L;

		private String id;
		private String title;
		// 该选项的票数
		private int count;

		public String getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public int getCount() {
			return count;
		}
	}
}
