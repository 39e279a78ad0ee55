/*
 * Static helpers that share no state. They check a mobile number, turn a cents string into yuan,
 * save a bitmap as JPEG on external storage, turn ASCII into full-width characters and map a job
 * title index to its name.
 */
package factory;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.regex.Pattern;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

/**
 * 手机号校验、金额显示、图片保存、文字转换
 */
public class FileUtil {

	/**
	 * 是否手机号：1 开头的 11 位数字，第二位是 3、5、7、8 之一（与各界面自己的 isMobileNO 相同）
	 */
	public static boolean isMobileNO(String mobiles) {
		// matches needs the whole string to fit, so 12 digits or surrounding spaces fail; a null
		// argument throws.
		return Pattern.matches("[1][3578]\\d{9}", mobiles);
	}

	/**
	 * 金额（分）转成元，保留两位小数，如 "43000" → "430.00"。
	 * 前面带的 "￥" / "¥" 原样保留；不是数字时原样返回。
	 */
	public static String formatPrice(String price) {
		if (price == null) {
			return null;
		}
		String prefix = "";
		String value = price.trim();
		if (value.startsWith("￥") || value.startsWith("¥")) {
			prefix = value.substring(0, 1);
			value = value.substring(1).trim();
		}
		try {
			// movePointLeft(2) divides by 100: "43000" becomes 430.00, and "1999.5" becomes
			// 19.995, which rounds half up to 20.00.
			BigDecimal yuan = new BigDecimal(value).movePointLeft(2).setScale(2, BigDecimal.ROUND_HALF_UP);
			return prefix + yuan.toPlainString();
		} catch (NumberFormatException e) {
			return price;
		}
	}

	/**
	 * 保存图片到 SD 卡的 E_head 目录，返回文件路径
	 */
	public static String saveFile(Context context, String fileName, Bitmap bitmap) {
		return saveFile(context, Environment.getExternalStorageDirectory() + "/E_head", fileName, bitmap);
	}

	/**
	 * 保存图片到 filePath 目录下的 fileName，返回文件路径。
	 * filePath 为空时存到 E_head 目录；filePath 已是这个文件的路径时存到它所在的目录。
	 */
	public static String saveFile(Context context, String filePath, String fileName, Bitmap bitmap) {
		File dir = filePath == null ? new File(Environment.getExternalStorageDirectory(), "E_head") : new File(filePath);
		// Lets callers pass the full file path: if the path's last part equals fileName and is not
		// an existing directory, its parent is used.
		if (dir.getName().equals(fileName) && !dir.isDirectory()) {
			dir = dir.getParentFile();
		}
		try {
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(dir, fileName);
			FileOutputStream fos = new FileOutputStream(file);
			// Quality 100 is the highest JPEG setting; an existing file of the same name is
			// overwritten.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 半角转全角
	 */
	public static String ToSBC(String input) {
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == ' ') {
				c[i] = '\u3000';
			} else if (c[i] > 32 && c[i] < 127) {
				// Shifts printable ASCII into the full-width block, e.g. 'A' (65) becomes 65 +
				// 65248 = 65313.
				c[i] = (char) (c[i] + 65248);
			}
		}
		return new String(c);
	}

	/**
	 * 职称编号转职称
	 */
	public static String ToJobtiele(int jobtitle) {
		switch (jobtitle) {
		case 0:
			return "实习护士";
		case 1:
			return "护士";
		case 2:
			return "护师";
		case 3:
			return "主管护师";
		case 4:
			return "副主任护师";
		case 5:
			return "主任护师";
		default:
			return "";
		}
	}
}
