/*
 * Collects the app's shared key names, numeric codes, broadcast action names and lookup tables,
 * and builds the local storage paths and server URLs that other code uses for pictures, audio,
 * files, video, avatars and uploads. Each local path builder prefers the SD card and uses the
 * static fileDir only when no card is present and fileDir names an existing directory. Most server
 * URL builders append a daily token from resourceToken. The picture and audio builders first try a
 * direct address from the application's vfs base URL and fall back to a tokenised server address.
 * Every member is static, and the non-final statics such as fileDir and the SysType arrays are
 * shared by all callers.
 */
package cn.teldebex.xiaoxin.manager.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;

import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.entity.SysType;

import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.model.FoxAudio;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.tool.BitmapUtils;
import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.MD5;
import com.cysano.foxutils.tool.SdCardUtils;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

public class Constants {
    /**
     * Alternative root directory for every local path builder when SdCardUtils reports no card. It
     * starts as null. While it is null, or while the directory it names doesn't exist, the
     * builders take the SD-card branch even without a card. Paths built from it leave out the
     * APP_NAME segment that the SD-card paths contain, so the two roots have different layouts
     * below them.
     */
    public static File fileDir = null;

    /**
     * One minute in milliseconds: 1 × 60 × 1000 = 60000. The field is not final, so an assignment
     * anywhere changes the value for every reader.
     */
    public static int INTERVAL = 1 * 60 * 1000;

    public static final String COMMA = ",";
    public static final String DOUBLE_QUOTATION = "\"";

    // 切换app是传入的app名称
    public static final String APP_NAME = "hzau";

    /**
     * Notification type codes run from 0 to 32 with no gaps, so each number in this group is
     * unique. Renumbering one changes the meaning of any value already stored or passed under the
     * old number.
     */
    public final static int VALUE_NOTIFICATION_NEW_TWEET = 0;
    public final static int VALUE_NOTIFICATION_CHAT_MESSAGE = 1;
    public final static int VALUE_NOTIFICATION_COMMENT_AT_ME = 2;
    public final static int VALUE_NOTIFICATION_AT_ME = 3;
    public final static int VALUE_NOTIFICATION_NEW_HOMEWORK = 4;
    public final static int VALUE_NOTIFICATION_NEW_NOT = 5;
    public final static int VALUE_NOTIFICATION_MIRCO = 6;
    public final static int VALUE_NOTIFICATION_EXAM = 7;
    public final static int VALUE_NOTIFICATION_CLASS_ALBUM = 8;
    public final static int VALUE_NOTIFICATION_CLASS_FILE = 9;
    public final static int VALUE_NOTIFICATION_GROUP_NOTICE = 10;
    public final static int VALUE_NOTIFICATION_GROUP_ALBUM = 11;
    public final static int VALUE_NOTIFICATION_GROUP_FILE = 12;
    public final static int VALUE_NOTIFICATION_INFOMATION = 13;
    public final static int VALUE_NOTIFICATION_PARENT_CHANNEL = 14;
    public final static int VALUE_NOTIFICATION_TEACHER_CHANEL = 15;
    public final static int VALUE_NOTIFICATION_NEW_APPLY = 16;
    public final static int VALUE_NOTIFICATION_NEW_REPLY = 17;
    public final static int VALUE_NOTIFICATION_NEW_SHARE = 18;
    public final static int VALUE_NOTIFICATION_NEW_COMMENT = 19;
    public final static int VALUE_NOTIFICATION_NEW_LIKE = 20;
    public final static int VALUE_NOTIFICATION_NEW_AT_ME = 21;
    public final static int VALUE_NOTIFICATION_APPLY_SUCESS = 22;
    public final static int VALUE_NOTIFICATION_APPLY_FAIL = 23;
    public final static int VALUE_NOTIFICATION_CLASS_REVIEW = 24;
    public final static int VALUE_NOTIFICATION_EAXM_REMIND = 25;
    public final static int VALUE_NOTIFICATION_HOMEWORK_REMIND = 26;
    public final static int VALUE_NOTIFICATION_GROUPMEM_REMOVE = 27;
    public final static int VALUE_NOTIFICATION_GROUP_REMOVE = 28;
    public final static int VALUE_NOTIFICATION_PERSON_MESSAGE = 29;
    public final static int VALUE_NOTIFICATION_NEW_RELATIVE = 30;
    public final static int VALUE_NOTIFICATION_GROUPMEM_ADD = 31;
    public final static int VALUE_NOTIFICATION_GROUP_MEMBER_EXIT = 32;

    public final static int VALUE_ACTIVITY_LAUNCH_MODE_FOR_RESULT = 1;
    public final static int VALUE_ACTIVITY_LAUNCH_MODE_DIRECT = 0;

    /**
     * Key names are compared as plain strings. Two constants with equal text would address the
     * same entry wherever they serve as keys, so a new key needs text distinct from the others
     * here. For example, "key_username" and "key_user_name" differ only by the underscore.
     */
    public final static String KEY_ACTIVITY_LAUNCH_MODE = "key_activity_launch_mode";
    public final static String KEY_ORGIN_PICTURE = "key_orgin_picture";
    public final static String KEY_SHARE = "key_share";

    public final static String KEY_AUDIOS_OP = "key_audios_op";
    public final static String KEY_AUDIOS_PATH = "key_audios_path";
    public final static String KEY_AUDIOS_ITEM_ID = "key_audios_item_id";
    public final static String KEY_PASSWORD = "key_password";
    public final static String KEY_CONTACT_NAME = "key_contact_name";
    public final static String KEY_CONTENT = "key_content";
    public final static String KEY_CREATE_FORUM = "key_createForum";

    public final static String KEY_USERNAME = "key_username";
    public final static String KEY_URL = "key_url";
    public final static String KEY_NEW_STR_C = "newStructCourse";

    public final static String KEY_HOMEWORK_CLASS_DATA = "key_homework_class_data";
    // 作业根据选中的班级来选择对应的课程
    public final static String KEY_COURSE_CLASSES = "key_course_classes";
    public final static String KEY_COURSE_SUBJECT_ID = "key_course_subject_id";

