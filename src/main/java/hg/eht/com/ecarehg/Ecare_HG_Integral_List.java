/*
 * Shows the current user's points history as a paged list with pull-to-refresh and load-on-scroll.
 * Each request runs SmbitThread on a worker thread, which fetches one page from the userIntegral
 * list service and posts the outcome to mHandler. On the main thread, mHandler parses the page
 * through loadData into mListMap, and the adapter renders that list. UpdatePage starts over from
 * page 1, and scrolling onto the footer row loads the next page. The isLoading flag is set before
 * UpdatePage or the scroll listener starts a worker and cleared when mHandler gets the reply, so
 * those two paths never overlap; isloadFooter stops paging once a short page arrives.
 */
package hg.eht.com.ecarehg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.IntegralInfo;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.UserClass;
import factory.serveSqliteCRUD;

import hg.eht.com.ecarehg.ParentsActivity.E_caer_Hg_ListActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.NoDataPopupwindow;
import ui.RefreshableView;
import ui.loadingDiaLogPopupwindow;
import ui.loadingTimeoutPopupwindow;

public class Ecare_HG_Integral_List extends E_caer_Hg_ListActivity implements View.OnClickListener, AbsListView.OnScrollListener {

	RefreshableView refreshableView;
	LinearLayout no_data;
	LinearLayout btn_shop;
	LinearLayout btn_exchange;

	MyListAdapter adapter;
	ListView listView;
	private View loadMoreView;
	// 最后一个可见项的Index
	private int visibleLastIndex = 0;
	// 当前呈现的记录数
	private int visibleItemCount;

	/**
	 * The 1-based page the next request asks for. The worker reads it when it builds the URL, and
	 * mHandler advances it only after a page parsed with rows.
	 */
	private int pageCount = 1;

	// 分页请求的数据数
	private int pageSize = 5;

	// 是否还有下一页可加载
	private boolean isloadFooter = true;

	// 是否为首次加载
	private boolean isFirstloading = true;

	// 一页正在请求时不再发起请求（回复到 mHandler 时清掉）
	private boolean isLoading = false;

	private int mPosition;

	private Handler handler = new Handler();

	/**
	 * Each map holds the strings integralContent, integralNumber and integralDate. loadData swaps
	 * in a new list when page 1 is parsed and appends for later pages; the adapter's count is this
	 * list's size.
	 */
	ArrayList<HashMap<String, Object>> mListMap = new ArrayList<HashMap<String, Object>>();// 数据

	TextView integral_text;
	RelativeLayout back_button;

	UserClass userClass;
	JSONExchange jsonExchange;
	IntegralInfo integralInfo;

