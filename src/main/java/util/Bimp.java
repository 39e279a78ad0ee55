package util;

import java.util.ArrayList;

/**
 * 已选图片的静态存放处：拍照、相册、预览和下单页面共用这一份选择。
 */
public class Bimp {
	// 已选图片中已载入缩略图的张数，清空选择时一并置0
	public static int max = 0;
	// 已选图片，按选择的先后排列
	public static ArrayList<ImageItem> tempSelectBitmap = new ArrayList<ImageItem>();
}
