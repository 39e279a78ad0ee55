/*
 * Pages through the shared selection Bimp.tempSelectBitmap full screen and deletes pictures from
 * that list directly, so every screen reading it sees the change. The adapter reads the list live,
 * and the title shows position over count after each page change. The delete button rebuilds the
 * adapter so the following pages shift into the removed slot. Deleting the last picture closes the
 * screen.
 */
package hg.eht.com.ecarehg.PhotoActivity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import hg.eht.com.ecarehg.R;

import util.Bimp;
import util.ImageItem;

/**
 * 预览已选图片：从extra "ID"指定的那张开始，左右滑动翻看，“删除”把当前这张移出Bimp.tempSelectBitmap，删完即返回
 */
public class GalleryActivity extends BasePhotoActivity {
	private ViewPager pager;
	private TextView titleText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_gallery);
		titleText = (TextView) findViewById(R.id.gallery_title);
		pager = (ViewPager) findViewById(R.id.gallery_pager);
		pager.setAdapter(new GalleryPagerAdapter());
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showTitle();
			}
		});
		// Out-of-range IDs, including the default 0 on an empty list, leave the pager on its first
		// page.
		int id = getIntent().getIntExtra("ID", 0);
		if (id >= 0 && id < Bimp.tempSelectBitmap.size()) {
			pager.setCurrentItem(id, false);
		}
		showTitle();

		findViewById(R.id.gallery_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.gallery_del).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int current = pager.getCurrentItem();
				// Removes nothing when the current index is not inside the list.
				if (current < Bimp.tempSelectBitmap.size()) {
					Bimp.tempSelectBitmap.remove(current);
					// Keeps Bimp.max in step with the list, as GridAdapter.update does.
					Bimp.max = Bimp.tempSelectBitmap.size();
				}
				if (Bimp.tempSelectBitmap.size() == 0) {
					finish();
					return;
				}
				// A fresh adapter is set because, while getItemPosition keeps its default,
				// PagerAdapter does not rebuild existing pages on notifyDataSetChanged. Setting a
				// new adapter rebinds the pages to the shifted list.
				pager.setAdapter(new GalleryPagerAdapter());
				// Stays on the same index, which now holds the next picture, or steps back one
				// when the last picture was removed; deleting index 2 of 3 lands on index 1.
				pager.setCurrentItem(Math.min(current, Bimp.tempSelectBitmap.size() - 1), false);
				showTitle();
			}
		});
	}

	// 标题显示“第几张/共几张”
	private void showTitle() {
		// The page index is 0-based, so the first of four reads 1/4.
		titleText.setText((pager.getCurrentItem() + 1) + "/" + Bimp.tempSelectBitmap.size());
	}

	private class GalleryPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return Bimp.tempSelectBitmap.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView image = new ImageView(GalleryActivity.this);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			ImageItem item = Bimp.tempSelectBitmap.get(position);
			// A path takes priority; items without one show their stored bitmap.
			if (item.imagePath != null) {
				ImageLoader.getInstance().displayImage("file://" + item.imagePath, image);
			} else {
				image.setImageBitmap(item.getBitmap());
			}
			container.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
