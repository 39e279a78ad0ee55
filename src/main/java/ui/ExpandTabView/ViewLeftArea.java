/*
 * Dropdown panel that lists the districts of the stored city and reports the user's choice to a
 * listener. Only the one-argument constructor reads the city and starts DistrictThread, which
 * fetches the area list over the network and then posts the list filling to the main thread. items
 * and itemsVaule are parallel lists: row i shows items.get(i), and its code is itemsVaule.get(i).
 */
package ui.ExpandTabView;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import factory.CityInfo;
import factory.CitySqliteCRUD;
import factory.JSONExchange;
import factory.JsonObjectFactory;

import hg.eht.com.ecarehg.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewLeftArea extends RelativeLayout implements ViewBaseAction {
	private OnSelectListener mOnSelectListener;
	private ListView mListView;
	private TextAdapter adapter;
	private CityInfo cityInfo;
	/**
	 * Display names; must stay the same length as itemsVaule and in the same order.
	 */
	private List<String> items = new ArrayList<String>();
	private List<String> itemsVaule = new ArrayList<String>();
	private Context mContext;
	private String showText = "";
	private JSONExchange jsonExchange;
	private String cityCode;

	/**
	 * 距离
	 */
	private String mDistance;

	public ViewLeftArea(Context context) {
		super(context);
		init(context);
		CitySqliteCRUD crud = new CitySqliteCRUD(getContext());
		cityInfo = crud.query();
		// The other two constructors only inflate the layout, so the list stays empty when the
		// view is built from XML.
		new Thread(new DistrictThread()).start();
	}

	public ViewLeftArea(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ViewLeftArea(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public String getShowText() {
		return showText;
	}

	private void init(Context context) {
		mContext = context;
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.activity_ecare_hg_areaname_list, this, true);
		setBackgroundResource(R.color.mytransparent);
		mListView = (ListView) findViewById(R.id.listView);
		adapter = new TextAdapter(context, items, R.drawable.choose_item_right, R.drawable.choose_eara_item_selector);
		adapter.setTextSize(14);

		if (mDistance != null) {
			for (int i = 0; i < itemsVaule.size(); i++) {
				if (itemsVaule.get(i).equals(mDistance)) {
					adapter.setSelectedPositionNoNotify(i);
					break;
				}
			}
		}

		mListView.setAdapter(adapter);

		adapter.setOnItemClickListener(new TextAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				if (mOnSelectListener != null) {
					// Passes the code and the name at the same index, so after loading, row 0
					// reports "Noo" with "不限".
					mOnSelectListener.getValue(itemsVaule.get(position), items.get(position));
				}
			}

		});
	}

	/**
	 * Runs on a background thread and hands the filling of both lists to the main thread. Failures
	 * are swallowed without a message.
	 */
	public class DistrictThread implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			try {
				// If the stored city query returned null, the exception is caught below and the
				// list stays empty. A missing city code falls back to a fixed code.
				if (cityInfo.getCitycode() != null) {
					cityCode = cityInfo.getCitycode().toString();
				} else {
					cityCode = "310100";
				}
				String url = getResources().getString(R.string.ehutong_url);
				// The request URL is the base URL from resources, then service/basic/getAreaList/,
				// then the city code.
				jsonExchange = JsonObjectFactory.GET(url + "service/basic/getAreaList/" + cityCode);
				if (jsonExchange.State) {
					try {
						// Rows are added only when the request succeeded and ErrorCode is 0; every
						// other outcome leaves the list unchanged without any message.
						if (jsonExchange.ErrorCode == 0) {
							JSONObject json = new JSONObject(jsonExchange.Message);

							// Expects "result" to hold an array of objects that each have areaName
							// and areaCode.
							final JSONArray jsonArray = new JSONArray(json.get("result").toString());
							final int length = jsonArray.length();
							// 列表在主线程里填，填好后通知列表
							post(new Runnable() {
								@Override
								public void run() {
									try {
										// The extra first row shifts every area down by one; with
										// 3 areas there are 4 rows, and row 2 is the second area.
										items.add("不限");
										itemsVaule.add("Noo");
										for (int i = 0; i < length; i++) {
											JSONObject item = (JSONObject) jsonArray.get(i);
											items.add(item.getString("areaName"));
											itemsVaule.add(item.getString("areaCode"));
										}
									} catch (Exception e) {
									}
									// Also runs after a parse failure partway through, so rows
									// added before the bad item stay visible.
									adapter.notifyDataSetChanged();
								}
							});
						} else {
						}
					} catch (Exception e) {
					}
				} else if (!jsonExchange.State) {
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void hide() {
	}

	@Override
	public void show() {
	}

	public void setOnSelectListener(OnSelectListener onSelectListener) {
		mOnSelectListener = onSelectListener;
	}

	public interface OnSelectListener {
		/**
		 * value is the area code ("Noo" for the first row), and showText is the name shown for
		 * that row.
		 */
		public void getValue(String value, String showText);
	}
}
