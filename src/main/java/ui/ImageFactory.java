/*
 * Groups independent static helpers: a press animation with a callback at its end, dp-to-pixel
 * conversion, a rounded-corner copy of a bitmap, lower-memory bitmap decoding, a short toast, and
 * hiding the keyboard after a tap outside an EditText. The helpers share no state, so they can be
 * called in any order.
 */
package ui;

import java.io.InputStream;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

/**
 * 图片处理、点击动画、键盘和提示的工具
 */
public class ImageFactory {

	/**
	 * 点击动画结束后要做的事
	 */
	public interface ClickAnimation {
		void onClick(View view);
	}

	/**
	 * 点击动画：控件缩小再恢复，结束后回调 onClick
	 */
	public static void animateClickView(final View view, final ClickAnimation animation) {
		// Scales to 90% in both axes and back; setDuration on the outer set gives each child 80
		// ms, so the whole press takes about 160 ms.
		AnimatorSet down = new AnimatorSet();
		down.playTogether(ObjectAnimator.ofFloat(view, "scaleX", 1f, 0.9f),
				ObjectAnimator.ofFloat(view, "scaleY", 1f, 0.9f));
		AnimatorSet up = new AnimatorSet();
		up.playTogether(ObjectAnimator.ofFloat(view, "scaleX", 0.9f, 1f),
				ObjectAnimator.ofFloat(view, "scaleY", 0.9f, 1f));
		AnimatorSet set = new AnimatorSet();
		set.playSequentially(down, up);
		set.setDuration(80);
		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator a) {
				// onAnimationEnd also follows a cancel, so the callback runs even when the
				// animation is cut short.
				animation.onClick(view);
			}
		});
		set.start();
	}

	/**
	 * dp 转 px
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel: 3dp at density 1.5 is 4.5,
		// plus 0.5 gives 5.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 圆角图片，pixels 是圆角半径
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = pixels;
		paint.setAntiAlias(true);
		// The output is cleared to transparent and an opaque rounded rectangle is drawn as a mask;
		// its colour does not matter because SRC_IN only uses the mask's alpha.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		// SRC_IN keeps the source bitmap's pixels only where the mask was drawn, so the corners
		// outside the rounded rectangle stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * 提示网络或数据错误
	 */
	public static void myToastErrorHTTP(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 以省内存的方式读取资源图片
	 */
	public static Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 takes 2 bytes per pixel instead of 4 and has no alpha channel, so transparent
		// areas of the resource are not kept.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		InputStream is = context.getResources().openRawResource(resId);
		return BitmapFactory.decodeStream(is, null, opt);
	}

	/**
	 * 把图片转成省内存的格式（RGB_565）
	 */
	public static Bitmap readBitMapHttp(Bitmap bitmap) {
		// copy returns a new bitmap in RGB_565 and leaves the given one as it was, so both occupy
		// memory until the caller drops one.
		return bitmap.copy(Bitmap.Config.RGB_565, false);
	}

	/**
	 * 读取图片文件的缩略图，inSampleSize 是缩小的倍数
	 */
	public static Bitmap createThumbnail(String filePath, int inSampleSize) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// inSampleSize 4 decodes a 400x400 image as roughly 100x100, a sixteenth of the pixels.
		opt.inSampleSize = inSampleSize;
		return BitmapFactory.decodeFile(filePath, opt);
	}

	/**
	 * 点在输入框以外时返回 true（要收起键盘）
	 */
	public static boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] l = { 0, 0 };
			// The bounds are in window coordinates, so the event must carry window coordinates
			// too; a point exactly on the border counts as outside.
			v.getLocationInWindow(l);
			int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left + v.getWidth();
			return !(event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom);
		}
		// Null and non-EditText views return false, so focus on any other view never asks for the
		// keyboard to close.
		return false;
	}

	/**
	 * 收起键盘
	 */
	public static void hideSoftInput(IBinder token, Object inputMethodManager) {
		// The second argument must be an InputMethodManager, such as from
		// getSystemService(INPUT_METHOD_SERVICE); HIDE_NOT_ALWAYS leaves a keyboard that was shown
		// with SHOW_FORCED open.
		if (token != null) {
			InputMethodManager im = (InputMethodManager) inputMethodManager;
			im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
