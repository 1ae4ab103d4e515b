// Stand-in for the ShareSDK one-key-share WeChat content customizer (ShareSDK is not served on Maven Central): holds the text to share and its fallback.
package cn.sharesdk.onekeyshare;

public class WeXinShareContentCustomizeCallbackImpl {

	private final String text;
	private final String defaultText;

	public WeXinShareContentCustomizeCallbackImpl(String text, String defaultText) {
		this.text = text;
		this.defaultText = defaultText;
	}
}
