/*
 * A vertical LinearLayout that puts a header above its content and hides it with a negative top
 * margin equal to the header height. Touches on the content pass through onTouch: once the content
 * cannot scroll further up, a downward drag lowers the header by changing its margin and moves the
 * state from pull to release to refreshing, and finishRefreshing returns the state to finished and
 * animates the header away. The header text follows the state and shows the last refresh time kept
 * in the default SharedPreferences.
 */
package ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import hg.eht.com.ecarehg.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新控件：竖向的LinearLayout，第一个子控件（通常是列表）拉到顶后继续下拉，
 * 头部露出，松手后进入刷新状态并回调PullToRefreshListener.onRefresh()（在UI线程），
 * 调用方取完数据后调用finishRefreshing()收起头部。
 * 每个id各自记录上次刷新的时间。
 */
public class RefreshableView extends LinearLayout implements View.OnTouchListener {

	/** 下拉状态 */
	public static final int STATUS_PULL_TO_REFRESH = 0;
	/** 释放立即刷新状态 */
	public static final int STATUS_RELEASE_TO_REFRESH = 1;
	/** 正在刷新状态 */
	public static final int STATUS_REFRESHING = 2;
	/** 刷新完成或未刷新状态 */
	public static final int STATUS_REFRESH_FINISHED = 3;

	/**
	 * Key prefix with the id from setOnRefreshListener appended, e.g. id 3 gives updated_at3, so
	 * each screen keeps its own time.
	 */
	private static final String UPDATED_AT = "updated_at";

	private PullToRefreshListener mListener;
	private SharedPreferences preferences;
	private View header;
	private ProgressBar progressBar;
	private TextView description;
	private TextView updateAt;
	private LinearLayout.LayoutParams headerLayoutParams;
	private int mId = -1;
	/** 头部完全隐藏时的topMargin（负的头部高度） */
	private int hideHeaderHeight;
	private int currentStatus = STATUS_REFRESH_FINISHED;
	/**
	 * lastStatus lets updateHeaderView skip work while the state is unchanged; both start as
	 * finished.
	 */
	private int lastStatus = currentStatus;
	private float yDown;
	private int touchSlop;
	private boolean ableToPull;
	private ValueAnimator animator;

	public RefreshableView(Context context) {
		this(context, null);
	}

