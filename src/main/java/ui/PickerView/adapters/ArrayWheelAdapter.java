/*
 * Wraps an array for WheelView, giving its length and the text per index: CharSequence elements as
 * they are, others through toString(), and null for an index out of range, which WheelView skips.
 */
package ui.PickerView.adapters;

import android.content.Context;

/**
 * 以数组为数据的滚轮适配器，每项显示元素的toString()
 */
public class ArrayWheelAdapter<T> {
	private T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
	}

	/** 项数 */
	public int getItemsCount() {
		return items.length;
	}

	/** 第index项显示的文字，越界时为null */
	public CharSequence getItemText(int index) {
		if (index >= 0 && index < items.length) {
			T item = items[index];
			if (item instanceof CharSequence) {
				return (CharSequence) item;
			}
			return item == null ? "" : item.toString();
		}
		return null;
	}
}
