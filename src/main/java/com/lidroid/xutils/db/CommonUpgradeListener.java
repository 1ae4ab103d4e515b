/*
 * Database upgrade handler that rebuilds the tables of seven entity types whatever the old and new
 * version numbers are. For each type it loads every row into memory, drops the table and saves the
 * rows back through DbUtils. The types are handled one after another in a fixed order, and an
 * error stops the remaining types and is only logged.
 */
package com.lidroid.xutils.db;

import android.database.SQLException;
import android.util.Log;

import cn.teldebex.tweet.entity.Tweet;
import cn.teldebex.xiaoxin.entity.Account;
import cn.teldebex.xiaoxin.entity.Advertisement;
import cn.teldebex.xiaoxin.manager.dto.ClassFileDTO;
import cn.teldebex.xiaoxin.model.Appx;
import cn.teldebex.xiaoxin.model.NativeSetting;
import cn.teldebex.xiaoxin.model.User;

import java.util.List;

public class CommonUpgradeListener implements DbUtils.DbUpgradeListener {
    private static final String TAG = "upgrade_db";
    @Override
    public void onUpgrade(DbUtils dbUtil, int oldVersion, int newVersion) {
        try {
            // SQLException and DbException are caught and logged; any type after the failing one
            // is not rebuilt, and a type whose drop succeeded but whose save failed loses its
            // rows.
            recreateAllTable(dbUtil);
        }catch(SQLException exception) {
            Log.e(TAG,"onUpgrade error");
            exception.printStackTrace();
        }catch (DbException exception) {
            Log.e(TAG,"recreateTable error");
            exception.printStackTrace();
        }
    }

    private void recreateAllTable(DbUtils dbUtil) throws DbException {
        // The order only decides which tables are already rebuilt when a later step throws.
        recreateTbAccount(dbUtil);
        recreateTbTweet(dbUtil);
        recreateTbNativeSetting(dbUtil);
        recreateTbClassFile(dbUtil);
        recreateTbUser(dbUtil);
        recreateTbAppx(dbUtil);
        recreateTbAd(dbUtil);
    }

    private void recreateTbAccount(DbUtils dbUtil) throws DbException {
        // All rows stay in memory between the drop and the save, and whatever findAll returns is
        // passed on to saveAll unchanged.
        List<Account> accountList = dbUtil.findAll(Account.class);
        dbUtil.dropTable(Account.class);
        dbUtil.saveAll(accountList);
    }

    private void recreateTbTweet(DbUtils dbUtil) throws DbException {
        List<Tweet> tweetList = dbUtil.findAll(Tweet.class);
        dbUtil.dropTable(Tweet.class);
        dbUtil.saveAll(tweetList);
    }

    private void recreateTbNativeSetting(DbUtils dbUtil) throws DbException {
        List<NativeSetting> settingList = dbUtil.findAll(NativeSetting.class);
        dbUtil.dropTable(NativeSetting.class);
        dbUtil.saveAll(settingList);
    }

    private void recreateTbClassFile(DbUtils dbUtil) throws DbException {
        List<ClassFileDTO> fileList = dbUtil.findAll(ClassFileDTO.class);
        dbUtil.dropTable(ClassFileDTO.class);
        dbUtil.saveAll(fileList);
    }

    private void recreateTbUser(DbUtils dbUtil) throws DbException {
        List<User> userList = dbUtil.findAll(User.class);
        dbUtil.dropTable(User.class);
        dbUtil.saveAll(userList);
    }

    private void recreateTbAppx(DbUtils dbUtil) throws DbException{
        List<Appx> appxList = dbUtil.findAll(Appx.class);
        dbUtil.dropTable(Appx.class);
        dbUtil.saveAll(appxList);
    }

    private void recreateTbAd(DbUtils dbUtil) throws DbException {
        List<Advertisement> adList = dbUtil.findAll(Advertisement.class);
        dbUtil.dropTable(Advertisement.class);
        dbUtil.saveAll(adList);
    }
}
