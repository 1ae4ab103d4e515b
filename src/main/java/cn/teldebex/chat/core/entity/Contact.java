/*
 * Contact record mapped to table t_contact. It holds a person's or assistant's names, avatar JSON,
 * type and course codes, a group, and several extra fields without @Column. The int type ties the
 * TYPE_* constants to the role strings: getRole derives a role from it and caches it when none is
 * set. Several getters turn null into an empty string, and setStatus also writes the status to
 * shared preferences. Equality and the hash code depend on id only.
 */
package cn.teldebex.chat.core.entity;

import cn.teldebex.tweet.entity.Attachment;
import cn.teldebex.xiaoxin.AppContext;

import com.cysano.foxdb.annotation.Column;
import com.cysano.foxdb.annotation.GeneratedType;
import com.cysano.foxdb.annotation.GeneratedValue;
import com.cysano.foxdb.annotation.Id;
import com.cysano.foxdb.annotation.ManyToOne;
import com.cysano.foxdb.annotation.Table;
import com.cysano.foxutils.data.StringUtils;

import java.io.Serializable;

@Table(name = "t_contact")
public class Contact implements Serializable {

    /**
     * Codes 0 to 2 and 4 to 7 share the type field, but getRole maps only 4 to 7 to a role string,
     * and 3 has no constant here.
     */
    public final static int TYPE_XIAO_NEI_TONG_ASSIST = 0;// 小#同助手
    public final static int TYPE_EMAIL_ASSIST = 1;// 邮件助手
    public final static int TYPE_LE_ZHI_XING_NOTIFICATION = 2;// 乐知星通知

    /**
     * TYPE : 1.助手 TYPE : 2.乐知星通知 TYPE : 4.老师 TYPE : 5.家长 TYPE : 6.学生 TYPE : 7.教务主任
     */
    public final static int TYPE_TEACHER = 4;// 老师
    public final static int TYPE_PARENT = 5;// 家长
    public final static int TYPE_STUDENT = 6;// 学生
    public final static int TYPE_ADMIN = 7;// 教务主任

    /**
     * These are the role strings getRole fills in from the matching TYPE_* code; for example,
     * TYPE_PARENT (5) gives "parent".
     */
    public final static String TEACHER = "teacher";
    public final static String PARENT = "parent";
    public final static String STUDENT = "student";
    public final static String ADMIN = "admin";

    /**
     * These codes are kept in teachCourse, and nothing in the class checks a stored value against
     * this 0 to 11 range.
     */
    public final static int COURSE_CHINESE = 0;// 语文
    public final static int COURSE_MATH = 1;// 数学
    public final static int COURSE_ENGLISH = 2;// 英语
    public final static int COURSE_PHYSICS = 3;// 物理
    public final static int COURSE_CHEMISTRY = 4;// 化学
    public final static int COURSE_BIOLOGY = 5;// 生物
    public final static int COURSE_POLITICAL = 6;// 政治
    public final static int COURSE_HISTORY = 7;// 历史
    public final static int COURSE_GEOGRAPHY = 8;// 地理
    public final static int COURSE_MUSIC = 9;// 音乐
    public final static int COURSE_ART = 10;// 美术
    public final static int COURSE_COMPUTER = 11;// 计算机

    public final static String HW_RECEIVER = "HWReceiver";

    /**
     * This UUID-generated key is all that equals and hashCode use, so changing it while the object
     * sits in a hash set moves it to another bucket.
     */
    @Id
    @GeneratedValue(strategy = GeneratedType.UUID)
    private String id;
    @Column(nullable = false)
    private String name;
    @Column(nullable = false)
    private String nameQuanPin;
    @Column(nullable = false)
    private String namePinYinHeadChar;
    // 头像
    @Column
    private String photoJson;
    /**
     * This int starts at 0, which equals TYPE_XIAO_NEI_TONG_ASSIST, so a contact whose type was
     * never set reads as that type.
     */
    @Column(nullable = false)
    private int type;
    /**
     * This also starts at 0, the same value as COURSE_CHINESE.
     */
    @Column
    private int teachCourse;
    @Column(nullable = false)
    private String clustersJson;
    @Column
    private String status;
    private String apps;
    /**
     * Many contacts can point to one Group through this link.
     */
    @ManyToOne
    private Group group;
    private String uid;
    private String msg;
    private String forumId;
    private long loadingLatestTime;
    private Attachment.Type attachmentType;
    private String classId;
    private boolean ecampus;
    private boolean director;
    private String schoolId;
    private String namePinyin;
    // 角色
    private String role;
    // 姓名的第一个拼音
    @Column(nullable = false)
    private String nameFirstPinYin;
    
    private String fieldId;
    
    /**
     * This fixed value keeps serialized Contacts readable as long as the class keeps a compatible
     * shape.
     */
    private static final long serialVersionUID = 8725914561928925510L;

    /**
     * @return the apps
     */
    public String getApps() {
        return apps;
    }

    /**
     * @param apps the apps to set
     */
    public void setApps(String apps) {
        this.apps = apps;
    }

    /**
     * @return the classId
     */
    public String getClassId() {
        return classId;
    }

