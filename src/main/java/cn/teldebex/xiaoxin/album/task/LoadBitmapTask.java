/*
 * Decodes the image file at the path in params[0]. It then rotates the bitmap by the degree that
 * PhoneUtils.readPictureDegree reports for the same file.
 */
package cn.teldebex.xiaoxin.album.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cysano.foxutils.tool.BitmapUtils;
import com.cysano.foxutils.tool.PhoneUtils;

/**
 * 从本地文件上，加载图片。
 * 
 */
public class LoadBitmapTask extends BaseTask<String, Bitmap>
{
	public LoadBitmapTask(Context context)
	{
		super(context);
	}

	@Override
	protected Bitmap doInBackground(String... params)
	{
		// BitmapFactory.decodeFile returns null when the file cannot be decoded.
		Bitmap bm = BitmapFactory.decodeFile(params[0]);
		// 判断旋转角度。比较消耗时间。放在线程里进行。
		int degree = PhoneUtils.readPictureDegree(params[0]);
		// A degree of 0 skips rotation and returns the decoded bitmap as it is.
		if (degree != 0)
		{
			// 将图片从中心旋转degree度。
			bm = BitmapUtils.rotateBitmap(bm, degree);
		}
		return bm;
	}
}