    public final static String KEY_TWEET_MODULE = "key_tweet_module";
    // 课程详情
    public final static String KEY_COURSE_ID = "key_course_id";
    public final static String KEY_COURSE_TITLE = "key_course_title";
    public final static String KEY_CLASSROOM_ID = "key_classroom_id";
    public final static String KEY_TWEET_ID = "key_tweet_id";
    public final static String KEY_USER_ID = "key_user_id";
    public final static String KEY_VERSION = "key_version";
    public final static String KEY_TITLE = "key_title";
    public final static String KEY_GROUP_PUB_NUMBER = "key_group_pub_number";
    public final static String KEY_LAST_UPDATE_TIME = "key_last_update_time";
    public final static String KEY_MAX_TWEET_ID = "key_max_tweet_id";
    public final static String KEY_IS_HAVE_NEW = "key_is_have_new";
    public final static String KEY_VIEW_TYPE = "key_view_type";

    public final static String KEY_TWEET_TYPE = "key_tweet_type";

    // 作业查看页面CLass_id
    public final static String KEY_CLASS_ID = "key_class_id";
    // 作业查看页面ID
    public final static String KEY_COURSE_HOMEWORK_ID = "key_course_homework_id";

    // 推送用户的名称
    public final static String KEY_APP_USERNAME = "key_app_username";
    public final static String KEY_IMAGEPATH = "key_imagepath";
    public final static String KEY_FLEAF_VERSION = "fleaf_version";
    public final static String KEY_PICTURE_PATH = "key_picture_path";

    public final static String KEY_VFS_URL = "key_vfsUrl";
    public final static String KEY_INVITE_CODE = "inviteCode";
    public final static String KEY_PICTURE = "key_picture";
    public final static String KEY_PICTURE_DOWNLOAD_TYPE = "key_picture_download_type";
    public final static String KEY_PICTURE_ID = "key_picture_id";
    public final static String KEY_PICTURE_INDEX = "key_picture_index";

    public final static String KEY_CONTACT_ID = "key_contact_id";
    public final static String KEY_CONTACT_ITEM = "key_contact_item";

    public final static String KEY_APP_FLUSH_BOOLEAN = "key_flush_boolean";

    public final static String KEY_CONTACT_FLUSH_BOOLEAN = "key_contact_flush";
    public final static String KEY_ROLE = "key_role";
    public final static String KEY_UID = "key_uid";
    public final static String KEY_TARGET_UID = "key_target_uid";

    public final static String KEY_TWEET_INDEX = "key_tweet_index";
    public final static String KEY_TWEET_ENTRY = "key_tweet_entry";

    public final static String KEY_MAIN_MENU_ID = "key_main_menu_id";
    public final static String KEY_CHAT_COMMONS = "key_chat_commons";
    public final static String KEY_CHAT_MESSAGE_ID = "key_chat_message_id";
    public final static String KEY_USER_ECAMPUS = "key_user_ecampus";
    public final static String KEY_FRIEND_INVITE_CODE = "key_friend_invite_code";
    public final static String KEY_AD_IS_SHOW = "key_ad_is_show";
    public final static String KEY_UPDATE_VERSION = "key_update_version";
    public final static String KEY_UPDATE_URL = "key_update_url";

    public final static String KEY_NEED_RELOGIN = "key_need_relogin";

    public static final String KEY_CENTER_ROOM_UPDATE = "center_room_update";

    public static final String KEY_USER_NAME = "key_user_name";
    public static final String KEY_USER_STATUS = "key_user_status";
    public static final String KEY_USER_SCHOOL_ID = "key_user_school_id";
    public static final String KEY_CREDIT_LEVEL = "key_creditLevel";
    public static final String KEY_CREDIT_GET = "key_creditGet";
    public static final String KEY_CREDIT_LAST = "key_creditLast";
    public static final String KEY_HAS_SCHOOL_NOTICE = "hasSchoolNotice";
    public final static String KEY_HOME_REFRESH_DATE = "key_refresh_date";
    public final static String KEY_USER_PHOTO = "key_user_photo";
    public final static String KEY_PUBLISH_ESSAY = "key_publishEssay";
    public final static String KEY_USER_DIRECTOR = "key_user_director";
    public final static String KEY_USER_CENTER_ID = "key_user_center_id";

    public final static String KEY_GROUP_INDEX = "key_group_index";
    public static final String KEY_APPS = "key_apps";

    public static final String KEY_SETTING_LAGUAGE = "key_setting_language";

    public static final String KEY_ACCOUNT_PWD = "account_password";
    public static final String KEY_IS_REMEMBER_ACCOUNT = "key_is_remember_account";

    public static final String KEY_SETTINGS_MESSAGE_INTERVAL = "key_settings_message_interval";
    public static final String KEY_SETTINGS_NOTIFICATION_REMIND = "key_settings_notification_remind";

    /**
     * A complete address used as is, with no host parameter or token, unlike the URL builders
     * further down.
     */
    public static final String TRADE_URL = "http://m.campus.example/opencampus/trade";

    public final static String KEY_HAS_SHOWNED = "key_show_guide_p";// 引导页

    public final static String KEY_SERVICE_NAME = "service_name";
    /**
     * Secret mixed into every resourceToken digest. It appears only inside the MD5 input and never
     * in the text of a built URL.
     */
    private final static String ANONYMOUSE_ACCESS_PRIVATE_KEY = "YOUR_RESOURCE_ACCESS_KEY";

    public final static String SETTING_LANGUAGE_DEFAULT = "def";

    public static final String KEY_WELCOME_NEED_BACK = "key_welcome_back";

    public static final String TEMP_IMAGE = "temp.jpg";
    public static final String AUDIO_TEMP_NAME = "audio_temp.temp";
    public static final String UPDATE_APK_NAME = "xiaoxin.apk";

