/*
 * Loads drawables from URLs without blocking the caller. A cache hit returns at once. A miss
 * starts a new background thread and returns null, and the result later reaches the callback on
 * the main thread. The cache holds soft references so the system can reclaim images under memory
 * pressure. Access to the map is synchronized because download threads write to it.
 */
package factory;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 异步加载网络图片，已加载的图片缓存在内存里
 */
public class AsyncImageLoader {
	private HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();

	public AsyncImageLoader() {
	}

	/**
	 * 缓存里有就直接返回；否则返回 null，在后台下载，下载完在主线程回调
	 */
	public Drawable loadDrawable(final String imageUrl, final ImageCallback imageCallback) {
		synchronized (imageCache) {
			if (imageCache.containsKey(imageUrl)) {
				Drawable drawable = imageCache.get(imageUrl).get();
				if (drawable != null) {
					return drawable;
				}
			}
		}
		// The handler is bound to the main looper, so imageLoaded runs on the UI thread even when
		// loadDrawable is called from another thread.
		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Drawable) message.obj, imageUrl);
			}
		};
		new Thread() {
			@Override
			public void run() {
				Drawable drawable = loadImageFromUrl(imageUrl);
				if (drawable != null) {
					synchronized (imageCache) {
						imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
					}
					handler.sendMessage(handler.obtainMessage(0, drawable));
				}
			}
		}.start();
		return null;
	}

	private static Drawable loadImageFromUrl(String url) {
		try {
			InputStream is = new URL(url).openStream();
			Drawable drawable = Drawable.createFromStream(is, "src");
			is.close();
			return drawable;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 图片下载完的回调
	 */
	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}
}
