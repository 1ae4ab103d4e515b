package cn.teldebex.xiaoxin.manager.dto;

import com.cysano.foxutils.data.StringUtils;

/**
 * A receiver who has not read a class notice yet, with the way they were reminded. Unread
 * receivers sort like the read ones: by the pinyin of the first character of their names.
 */
public class TweetNoticeUnreadDTO extends TweetNoticeReadDTO implements Comparable<TweetNoticeUnreadDTO> {
	private String smsType;

	public String getSmsType() {
		return smsType;
	}

	@Override
	public int compareTo(TweetNoticeUnreadDTO another) {
		return namePinyin(this).compareTo(namePinyin(another));
	}

	/**
	 * An empty name sorts first.
	 */
	private static String namePinyin(TweetNoticeUnreadDTO dto) {
		String name = dto.getName();
		return StringUtils.isEmpty(name) ? "" : TweetNoticeDTO.toPinYin(name.charAt(0));
	}
}