    public final static String SPLASH_IMAGE_FILE_NAME = "splash.png";
    public static final String CAMERA_PUB = "start_from_pub";
    public static final String TOPIC_PUB = "start_from_topic";
    public static final String CAMERA_GROUP_NOTICE = "start_from_group_notice";
    public static final String CAMERA_NOTE = "start_from_note";
    public static final String CAMERA_HOME_WORK = "start_from_homework";
    public static final String CAMERA_FILE = "start_from_file";
    public static final String CAMERA_CHAT = "start_from_chat";
    public final static String CAMERA_TWEET = "start_from_tweet";
    public final static String CAMERA_GROUP_ALBUM = "start_from_group_album";

    // 广播action
    public static final String ACTION_HOMEWORK_HAS_NEW = "cn.teldebex.homework.HAS_NEW";
    public static final String ACTION_CONVERSATION_REFRESHED = "cn.teldebex.Message.CONVERSATION_REFRESHED";
    public static final String ACTION_NEW_MSG_COUNT = "cn.teldebex.Message.MESSAGE_RECEIVED";
    public static final String ACTION_ACCOUNT_CHANGED = "cn.teldebex.Settings.ACCOUNT_CHANGED";
    public static final String ACTION_ADD_ACCOUNT_SUCCESS = "cn.teldebex.Settings.ACCOUNT_ADD_SUCCESS";
    public static final String ACTION_ACCOUNT_EXIT = "cn.teldebex.Settings.ACCOUNT_EXIT";
    public static final String ACTION_ACCOUNT_CONFLICT = "cn.teldebex.ACTION_ACCOUNT_CONFLICT";
    public static final String ACTION_ACCOUNT_RELOGIN = "cn.teldebex.Settings.ACCOUNT_RELOGIN";
    public static final String ACTION_NEW_FRIEND = "cn.teldebex.ACTION_NEW_FRIEND";
    public static final String ACTION_SERVICE_ON_DESTROY = "cn.teldebex.service.ON_DESTROY";
    public static final String ACTION_CHAT_HAS_NEW = "cn.teldebex.Message.CHAT_HAS_NEW";
    public static final String ACTION_AUDIO_PLAY_FINISH = "cn.teldebex.Audio.PLAY_FINISH";
    public static final String ACTION_TWEET_HAS_NEW = "cn.teldebex.Message.TWEET_HAS_NEW";
    public static final String ACTION_AT_HAS_NEW = "cn.teldebex.Message.AT_HAS_NEW";
    public static final String ACTION_TWEET_REFRESHED = "cn.teldebex.Message.TWEET_REFRESHED";
    public static final String ACTION_AT_ME_HAS_NO = "cn.teldebex.Message.AT_HAS_NO";
    public static final String ALBUM_CREATE = "cn.teldebex.Album_create";

    public final static String ACTION_TO_JOIN_SCHOOL = "join_school";

    /**
     * ACTION_CROP and ACTION_INTERRUPT_UPLOAD are not final, unlike the other action names. An
     * assignment elsewhere would therefore change them for every reader.
     */
    public static String ACTION_CROP = "com.oed.camera.action.CROP";
    public static String ACTION_INTERRUPT_UPLOAD = "com.oed.interrupt_upload_action";
    public static final String ID_ADD = "aaccb330b7814688af3b0022fea779e3";

    public final static int CONVERSATION_NUMBER_PER_PAGE = 10;
    public final static int CHAT_MESSAGE_NUMBER_PER_PAGE = 10;
    public final static int TWEET_COMMENT_NUMBER_PER_PAGE = 15;
    public final static int TWEET_RECORD_NUMBER_PER_PAGE = 15;
    public final static int REQUEST_TYPE_SELECT_PICTURE_FROM_ALBUM = 0;
    public final static int REQUEST_TYPE_SELECT_PICTURE_FROM_CAMERA = 1;
    public final static int REQUEST_TYPE_SELECT_NAME_FROM_GROUP = 2;
    public final static int REQUEST_TYPE_SELECT_FLUSH_FROM_CLASSCOURSE = 3;
    public final static int REQUEST_TYPE_SELECT_DATA_FROM_HOMEWORK_REPUBLISH = 4;
    public final static int REQUEST_TYPE_CONTACT_FLUSH_FROM_NEWFRIENDS = 5;
    public final static int REQUEST_TYPE_GETIMAGE_BY_CROP = 6;
    public final static int REQUEST_HOMEWORK_RECEIVER_VIEW = 7;
    public final static int REQUEST_TYPE_SELECT_FILE = 8;
    public final static int REQUEST_TYPE_COMMEONS = 8;

    public final static int NOTE_WORDS_MAX_LENGTH = 1000;
    public final static int PUB_WORDS_MAX_LENGTH = 500;
    public final static int USER_NAME_MAX_LENGTH = 8;

    public final static int NOTE_EMOTION_BASE_ID = 51;

    public static final String FROM_NOTICE_CONTANCTS_VIEW = "notice_contancts";
    public static final String ACCOUNT_SETTINGS = "account_settings";
    public static final String ACCOUNT_DOWNLOAD = "account_download";

    public static final String FROM_FORWARD_VIEW = "forward_view";
    public static final String FROM_EXAM_VIEW = "exam_view";

    public static final String FROM_GROUP_INFO_VIEW = "group_info_view";
    public static final String FROM_GROUP_MEMBER_VIEW = "group_member_contancts";
    public static final String FROM_GROUP_MEMBERS_VIEW = "group_members_view";
    public static final String FROM_GROUP_VIEW = "group_view";

    public static final String KEY_FORUM_VIEW = "forum_view";
    public static final String KEY_FORUMDTO = "key_forum_dto";

    public static final String IMAGES = "images";
    public static final String AUDIOS = "audios";
    public static final String VIDEOS = "videos";
    public static final String FILES = "files";
    public final static String APPICONS = "appicons";
    public final static String PHOTOS = "photos";
    public final static String METALS = "metals";
    public static final String EMOTION_TIME = "emotion_time";
    public final static String CONTACT_ID_COMMENT = "a43c63a0d5e243979cdc2f6255ba373d";
    public final static String CONTACT_ID_PRAISE = "26e8dac2f45d47a09707e9c07a4c26ae";
    public final static String CONTACT_ID_AT_ME = "fec2b330b7814688af3b0022fea779e3";
    public static final int ID_PUBLISH_EASSY = 11;
    public static final String TWEET_TYPE_LLLUSTRATED = "type_tweet";
    public static final String TWEET_TYPE_SQUARE = "type_square";

