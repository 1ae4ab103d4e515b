// Stand-in for ShareSDK's Platform (ShareSDK is not served on Maven Central): a share target; nothing is shared.
package cn.sharesdk.framework;

public abstract class Platform {
}
