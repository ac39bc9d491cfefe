// Stand-in for the Aviary SDK's ImageSizes: what DecodeUtils.decode found, {width, height} before and after sampling.
package com.aviary.android.feather.library.utils;

public class ImageSizes {
	public int[] originalSize = new int[2];
	public int[] newSize = new int[2];
}
