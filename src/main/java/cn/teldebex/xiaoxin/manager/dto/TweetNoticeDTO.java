package cn.teldebex.xiaoxin.manager.dto;

import com.cysano.foxutils.data.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class TweetNoticeDTO {

	private int groupType; // 0位成员信息，2是已读小条，1位未读小条
	private int flag;// 已读未读标志，0未读，1已读

	private long uid;
	private String role; // 角色
	private String name; // 用户姓名
	private String pinyin; // 用户姓名首字的拼音
	private long dateline; // 时间
	private String smsType; // 提醒方式
	private String photoUrl; // 用户头像地址
	public ArrayList<TweetNoticeReadDTO> read;
	public ArrayList<TweetNoticeUnreadDTO> unread;

	public int getGroupType() {
		return groupType;
	}

	public void setGroupType(int groupType) {
		this.groupType = groupType;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {

		if (!StringUtils.isEmpty(name))
			this.pinyin = toPinYin(name.charAt(0));
	}

	public long getDateline() {
		return dateline;
	}

	public void setDateline(long dateline) {
		this.dateline = dateline;
	}

	public String getSmsType() {
		return smsType;
	}

	public void setSmsType(String smsType) {
		this.smsType = smsType;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public ArrayList<TweetNoticeReadDTO> getRead() {
		return read;
	}

	public void setRead(ArrayList<TweetNoticeReadDTO> read) {
		this.read = read;
	}

	public ArrayList<TweetNoticeUnreadDTO> getUnread() {
		return unread;
	}

	public void setUnread(ArrayList<TweetNoticeUnreadDTO> unread) {
		this.unread = unread;
	}

	public ArrayList<TweetNoticeDTO> getNoticeList(String baseUrl) {

		ArrayList<TweetNoticeDTO> tweetNoticeList = new ArrayList<TweetNoticeDTO>(); // 总数据集:已读未读集合
		ArrayList<TweetNoticeDTO> readNoticeList = new ArrayList<TweetNoticeDTO>(); // 已读集合
		ArrayList<TweetNoticeDTO> unReadNoticeList = new ArrayList<TweetNoticeDTO>(); // 未读集合
		tweetNoticeList.clear();

		if (unread != null && unread.size() > 0) {
			
			Collections.sort(unread);//未读排序
			
			TweetNoticeDTO unreadGroupTypeDTO = new TweetNoticeDTO();
			unreadGroupTypeDTO.setGroupType(1);
			unReadNoticeList.add(unreadGroupTypeDTO);
			
			for (TweetNoticeUnreadDTO noticeUnreadDTO : unread) {
				TweetNoticeDTO tweetNoticeDTO = new TweetNoticeDTO();
				tweetNoticeDTO.uid = noticeUnreadDTO.getUid();
				tweetNoticeDTO.role = noticeUnreadDTO.getRole();
				tweetNoticeDTO.name = noticeUnreadDTO.getName();
				
				String name=noticeUnreadDTO.getName();
				
				if(!StringUtils.isEmpty(name)){
					tweetNoticeDTO.pinyin = toPinYin(noticeUnreadDTO.getName()
							.charAt(0));			
				}else{
					tweetNoticeDTO.pinyin ="";
				}
				
				tweetNoticeDTO.dateline = noticeUnreadDTO.getDateline();
				tweetNoticeDTO.smsType = noticeUnreadDTO.getSmsType();
				tweetNoticeDTO.photoUrl = baseUrl + "account/"
						+ noticeUnreadDTO.getUid() + "/avatar";
				tweetNoticeDTO.setFlag(0);
				tweetNoticeDTO.setGroupType(0);

				unReadNoticeList.add(tweetNoticeDTO); // 添加到未读集合
			}
		}
		if (read != null && read.size() > 0) {

			for (TweetNoticeReadDTO noticeReadDTO : read) {

				TweetNoticeDTO tweetNoticeDTO = new TweetNoticeDTO();
				tweetNoticeDTO.uid = noticeReadDTO.getUid();
				tweetNoticeDTO.role = noticeReadDTO.getRole();
				tweetNoticeDTO.name = noticeReadDTO.getName();
				String readName = noticeReadDTO.getName();
				if (!StringUtils.isEmpty(readName)) {
					tweetNoticeDTO.pinyin = toPinYin(readName.charAt(0));
				} else {
					tweetNoticeDTO.pinyin = "";
				}
				tweetNoticeDTO.dateline = noticeReadDTO.getDateline();
				tweetNoticeDTO.photoUrl = baseUrl + "account/"
						+ noticeReadDTO.getUid() + "/avatar";
				tweetNoticeDTO.setFlag(1);
				tweetNoticeDTO.setGroupType(0);

				readNoticeList.add(tweetNoticeDTO); // 添加到已读集合
			}
			Collections.sort(readNoticeList, new PinyinComparator());// 根据首字母或是数字排序

			TweetNoticeDTO readGroupTypeDTO = new TweetNoticeDTO();
			readGroupTypeDTO.setGroupType(2);
			readNoticeList.add(0, readGroupTypeDTO);

		}

		tweetNoticeList.addAll(unReadNoticeList); // 先添加未读
		tweetNoticeList.addAll(readNoticeList); // 再添加已读

		return tweetNoticeList;
	}
	
	/**
	 * 将汉字转化为拼音，非汉字原样返回
	 */
	public static String toPinYin(char hanzi) {
		HanyuPinyinOutputFormat hanyuPinyin = new HanyuPinyinOutputFormat();
		hanyuPinyin.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		hanyuPinyin.setToneType(HanyuPinyinToneType.WITH_TONE_MARK);
		hanyuPinyin.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);
		String pinyinstrs[] = null;
		try {
			if (hanzi >= 0x4e00 && hanzi <= 0x9fa5) {
				pinyinstrs = PinyinHelper.toHanyuPinyinStringArray(hanzi,
						hanyuPinyin);
			} else {
				return String.valueOf(hanzi);
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
		}

		return pinyinstrs[0];
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof TweetNoticeDTO) {
			TweetNoticeDTO tweetNotice = (TweetNoticeDTO) o;
			if (String.valueOf(this.uid).equals(
					String.valueOf(tweetNotice.getRole()))
					&& this.role.equals(tweetNotice.getRole())
					&& this.name.equals(tweetNotice.getName())
					&& this.pinyin.equals(tweetNotice.getPinyin())
					&& this.smsType.equals(tweetNotice.getSmsType())
					&& this.photoUrl.equals(tweetNotice.getPhotoUrl()))
				return true;
			else
				return false;
		} else {
			return false;
		}
	}

	class PinyinComparator implements Comparator {
		@Override
		public int compare(Object lhs, Object rhs) {
			TweetNoticeDTO left = (TweetNoticeDTO) lhs;
			TweetNoticeDTO right = (TweetNoticeDTO) rhs;

			if (left != null) {
				return left.getPinyin().compareTo(right.getPinyin());
			} else {
				return 0;
			}
		}
	}
}
