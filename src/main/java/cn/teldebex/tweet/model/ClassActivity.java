package cn.teldebex.tweet.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 班级活动, as sent with a tweet of type activity. toString gives the text the tweet shows.
 */
public class ClassActivity implements Serializable {

	private static final long serialVersionUID = 7384937542617392017L;

	private String title;
	// 活动时间, in seconds
	private Long startTime;
	// 活动地点
	private String address;
	private String content;
	// 封面图片的资源id
	private String coverId;

	public String getCoverId() {
		return coverId;
	}

	/**
	 * One line each for the title, the start time ("yyyy-MM-dd HH:mm"), the place and the
	 * content, leaving out those that are empty.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		appendLine(sb, title);
		if (startTime != null) {
			appendLine(sb, new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
					.format(new Date(startTime * 1000)));
		}
		appendLine(sb, address);
		appendLine(sb, content);
		return sb.toString();
	}

	private static void appendLine(StringBuilder sb, String line) {
		if (line == null || line.length() == 0)
			return;
		if (sb.length() > 0)
			sb.append("\n");
		sb.append(line);
	}
}