    public final static String DB_NAME = "db_xiaoxin.db";
    public final static int DB_VERSION = 13;

    public final static String DB_NAME_CLASS_FILE = "class_file.db";
    public final static int DB_VERSION_CLASS_FILE = 1;

    public static String PictureFromCamaraName;

    public static final String QR_CLASS_CODE = "classCode";
    public static final String QR_GROUP_CODE = "groupCode";
    public static final int PUB_WEIKE_RESULTCODE = 1;
    public static final int WEIKE_RESULTCODE = 0;

    public final static int AUDIO_EFFECTIVE_LENGTH = 1;

    /**
     * Sampling rates in hertz. In this class only AMR_AUDIO_QUENTITY_LOW is used, by
     * buildMediaRecorder; 8000 Hz is the rate AMR-NB encodes at.
     */
    public final static int THREE_GPP_AUDIO_QUENTITY_HIGH = 44100;
    public final static int THREE_GPP_AUDIO_QUENTITY_LOW = 22050;
    public final static int AMR_AUDIO_QUENTITY_HIGH = 16000;
    public final static int AMR_AUDIO_QUENTITY_LOW = 8000;

    public final static String DB_NAME_CHAT = "db_chat.db";
    public final static int DB_VERSION_CHAT = 1;

    // 小秘书的id
    public static final String FLEAF_MISHU_NAME = "小秘书";
    public static final String FLEAF_MISHU_ID = "10";
    public static final int SCHOOL_TYPE = 0;
    public static final int CHAR_FORUM_TYPE = 1;

    public static final String FLEAF_NOIICE_VERSION = "notice";
    public static final String FLEAF_SOCIAL_VERSION = "social";

    public static final String APP_ID_HOMEWORK = "1000";
    public static final String APP_ID_CEYAN = "1002";
    public static final String APP_ID_WEIKE = "1003";
    public static final String APP_ID_RSS = "1004";

    public static final String APP_ID_CLASS_PIC = "1005";
    public static final String APP_ID_CLASS_FILE = "1006";
    public static final String APP_ID_NOTIFICATION = "1001";

    public static final String APP_ID_CHANNAL_TEACHER = "1007";
    public static final String APP_ID_CHANNAL_PARENT = "1008";
    public static final String APP_ID_TIME_TABLE = "1009";
    public static final String APP_ID_CLASS_NOTICE = "10010";

    public static final String APP_TAG_ID_CLASS = "10011";
    public static final String APP_TAG_ID_WEIKE = "10012";
    public static final String APP_TAG_ID_SCHOOL = "10013";
    public static final String APP_TAG_ID_INFOMATION = "10014";

    /**
     * Maps app short codes to drawable resource ids for their icons. Codes with a "_msg" variant
     * mostly map it to the same icon, except "bjtlq_msg" and "kcfk_msg", which switch to an icon
     * with a dot. A code missing from the map makes get return null, and unboxing that to int
     * throws. The double-brace initializer creates an anonymous HashMap subclass that is filled
     * once at class load. The map stays mutable even though the field is final.
     */
    public final static HashMap<String, Integer> AppIconMap = new HashMap<String, Integer>() {
        {
            put("bjtz", R.drawable.icon_class_notices);
            put("bjtz_msg", R.drawable.icon_class_notices);

            put("zy", R.drawable.icon_class_homework);
            put("zy_msg", R.drawable.icon_class_homework);

            put("cy", R.drawable.icon_ceyan_black);
            put("cy_msg", R.drawable.icon_ceyan_black);

            put("wk", R.drawable.icon_weike_black);
            put("wk_msg", R.drawable.icon_weike_black);

            put("sb", R.drawable.icon_note_black);
            put("sb_msg", R.drawable.icon_note_black);

            put("bjtlq", R.drawable.icon_message_black);
            put("bjtlq_msg", R.drawable.icon_message_black_dot);

            put("kcfk", R.drawable.icon_singnal_black);
            put("kcfk_msg", R.drawable.icon_singnal_black_dot);

            put("tjyy", R.drawable.icon_plus_pure_black);

            put("rss", R.drawable.rss);
            put("bjxc", R.drawable.icon_classalbum);
            put("bjwj", R.drawable.icon_classfile_black);

            put("jspd", R.drawable.icon_teacher_channel);
            put("jzpd", R.drawable.icon_parent_channel);

            put("kcb", R.drawable.icon_time_table);
        }
    };

    /**
     * Groups of SysType values built once when the class loads: pm holds nine values from
     * NEW_APPLY through NEW_GROUP_ALBUM, relatedMe five, and feed, homework and exam two each.
     * These arrays are public and not final, so any caller can replace them or overwrite entries
     * for everyone.
     */
    public static String[] pm = {SysType.NEW_APPLY.getSysTypeValue(),
            SysType.APPLY_SUCCESS.getSysTypeValue(),
            SysType.GROUP_MEM_EXIT.getSysTypeValue(),
            SysType.GROUP_MEM_REMOVE.getSysTypeValue(),
            SysType.GROUP_MEN_ADD.getSysTypeValue(),
            SysType.GROUP_NAME_CHANGE.getSysTypeValue(),
            SysType.NEW_GROUP_NOTICE.getSysTypeValue(),
            SysType.NEW_GROUP_FILE.getSysTypeValue(),
            SysType.NEW_GROUP_ALBUM.getSysTypeValue()};

    public static String[] relatedMe = {SysType.NEW_LIKE.getSysTypeValue(), SysType.NEW_REPLY.getSysTypeValue(),
            SysType.NEW_COMMENT.getSysTypeValue(), SysType.NEW_CALL_ME.getSysTypeValue(), SysType.NEW_RELATIVE.getSysTypeValue()};

