// Stand-in for ShareSDK's WechatMoments (ShareSDK is not served on Maven Central): the WeChat moments share target.
package cn.sharesdk.wechat.moments;

import cn.sharesdk.framework.Platform;

public class WechatMoments extends Platform {
}
