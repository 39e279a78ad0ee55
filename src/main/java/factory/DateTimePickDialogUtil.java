/*
 * Builds a dialog with a date picker above a 24-hour time picker, preset from a text date. When
 * the positive button is pressed, it writes the chosen value into a TextView. The instance listens
 * to both pickers; each change rebuilds the text from both pickers' current values and shows it as
 * the dialog title. The dateTime field is the state shared by the listeners and the button, so the
 * button writes whatever the last change produced.
 */
package factory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;

/**
 * 日期时间选择对话框，格式 "yyyy年MM月dd日 HH:mm"
 */
public class DateTimePickDialogUtil implements OnDateChangedListener, OnTimeChangedListener {
	private static final String FORMAT = "yyyy年MM月dd日 HH:mm";
	private Activity activity;
	private String initDateTime;
	private String dateTime;
	private DatePicker datePicker;
	private TimePicker timePicker;
	private AlertDialog ad;

	/**
	 * @param initDateTime 初始时间，如 "2016年03月05日 14:44"
	 */
	public DateTimePickDialogUtil(Activity activity, String initDateTime) {
		this.activity = activity;
		this.initDateTime = initDateTime;
	}

	/**
	 * 弹出对话框，点"设置"后把选好的时间写到 inputDate
	 */
	public AlertDialog dateTimePicKDialog(final TextView inputDate) {
		LinearLayout dateTimeLayout = new LinearLayout(activity);
		dateTimeLayout.setOrientation(LinearLayout.VERTICAL);
		datePicker = new DatePicker(activity);
		timePicker = new TimePicker(activity);
		dateTimeLayout.addView(datePicker);
		dateTimeLayout.addView(timePicker);

		Calendar calendar = Calendar.getInstance();
		try {
			calendar.setTime(new SimpleDateFormat(FORMAT, Locale.CHINA).parse(initDateTime));
		} catch (ParseException e) {
			// 初始时间格式不对时从现在开始
		}
		// Calendar months are zero-based, as DatePicker.init expects, so a parsed 03月 arrives as
		// 2.
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), this);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		timePicker.setOnTimeChangedListener(this);
		// Formatting the start value here makes the title and the default result match the pickers
		// even if the user changes nothing.
		dateTime = new SimpleDateFormat(FORMAT, Locale.CHINA).format(calendar.getTime());

		ad = new AlertDialog.Builder(activity).setTitle(dateTime).setView(dateTimeLayout)
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						inputDate.setText(dateTime);
					}
				}).setNegativeButton("取消", null).show();
		return ad;
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// Reuses the date handler, whose arguments are ignored because it reads both pickers
		// directly.
		onDateChanged(null, 0, 0, 0);
	}

	/**
	 * 日期或时间变了，更新标题上的时间
	 */
	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		Calendar calendar = Calendar.getInstance();
		// Seconds are left from Calendar.getInstance, and the format drops them.
		calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
				timePicker.getCurrentHour(), timePicker.getCurrentMinute());
		dateTime = new SimpleDateFormat(FORMAT, Locale.CHINA).format(calendar.getTime());
		ad.setTitle(dateTime);
	}
}
