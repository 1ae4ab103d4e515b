package cn.teldebex.xiaoxin.widget;

/**
 * Screens the app can show. Adding or reordering constants changes their ordinal() values and any
 * value stored from them.
 */
public enum ViewType {
	// 主界面（底部Tab）
	MAIN,
	// 广场
	SQUARE,
	// 广场—消息列表
	TWEET,
	// 广场—@我（处理动态相关信息）
	TWEET_AT_ME, TWEET_COMMENT_AT_ME, TWEET_PRAISE_ME, TWEET_RELATE_ME, TWEET_HOMEWORK, 
	TWEET_NOTIFIFATION, // 通知列表
	TWEET_WEIKE, 
	TWEET_PUBLIC_WEIKE,
	TESTING, // 评估
	TWEET_RSS, //微课广场
	// 广场—微课评论
	TWEET_COMMENT,
	// 广场—发表通知
	TWEET_PUB_NOTIFACATION,
	// 广场—发表作业
	TWEET_PUB_NOTE, TWEET_PUB_HOMEWORK,
	// 对话
	CONVERSATION, 
	// 进入动态的会话
	CHAT, 
	// 好应用
	APP, 
	// 我
	ME,
	//设置页面
	SETTINGS,
	//子设置页面
	SETTINGS_SON,
	// 好应用=>敬请期待
	APP_COMING_SOON, RELAY, GROUP, CLASS_ALBUM, INTERACTION,STUDENT_GROUP,CLASS_PICTURE, CONTACTS,USER_CENTER,
	WEBVIEW_APP;
}
