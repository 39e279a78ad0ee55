/*
 * Decodes an image file at reduced size for upload and provides the album directory on external
 * storage. getSmallBitmap first reads only the bounds, then picks a sample size, then decodes for
 * real.
 */
package factory;

import java.io.File;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

/**
 * 上传前压缩图片
 */
public class PictureUtil {

	/**
	 * 按目标尺寸算缩小倍数
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			// Takes the smaller ratio so neither side drops far below the target. For example,
			// 1920x2560 gives a width ratio of 4 and a height ratio of 3.2, rounded to 3, so the
			// sample size is 3.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	/**
	 * 读取缩小到约 480x800 的图片
	 */
	public static Bitmap getSmallBitmap(String filePath) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		options.inSampleSize = calculateInSampleSize(options, 480, 800);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}

	/**
	 * 相册目录（SD 卡 Pictures 下的 E_head），没有时创建
	 */
	public static File getAlbumDir() {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "E_head");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
