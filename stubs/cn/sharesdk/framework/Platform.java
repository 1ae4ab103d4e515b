// Stand-in for ShareSDK's Platform (ShareSDK is not served on Maven Central): a share target; nothing is shared from this build.
package cn.sharesdk.framework;

public abstract class Platform {
}
