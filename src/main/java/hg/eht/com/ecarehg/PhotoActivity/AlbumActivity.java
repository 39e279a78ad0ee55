/*
 * Shows every image in the device media store as a checkable grid and edits a working copy of the
 * shared selection in Bimp.tempSelectBitmap. onCreate copies the current selection's paths into
 * selectedPaths and loads dataList newest first. The grid reads both lists to draw each cell's
 * check state. Taps toggle paths in selectedPaths under the PublicWay.num cap. Only the done
 * button writes back to Bimp.tempSelectBitmap, so leaving by the back button discards the changes.
 */
package hg.eht.com.ecarehg.PhotoActivity;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import hg.eht.com.ecarehg.R;

import java.util.ArrayList;

import util.Bimp;
import util.ImageItem;
import util.PublicWay;

/**
 * 相册：列出手机里的图片，点选（最多PublicWay.num张，连同已选的），“完成”后存入Bimp.tempSelectBitmap；
 * 取消或返回不改变原来的选择
 */
public class AlbumActivity extends BasePhotoActivity {
	// 手机里的图片，新的在前
	private ArrayList<ImageItem> dataList = new ArrayList<ImageItem>();
	// 当前选中的图片路径
	private ArrayList<String> selectedPaths = new ArrayList<String>();
	private Button okButton;
	private AlbumGridAdapter gridAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_album);
		// Seeds the working selection with the paths already chosen, so they show checked and
		// count toward the cap.
		for (ImageItem item : Bimp.tempSelectBitmap) {
			selectedPaths.add(item.imagePath);
		}
		loadImages();

		GridView gridView = (GridView) findViewById(R.id.album_grid);
		TextView emptyText = (TextView) findViewById(R.id.album_empty);
		gridView.setEmptyView(emptyText);
		gridAdapter = new AlbumGridAdapter();
		gridView.setAdapter(gridAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = dataList.get(position).imagePath;
				// A selected path can always be removed; the cap only blocks adding. For example,
				// with PublicWay.num at 3 and three paths chosen, tapping a fourth image shows the
				// toast and changes nothing.
				if (selectedPaths.contains(path)) {
					selectedPaths.remove(path);
				} else if (selectedPaths.size() >= PublicWay.num) {
					Toast.makeText(AlbumActivity.this, "最多只能选择" + PublicWay.num + "张图片", Toast.LENGTH_SHORT).show();
					return;
				} else {
					selectedPaths.add(path);
				}
				// Redraws the check boxes and refreshes the count on the done button.
				gridAdapter.notifyDataSetChanged();
				showCount();
			}
		});

		okButton = (Button) findViewById(R.id.album_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 保留仍选着的原有图片（包括拍的照片），再按点选顺序加上新选的
				ArrayList<ImageItem> result = new ArrayList<ImageItem>();
				// kept records which selected paths already had an ImageItem. The second loop
				// therefore only creates items for new picks, and existing items, with their
				// bitmaps, carry over unchanged.
				ArrayList<String> kept = new ArrayList<String>();
				for (ImageItem item : Bimp.tempSelectBitmap) {
					if (selectedPaths.contains(item.imagePath)) {
						result.add(item);
						kept.add(item.imagePath);
					}
				}
				for (String path : selectedPaths) {
					if (!kept.contains(path)) {
						ImageItem item = new ImageItem();
						// New items are numbered by their position in the result; for example, two
						// kept items make the first new one "3".
						item.setImageId(String.valueOf(result.size() + 1));
						item.setImagePath(path);
						result.add(item);
					}
				}
				// The same list is cleared and refilled rather than replaced, because other
				// screens read Bimp.tempSelectBitmap directly.
				Bimp.tempSelectBitmap.clear();
				Bimp.tempSelectBitmap.addAll(result);
				finish();
			}
		});
		findViewById(R.id.album_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		showCount();
	}

	/**
	 * 从媒体库读出所有图片的路径
	 */
	private void loadImages() {
		String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
				null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		// The query can return null; the grid then stays empty and shows the empty view.
		if (cursor == null) {
			return;
		}
		try {
			int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
			int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			while (cursor.moveToNext()) {
				String path = cursor.getString(dataIndex);
				// Rows without a file path are skipped, since both the grid and the selection work
				// by path.
				if (path == null) {
					continue;
				}
				ImageItem item = new ImageItem();
				item.setImageId(cursor.getString(idIndex));
				item.setImagePath(path);
				dataList.add(item);
			}
		} finally {
			cursor.close();
		}
	}

	// 完成按钮显示已选张数
	private void showCount() {
		// For example, two picks with a cap of 9 read 完成(2/9).
		okButton.setText("完成(" + selectedPaths.size() + "/" + PublicWay.num + ")");
	}

	/**
	 * Cells are recycled, so each getView call resets both the image and the check state; a reused
	 * view never keeps the previous row's state.
	 */
	private class AlbumGridAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_photo_album, parent, false);
			}
			ImageView image = (ImageView) convertView.findViewById(R.id.album_item_image);
			CheckBox check = (CheckBox) convertView.findViewById(R.id.album_item_check);
			String path = dataList.get(position).imagePath;
			// The universal image loader decodes the file from a file URI, so the adapter never
			// decodes images itself.
			ImageLoader.getInstance().displayImage("file://" + path, image);
			check.setChecked(selectedPaths.contains(path));
			return convertView;
		}
	}
}