    public static String[] feed = {SysType.NEW_FEED.getSysTypeValue(), SysType.NEW_SHARE.getSysTypeValue()};

    public static String[] homework = {SysType.HOMEWORK_REMIND.getSysTypeValue(), SysType.NEW_HOMEWORK.getSysTypeValue()};

    public static String[] exam = {SysType.EXAM_REMIND.getSysTypeValue(), SysType.NEW_EXAM.getSysTypeValue()};

    /**
     * As a final boolean constant, its value is inlined into any code that reads it. Changing it
     * therefore takes effect only after those readers are recompiled.
     */
    public static final boolean IS_XG_START = false;

    /**
     * Broadcast action names grouped in their own nested class and referenced as
     * Constants.Action.X. They use a prefix separate from the ACTION_ fields above, so a receiver
     * must register for the exact string it expects.
     */
    public static final class Action {
        public static final String BROADCAST_REC = "com.oed.broadcast.action.rec";
        public static final String BROADCAST_START_SERVICE = "com.oed.broadcast.action.restart";
        public static final String BROADCAST_REC_RELOGIN = "com.oed.broadcast.action.rec.relogin";
        public static final String BROADCAST_RECHAT = "com.oed.broadcast.action.rechat";
        public static final String BROADCAST_RECEIVE_ONETOONE_MESSAGE = "com.oed.broadcast.action.receiveonetoonemessage";
        public static final String BROADCAST_RECEIVE_ONETOGROUP_MESSAGE = "com.oed.broadcast.action.receiveonetogroupmessage";
        // 消息发送状态
        public static final String BROADCAST_SEND_MESSAGE_FAIL = "com.oed.broadcast.action.sendmessagefail";
        public static final String BROADCAST_SEND_MESSAGE_SUCCESS = "com.oed.broadcast.action.sendmessagesuccess";
    }

    /**
     * Returns a new array on each call, so a caller may change entries without affecting other
     * callers. It holds 11 labels, A through K, each followed by two spaces; for example, index 2
     * gives "C  ".
     */
    public static String[] getQuestOptions() {
        return new String[]{"A  ", "B  ", "C  ", "D  ", "E  ", "F  ", "G  ", "H  ", "I  ", "J  ", "K  "};
    }

    /**
     * Builds the full file name for a contact photo. With no SD card and an existing fileDir, it
     * yields fileDir + "/contact_photos/" + photoId, with no images segment. Otherwise the file
     * helper joins the card root, APP_NAME, images and contact_photos with photoId. Neither branch
     * creates the directory, so a caller must make sure it exists before writing.
     */
    public static String buildContactPhotoName(final String photoId) {
        String photoName = null;
        if (SdCardUtils.isSdCardExist() == false && fileDir != null
                && fileDir.exists()) {
            LogUtils.d(fileDir.toString() + "contact_photos/" + photoId);
            photoName = fileDir.toString() + "/" + "contact_photos/" + photoId;
        } else {
            photoName = FileUtils.buildFileName(new String[]{SdCardUtils.getSdCardPath(), APP_NAME, IMAGES,
                    "contact_photos"}, photoId);
        }
        return photoName;
    }

    /**
     * Returns the pictures directory. In the fallback, a fileDir of "/d" gives
     * "/d/images/pictures/" with a trailing slash, and the directory is not created here. The
     * SD-card branch joins the card root, APP_NAME, images and pictures, then creates any missing
     * directories with mkdirs. Its boolean result is not checked, so a failed creation still
     * returns the path.
     */
    public static String buildPicturePath() {
        String picPath = null;
        if (SdCardUtils.isSdCardExist() == false && fileDir != null
                && fileDir.exists()) {
            picPath = fileDir.toString() + "/" + IMAGES + "/pictures/";
        } else {
            picPath = FileUtils.buildFilePath(new String[]{SdCardUtils.getSdCardPath(), APP_NAME, IMAGES, "pictures"});
            File file = new File(picPath);
            if (!file.exists()) {
                file.mkdirs();
            }
        }

        return picPath;
    }

    /**
     * Joins resName onto buildPicturePath's directory, so it inherits that method's SD-card choice
     * and directory creation. The card check runs again on every call.
     */
    public static String buildPictureName(final String resName) {
        String fileName = buildPicturePath();
        fileName = FileUtils.buildFileName(new String[]{fileName}, resName);
        return fileName;
    }

