/*
 * Supplies drawables to Html.fromHtml for the images in one HTML string. Each call rewrites the
 * source path and looks the image up in the bitmap cache. On a hit, it sizes the image from the
 * matching img tag's inline style in the HTML, or from the bitmap itself, and shrinks anything
 * wider than the screen. On a miss it returns null and downloads on a new thread, then passes only
 * the computed height to the listener so the caller can render again. Each call overwrites the
 * shared fields imgSrc and drawable.
 */
package cn.teldebex.xiaoxin.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;

import cn.teldebex.xiaoxin.manager.utils.Constants;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.BitmapUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ImageGetter implements Html.ImageGetter {

  private Context context;
  private float density;
  private int screenWidth;
  private String content;
  private BitmapManager bitmapManager;
  private Drawable drawable;
  private String imgSrc;
  /**
   * Optional; the download thread reads it only after a successful download and skips the call
   * when it is null.
   */
  private ImageGetterListener mImageGetterListener;

  public ImageGetterListener getmImageGetterListener() {
    return mImageGetterListener;
  }

  public void setmImageGetterListener(ImageGetterListener mImageGetterListener) {
    this.mImageGetterListener = mImageGetterListener;
  }

  /**
   * content is the full HTML that parseHtml searches for the img tag's style; screenWidth is the
   * widest a drawable may be before it is zoomed down.
   */
  public ImageGetter(Context context, BitmapManager bitmapManager, String content, int screenWidth) {
    this.bitmapManager = bitmapManager;
    this.context = context;
    this.content = content;
    this.screenWidth = screenWidth;
    density = getDensity();
  }

  /**
   * On a cache miss this returns null. The download thread reports back through the listener
   * later.
   */
  public Drawable getDrawable(final String source) {
    imgSrc = source;
    // Only imgSrc gets the rewritten path and feeds the cache key; the gif check and the style
    // lookup below still use the raw source.
    if (-1 != imgSrc.indexOf("resource/view/imgAAsrc")) {
      imgSrc = imgSrc.replace("resource/view/imgAAsrc", "resource/view/img_src");
    }
    // try to load image from cache
    Bitmap bitmap = bitmapManager.getBitmapFromCache(Constants.buildExamImageUrl(imgSrc, getImageId(imgSrc)));
    // The extension is everything after the last dot, e.g. "a/b.gif" gives "gif"; the cached
    // bitmap is round-tripped through PNG at quality 100 into a new Bitmap.
    if (source.substring(source.lastIndexOf(".") + 1, source.length()).equals("gif") && bitmap != null) { // 对gif的处理
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
      InputStream inputStream = new ByteArrayInputStream(baos.toByteArray());
      bitmap = BitmapFactory.decodeStream(inputStream);
    }
    if (bitmap != null) {
      String h_w = parseHtml(source);
      drawable = new BitmapDrawable(context.getResources(), bitmap);
      int w = 0;
      int h = 0;

      if (!StringUtils.isEmpty(h_w)) {
        Log.e("zs", "before:  w = " + Integer.parseInt(h_w.split(";")[0]));
        // h_w is "w;h", e.g. style "width:200px;height:100px" gives "200;100", which is scaled by
        // 1.5 to bounds 300x150 (the int cast truncates).
        w = (int) ((Integer.parseInt(h_w.split(";")[0])) * 1.5);
        h = (int) ((Integer.parseInt(h_w.split(";")[1])) * 1.5);
      } else {
        w = drawable.getIntrinsicWidth();
        h = drawable.getIntrinsicHeight();
      }
      // When the width exceeds the screen, the bitmap is zoomed to screen width and the bounds
      // come from the zoomed drawable, with its width reduced by 80.
      if (w > (screenWidth)) {
        drawable = new BitmapDrawable(context.getResources(), BitmapUtils.zoomByWidth(bitmap, (screenWidth)));
        w = drawable.getIntrinsicWidth() - 80;
        h = drawable.getIntrinsicHeight();
      }
      Log.e("zs", "after:  w = " + w);
      // A Drawable starts with empty bounds, so without this it would draw nothing.
      drawable.setBounds(0, 0, w, h);
      return drawable;
    } else {
      // A final copy is taken because the thread needs a stable value while the imgSrc field is
      // overwritten by the next call.
      final String src = imgSrc;
      new Thread(new Runnable() {
        @Override
        public void run() {
          Bitmap bitmap = bitmapManager.downloadBitmap(Constants.buildExamImageUrl(src, getImageId(src)), 0, 0, Constants.buildPicturePath(),
              src, 0.0F);
          if (bitmap != null) {
            String h_w = parseHtml(source);
            Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
            int w = 0;
            int h = 0;
            // Unlike the cache path, style sizes are used unscaled here, and an oversized image is
            // zoomed to half the screen width.
            if (!StringUtils.isEmpty(h_w)) {
              w = Integer.parseInt(h_w.split(";")[0]);
              h = Integer.parseInt(h_w.split(";")[1]);
            } else {
              w = drawable.getIntrinsicWidth();
              h = drawable.getIntrinsicHeight();
            }
            if (w > (screenWidth)) {
              drawable = new BitmapDrawable(context.getResources(), BitmapUtils.zoomByWidth(bitmap, (screenWidth / 2)));
              w = drawable.getIntrinsicWidth();
              h = drawable.getIntrinsicHeight();
            }
            // Only the height reaches the listener; the drawable is built again on a later call.
            if (mImageGetterListener != null)
              mImageGetterListener.refreshGetter(h);
          }
        }
      }).start();
      return null;
    }
  }

  private String getImageId(String source) {
    // Text after the last slash, e.g. "x/y/abc.png" gives "abc.png"; a source with no slash is
    // returned whole, and an empty one gives "".
    return StringUtils.isEmpty(source) ? "" : source.substring(source.lastIndexOf("/") + 1, source.length());
  }

  private String parseHtml(String source) {
    StringBuilder sb = new StringBuilder();
    // The whole content is parsed again on every call, and every img whose src contains source is
    // matched.
    Document doc = Jsoup.parse(content);
    Elements elements = doc.select("img[src*=" + source + "]");
    for (Element e : elements) {
      String wh = e.attr("style");
      if (!StringUtils.isEmpty(wh))
        if (wh.indexOf("width") > -1) {
          // Width and height are taken by position, so only styles that begin
          // "width:...;height:..." with plain pixel numbers pass; "50%" or reordered declarations
          // yield nothing.
          String[] parts = wh.split(";");
          String w = styleValue(parts, 0);
          String h = styleValue(parts, 1);
          if (w.matches("\\d+") && h.matches("\\d+")) {
            sb.append(w);
            sb.append(";");
            sb.append(h);
          }
        }

    }
    return sb.toString();
  }

  private String styleValue(String[] parts, int i) {
    if (parts.length <= i) return "";
    String[] kv = parts[i].split(":");
    // Strips "px" and spaces after the colon, e.g. " height: 100px" gives "100"; a missing index
    // or a missing colon gives "".
    return kv.length > 1 ? kv[1].replace("px", "").trim() : "";
  }

  private float getDensity() {
    return context.getResources().getDisplayMetrics().density;
  }
}
