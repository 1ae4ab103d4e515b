package cn.teldebex.xiaoxin.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

/**
 * The crop view of the app's own screens: the foxioc crop view with a free frame, fed with a
 * bitmap and giving the crop at the picture's resolution.
 */
public class CropImageView extends cn.dorrolor.foxioc.crop.CropImageView {

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageBitmap(Bitmap bitmap) {
		setDrawable(new BitmapDrawable(getResources(), bitmap), 0, 0);
	}

	public Bitmap getCroppedImage() {
		return getCropImage();
	}
}