    /**
     * Same scheme as buildPicturePath, one level deeper under pictures/thumb. In the fallback, a
     * fileDir of "/d" gives "/d/images/pictures/thumb/", which is not created here.
     */
    public static String buildThumbPicturePath() {
        String picPath = null;
        if (SdCardUtils.isSdCardExist() == false && fileDir != null
                && fileDir.exists()) {
            picPath = fileDir.toString() + "/" + IMAGES + "/pictures/thumb/";
        } else {
            picPath = FileUtils.buildFilePath(new String[]{SdCardUtils.getSdCardPath(), APP_NAME, IMAGES, "pictures",
                    "thumb"});
            File file = new File(picPath);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        return picPath;
    }

    /**
     * Joins resName onto the thumbnail directory, so thumbnails and full pictures with the same
     * resName never collide on disk.
     */
    public static String buildThumbPictureName(final String resName) {
        String fileName = buildThumbPicturePath();
        fileName = FileUtils.buildFileName(new String[]{fileName}, resName);
        return fileName;
    }

    /**
     * Same scheme under pictures/origin. In the fallback, a fileDir of "/d" gives
     * "/d/images/pictures/origin/". buildCropCachPath nests its crop directory inside this one.
     */
    public static String buildOriginPicturePath() {
        String picPath = null;
        if (SdCardUtils.isSdCardExist() == false && fileDir != null
                && fileDir.exists()) {
            picPath = fileDir.toString() + "/" + IMAGES + "/pictures/origin/";
        } else {
            picPath = FileUtils.buildFilePath(new String[]{SdCardUtils.getSdCardPath(), APP_NAME, IMAGES, "pictures",
                    "origin"});
            File file = new File(picPath);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        return picPath;
    }

    /**
     * Unlike the other builders, this one has no fileDir fallback. Without an SD card it returns
     * null, so callers must check for null before using the result. With a card it points at
     * DCIM/Camera under the card root and creates that directory when it is missing.
     */
    public static String buildSavePicturePath() {
        String picPath = null;
        if (SdCardUtils.isSdCardExist()) {
            picPath = FileUtils.buildFilePath(new String[]{SdCardUtils.getSdCardPath(), "DCIM", "Camera",});
            File file = new File(picPath);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        return picPath;
    }

    /**
     * Joins resName onto the origin-picture directory, so the name depends on the same SD-card
     * check as buildOriginPicturePath.
     */
    public static String buildOriginPictureName(final String resName) {
        String fileName = buildOriginPicturePath();
        fileName = FileUtils.buildFileName(new String[]{fileName}, resName);
        return fileName;
    }

    /**
     * Resolves the audio directory first and then appends resName. The file itself is not created.
     */
    public static String buildAudioName(final String resName) {
        String fileName = buildAudioPath();
        fileName = FileUtils.buildFileName(new String[]{fileName}, resName);
        return fileName;
    }

    /**
     * Audio directory. In the fallback, a fileDir of "/d" gives "/d/audios/" directly under the
     * root, not under images. The SD-card branch uses the card root, APP_NAME and audios, creating
     * the directory when it is missing.
     */
    public static String buildAudioPath() {
        String picPath = null;
        if (SdCardUtils.isSdCardExist() == false && fileDir != null
                && fileDir.exists()) {
            picPath = fileDir.toString() + "/" + AUDIOS + "/";
        } else {
            picPath = FileUtils.buildFilePath(new String[]{SdCardUtils.getSdCardPath(), APP_NAME, AUDIOS});
            File file = new File(picPath);
            if (!file.exists()) {
                file.mkdirs();
            }
        }

        return picPath;
    }

    /**
     * Directory under images/photos. This is a different place from buildContactPhotoName's
     * contact_photos directory, so files written through one are not found through the other.
     */
    public static String buildContactPhotoPath() {
        String filePath = null;
        if (SdCardUtils.isSdCardExist() == false && fileDir != null
                && fileDir.exists()) {
            filePath = fileDir.toString() + "/" + IMAGES + "/photos/";
        } else {
            filePath = FileUtils.buildFilePath(new String[]{SdCardUtils.getSdCardPath(), APP_NAME, IMAGES, "photos"});
            File file = new File(filePath);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        return filePath;
    }

    /**
     * Directory under images/metals, using the same fallback and creation rules as
     * buildPicturePath.
     */
    public static String buildMetalPath() {
        String filePath = null;
        if (SdCardUtils.isSdCardExist() == false && fileDir != null
                && fileDir.exists()) {
            filePath = fileDir.toString() + "/" + IMAGES + "/metals/";
        } else {
            filePath = FileUtils.buildFilePath(new String[]{SdCardUtils.getSdCardPath(), APP_NAME, IMAGES, "metals"});
            File file = new File(filePath);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        return filePath;
    }

    /**
     * Directory under images/appicons, using the same fallback and creation rules as
     * buildPicturePath.
     */
    public static String buildAppiconPath() {
        String filePath = null;
        if (SdCardUtils.isSdCardExist() == false && fileDir != null
                && fileDir.exists()) {
            filePath = fileDir.toString() + "/" + IMAGES + "/appicons/";
        } else {
            filePath = FileUtils.buildFilePath(new String[]{SdCardUtils.getSdCardPath(), APP_NAME, IMAGES, "appicons"});
            File file = new File(filePath);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        return filePath;
    }

    /**
     * Prefers a direct vfs address when both the bitmap's resPath and the application's vfs URL
     * are non-empty. For example, vfs "V/", resPath "r/", resName "n" and suffix ".jpg" give
     * "V/r/transpic/n.middle.jpg", with no token. Otherwise it falls back to the tokenised server
     * URL built from the bitmap's id. The bitmap must be non-null, since its getters are called
     * first.
     */
    public static final String buildThumbPictureUrl(final String host,
                                                    final FoxBitmap bitmap) {
        String bitmapUrl = null;
        String vfsUrl = AppContext.getInstance().getVfsUrl();
        if (!StringUtils.isEmpty(bitmap.getResPath())
                && !StringUtils.isEmpty(vfsUrl)) {
            bitmapUrl = vfsUrl + bitmap.getResPath() + "transpic/"
                    + bitmap.getResName() + ".middle" + bitmap.getThumbSuffix();
        } else {
            bitmapUrl = buildThumbPictureUrl(host, bitmap.getId());
        }
        return bitmapUrl;
    }

    /**
     * Produces host + "resource/view/img_thumb/" + resId + "?size=m&token=" + the token, so host
     * must end with "/". The token text already carries "&timestamp=…&random=…", so the result has
     * four query parameters: size, token, timestamp and random.
     */
    public static final String buildThumbPictureUrl(final String host,
                                                    final String resId) {
        StringBuilder builder = new StringBuilder();
        builder.append(host);
        builder.append("resource/view/img_thumb/");
        builder.append(resId);
        builder.append("?size=m");
        builder.append("&token=");
        builder.append(resourceToken(resId));

        return builder.toString();
    }

    /**
     * Same address as the middle thumbnail but with size=big. The unscaled original comes from
     * buildOriginPictureUrl instead.
     */
    public static final String buildPictureUrl(final String host,
                                               final String resId) {
        StringBuilder builder = new StringBuilder();
        builder.append(host);
        builder.append("resource/view/img_thumb/");
        builder.append(resId);
        builder.append("?size=big");
        builder.append("&token=");
        builder.append(resourceToken(resId));

        return builder.toString();
    }

    /**
     * Same choice as the thumbnail variant, but the direct vfs name uses ".big". For example,
     * "V/r/transpic/n.big.jpg" instead of "n.middle.jpg".
     */
    public static final String buildPictureUrl(final String host,
                                               final FoxBitmap bitmap) {
        String bitmapUrl = null;
        String vfsUrl = AppContext.getInstance().getVfsUrl();
        if (!StringUtils.isEmpty(bitmap.getResPath())
                && !StringUtils.isEmpty(vfsUrl)) {
            bitmapUrl = vfsUrl + bitmap.getResPath() + "transpic/"
                    + bitmap.getResName() + ".big" + bitmap.getThumbSuffix();
        } else {
            bitmapUrl = buildPictureUrl(host, bitmap.getId());
        }
        return bitmapUrl;
    }

    /**
     * Points at img_src with no size parameter. Here the token is the first query parameter, so
     * the URL starts its query with "?token=".
     */
    public static final String buildOriginPictureUrl(final String host,
                                                     final String resId) {
        StringBuilder builder = new StringBuilder();
        builder.append(host);
        builder.append("resource/view/img_src/");
        builder.append(resId);
        builder.append("?token=");
        builder.append(resourceToken(resId));
        return builder.toString();
    }

    /**
     * The resource id is placed in the path and also hashed into the token. This yields exactly
     * the same text as buildFileUrl for the same inputs.
     */
    public static final String buildAudioUrl(final String host,
                                             final String resModuleId) {
        StringBuilder builder = new StringBuilder();
        builder.append(host);
        builder.append("resource/");
        builder.append(resModuleId);
        builder.append("/download?token=");
        builder.append(resourceToken(resModuleId));
        return builder.toString();
    }

    /**
     * Uses the vfs address resPath + resName + resSuffix when both resPath and the vfs URL are
     * non-empty. Otherwise it reads the module id from audio.obj. That field must hold a String or
     * null: any other type throws ClassCastException, and null puts the text "null" into both the
     * path and the digest input.
     */
    public static final String buildAudioUrl(final String host,
                                             final FoxAudio audio) {
        String audioUrl = null;
        String vfsUrl = AppContext.getInstance().getVfsUrl();
        if (!StringUtils.isEmpty(audio.getResPath())
                && !StringUtils.isEmpty(vfsUrl)) {
            audioUrl = vfsUrl + audio.getResPath() + audio.getResName()
                    + audio.getResSuffix();
        } else {
            audioUrl = buildAudioUrl(host, (String) audio.obj);
        }
        return audioUrl;
    }

    /**
     * Files directory. In the fallback, a fileDir of "/d" gives "/d/files/", which is not created
     * here. The SD-card branch uses the card root, APP_NAME and files.
     */
    public static final String buildFilePath() {
        String filePath = null;
        if (SdCardUtils.isSdCardExist() == false && fileDir != null
                && fileDir.exists()) {
            filePath = fileDir.toString() + "/" + FILES + "/";
        } else {
            filePath = FileUtils.buildFilePath(new String[]{SdCardUtils.getSdCardPath(), APP_NAME, FILES});
            File file = new File(filePath);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        return filePath;
    }

    /**
     * Same text as buildAudioUrl(host, String) for the same arguments. Audio and plain files are
     * fetched through one download endpoint.
     */
    public static final String buildFileUrl(final String host,
                                            final String resModuleId) {
        StringBuilder builder = new StringBuilder();
        builder.append(host);
        builder.append("resource/");
        builder.append(resModuleId);
        builder.append("/download?token=");
        builder.append(resourceToken(resModuleId));
        return builder.toString();
    }

    /**
     * The path argument only feeds the token and never appears in the URL text. The host must
     * therefore already be the complete image address, and the query starts with "?token=".
     */
    public static final String buildExamImageUrl(final String host,
                                                 final String path) {
        StringBuilder builder = new StringBuilder();
        builder.append(host);
        builder.append("?token=");
        builder.append(resourceToken(path));
        return builder.toString();

    }

    /**
     * Builds on the HttpUtils host plus a "xiaoxun/" prefix, unlike the builders that take a host
     * string. The parameters go to formatUrl in a HashMap, which doesn't keep insertion order. The
     * token value itself contains "&timestamp=…&random=…", so how formatUrl treats those
     * ampersands decides whether they stay separate parameters.
     */
    public static final String buildVideoThumbnailUrl(final HttpUtils http,
                                                      final String videoId) {
        String url = http.getHost() + "xiaoxun/resource/view/img_thumb/" + videoId;
        HashMap<String, Object> paramas = new HashMap<String, Object>();
        paramas.put("token", resourceToken(videoId));
        paramas.put("size", "m");
        return http.formatUrl(url, paramas);
    }

    /**
     * Sends the video id both as the id parameter and as the token's hashed input. Both values
     * must describe the same video for the pair to agree.
     */
    public static final String buildVideoPlayUrl(final HttpUtils http,
                                                 final String videoId) {
        String url = http.getHost() + "xiaoxun/micro/play";
        HashMap<String, Object> paramas = new HashMap<String, Object>();
        paramas.put("id", videoId);
        paramas.put("token", resourceToken(videoId));
        return http.formatUrl(url, paramas);
    }

    /**
     * Uses no token. Only the creator id and the HttpUtils host shape the avatar address.
     */
    public static final String buildVideoCommentIconUrl(final HttpUtils http,
                                                        final String creatorId) {
        return http.getHost() + "xiaoxun/account/" + creatorId + "/avatar";
    }

    // Upper-case MD5 over random, resource id, date and access key, followed by the timestamp and random parameters
    public static final String resourceToken(final String res) {
        // The same fixed value goes into the digest and into the trailing random parameter. The
        // URL therefore carries every digest input except res, which callers place elsewhere, and
        // the private key.
        String random = "100110";
        // Day precision means one resource's token stays identical all day and changes when the
        // device date changes. URL strings built for the same resource on different days therefore
        // differ.
        String date = DateUtils.formatDate(new Date(), "yyyy-MM-dd");

        // The input is concatenated in a fixed order: "100110" + res + date + key. For res "abc",
        // the input starts "100110abc", then the date text, then the key. A null res contributes
        // the text "null".
        String token = random + res + date + ANONYMOUSE_ACCESS_PRIVATE_KEY;

        token = MD5.encode(token).toUpperCase();
        // The appended text begins with "&", so callers put the token right after "token=", and
        // timestamp and random become query parameters of their own.
        token = token + "&timestamp=" + date + "&random=" + random;

        return token;
    }

    /**
     * Directory for the downloaded update package. In the fallback it is fileDir plus a trailing
     * slash. With a card it is the card root joined with APP_NAME, created when missing.
     */
    public static final String buildUpdateAPKPath() {
        String filePath = null;
        if (SdCardUtils.isSdCardExist() == false && fileDir != null
                && fileDir.exists()) {
            filePath = fileDir.toString() + "/";
        } else {
            filePath = FileUtils.buildFilePath(new String[]{SdCardUtils.getSdCardPath(), APP_NAME});
            File file = new File(filePath);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        return filePath;
    }

    /**
     * A fixed path appended to host with no token, so host must end with "/".
     */
    public static final String buildUpdateAPKUrl(final String host) {
        return host + "download/app.apk";
    }

    /**
     * Embeds uId unencoded in the path, so an id containing "/" would change the path's segments.
     */
    public static final String buildUpLoadFileUrl(final String host,
                                                  final String uId) {
        return host + "services/lexin/user/" + uId + "/class/lib/save";
    }

    /**
     * The forum and directory ids are longs appended in decimal. For example, ids 7 and 3 give
     * ".../forum/<uId>/7/3/lib/save".
     */
    public static final String buildUpLoadGroupFileUrl(final String host, final String uId, final long forumId, final long dirId) {
        return host + "services/lexin/forum/" + uId + "/" + forumId + "/" + dirId + "/lib/save";
    }

    public static final String buildUpLoadWeikeUrl(final String host,
                                                   final String uId) {
        return host + "services/lexin/course/" + uId + "/uploadSmallClass";
    }

    /**
     * Inserts its own slash after host, unlike the other builders. The key is the upper-cased MD5
     * of feedId followed by a fixed salt and contains no date, so a feed's share link never
     * changes.
     */
    public static final String buildShareUrl(final String host,
                                             final String feedId) {
        return host + "/feed/share/" + feedId + "?key="
                + MD5.encode(feedId + "YOUR_SHARE_KEY_SALT").toUpperCase();
    }

    /**
     * Makes sure a default picture file named deflauncher0001 exists in the pictures directory,
     * decoding the share_default drawable and writing it there when it is missing. The path is
     * returned whether or not writing happened. If decoding yields null, or the write fails, the
     * returned path may name no file.
     */
    public static String getDefaultLanucherBitmapPath(Context context) {
        String fileName = "deflauncher0001";
        String path = Constants.buildPicturePath() + fileName;
        if (FileUtils.isFileExist(path) == false) {
            Bitmap bitmap = BitmapFactory.decodeResource(
                    context.getResources(), R.drawable.share_default);
            if (bitmap != null) {
                BitmapUtils
                        .persistImageToSdCard(Constants.buildPicturePath(),
                                fileName, bitmap);
            }
        }
        return path;
    }

    /**
     * Avatar address without a size parameter. buildBigAvatarUrl adds "?size=big" to the same
     * path.
     */
    public static final String buildLoadAvatarUrl(final String host,
                                                  final String uId) {
        return host + "account/" + uId + "/avatar";
    }

    public static final String buildBigAvatarUrl(final String host, final String uId) {
        return host + "account/" + uId + "/avatar?size=big";
    }

    /**
     * A cover image address keyed only by uId, with no token.
     */
    public static final String buildLoadBgViewUrl(final String host,
                                                  final String uId) {
        return host + "space/" + uId + "/frontcover";
    }

    /**
     * A thread page address keyed by tId, with no token or query string.
     */
    public static final String buildLoadChannelWebUrl(final String host,
                                                      final String tId) {
        return host + "forum/bbs/thread/" + tId + "/index";
    }

    /**
     * Crop cache directory nested inside the origin-picture directory. In the fallback, a fileDir
     * of "/d" gives "/d/images/pictures/origin/crop/". The SD-card branch creates the whole chain
     * with mkdirs.
     */
    public static String buildCropCachPath() {
        String picPath = null;
        if (SdCardUtils.isSdCardExist() == false && fileDir != null
                && fileDir.exists()) {
            picPath = fileDir.toString() + "/" + IMAGES + "/pictures/origin/crop/";
        } else {
            picPath = FileUtils.buildFilePath(new String[]{SdCardUtils.getSdCardPath(), APP_NAME, IMAGES, "pictures",
                    "origin", "crop"});
            File file = new File(picPath);
            if (!file.exists()) {
                file.mkdirs();
            }
        }

        return picPath;
    }


    /**
     * uId and date are appended as given, without URL encoding, so they must already be valid in a
     * query string.
     */
    public static final String buildLoadTimeWebUrl(final String host,
                                                   final String uId, final String date) {
        return host + "app/courseSchedule?uid=" + uId + "&date=" + date;
    }

    /**
     * Configures a new recorder to record microphone input as AMR-NB at 8000 Hz into path. The
     * audio source is set before the output format, and the encoder and output file after it, as
     * MediaRecorder's state machine requires; swapping them throws IllegalStateException. The
     * recorder is returned unprepared, so the caller must call prepare() and then start(), and
     * release() when done.
     */
    public static MediaRecorder buildMediaRecorder(final String path)
            throws Exception {
        MediaRecorder recorder = new MediaRecorder();
        recorder.reset();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setAudioSamplingRate(AMR_AUDIO_QUENTITY_LOW);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(path);
        return recorder;
    }

    /**
     * Always builds the SD-card path, with no fileDir fallback and no card check. Without a card,
     * the result depends on what getSdCardPath returns. With a card, it equals buildPicturePath's
     * result and creates the directory when it is missing.
     */
    public static String buildTempPicturePath() {
        String picPath = null;
        picPath = FileUtils.buildFilePath(new String[]{SdCardUtils.getSdCardPath(), APP_NAME, IMAGES, "pictures"});
        File file = new File(picPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return picPath;
    }

}
