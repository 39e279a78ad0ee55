/*
 * Shows a paged, filterable list of nurses for a chosen service item and lets the user open a
 * nurse's detail screen or order screen. A background Runnable posts the shared request JSON to
 * the search endpoint. That JSON holds intent extras, the city code, the page number and any sort
 * or age filter. The Runnable hands the outcome to a main-thread Handler, which parses the page
 * into mListMap and refreshes the adapter. Pages load on the first window focus, when an idle
 * scroll reaches the footer row, on pull to refresh and on each filter change; the last two
 * restart at page one. The isLoading flag stops a scroll at the footer from starting another fetch
 * while a scroll or refresh fetch is pending.
 */
package hg.eht.com.ecarehg;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import factory.AsyncImageLoader;
import factory.AsyncImageLoader.ImageCallback;
import factory.CityInfo;
import factory.CitySqliteCRUD;
import factory.FileUtil;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.test.StarLayoutParams;
import factory.test.StarLinearLayout;

import hg.eht.com.ecarehg.ParentsActivity.E_caer_Hg_ListActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.CircleImageView;
import ui.ExpandTabView.ExpandTabView;
import ui.ExpandTabView.ViewAge;
import ui.ExpandTabView.ViewSort;
import ui.NoServePopupwindow;
import ui.RefreshableView;
import ui.RefreshableView.PullToRefreshListener;
import ui.loadingDiaLogPopupwindow;
import ui.loadingTimeoutPopupwindow;

/**
 * Uses mDialog, mTimeout and mHandler from the list-activity base class, and listens to its own
 * back button and to list scrolling, which drives paging.
 */
