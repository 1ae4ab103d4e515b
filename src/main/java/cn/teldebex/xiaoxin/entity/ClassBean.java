/*
 * Holds a class id whose getter cuts it at the first dot and stores the result back, so "12.0"
 * becomes "12".
 */
package cn.teldebex.xiaoxin.entity;

import com.cysano.foxutils.data.StringUtils;

public class ClassBean {
    private String classId;

    public String getClassId() {
        if(!StringUtils.isEmpty(classId)&&classId.contains(".")){
            classId = classId.substring(0, classId.indexOf("."));
        }
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }
}
