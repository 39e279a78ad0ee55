/*
 * Gives the photo screens a title-less window and supplies GridAdapter, which renders the shared
 * selection list Bimp.tempSelectBitmap for other screens. The adapter keeps no copy and reads the
 * list on every call. After the list changes elsewhere, callers must call update to redraw it.
 */
package hg.eht.com.ecarehg.PhotoActivity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import hg.eht.com.ecarehg.R;

import util.Bimp;
import util.ImageItem;
import util.PublicWay;

/**
 * 选图页面（相册、预览）的基类，也提供下单页面显示已选图片的网格适配器
 */
public class BasePhotoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, which subclasses call after
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * 已选图片的网格：每张已选图片一格，未选满PublicWay.num张时最后多一格“添加”
	 */
	public static class GridAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public GridAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		/**
		 * 按Bimp.tempSelectBitmap刷新网格
		 */
		public void update() {
			// Keeps Bimp.max equal to the list size before redrawing.
			Bimp.max = Bimp.tempSelectBitmap.size();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// For example, with num at 9, four images give five cells, the last being the add
			// cell; nine images give nine cells and no add cell.
			if (Bimp.tempSelectBitmap.size() >= PublicWay.num) {
				return Bimp.tempSelectBitmap.size();
			}
			return Bimp.tempSelectBitmap.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			if (position < Bimp.tempSelectBitmap.size()) {
				return Bimp.tempSelectBitmap.get(position);
			}
			// The add cell has no item behind it.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_photo_grid, parent, false);
			}
			ImageView image = (ImageView) convertView.findViewById(R.id.item_grid_image);
			if (position == Bimp.tempSelectBitmap.size()) {
				//添加图片
				ImageLoader.getInstance().cancelDisplayTask(image);
				image.setImageResource(R.drawable.icon_addpic_unfocused);
			} else {
				ImageItem item = Bimp.tempSelectBitmap.get(position);
				// An item's own bitmap takes priority over its path here.
				if (item.getBitmap() != null) {
					ImageLoader.getInstance().cancelDisplayTask(image);
					image.setImageBitmap(item.getBitmap());
				} else {
					// 相册选的图片只有路径
					ImageLoader.getInstance().displayImage("file://" + item.imagePath, image);
				}
			}
			return convertView;
		}
	}
}