public class E_caer_Hg_Nurse_SelectionActivity extends E_caer_Hg_ListActivity implements
		OnClickListener, OnScrollListener {
	private RelativeLayout back_button;
	private RefreshableView refreshableView;
	private MyListAdapter adapter;
	/**
	 * Result of the latest request, written by the background thread and read by the handler:
	 * State picks the message type, ErrorCode must be 0, and Message holds the JSON text with the
	 * "result" array.
	 */
	private JSONExchange jsonExchange;
	private ExpandTabView expandTabView;
	private ViewAge viewAge;
	private ViewSort viewSort;
	/**
	 * Tab content views: index 0 is the sort view and index 1 the age view, matching the tab
	 * titles and the index getPositon returns.
	 */
	private ArrayList<View> mViewArray = new ArrayList<View>();
	private ArrayList<String> mTextArray = new ArrayList<String>();
	private int visibleLastIndex = 0; // 最后的可视项索引
	private int visibleItemCount; // 当前窗口可见项总数
	private View loadMoreView;
	/**
	 * True while more pages may exist; loadData clears it when a page comes back shorter than
	 * pageSize, and UpdatePage sets it again.
	 */
	private boolean isloadFooter = true;
	private boolean isLoading = false; // 有一页正在取，滚到底部不再另取
	/**
	 * One map per nurse row, built by loadData: a new list on page one, appended to for later
	 * pages. The adapter reads this field directly, so replacing it is enough.
	 */
	private ArrayList<HashMap<String, Object>> mListMap = new ArrayList<HashMap<String, Object>>();
	/**
	 * Page number sent as pageNo; starts at 1, is raised by the handler only after a page parses,
	 * and is reset to 1 by UpdatePage.
	 */
	private int pageCount = 1;
	/**
	 * Rows per page, sent as pageSize; a page with fewer rows marks the end, e.g. 3 rows of 5
	 * means no further fetch.
	 */
	private int pageSize = 5;
	/**
	 * Lets the handler call setListAdapter only on the first successful load; the footer was
	 * already added in onCreate, which older ListView versions require before an adapter is set.
	 */
	private boolean isFirstloading = true;
	private Bitmap bitmap = null;
	/**
	 * Request body kept across requests: filter keys put or removed by the tab listeners stay
	 * until changed, and SmbitThread overwrites the fixed keys each time.
	 */
	private JSONObject jsonObject = new JSONObject();
	private String image;
	private String address;
	private LinearLayout no_data;
	private TextView item_name;
	private CityInfo cityInfo;
	// 是否精英，排序，开始结束年龄
	private String isItemElite = "", sortMark = "", beginAge = "", endAge = "";
	private String itemtime;
	/**
	 * Last age selection; "-1" means no age filter, and anything else is split as "begin-end".
	 */
	private String Age = "-1";
	private int mposition;
	private CircleImageView headPhoto;
	private RelativeLayout no_server_tv;
	RelativeLayout expandtab_view_out;
	private NoServePopupwindow alert = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selection_nurse);
		// Reads the stored city; its city code goes into every search request.
		CitySqliteCRUD citySqliteCRUD = new CitySqliteCRUD(getApplication());
		cityInfo = citySqliteCRUD.query();
		adapter = new MyListAdapter(this, R.layout.selection_nurse_item);
		loadMoreView = this.getLayoutInflater().inflate(
				R.layout.refresh_footer, null);
		// The footer takes the list position just after the last row, which onScrollStateChanged
		// treats as the cue to load more.
		getListView().addFooterView(loadMoreView); // 设置列表底部视图
		getListView().setOnScrollListener(this); // 添加滚动监听
		refreshableView = (RefreshableView) findViewById(R.id.refreshable_view);
		init();
	}

	// 滚动时一直回调，直到停止滚动时才停止回调。单击时回调一次。
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount; // 用来判断查询数量
		// Example: first visible index 4 with 6 visible rows gives a last index of 9.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// With 10 rows, the rows take indexes 0 to 9 and the footer takes 10, so a fetch starts
		// only when visibleLastIndex reaches 10.
		int itemsLastIndex = adapter.getCount() - 1; // 数据集最后一项的索引
		int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项
		// Only fetch when scrolling has stopped with the footer as the last visible row, only
		// while more pages may exist, and only when no page is being fetched.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex && isloadFooter == true && !isLoading) {
			// Set before the thread starts so a second idle event at the footer can't start
			// another fetch; the handler clears it.
			isLoading = true;
			new Thread(new SmbitThread()).start();
		}
	}

	/** 收起筛选栏并更新对应标签的标题 */
	private void onRefresh(View view, String showText) {
		try {
			// Closes the open dropdown first, then renames the tab; a view not in mViewArray gives
			// -1 and leaves the titles alone.
			expandTabView.onPressBack();
			int position = getPositon(view);
			if (position >= 0
					&& !expandTabView.getTitle(position).equals(showText)) {
				expandTabView.setTitle(showText, position);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Compares by reference, so only the exact view objects stored in init match.
	 */
	private int getPositon(View tView) {
		for (int i = 0; i < mViewArray.size(); i++) {
			if (mViewArray.get(i) == tView) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The popups are created on the first focus, with or without network, so a later pull to
		// refresh finds them; only the first focus starts the initial load, and only with network.
		if (hasFocus && mDialog == null) {
			mDialog = new loadingDiaLogPopupwindow(this);
			mTimeout = new loadingTimeoutPopupwindow(this, updateListener);
			if (JsonObjectFactory.isHttpConnected(this, findViewById(R.id.title_list))) {
				mDialog.showAsDropDown(findViewById(R.id.title_list));
				new Thread(new SmbitThread()).start();
			}
		}
	}

	/**
	 * Runs on the main thread from the handler, so it can change view visibility. Parses
	 * jsonExchange.Message, reading the "result" array through its string form, into row maps.
	 * Returns true only when at least one row was parsed with no exception; false leaves pageCount
	 * unchanged.
	 */
	private boolean loadData() {
		boolean isSuccess = true;
		try {
			// Page one starts a fresh list, so a refresh or filter change drops old rows; later
			// pages append.
			if (pageCount == 1) {
				mListMap = new ArrayList<HashMap<String, Object>>();
			}
			JSONObject resultObj = new JSONObject(jsonExchange.Message);
			final JSONArray resultList = new JSONArray(resultObj
					.get("result").toString());
			int i = 0;
			int length = resultList.length();
			if (length == 0 && mListMap.isEmpty()) {
				// The no-data view shows only when the list stays empty; an empty next page keeps
				// the rows. The filter bar is hidden only when the very first load is empty. An
				// empty result after filtering keeps the bar so the filters can still be changed.
				if (start) {
					expandtab_view_out.setVisibility(View.GONE);
				}
				no_data.setVisibility(View.VISIBLE);
			} else {
				no_data.setVisibility(View.GONE);
			}
			// Cleared after the first parse, so later empty results can't hide the filter bar.
			start = false;
			for (i = 0; i < length; i++) {
				JSONObject temp = (JSONObject) resultList.get(i);
				final HashMap<String, Object> map = new HashMap<String, Object>();
				// getString throws for a missing key; the catch below then ends parsing and the
				// method returns false.
				map.put("headImage", temp.getString("headImage"));
				map.put("realName", temp.getString("realName"));
				map.put("paramedicId", temp.getString("paramedicId"));
				map.put("sex", temp.getString("sex"));
				map.put("age", temp.getString("age"));
				map.put("jobtitle", temp.optInt("jobtitle", -1));// 没有职称时为 -1
				map.put("distance", temp.getString("distance"));
				map.put("isItemElite", temp.getString("isItemElite"));
				map.put("quote", temp.getString("quote"));// 单价
				map.put("hospitalName", temp.getString("hospitalName"));
				// A null satisfaction becomes "0" so getView can parse it as a star count.
				if (temp.isNull("satisfaction")) {
					map.put("satisfaction", "0");
				} else {
					map.put("satisfaction", temp.getString("satisfaction"));
				}
				if (temp.isNull("adept")
						|| temp.getString("adept").toString().equals("")) {
					map.put("adept", "暂无");
				} else {
					map.put("adept", temp.getString("adept"));
				}
				// 整条护工资料，详情页从 jsonContent 读
				map.put("jsonContent", temp.toString());
				mListMap.add(map);
			}
			// An empty page ends paging and counts as a failure; a short page ends paging but
			// still counts. A full page of exactly 5 keeps paging on, so the next fetch may come
			// back empty.
			if (resultList.length() == 0) {
				isSuccess = false;
				isloadFooter = false;
			} else if (resultList.length() < pageSize) {
				isloadFooter = false;
			}
		} catch (Exception e) {
			isSuccess = false;
		}

		return isSuccess;
	}

	/**
	 * Restarts from page one with paging re-enabled. pageCount is reset before the thread starts
	 * because the thread reads it when building the request. Used by pull to refresh and both
	 * filter listeners.
	 */
	private void UpdatePage() {
		isloadFooter = true;
		pageCount = 1;
		isLoading = true;
		new Thread(new SmbitThread()).start();
	}

	public void init() {
		expandtab_view_out = (RelativeLayout) findViewById(R.id.expandtab_view_out);
		// The sort and age tab labels; the filter listeners colour them while a filter is on.
		text_tv1 = (TextView) findViewById(R.id.text_tv1);
		text_tv2 = (TextView) findViewById(R.id.text_tv2);
		address = getIntent().getStringExtra("address");
		no_server_tv = (RelativeLayout) findViewById(R.id.no_server_tv);
		no_server_tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The popup's button runs callphoneListener, which opens the order screen without
				// a chosen nurse.
				alert = new NoServePopupwindow(E_caer_Hg_Nurse_SelectionActivity.this,
						callphoneListener);
				// 显示窗口
				alert.showAtLocation(
						(View) findViewById(R.id.title_list),
						Gravity.CENTER, 0, 0); // 设置layout在PopupWindow中显示的位置
			}
		});
		item_name = (TextView) findViewById(R.id.item_name);
		item_name.setText(getIntent().getStringExtra("itemName"));
		no_data = (LinearLayout) findViewById(R.id.no_data);
		no_data.setVisibility(View.GONE);
		refreshableView.setOnRefreshListener(
				new PullToRefreshListener() {
					@Override
					public void onRefresh() {
						try {
							UpdatePage();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, 0);
		viewSort = new ViewSort(getApplication());
		viewAge = new ViewAge(getApplication());

		// Sort is added first and age second; the tab titles and getPositon depend on this order.
		mViewArray.add(viewSort);
		mViewArray.add(viewAge);
		mTextArray.add("排序");
		mTextArray.add("年龄");

		expandTabView = (ExpandTabView) findViewById(R.id.expandtab_view);
		expandTabView.setValue(mTextArray, mViewArray);
		// Initial tab titles come from each view's own default text.
		expandTabView.setTitle(viewSort.getShowText(), 0);
		expandTabView.setTitle(viewAge.getShowText(), 1);
		viewSort.setOnSelectListener(new ViewSort.OnSelectListener() {
			@Override
			public void getValue(String value, String showText) {
				sortMark = value;
				try {
					// The value "-1" means no sort: the key is dropped from the shared request, so
					// later pages are unsorted too.
					if (!sortMark.equals("-1")) {
						text_tv1.setTextColor(Color.parseColor("#0db055"));
						jsonObject.put("sortMark", sortMark);
					} else {
						text_tv1.setTextColor(Color.parseColor("#333333"));
						jsonObject.put("sortMark", "");
						jsonObject.remove("sortMark");
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				// The reload starts before the dropdown closes and the tab is retitled.
				UpdatePage();
				onRefresh(viewSort, showText);
			}
		});
		viewAge.setOnSelectListener(new ViewAge.OnSelectListener() {

			@Override
			public void getValue(String value, String showText) {

				Age = value;
				try {
					if (!Age.equals("-1")) {
						text_tv2.setTextColor(Color.parseColor("#0db055"));
						// A value such as "30-40" yields beginAge "30" and endAge "40". A value
						// without "-" throws; the catch logs it, and the page still reloads with
						// the old age keys.
						String[] age = Age.split("-");
						endAge = age[1];
						beginAge = age[0];
						jsonObject.put("beginAge", beginAge);
						jsonObject.put("endAge", endAge);
					} else {
						text_tv2.setTextColor(Color.parseColor("#333333"));
						jsonObject.remove("beginAge");
						jsonObject.remove("endAge");
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				UpdatePage();
				onRefresh(viewAge, showText);
			}

		});

		back_button = (RelativeLayout) findViewById(R.id.back_button);
		back_button.setOnClickListener(this);
		getListView().setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Opens the nurse detail; position is used directly as the mListMap index.
				Intent intent = new Intent(getApplication(), Ecare_HG_ServicePersonnel_Detail.class);
				intent.putExtra("itemid", getIntent().getStringExtra("itemid"));
				intent.putExtra("paramedicId",
						mListMap.get(position).get("paramedicId").toString());
				// Wraps the stored record under a "result" key for the detail screen.
				intent.putExtra("jsonContent", "{\"result\":" + mListMap.get(position).get("jsonContent") + "}");
				intent.putExtra("address", address);
				intent.putExtra("itemtime",
						getIntent().getStringExtra("itemtime"));
				intent.putExtra("itemtime1",
						getIntent().getStringExtra("itemtime1"));
				intent.putExtra("itemName",
						getIntent().getStringExtra("itemName"));
				intent.putExtra("totalCount",
						getIntent().getStringExtra("totalCount"));
				// The row button also sends "1", while the no-service popup sends "0".
				intent.putExtra("grabFlag", "1");
				intent.putExtra("houseNumber",
						getIntent().getStringExtra("houseNumber"));
				intent.putExtra("locationX",
						getIntent().getStringExtra("locationX"));
				intent.putExtra("locationY",
						getIntent().getStringExtra("locationY"));
				startActivity(intent);
			}
		});
		// Created in init on the main thread, so the worker's single message per request is
		// handled there. It first clears isLoading, both popups and the pull-refresh state, so the
		// list can fetch again whatever the outcome.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				isLoading = false;
				mDialog.dismiss();
				mTimeout.dismiss();
				refreshableView.finishRefreshing();
				switch (msg.what) {
				case 0:// 获取数据
					// A nonzero ErrorCode leaves the list as it was.
					if (jsonExchange.ErrorCode == 0) {
						try {
							if (loadData()) {
								if (isFirstloading) {
									setListAdapter(adapter);
									isFirstloading = false;
								}
								adapter.notifyDataSetChanged();
								// Keeps the first row that was visible at the last scroll, e.g.
								// last index 9 with 5 visible rows selects 5, so appending a page
								// doesn't jump the list.
								getListView().setSelection(
										visibleLastIndex - visibleItemCount + 1); // 设置选中项
								// Advanced only after a page parses, so a failed or empty page is
								// requested again with the same number next time.
								pageCount++;
							} else {
								// An empty or failed parse still refreshes, so a page-one reload
								// that comes back empty clears the old rows from view.
								adapter.notifyDataSetChanged();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;

				case 1:
					// Message 1 comes from a failed post or from any exception in the worker; the
					// timeout popup's button runs updateListener to retry.
					mTimeout.showAsDropDown(findViewById(R.id.title_list));
					break;
				}
			}
		};
	}
		/**
		 * 关闭无服务弹窗并进入下单页面
		 */
		private OnClickListener callphoneListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				alert.dismiss();
				Intent intent = new Intent(getApplication(),
						Ecare_HG_ServiceObject_Order.class);
				intent.putExtra("address", address);
				intent.putExtra("itemtime",
						getIntent().getStringExtra("itemtime"));
				intent.putExtra("itemtime1",
						getIntent().getStringExtra("itemtime1"));
				// itemid must be a numeric string here; Integer.parseInt throws on null or other
				// text.
				intent.putExtra("itemId", Integer.parseInt(getIntent().getStringExtra("itemid")));
				intent.putExtra("itemName",
						getIntent().getStringExtra("itemName"));
				intent.putExtra("totalCount",
						getIntent().getStringExtra("totalCount"));
				// Unlike the row button, this sends grabFlag "0" and no paramedicId.
				intent.putExtra("grabFlag", "0");
				intent.putExtra("houseNumber",
						getIntent().getStringExtra("houseNumber"));
				intent.putExtra("locationX",
						getIntent().getStringExtra("locationX"));
				intent.putExtra("locationY",
						getIntent().getStringExtra("locationY"));
				startActivity(intent);
				
			}
		};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and returns false, so the key is not passed to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Runs off the main thread and reads fields it shares with the activity: pageCount, the
	 * filters and jsonObject. It always sends exactly one message: 0 when the post reports State
	 * true, and 1 when it reports false or anything throws. No view is touched here.
	 */
	public class SmbitThread implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			try {
				jsonObject.put("itemId",
						getIntent().getStringExtra("itemid"));
				jsonObject.put("locationX",
						getIntent().getStringExtra("locationX"));
				jsonObject.put("locationY",
						getIntent().getStringExtra("locationY"));
				jsonObject.put("scheduleDate",
						getIntent().getStringExtra("itemtime"));// 预约时间
				jsonObject.put("beginTime",
						getIntent().getStringExtra("itemtime1"));// 预约时间
				jsonObject.put("pageNo", pageCount);
				jsonObject.put("pageSize", pageSize);
				jsonObject.put("cityCode", cityInfo.getCitycode().toString());// 城市code
				// isItemElite starts as "" and is sent only when it equals "1".
				if (isItemElite.equals("1")) {
					jsonObject.put("isItemElite", isItemElite);
				}
				// The endpoint is the ehutong_url resource plus service/paramedic/search1.
				jsonExchange = JsonObjectFactory.HttpPostData(
						getResources().getString(R.string.ehutong_url)
								+ "service/paramedic/search1", jsonObject);
				if (jsonExchange.State == true) {
					msg.what = 0;
				} else if (jsonExchange.State == false) {
					msg.what = 1;
				}
			} catch (Exception e) {
				msg.what = 1;
			}
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Counts and items come from the activity's mListMap rather than ArrayAdapter's own list, so
	 * rows change by updating mListMap and calling notifyDataSetChanged.
	 */
	public class MyListAdapter extends ArrayAdapter<Object> {
		int mTextViewResourceID = 0;
		private Context mContext;
		private AsyncImageLoader asyncImageLoader;

		public MyListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			mTextViewResourceID = textViewResourceId;
			mContext = context;
			asyncImageLoader = new AsyncImageLoader();
		}

		public int getCount() {
			return mListMap.size();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		public Object getItem(int position) {
			return mListMap.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			try {
				mposition = position;
				if (convertView == null) {
					convertView = LayoutInflater.from(mContext).inflate(
							mTextViewResourceID, null);
				}
				StarLinearLayout starsLayout = (StarLinearLayout) convertView
						.findViewById(R.id.starsLayout);
				// A new params object per bind sets a read-only five-star bar whose filled count
				// is the satisfaction value, e.g. "4" fills four stars. A non-integer value
				// throws, and the outer catch leaves the rest of the row as it was last bound.
				final StarLayoutParams params = new StarLayoutParams();
				params.setNormalStar(getResources().getDrawable(R.drawable.star_orange_1))
						.setSelectedStar(getResources().getDrawable(R.drawable.star_orange_2))
						.setSelectable(false)
						.setSelectedStarNum(
								Integer.parseInt(mListMap.get(position)
										.get("satisfaction").toString()))
						.setTotalStarNum(5).setStarHorizontalSpace(10);
				starsLayout.setStarParams(params);
				TextView hospital_name = (TextView) convertView
						.findViewById(R.id.hospital_name);
				hospital_name.setText(mListMap.get(position).get("hospitalName")
						.toString());
				TextView server_name = (TextView) convertView
						.findViewById(R.id.server_name);
				server_name.setText(mListMap.get(position).get("realName")
						.toString());
				TextView server_age = (TextView) convertView
						.findViewById(R.id.server_age);
				server_age.setText(mListMap.get(position).get("age").toString());
				TextView server_grad = (TextView) convertView
						.findViewById(R.id.server_grad);
				// jobtitle codes 0–5 map to nursing ranks from trainee to chief; any other shows 暂无.
				switch (Integer.parseInt(mListMap.get(position).get("jobtitle")
						.toString())) {
				case 0:
					server_grad.setText("实习护士");
					break;
				case 1:
					server_grad.setText("护士");
					break;
				case 2:
					server_grad.setText("护师");
					break;
				case 3:
					server_grad.setText("主管护师");
					break;
				case 4:
					server_grad.setText("副主任护师");
					break;
				case 5:
					server_grad.setText("主任护师");
					break;
				default:
					server_grad.setText("暂无");
					break;
				}
				TextView server_price = (TextView) convertView
						.findViewById(R.id.server_price);
				server_price.setText(FileUtil.formatPrice(mListMap.get(position)
						.get("quote").toString())
						+ "/次");
				image = mListMap.get(position).get("headImage").toString();

				TextView server_goodat = (TextView) convertView
						.findViewById(R.id.server_goodat);
				server_goodat.setText(mListMap.get(position).get("adept")
						.toString());

				TextView locaicon = (TextView) convertView
						.findViewById(R.id.locaicon);
				locaicon.setText("距离您需要的服务地址约"
						+ mListMap.get(position).get("distance").toString()
						+ "km");
				TextView serve_sex = (TextView) convertView
						.findViewById(R.id.serve_sex);
				TextView server_goodgrad = (TextView) convertView
						.findViewById(R.id.server_goodgrad);
				// INVISIBLE keeps the badge's space, so rows line up whether or not the nurse is
				// elite.
				if (mListMap.get(position).get("isItemElite").toString()
						.equals("1")) {
					server_goodgrad.setVisibility(View.VISIBLE);
				} else {
					server_goodgrad.setVisibility(View.INVISIBLE);
				}
				// Only "1" shows 男; every other value, including empty, shows 女.
				if (mListMap.get(position).get("sex").toString().equals("1")) {
					serve_sex.setText("男");
				} else {
					serve_sex.setText("女");
				}
				headPhoto = (CircleImageView) convertView
						.findViewById(R.id.headPhoto);
				Drawable cachedImage = null;
				// The URL is set as the view's tag so the async callback can find the row still
				// showing that URL; if the view was recycled to another nurse, the lookup fails
				// and that image is not shown.
				if (mListMap.get(position).get("headImage").toString().length() > 0) {
					headPhoto.setTag(mListMap.get(position).get("headImage")
							.toString());
					cachedImage = asyncImageLoader
							.loadDrawable(mListMap.get(position)
									.get("headImage").toString(),
									new ImageCallback() {
										@Override
										public void imageLoaded(
												Drawable imageDrawable,
												String imageUrl) {
											ImageView imageViewByTag = (ImageView) getListView()
													.findViewWithTag(imageUrl);
											if (imageViewByTag != null) {
												imageViewByTag
														.setImageDrawable(imageDrawable);
											}
										}
									});
				}
				// A non-null return from loadDrawable is used at once; otherwise the default icon
				// shows until the callback sets the loaded drawable.
				if (cachedImage != null
						&& mListMap.get(position).get("headImage").toString()
								.length() >= 1) {
					headPhoto.setImageDrawable(cachedImage);
				} else {// 如果没有图片显示默认的头像，
					headPhoto.setImageResource(R.drawable.head_icon);
				}
				Button Selection_fw = (Button) convertView
						.findViewById(R.id.Selection_fw);
				// position is final and captured, so the button sends the paramedicId of the row
				// it was bound for, with grabFlag "1".
				Selection_fw.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getApplication(),
								Ecare_HG_ServiceObject_Order.class);
						intent.putExtra("address", address);
						intent.putExtra("itemtime",
								getIntent().getStringExtra("itemtime"));
						intent.putExtra("itemtime1",
								getIntent().getStringExtra("itemtime1"));
						intent.putExtra("itemId",
								Integer.parseInt(getIntent().getStringExtra("itemid")));
						intent.putExtra("itemName",
								getIntent().getStringExtra("itemName"));
						intent.putExtra("totalCount",
								getIntent().getStringExtra("totalCount"));
						intent.putExtra("paramedicId",
								mListMap.get(position).get("paramedicId")
										.toString());
						intent.putExtra("houseNumber",
								getIntent().getStringExtra("houseNumber"));
						intent.putExtra("grabFlag", "1");
						intent.putExtra("locationX",
								getIntent().getStringExtra("locationX"));
						intent.putExtra("locationY",
								getIntent().getStringExtra("locationY"));
						startActivity(intent);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

	}
	/**
	 * True until loadData first runs; only that first result, if empty, hides the filter bar.
	 */
	boolean start=true;
	/**
	 * Retry action for the timeout popup: with network it shows the loading popup and fetches the
	 * current pageCount again; without network nothing starts.
	 */
	private OnClickListener updateListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (JsonObjectFactory.isHttpConnected(E_caer_Hg_Nurse_SelectionActivity.this,
					findViewById(R.id.title_list))) {
				mDialog.showAsDropDown(findViewById(R.id.title_list));
				new Thread(new SmbitThread()).start();
			}
		}
	};


	/**
	 * Sort tab label, coloured #0db055 while a sort is chosen and #333333 otherwise.
	 */
	private TextView text_tv1;


	/**
	 * Age tab label, coloured #0db055 while an age range is chosen and #333333 otherwise.
	 */
	private TextView text_tv2;
}
