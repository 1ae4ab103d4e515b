/*
 * Declares storing one or several groups and loading the groups for a user id. TAG is the constant
 * "LeChat-GroupService".
 */
package cn.teldebex.chat.core.service;

import android.content.Context;

import cn.teldebex.chat.core.entity.Group;

import java.util.List;

/**
 * 群组相关服务
 */
public interface GroupService {

    String TAG = "LeChat" + "-" + "GroupService";

    void addGroup(Group group, Context context);

    void addGroups(List<Group> groups, Context context);

    List<Group> loadGroups(Context context, String userId);

}
