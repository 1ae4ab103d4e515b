package com.elrazo.multiselectalbum;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder of pictures as the media store groups them, newest picture first.
 */
public class ImageBucket
{
	public int count = 0;
	public String bucketName;
	/**
	 * An ArrayList, so it can travel in an intent as it is.
	 */
	public List<ImageItem> imageList = new ArrayList<ImageItem>();
}
