// Stand-in for the AigeStudio DatePicker library (written from the app's calls): receives the
// dates picked when the picker's confirm button is pressed.
package cn.aigestudio.datepicker.interfaces;

import java.util.List;

public interface OnDateSelected {
	// 选中的日期 ("yyyy-MM-dd", 从早到晚); 没有选中时为空列表
	void selected(List<String> date);
}
