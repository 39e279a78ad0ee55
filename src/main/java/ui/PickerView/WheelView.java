/*
 * Draws the strings of an ArrayWheelAdapter as a vertical wheel whose middle row is the current
 * item, and turns touches into scrolling. The position is one pixel offset, offsetY;
 * scrollToOffset clamps it, derives currentItem from it and notifies listeners, while
 * setCurrentItem and setViewAdapter set both values together. After a drag or fling ends,
 * computeScroll calls justify, which animates the offset to currentItem * itemHeight.
 */
package ui.PickerView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

import ui.PickerView.adapters.ArrayWheelAdapter;

/**
 * 竖向滚轮选择器：显示visibleItems行，中间一行为当前项；上下拖动或快速滑动后停在某一项上。
 * 当前项每次改变都通知OnWheelChangedListener（滚动途中也会通知）。
 */
public class WheelView extends View {
	/** 默认显示的行数 */
	private static final int DEF_VISIBLE_ITEMS = 5;

	private ArrayWheelAdapter<?> viewAdapter;
	private int visibleItems = DEF_VISIBLE_ITEMS;
	/**
	 * Index of the item nearest the centre line; kept within 0 to count - 1 while items exist, and
	 * 0 with none.
	 */
	private int currentItem = 0;
	/** 滚动位置（像素），第i项居中时为 i*itemHeight */
	private int offsetY = 0;
	private int itemHeight;
	private Paint textPaint;
	private Paint linePaint;
	private OverScroller scroller;
	private VelocityTracker velocityTracker;
	private float lastY;
	private int minFlingVelocity;
	private int maxFlingVelocity;
	/**
	 * justifying stays true after a snap ends, so computeScroll does not call justify again on
	 * every redraw; a new touch or fling clears it, and dragging blocks snapping while the finger
	 * is down.
	 */
	private boolean justifying = false;
	private boolean dragging = false;
	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		// Rows are 40dp high and text is 18sp, both converted to pixels; itemHeight is the unit of
		// every offset, e.g. 80 px per row at density 2.
		itemHeight = (int) (40 * density + 0.5f);
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(18 * scaledDensity);
		linePaint = new Paint();
		linePaint.setColor(Color.parseColor("#1BB99A"));
		// The line stays at least 1 px wide on low-density screens.
		linePaint.setStrokeWidth(Math.max(1, density));
		scroller = new OverScroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	/**
	 * 设置数据；当前项超出新数据的范围时落到最后一项。
	 */
	public void setViewAdapter(ArrayWheelAdapter<?> viewAdapter) {
		this.viewAdapter = viewAdapter;
		// A running fling is stopped so it cannot scroll on in the new range; a currentItem
		// clamped here does not notify listeners.
		scroller.forceFinished(true);
		int count = getItemsCount();
		if (currentItem >= count) {
			currentItem = Math.max(0, count - 1);
		}
		offsetY = currentItem * itemHeight;
		invalidate();
	}

	/** 设置显示的行数 */
	public void setVisibleItems(int count) {
		visibleItems = count;
		// Height depends on visibleItems, hence requestLayout as well as a redraw.
		requestLayout();
		invalidate();
	}

