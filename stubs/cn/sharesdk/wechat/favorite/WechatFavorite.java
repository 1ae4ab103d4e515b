// Stand-in for ShareSDK's WechatFavorite (ShareSDK is not served on Maven Central): the WeChat favorites share target.
package cn.sharesdk.wechat.favorite;

import cn.sharesdk.framework.Platform;

public class WechatFavorite extends Platform {
}
