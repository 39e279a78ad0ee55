package util;

/**
 * 选图的公共设置
 */
public class PublicWay {
	// 最多可选的图片张数，由使用选图的页面设置
	public static int num = 9;
}
