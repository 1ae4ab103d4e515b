// Replacement for xUtils' BitmapLoadFrom (xUtils is not served on Maven Central): where BitmapXUtils found a bitmap.
package com.lidroid.xutils.bitmap.callback;

public enum BitmapLoadFrom {
	MEMORY_CACHE, DISK_CACHE, URI
}
