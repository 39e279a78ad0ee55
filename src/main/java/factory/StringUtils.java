/*
 * Validates a bank card number with the Luhn checksum. It also validates an 18-character ID number
 * by length, digits, birth date, area prefix and weighted check digit, stopping at the first
 * failed test.
 */
package factory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 银行卡号和身份证号的校验
 */
public class StringUtils {

	/**
	 * 银行卡号校验（Luhn 算法）
	 */
	public static boolean checkBankCard(String cardId) {
		// Only 12 to 19 plain digits pass; any space or dash fails.
		if (!cardId.matches("\\d{12,19}")) {
			return false;
		}
		int sum = 0;
		boolean twice = false;
		// 从最后一位（校验位）往前，偶数位乘 2，大于 9 的减 9
		for (int i = cardId.length() - 1; i >= 0; i--) {
			int k = cardId.charAt(i) - '0';
			if (twice) {
				k *= 2;
				if (k > 9) {
					k -= 9;
				}
			}
			sum += k;
			twice = !twice;
		}
		return sum % 10 == 0;
	}

	// 省份代码
	private static final String[] AREA_CODES = { "11", "12", "13", "14", "15", "21", "22",
			"23", "31", "32", "33", "34", "35", "36", "37", "41", "42", "43", "44", "45", "46",
			"50", "51", "52", "53", "54", "61", "62", "63", "64", "65", "71", "81", "82", "91" };
	// 前 17 位的加权因子
	private static final int[] WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	// 余数 0-10 对应的校验码
	private static final char[] CHECK_CODES = { '1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2' };

	/**
	 * 18 位身份证号校验，有效返回 null，否则返回错误说明
	 */
	public static String IDCardValidate(String idCard) {
		if (idCard.length() != 18) {
			return "身份证号码长度应该为18位";
		}
		String ai = idCard.substring(0, 17);
		if (!ai.matches("\\d{17}")) {
			return "身份证号码前17位都应为数字";
		}
		// 出生日期
		String birth = ai.substring(6, 14);
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
		// Non-lenient parsing rejects an impossible day, such as 30 February, instead of rolling
		// it into March.
		format.setLenient(false);
		Date birthDate;
		try {
			birthDate = format.parse(birth);
		} catch (ParseException e) {
			return "身份证生日无效";
		}
		Calendar min = Calendar.getInstance();
		// Birth dates before the start of 1900 or after now fail.
		min.set(1900, Calendar.JANUARY, 1);
		if (birthDate.after(new Date()) || birthDate.before(min.getTime())) {
			return "身份证生日不在有效范围";
		}
		// 地区码
		boolean areaOk = false;
		for (String code : AREA_CODES) {
			if (code.equals(ai.substring(0, 2))) {
				areaOk = true;
				break;
			}
		}
		if (!areaOk) {
			return "身份证地区编码错误";
		}
		// 校验码
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (ai.charAt(i) - '0') * WEIGHTS[i];
		}
		// A remainder of 2, for example, requires 'X' as the last character. A lower-case x is
		// also accepted because of toUpperCase.
		char check = CHECK_CODES[sum % 11];
		if (Character.toUpperCase(idCard.charAt(17)) != check) {
			return "身份证校验码错误，不是合法的身份证号码";
		}
		return null;
	}
}
