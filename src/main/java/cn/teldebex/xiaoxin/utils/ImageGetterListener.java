/*
 * Callback through which ImageGetter reports the height of an image it finished downloading.
 */
package cn.teldebex.xiaoxin.utils;

public interface ImageGetterListener {
  public void refreshGetter(int height);
}