	/**
	 * Starts a request for the current pageCount through a zero-delay post, only while
	 * isloadFooter is true; it does not set isLoading.
	 */
	private View.OnClickListener submitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isloadFooter) {
						Thread tt = new Thread(new SmbitThread());
						tt.start();
					}
				}
			}, 0);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecare_hg_integral_head);
		this.btn_shop = (LinearLayout) this.findViewById(R.id.btn_shop);
		this.btn_exchange = (LinearLayout) this
				.findViewById(R.id.btn_exchange);
		this.btn_shop.setOnClickListener(this);
		this.btn_exchange.setOnClickListener(this);

		// The adapter is created before init because the handler built in init calls it; it is
		// attached to the list only when the first page with rows arrives.
		adapter = new MyListAdapter(Ecare_HG_Integral_List.this,
				R.layout.activity_ecare_hg_integral_item);

		refreshableView = (RefreshableView) findViewById(R.id.refreshable_view);
		loadMoreView = getLayoutInflater().inflate(R.layout.refresh_footer,
				null);
		setListener();

		listView = getListView();
		// The footer is added here, before setListAdapter runs, because older ListView versions
		// only accept footers added before the adapter.
		listView.addFooterView(loadMoreView);

		// 加载下一页listview滑动监听器
		listView.setOnScrollListener(this);

		init();

		// Pull-to-refresh reloads from page 1; exceptions from UpdatePage are swallowed, so a
		// refresh gesture cannot crash the activity.
		refreshableView.setOnRefreshListener(
				new RefreshableView.PullToRefreshListener() {
					@Override
					public void onRefresh() {
						try {

							UpdatePage();

						} catch (Exception e) {
						}
					}
				}, 0);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// Focus returns many times, for example after a popup closes. A non-null mDialog means
			// the popups were already built and the first load already ran (if connected then),
			// so this runs once. A later pull-to-refresh reply needs the popups, so they are built
			// even without a connection.
			if (this.mDialog != null)
				return;
			mDialog = new loadingDiaLogPopupwindow(
					Ecare_HG_Integral_List.this);
			mTimeout = new loadingTimeoutPopupwindow(
					Ecare_HG_Integral_List.this, updateListener);
			mData = new NoDataPopupwindow(Ecare_HG_Integral_List.this,
					updateListener);
			if (JsonObjectFactory.isHttpConnected(Ecare_HG_Integral_List.this,
					this.findViewById(R.id.title_list))) {
				mDialog.showAsDropDown(findViewById(R.id.title_list));
				UpdatePage();
			}
		}
	}

	private View.OnClickListener updateListener = new View.OnClickListener() {// 重新加载监听
		@Override
		public void onClick(View v) {
			// 最开始获取数据
			if (JsonObjectFactory.isHttpConnected(Ecare_HG_Integral_List.this,
					findViewById(R.id.title_list))) {
				mDialog.showAsDropDown(findViewById(R.id.title_list));
				UpdatePage();
			}

		}
	};

	/**
	 * Does nothing while a request is in flight. Otherwise it re-enables paging and resets to page
	 * 1, so loadData replaces mListMap instead of appending to it.
	 */
	private void UpdatePage() {

		if (isLoading) {
			return;
		}
		isLoading = true;
		isloadFooter = true;
		pageCount = 1;
		Thread tt = new Thread(new SmbitThread());
		tt.start();
	}

	private void init() {
		no_data = (LinearLayout) findViewById(R.id.no_data);
		no_data.setVisibility(View.GONE);
		String totalIntegral = getIntent().getStringExtra("totalIntegral");
		integral_text = (TextView) findViewById(R.id.integral_text);
		// A missing extra or the literal text "null" both show 0.
		if (totalIntegral != null && !totalIntegral.equals("null")) {
			integral_text.setText(totalIntegral);
		} else {
			integral_text.setText("0");
		}

		back_button = (RelativeLayout) findViewById(R.id.back_button);
		back_button.setOnClickListener(this);

		refreshableView.setOnRefreshListener(
				new RefreshableView.PullToRefreshListener() {
					@Override
					public void onRefresh() {
						try {

							UpdatePage();

						} catch (Exception e) {
						}
					}
				}, 0);

		// 读取本地保存的当前用户
		serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(getApplicationContext());
		// The stored user is read once here, and every worker request takes its user id from it.
		userClass = sqliteCRUD.query();

		
		
		// Built in init, which onCreate runs on the main thread, so replies sent from worker
		// threads are handled where views may be touched. The first steps clear isLoading and
		// close every popup and the refresh header, so each reply ends the visible loading state
		// whatever its outcome.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				isLoading = false;
				mDialog.dismiss();
				mTimeout.dismiss();
				mData.dismiss();
				refreshableView.finishRefreshing();
				switch (msg.what) {
				case 0:
					// A nonzero ErrorCode is a service-side error; its message is toasted and the
					// list is left as it was.
					if (jsonExchange.ErrorCode == 0) {
						if (loadData()) {
							// 刷新到了记录时收起“暂无积分记录”
							no_data.setVisibility(View.GONE);
							if (isFirstloading) {

								// Attaching the adapter only on the first page with rows means an
								// empty first page shows the mData popup instead of an empty list.
								setListAdapter(adapter);
								isFirstloading = false;
							}
							adapter.notifyDataSetChanged();
							// Keeps the view where the user was. With visibleLastIndex 15 and
							// visibleItemCount 6, the list selects row 10, the row that was first
							// on screen before the new page was appended.
							listView.setSelection(visibleLastIndex
									- visibleItemCount + 1);
							// An empty first page or an unparsable page leaves pageCount unchanged,
							// so the next request asks for the same page.
							pageCount++;
						} else {
							// An empty first page empties the list
							adapter.notifyDataSetChanged();
							mData.showAsDropDown(findViewById(R.id.title_list));
						}

					} else {
						Toast.makeText(getApplicationContext(),
								jsonExchange.ErrorMessage, Toast.LENGTH_SHORT)
								.show();
					}
					break;
				// Transport failure or any exception in the worker. The timeout popup's button
				// runs updateListener, which reloads from page 1.
				case 1:
					mTimeout.showAsDropDown(findViewById(R.id.title_list));
					break;
				}

			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			this.finish();
			break;
		case R.id.btn_shop:
			Toast.makeText(getApplication(), "即将开放", Toast.LENGTH_SHORT).show();
			break;
		case R.id.btn_exchange:
			Toast.makeText(getApplication(), "即将开放", Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}

	private void setListener() {

	}

	public class SmbitThread implements Runnable {

		@Override
		public void run() {
			Message msg = new Message();

			try {
				String id = userClass.getUserId();

				// With pageCount 2 and pageSize 5, the URL ends in "?pageNo=2&pageSize=5".
				jsonExchange = JsonObjectFactory.GET(getResources().getString(
						R.string.ehutong_url)
						+ "service/userIntegral/list/"
						+ id
						+ "?pageNo="
						+ pageCount
						+ "&pageSize="
						+ pageSize);

				// Both branches set what, so every message reaching mHandler is 0 or 1.
				if (jsonExchange.State) {
					msg.what = 0;
				} else if (!jsonExchange.State) {
					msg.what = 1;
				}
			} catch (Exception e) {
				// Any exception thrown here, for instance from a null userClass, is reported the
				// same way as a timeout.
				msg.what = 1;
			}

			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Returns false on an empty first page (which shows no_data) or any parse error; an empty later
	 * page ends the loading instead.
	 */
	private boolean loadData() {
		boolean flag;
		try {
			// 判断是第一次查询还是继续加载更多
			if (pageCount == 1) {
				// A first page replaces the list, so a refresh drops the rows of earlier pages.
				mListMap = new ArrayList<HashMap<String, Object>>();
			}
			// 用来将结果JSON转换为数组
			JSONObject resultObj = new JSONObject(jsonExchange.Message);
			// The reply must be a JSON object whose "result" holds an array of objects with
			// integralType, integralNumber and integralDate. A missing key throws and makes the
			// method return false.
			JSONArray resultList = new JSONArray(resultObj.get("result")
					.toString());

			int length = resultList.length();

			for (int i = 0; i < length; i++) {
				// 列表
				JSONObject temp = (JSONObject) resultList.get(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				// integralType is stored under integralContent, and getView turns it into a label.
				map.put("integralContent", temp.getString("integralType"));
				map.put("integralNumber", temp.getString("integralNumber"));
				map.put("integralDate", temp.getString("integralDate"));
				mListMap.add(map);
			}
			// With pageSize 5: 0 rows on page 1 shows no_data and returns false; 3 rows ends
			// paging and returns true; 5 rows returns true and leaves paging open. An empty later
			// page has 0 < 5 rows, so it takes the middle branch.
			if (resultList.length() == 0 && pageCount == 1) {
				if (pageCount == 1) {
					no_data.setVisibility(View.VISIBLE);
				}
				flag = false;
			} else if (resultList.length() < pageSize) {
				isloadFooter = false;
				flag = true;
			} else {
				flag = true;
			}
		} catch (Exception e) {
			flag = false;
		}
		return flag;
	}


	 /**
	  * getCount and getView read the activity's mListMap, not items added to the ArrayAdapter, so
	  * calling notifyDataSetChanged after mListMap changes is what redraws the rows.
	  */
	 public class MyListAdapter extends ArrayAdapter<Object> {
			int mTextViewResourceID = 0;
			private Context mContext;

			public MyListAdapter(Context context, int textViewResourceId) {
				super(context, textViewResourceId);
				this.mTextViewResourceID = textViewResourceId;
				mContext = context;
			}

			@Override
			public int getCount() {

				return mListMap.size();
			}

			@Override
			public boolean areAllItemsEnabled() {
				return false;
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				try {
					mPosition = position;// 记录当前访问的位置

					if (convertView == null) {// 优化
						convertView = LayoutInflater.from(mContext).inflate(
								mTextViewResourceID, null);
					}

					// The minimum is in pixels, not dp.
					convertView.setMinimumHeight(120);

					// 积分类型
					TextView content_title = (TextView) convertView
							.findViewById(R.id.content_title);
					// 积分时间
					TextView time_text = (TextView) convertView
							.findViewById(R.id.time_text);
					// 积分数量
					TextView object_title = (TextView) convertView
							.findViewById(R.id.object_title);


					// An integralContent of "0" shows the order-transaction label; any other value
					// shows the check-in label.
					if (mListMap.get(mPosition)
							.get("integralContent").toString().equals("0")) {
						content_title.setText("订单交易");
					
					} else {
						content_title.setText("签到");
						
					}
					time_text.setText(mListMap.get(mPosition)
							.get("integralDate").toString());
					object_title.setText(mListMap.get(mPosition)
							.get("integralNumber").toString());
				} catch (Exception e) {
				}
				return convertView;
			}
		}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Kept for the idle check in onScrollStateChanged and for restoring the position after a
		// page loads. Example: firstVisibleItem 10 and visibleItemCount 6 give visibleLastIndex
		// 15.
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// With 15 data rows, itemsLastIndex is 14 and lastIndex is 15, which is the footer's
		// position. A load starts only when scrolling stops with the footer as the last visible
		// row. pageCount is not reset, so the next page is requested.
		int itemsLastIndex = adapter.getCount() - 1; // 数据集最后一项的索引
		int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex && isloadFooter && !isLoading) {
			// 滑到底部时加载下一页
			isLoading = true;
			Thread tt = new Thread(new SmbitThread());
			tt.start();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back finishes the activity directly and reports the key as unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK from any started activity reloads from page 1; requestCode is not checked.
		switch (resultCode) {
		case RESULT_OK:
			// 更新此项目
			UpdatePage();
			break;
		}
	}
}