	/** 当前项的序号 */
	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * 设置当前项；改变时通知监听者。
	 */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		// Out-of-range indexes are clamped: with 5 items, 9 selects 4 and -2 selects 0.
		index = Math.max(0, Math.min(index, count - 1));
		// Jumps without animation; stopping the scroller keeps a running fling from moving the
		// offset away again.
		scroller.forceFinished(true);
		offsetY = index * itemHeight;
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			notifyChangingListeners(old, currentItem);
		}
		invalidate();
	}

	/** 添加当前项变化的监听 */
	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	private void notifyChangingListeners(int oldValue, int newValue) {
		// Listeners run in the order they were added, possibly many times during one drag; a fast
		// move can jump several items in one call, e.g. old 0 and new 3.
		for (OnWheelChangedListener listener : changingListeners) {
			listener.onChanged(this, oldValue, newValue);
		}
	}

	private int getItemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height is exactly visibleItems rows plus padding, e.g. 5 rows of 80 px give 400 px
		// before padding.
		int height = itemHeight * visibleItems + getPaddingTop() + getPaddingBottom();
		// 宽度为wrap_content时取100dp
		int width = Math.max(getSuggestedMinimumWidth(), (int) (100 * getResources().getDisplayMetrics().density));
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// centerY is the middle of the whole view, padding ignored; row i is centred at centerY +
		// i * itemHeight - offsetY.
		int centerY = getHeight() / 2;
		int centerX = getWidth() / 2;
		// 中间选中行的上下两条线
		canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, linePaint);
		canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, linePaint);
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// Shifting the baseline by half of ascent plus descent centres the glyphs vertically on
		// each row's y.
		float baseline = -(fm.ascent + fm.descent) / 2;
		// Only rows that can reach the view are drawn: the range covering centerY on each side of
		// offsetY, widened by one row. E.g. offsetY 400, centerY 200 and itemHeight 80 give rows 1
		// to 8, cut off at the last item.
		int first = Math.max(0, (offsetY - centerY) / itemHeight - 1);
		int last = Math.min(count - 1, (offsetY + centerY) / itemHeight + 1);
		for (int i = first; i <= last; i++) {
			CharSequence text = viewAdapter.getItemText(i);
			if (text == null) {
				continue;
			}
			float y = centerY + i * itemHeight - offsetY;
			float distance = Math.abs(y - centerY) / itemHeight;
			// 离中间越远越淡
			int alpha = (int) (255 * Math.max(0.25f, 1 - distance * 0.3f));
			if (i == currentItem) {
				textPaint.setColor(Color.argb(alpha, 0x33, 0x33, 0x33));
			} else {
				textPaint.setColor(Color.argb(alpha, 0x99, 0x99, 0x99));
			}
			canvas.drawText(text.toString(), centerX, y + baseline, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			return false;
		}
		// One tracker spans a gesture from down to up or cancel and is recycled there; the next
		// event obtains a new one.
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			scroller.forceFinished(true);
			justifying = false;
			dragging = true;
			lastY = event.getY();
			if (getParent() != null) {
				// Keeps a scrolling parent from taking the vertical drag away from the wheel.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float y = event.getY();
			// Moving the finger down (y grows) lowers offsetY, which brings earlier items to the
			// centre.
			scrollToOffset((int) (offsetY - (y - lastY)));
			lastY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Velocity is in pixels per second, capped at the system maximum; it is negated for
			// the fling because a downward swipe must lower offsetY.
			velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
			int velocity = (int) velocityTracker.getYVelocity();
			velocityTracker.recycle();
			velocityTracker = null;
			dragging = false;
			if (Math.abs(velocity) > minFlingVelocity) {
				justifying = false;
				// The fling is bounded by the offsets of the first and last items; when it ends,
				// computeScroll snaps to currentItem.
				scroller.fling(0, offsetY, 0, -velocity, 0, 0, 0, (getItemsCount() - 1) * itemHeight);
				postInvalidateOnAnimation();
			} else {
				justify();
			}
			break;
		}
		return true;
	}

	@Override
	public void computeScroll() {
		// Every animation frame moves the offset through scrollToOffset, so listeners hear about
		// the items passed during a fling or snap.
		if (scroller.computeScrollOffset()) {
			scrollToOffset(scroller.getCurrY());
			postInvalidateOnAnimation();
		} else if (!justifying && !dragging) {
			justify();
		}
	}

	/** 滚动停下后对齐到当前项 */
	private void justify() {
		// The target centres currentItem; the 200 ms scroll advances frame by frame through
		// computeScroll, and when the offset is already aligned only the flag is set.
		int target = currentItem * itemHeight;
		justifying = true;
		if (offsetY != target) {
			scroller.startScroll(0, offsetY, 0, target - offsetY, 200);
			postInvalidateOnAnimation();
		}
	}

	/** 滚到指定位置（限制在首尾项之间），居中的项变化时通知 */
	private void scrollToOffset(int y) {
		int max = (getItemsCount() - 1) * itemHeight;
		offsetY = Math.max(0, Math.min(y, max));
		// Rounds to the nearest row: with itemHeight 80, offsets 0 to 39 select 0, 40 to 119
		// select 1, and 120 selects 2.
		int index = (offsetY + itemHeight / 2) / itemHeight;
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			notifyChangingListeners(old, currentItem);
		}
		invalidate();
	}
}
