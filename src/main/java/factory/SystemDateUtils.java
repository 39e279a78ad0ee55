/*
 * Parses yyyy-MM-dd text into a Date, and computes whole years of age from a birthday against the
 * current date.
 */
package factory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具
 */
public class SystemDateUtils {

	/**
	 * "yyyy-MM-dd" 格式的字符串转成日期，格式不对时返回 null
	 */
	public static Date stringToDate(String dateStr) {
		// The format is lenient by default, so an out-of-range day rolls over into the next month
		// instead of returning null.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		try {
			return format.parse(dateStr);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * 按生日算周岁
	 */
	public static int getAgeByBirthday(Date birthday) {
		Calendar now = Calendar.getInstance();
		Calendar birth = Calendar.getInstance();
		birth.setTime(birthday);
		int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		// 今年的生日还没到，少算一岁
		if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
				|| (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
						&& now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}
		return age;
	}
}
