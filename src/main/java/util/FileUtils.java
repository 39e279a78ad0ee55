package util;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 图片文件的保存
 */
public class FileUtils {
	/**
	 * 把图片以JPEG存为 图片目录/E_photo/fileName.jpg，返回文件路径；保存失败返回null
	 */
	public static String saveBitmap(Bitmap bm, String fileName) {
		try {
			File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
					"E_photo");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File f = new File(dir, fileName + ".jpg");
			FileOutputStream out = new FileOutputStream(f);
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
			return f.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
