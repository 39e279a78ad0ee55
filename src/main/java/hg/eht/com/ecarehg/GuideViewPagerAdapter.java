package hg.eht.com.ecarehg;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import java.util.List;

/**
 * Pager over a fixed list of views. Each page's key object is the View itself, which is why
 * isViewFromObject compares identity. The list size sets the page count.
 */
public class GuideViewPagerAdapter extends PagerAdapter {

	private List<View> views;

	public GuideViewPagerAdapter(List<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {

		return views.size();
	}

	@Override
	public Object instantiateItem(View view, int position) {

		((ViewPager) view).addView(views.get(position));

		return views.get(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view == obj;
	}

	@Override
	public void destroyItem(View view, int position, Object object) {
		((ViewPager) view).removeView(views.get(position));
	}
}
