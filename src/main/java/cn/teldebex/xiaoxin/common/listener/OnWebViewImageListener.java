/*
 * Callback that receives the URL of an image tapped in a web view.
 */
package cn.teldebex.xiaoxin.common.listener;

public interface OnWebViewImageListener {

	void onImageClick(String imgUrl);

}