	public RefreshableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Inflated against this layout so it gets LinearLayout params, but not attached yet, so
		// its margin can be set before it is added at index 0.
		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh, this, false);
		progressBar = (ProgressBar) header.findViewById(R.id.progress_bar);
		description = (TextView) header.findViewById(R.id.description);
		updateAt = (TextView) header.findViewById(R.id.updated_at);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		headerLayoutParams = (LinearLayout.LayoutParams) header.getLayoutParams();
		// Relies on the header layout declaring a fixed pixel height; e.g. a 60 px header gives a
		// top margin of -60, placing it just above the visible area.
		hideHeaderHeight = -headerLayoutParams.height;
		headerLayoutParams.topMargin = hideHeaderHeight;
		addView(header, 0, headerLayoutParams);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// 头部之后的第一个子控件就是被下拉的内容
		if (getChildCount() > 1) {
			getChildAt(1).setOnTouchListener(this);
		}
	}

	/**
	 * 注册下拉刷新的监听；id区分不同界面各自的上次刷新时间。
	 */
	public void setOnRefreshListener(PullToRefreshListener listener, int id) {
		mListener = listener;
		mId = id;
		// Shows the stored time for this id at once, before any pull.
		refreshUpdatedAtValue();
	}

	/**
	 * 刷新结束：记下刷新时间并收起头部。
	 */
	public void finishRefreshing() {
		// Only a real refresh stores a new time; a call in any other state just hides the header.
		// commit writes synchronously on the calling thread.
		if (currentStatus == STATUS_REFRESHING) {
			preferences.edit().putLong(UPDATED_AT + mId, System.currentTimeMillis()).commit();
		}
		currentStatus = STATUS_REFRESH_FINISHED;
		updateHeaderView();
		animateHeaderTo(hideHeaderHeight);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Checked on every event, so a list scrolled back to its top can start a pull in the
		// middle of a gesture.
		setIsAbleToPull(v, event);
		if (!ableToPull) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			yDown = event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			int distance = (int) (event.getRawY() - yDown);
			// 往上滑且头部已隐藏时交给内容自己处理
			if (distance <= 0 && headerLayoutParams.topMargin <= hideHeaderHeight) {
				return false;
			}
			// Moves shorter than the touch slop stay with the content as taps or scrolls.
			if (distance < touchSlop) {
				return false;
			}
			// During a refresh the header stays where it is and the event goes on to the content.
			if (currentStatus != STATUS_REFRESHING) {
				// The state is read from the margin before it changes, so it lags one event: the
				// header must already be fully out (margin above 0) for release-to-refresh.
				if (headerLayoutParams.topMargin > 0) {
					currentStatus = STATUS_RELEASE_TO_REFRESH;
				} else {
					currentStatus = STATUS_PULL_TO_REFRESH;
				}
				// 拉动距离的一半作为头部露出的距离
				headerLayoutParams.topMargin = (distance / 2) + hideHeaderHeight;
				header.setLayoutParams(headerLayoutParams);
			}
			break;
		case MotionEvent.ACTION_UP:
		// UP shares the default branch, so CANCEL and any other action also end the pull.
		default:
			if (currentStatus == STATUS_RELEASE_TO_REFRESH) {
				startRefreshing();
			} else if (currentStatus == STATUS_PULL_TO_REFRESH) {
				// Not pulled far enough: the state returns to finished and the header slides away
				// without a refresh.
				currentStatus = STATUS_REFRESH_FINISHED;
				animateHeaderTo(hideHeaderHeight);
			}
			break;
		}
		// While pulling, the event is consumed so the content does not also scroll or register a
		// click.
		if (currentStatus == STATUS_PULL_TO_REFRESH || currentStatus == STATUS_RELEASE_TO_REFRESH) {
			updateHeaderView();
			// 下拉时取消内容的按下状态
			v.setPressed(false);
			return true;
		}
		return false;
	}

	/**
	 * 内容已滚到顶部时才允许下拉；刚到顶时从当前位置开始计算下拉距离。
	 */
	private void setIsAbleToPull(View v, MotionEvent event) {
		// canScrollVertically(-1) is false once the content sits at its top.
		if (!v.canScrollVertically(-1)) {
			if (!ableToPull) {
				yDown = event.getRawY();
			}
			ableToPull = true;
		} else {
			// When the content can scroll up again, a partly shown header is hidden at once,
			// unless a refresh is showing it.
			if (headerLayoutParams.topMargin != hideHeaderHeight && currentStatus != STATUS_REFRESHING) {
				headerLayoutParams.topMargin = hideHeaderHeight;
				header.setLayoutParams(headerLayoutParams);
			}
			ableToPull = false;
		}
	}

	private void startRefreshing() {
		currentStatus = STATUS_REFRESHING;
		updateHeaderView();
		// Margin 0 shows the whole header during the refresh; onRefresh is called as soon as the
		// animation starts, not when it ends.
		animateHeaderTo(0);
		if (mListener != null) {
			mListener.onRefresh();
		}
	}

	private void animateHeaderTo(int topMargin) {
		// Cancelling first stops an older animation from writing margins over the new one.
		if (animator != null) {
			animator.cancel();
		}
		if (headerLayoutParams.topMargin == topMargin) {
			return;
		}
		animator = ValueAnimator.ofInt(headerLayoutParams.topMargin, topMargin);
		animator.setDuration(200);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Setting the layout params again requests a new layout, which is what moves the
				// header each frame.
				headerLayoutParams.topMargin = (Integer) animation.getAnimatedValue();
				header.setLayoutParams(headerLayoutParams);
			}
		});
		animator.start();
	}

	private void updateHeaderView() {
		// Repeated states are skipped so the text is not reset on every move event;
		// refreshUpdatedAtValue also runs only on a change.
		if (lastStatus == currentStatus) {
			return;
		}
		lastStatus = currentStatus;
		if (currentStatus == STATUS_PULL_TO_REFRESH) {
			description.setText("下拉可以刷新");
			progressBar.setVisibility(View.GONE);
		} else if (currentStatus == STATUS_RELEASE_TO_REFRESH) {
			description.setText("释放立即刷新");
			progressBar.setVisibility(View.GONE);
		} else if (currentStatus == STATUS_REFRESHING) {
			description.setText("正在刷新…");
			progressBar.setVisibility(View.VISIBLE);
		} else {
			description.setText("下拉可以刷新");
			progressBar.setVisibility(View.GONE);
		}
		refreshUpdatedAtValue();
	}

	private void refreshUpdatedAtValue() {
		// -1 is the default for a key never written and is shown as never updated.
		long lastUpdateTime = preferences.getLong(UPDATED_AT + mId, -1);
		if (lastUpdateTime == -1) {
			updateAt.setText("暂未更新过");
		} else {
			// Shows month, day, hour and minute in the default time zone; the year is left out.
			updateAt.setText("上次更新于" + new SimpleDateFormat("MM-dd HH:mm").format(new Date(lastUpdateTime)));
		}
	}

	/**
	 * 下拉刷新的监听器
	 */
	public interface PullToRefreshListener {
		/** 松手刷新时在UI线程回调 */
		void onRefresh();
	}
}
