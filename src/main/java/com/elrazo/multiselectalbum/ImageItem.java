package com.elrazo.multiselectalbum;

import java.io.Serializable;

/**
 * One picture of the device's media store.
 */
public class ImageItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String imageId;
	/**
	 * The picture's file.
	 */
	public String imagePath;
}