    /**
     * @param classId the classId to set
     */
    public void setClassId(String classId) {
        this.classId = classId;
    }

    /**
     * @return the loadingLatestTime
     */
    public long getLoadingLatestTime() {
        return loadingLatestTime;
    }

    /**
     * @param loadingLatestTime the loadingLatestTime to set
     */
    public void setLoadingLatestTime(long loadingLatestTime) {
        this.loadingLatestTime = loadingLatestTime;
    }

    /**
     * @return the attachmentType
     */
    public Attachment.Type getAttachmentType() {
        return attachmentType;
    }

    /**
     * @param attachmentType the attachmentType to set
     */
    public void setAttachmentType(Attachment.Type attachmentType) {
        this.attachmentType = attachmentType;
    }

    /**
     * @return the uid
     */
    public String getUid() {
        return uid;
    }

    /**
     * @param uid the uid to set
     */
    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * @return the forumId
     */
    public String getForumId() {
        return forumId;
    }

    /**
     * @param forumId the forumId to set
     */
    public void setForumId(String forumId) {
        this.forumId = forumId;
    }

    /**
     * @return the fieldId
     */
    public String getFieldId() {
        return fieldId;
    }

    /**
     * @param fieldId the fieldId to set
     */
    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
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

    public String getNameQuanPin() {
        return nameQuanPin;
    }

    public void setNameQuanPin(String nameQuanPin) {
        this.nameQuanPin = nameQuanPin;
    }
    
    public String getNamePinYinHeadChar() {
        return namePinYinHeadChar;
    }

    public void setNamePinYinHeadChar(String namePinYinHeadChar) {
        this.namePinYinHeadChar = namePinYinHeadChar;
    }
    
    public String getNameFirstPinYin() {
        // A null field reads as an empty string, so callers can compare or index the result
        // without a null check; the field itself keeps its null.
        if(nameFirstPinYin == null) {
            return "";
        }
        else {
            return nameFirstPinYin;
        }
    }

    public void setNameFirstPinYin(String nameFirstPinYin) {
        this.nameFirstPinYin = nameFirstPinYin;
    }

    public String getPhotoJson() {
        return photoJson;
    }

    public void setPhotoJson(String photoJson) {
        this.photoJson = photoJson;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * @return the teachCourse
     */
    public int getTeachCourse() {
        return teachCourse;
    }

    /**
     * @param teachCourse the teachCourse to set
     */
    public void setTeachCourse(int teachCourse) {
        this.teachCourse = teachCourse;
    }

    public String getClustersJson() {
        return clustersJson;
    }

    public void setClustersJson(String clustersJson) {
        this.clustersJson = clustersJson;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        // Stores the status under the single key key_user_status before setting it on this object,
        // so any contact's setStatus replaces the one stored value. If this write throws, the
        // field is left unchanged.
        AppContext.getInstance();
        AppContext.getSharedPreferenceUtils().put("key_user_status", status);
        this.status = status;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    /**
     * @return the namePinyin
     */
    public String getNamePinyin() {
        // Follows the same null-to-empty rule as getNameFirstPinYin, again without touching the
        // field.
        return namePinyin == null ? "" : namePinyin;
    }

    /**
     * @param namePinyin the namePinyin to set
     */
    public void setNamePinyin(String namePinyin) {
        this.namePinyin = namePinyin;
    }

    public boolean isDirector() {
        return director;
    }

    public void setDirector(boolean director) {
        this.director = director;
    }

    public String getSchoolId() {
        // Unlike the name getters, this stores the empty string back, so after one call the field
        // holds "" instead of null.
        if(StringUtils.isEmpty(schoolId)){
            schoolId = "";
        }
        
        return schoolId;
    }

    public void setSchoolId(final String schoolId) {
        this.schoolId = schoolId;
    }

    public boolean isEcampus() {
        return ecampus;
    }

    public void setEcampus(boolean ecampus) {
        this.ecampus = ecampus;
    }

    public String getRole(){
        // A role set through setRole wins, and only an empty role is derived from type; for
        // example, type 6 stores and returns "student". The derived value is cached, so a later
        // setType does not change it. For codes 0 to 2 or any other unmapped value, the role stays
        // as it was, null or empty.
        if(StringUtils.isEmpty(this.role)){
            switch (type) {
            case TYPE_TEACHER:
                role = TEACHER;
                break;
            case TYPE_STUDENT:
                role = STUDENT;
                break;
            case TYPE_PARENT:
                role = PARENT;
                break;
            case TYPE_ADMIN:
                role = ADMIN;
                break;
            default:
                break;
            }
        }
        
        return role;
    }
    
    public void setRole(final String role){
        this.role = role;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only id counts here: a null id hashes to 31 * 1 + 0 = 31, and any other id hashes to 31
        // + id.hashCode().
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // This requires an exact class match, so a subclass instance never equals a Contact even
        // when the ids are the same.
        if (getClass() != obj.getClass())
            return false;
        Contact other = (Contact) obj;
        // Two contacts with null ids are equal; otherwise their ids must match by String.equals.
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }
}
