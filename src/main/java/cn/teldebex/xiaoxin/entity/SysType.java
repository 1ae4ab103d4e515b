/*
 * Lists the notification kinds. Each constant returns, through getSysTypeValue, the string key
 * used in counter maps such as the one read by ServiceBuilder. getByName maps such a string back
 * to its constant.
 */
package cn.teldebex.xiaoxin.entity;

import com.cysano.foxutils.data.StringUtils;

public enum SysType {
	NEW_PM {
		@Override
		public String getSysTypeValue() {
			return "newPm";
		}
	},
	NEW_FEED {
		@Override
		public String getSysTypeValue() {
			return "newFeed";
		}
	},
	NEW_COMMENT {
		@Override
		public String getSysTypeValue() {
			return "newComment";
		}
	},
	NEW_REPLY {
		@Override
		public String getSysTypeValue() {
			return "newReply";
		}
	},
	NEW_SHARE {
		@Override
		public String getSysTypeValue() {
			return "newShare";
		}
	},
	NEW_LIKE {
		@Override
		public String getSysTypeValue() {
			return "newLike";
		}
	},
	NEW_APPLY {
		@Override
		public String getSysTypeValue() {
			return "newApply";
		}
	},
	NEW_NOTICE {
		@Override
		public String getSysTypeValue() {
			return "newNotice";
		}
	},
	NEW_EXAM {
		@Override
		public String getSysTypeValue() {
			return "newExam";
		}
	},
	NEW_HOMEWORK {
		@Override
		public String getSysTypeValue() {
			return "newHomework";
		}
	},
	NEW_MICRO {
		@Override
		public String getSysTypeValue() {
			return "newMicro";
		}
	},
	NEW_CLASS_ALBUM {
		@Override
		public String getSysTypeValue() {
			return "newClassAlbum";
		}
	},
	NEW_CLASS_FILE {
		@Override
		public String getSysTypeValue() {
			return "newClassFile";
		}
	},
	NEW_GROUP_NOTICE {
		@Override
		public String getSysTypeValue() {
			return "newGroupNotice";
		}
	},
	NEW_GROUP_ALBUM {
		@Override
		public String getSysTypeValue() {
			return "newGroupAlbum";
		}
	},
	NEW_GROUP_FILE {
		@Override
		public String getSysTypeValue() {
			return "newGroupFile";
		}
	},
	NEW_INFOMATION {
		@Override
		public String getSysTypeValue() {
			return "newInfomation";
		}
	},
	NEW_PARENT_CHANNEL {
		@Override
		public String getSysTypeValue() {
			return "newParentChannel";
		}
	},
	/**
	 * The key string is "newTeacherChannel"; lookups and counter maps go by this string, not by
	 * the constant name.
	 */
	NEW_TEACHER_CHANEL {
		@Override
		public String getSysTypeValue() {
			return "newTeacherChannel";
		}
	},
	/**
	 * This key is "atMe", unrelated to the constant name, so counter maps must use "atMe".
	 */
	NEW_CALL_ME {
		@Override
		public String getSysTypeValue() {
			return "atMe";
		}
	},
	EXAM_REMIND {
		@Override
		public String getSysTypeValue() {
			return "examRemind";
		}
	},
	HOMEWORK_REMIND {
		@Override
		public String getSysTypeValue() {
			return "homeworkRemind";
		}
	},
	GROUP_MEM_REMOVE {
		@Override
		public String getSysTypeValue() {
			return "groupMemRemove";
		}
	},
	GROUP_MEM_EXIT {
		@Override
		public String getSysTypeValue() {
			return "groupMemExit";
		}
	},
	/**
	 * The key string is "groupMemAdd"; lookups go by this string.
	 */
	GROUP_MEN_ADD {
		@Override
		public String getSysTypeValue() {
			return "groupMemAdd";
		}
	},
	GROUP_REMOVE {
		@Override
		public String getSysTypeValue() {
			return "groupRemove";
		}
	},
	GROUP_NAME_CHANGE {
		@Override
		public String getSysTypeValue() {
			return "groupNameChange";
		}
	},
	APPLY_SUCCESS {

		@Override
		public String getSysTypeValue() {
			return "applySuccess";
		}
		
	},
	APPLY_FAIL {

		@Override
		public String getSysTypeValue() {
			return "applyFail";
		}
		
	},
	FRIEND_REMOVE {

		@Override
		public String getSysTypeValue() {
			return "friendRemove";
		}
	},
	CLASS_REVIEW {
		@Override
		public String getSysTypeValue() {
			return "classReview";
		}
	},
	NEW_RELATIVE {
		@Override
		public String getSysTypeValue() {
			return "newRelative";
		}
	};

	/**
	 * Being abstract, this forces every constant to supply its own key string.
	 */
	public abstract String getSysTypeValue();
	
	/**
	 * Scans values() in declaration order and returns the first constant whose key equals name
	 * exactly, case-sensitive. A null, empty or unknown name returns null.
	 */
	public static SysType getByName(String name){
		if(!StringUtils.isEmpty(name)){
			for(SysType type : SysType.values()){
				if(type.getSysTypeValue().equals(name)){
					return type;
				}
			}
			return null;
		}else{
			return null;
		}
	}
}
