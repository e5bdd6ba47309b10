/*
 * Holds the home carousel's banner images as drawable ids, in display order.
 */
package com.rentevan.sound.constant;

import com.rentevan.sound.R;

/**
 * 首页轮播的图片，顺序与LatestFragment里点击位置对应的关键字一致
 */
public class Cheeses {
	/**
	 * Index i is the banner at carousel position i.
	 */
	public static final int[] IMAGES = {R.drawable.banner_1, R.drawable.banner_2, R.drawable.banner_3,
			R.drawable.banner_4, R.drawable.banner_5};
}
