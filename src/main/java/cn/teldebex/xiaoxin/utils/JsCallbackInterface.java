/*
 * Wraps any object; goBack finishes it only when it is an Activity and does nothing otherwise,
 * including for null.
 */
package cn.teldebex.xiaoxin.utils;

import android.app.Activity;

public class JsCallbackInterface {

  private Object object;

  public JsCallbackInterface(Object obj) {
    object = obj;
  }

  public void goBack() {
    if (object instanceof Activity) {
      ((Activity) object).finish();
    }
  }

}
