/*
 * Shows a paged list of promotion reward records fetched from the server. init reads the user from
 * the local database, shows a loading dialog and starts a SmbitThread. That thread posts the page
 * request, stores the reply in the shared jsonExchange and messages mHandler, which on the UI
 * thread calls loadData to fill mListMap, the list the adapter draws from. Further pages are
 * requested by scrolling to the footer or tapping its button, and pull-to-refresh restarts at page
 * one. isLoading keeps a single request in flight, and pageCount advances only after a page with
 * rows arrives.
 */
package hg.eht.com.ecarehg;

import android.app.Activity;
import android.app.ListActivity;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import factory.FileUtil;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.LoadingProgress;
import factory.UserClass;
import factory.serveSqliteCRUD;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.RefreshableView;

public class Ecaer_HG_RePriceActivity extends ListActivity implements
		AbsListView.OnScrollListener {
	MyListAdapter adapter;
	/**
	 * Set by getView to the row being bound; every field lookup in that call reads through it.
	 */
	private int mPosition;
	JSONExchange jsonExchange;
	UserClass userClass;
	ListView listView;
	/**
	 * Adapter position of the last visible row, footer included, kept by onScroll; used to detect
	 * the bottom and to restore the scroll position after a load.
	 */
	private int visibleLastIndex = 0;
	/**
	 * One-based page number sent as pageNo; UpdatePage resets it to 1 and mHandler raises it after
	 * each page that had rows.
	 */
	private int pageCount = 1;
	private int pageSize = 5;
	private LoadingProgress dialog;

	private Button loadMoreButton;
	private View loadMoreView;

	/**
	 * True while more pages may exist; cleared when a page returns fewer than pageSize rows, or
	 * none.
	 */
	private boolean isloadFooter = true;

	/**
	 * The adapter is attached only on the first load that returns rows; later loads just notify
	 * it.
	 */
	private boolean isFirstloading = true;

	private boolean isLoading = false;// 有一页正在请求

	private Handler handler = new Handler();

	ImageView back;

	LinearLayout no_data;


	RefreshableView refreshableView;
	TextView hostory_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecaer__hg__re_price);

		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Ecaer_HG_RePriceActivity.this.finish();
			}
		});


		no_data = (LinearLayout) findViewById(R.id.no_data);
		no_data.setVisibility(View.INVISIBLE);

		adapter = new MyListAdapter(this, R.layout.peoplreward_item);

		refreshableView = (RefreshableView) findViewById(R.id.refreshable_view);
		loadMoreView = getLayoutInflater().inflate(R.layout.refresh_footer,
				null);
		loadMoreButton = (Button) loadMoreView
				.findViewById(R.id.loadMoreButton);
		// 添加点击事件
		setListener();

		listView = getListView();
		// The footer takes the position just after the last data row, which the bottom check in
		// onScrollStateChanged relies on.
		listView.addFooterView(loadMoreView);
		// 添加滚动监听
		listView.setOnScrollListener(this);

		// Runs last because it registers the refresh listener and starts the first request, whose
		// reply uses refreshableView and the footer button.
		init();
	}


	/**
	 * 更新页面
	 */
	private void UpdatePage() {
		// A refresh during a page request is dropped; that request's reply ends the pull.
		if (isLoading) {
			return;
		}
		// Page one makes loadData replace mListMap instead of appending, and makes mHandler
		// re-enable the footer button.
		pageCount = 1;
		isloadFooter = true;
		isLoading = true;
		new Thread(new SmbitThread()).start();// 创建一个请求列表数据的线程
	}

	private void init() {
		hostory_text = (TextView) findViewById(R.id.hostory_text);
		hostory_text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(),
						Ecaer_HG_RePriceHTActivity.class);
				startActivity(intent);

			}
		});
		refreshableView.setOnRefreshListener(
				new RefreshableView.PullToRefreshListener() {
					@Override
					public void onRefresh() {
						UpdatePage();
					}
				}, 0);

		// The invitation code of this stored user is sent as recommendCode, so it must be read
		// before the first thread starts.
		serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(getApplicationContext());
		userClass = sqliteCRUD.query();
		dialog = new LoadingProgress(this, R.style.LoadingProgressStyle);
		dialog.show();
		isLoading = true;
		new Thread(new SmbitThread()).start();// 创建一个请求列表数据的线程
	}

	/**
	 * 添加点击监听
	 */
	private void setListener() {
		loadMoreButton.setOnClickListener(submitListener);
	}

	ArrayList<HashMap<String, Object>> mListMap = new ArrayList<HashMap<String, Object>>();

	/**
	 * Parses the reply into mListMap and returns true only if the page had rows. With pageSize 5,
	 * a page of 3 rows is appended, clears isloadFooter and returns true; an empty page or a parse
	 * error returns false.
	 */
	private boolean loadData() {
		Boolean flag;
		try {
			if (pageCount == 1) {
				mListMap = new ArrayList<HashMap<String, Object>>();
			}
			// The reply must carry a "result" entry whose text parses as an array; anything else
			// lands in the catch and yields false.
			JSONObject resultObj = new JSONObject(jsonExchange.Message);
			JSONArray resultList = new JSONArray(resultObj.get("result").toString());
			int length = resultList.length();

			// Visibility follows only the page just received, not the whole list.
			if (length == 0) {
				no_data.setVisibility(View.VISIBLE);
			} else {
				no_data.setVisibility(View.INVISIBLE);
			}
			for (int i = 0; i < length; i++) {
				JSONObject temp = (JSONObject) resultList.get(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				// Numbered by position within this page, so each page starts again at 1.
				map.put("promotionId", i + 1);
				map.put("promotionName", temp.getString("promotionName"));

				map.put("recommendRole", temp.getString("recommendRole"));

				map.put("activationDate", temp.getString("activationDate"));
				map.put("status", temp.getString("status"));
				map.put("rewardMoney", temp.getString("rewardMoney"));
				mListMap.add(map);

			}
			if (resultList.length() == 0) {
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

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
						 int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;

		// Example: first visible 3 and 4 visible rows give a last index of 6.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// With 10 rows the data uses positions 0–9 and the footer 10, so auto-loading fires only
		// when scrolling stops with the footer as the last visible row.
		int itemsLastIndex = adapter.getCount() - 1; // 数据集最后一项的索引
		int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项
		// 滚动到底部自动加载更多
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex) {

			// If a request is already running, nothing happens; its reply decides the footer
			// state.
			if (isloadFooter && !isLoading) {
				isLoading = true;
				new Thread(new SmbitThread()).start();// 创建一个请求列表数据的线程
			} else if (!isloadFooter) {
				loadMoreButton.setText("没有更多详情了");
				loadMoreButton.setEnabled(false);
			}
		}
	}

	private int visibleItemCount; // 当前窗口可见项总数

	/**
	 * The ArrayAdapter's own storage stays empty; count and items come from the outer mListMap, so
	 * changes show after notifyDataSetChanged.
	 */
	public class MyListAdapter extends ArrayAdapter<Object> {
		int mTextViewResourceID = 0;
		private Context mContext;

		public MyListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			mTextViewResourceID = textViewResourceId;
			mContext = context;
		}

		public int getCount() {
			return mListMap.size();
		}

		public boolean areAllItemsEnabled() {
			return false;
		}

		public Object getItem(int position) {
			return mListMap.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when given and fills five text fields from the row map; any exception
		 * while binding is caught and the view is returned as far as it was filled.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			try {
				mPosition = position;

				if (convertView == null) {
					convertView = LayoutInflater.from(mContext).inflate(
							mTextViewResourceID, null);
				}
				convertView.setMinimumHeight(120);
				TextView name = (TextView) convertView.findViewById(R.id.name);
				TextView roll = (TextView) convertView.findViewById(R.id.roll);
				TextView state = (TextView) convertView
						.findViewById(R.id.state);
				TextView reward = (TextView) convertView
						.findViewById(R.id.reward);
				TextView time = (TextView) convertView.findViewById(R.id.time);
				// A missing value or the literal text "null" shows 未知.
				if (mListMap.get(mPosition).get("promotionName") != null
						&& !mListMap.get(mPosition).get("promotionName")
								.equals("null")) {
					name.setText(mListMap.get(mPosition).get("promotionName")
							.toString());
				} else {
					name.setText("未知");
				}

				// Role "1" shows 用户; any other value shows 服务.
				if (mListMap.get(mPosition).get("recommendRole").toString()
						.equals("1")) {
					roll.setText("用户");
				} else {
					roll.setText("服务");
				}

				// Status codes 1 to 5 each have a label; any other value leaves the state text
				// untouched.
				if (mListMap.get(mPosition).get("status").toString()
						.equals("1")) {
					state.setText("未激活");
				} else if (mListMap.get(mPosition).get("status").toString()
						.equals("2")) {
					state.setText("已激活");
				} else if (mListMap.get(mPosition).get("status").toString()
						.equals("3")) {
					state.setText("未审核");
				} else if (mListMap.get(mPosition).get("status").toString()
						.equals("4")) {
					state.setText("已审核");
				} else if (mListMap.get(mPosition).get("status").toString()
						.equals("5")) {
					state.setText("未通过");
				}
				reward.setText("¥ "
						+ FileUtil.formatPrice(mListMap.get(mPosition)
								.get("rewardMoney").toString()));
				if (mListMap.get(mPosition).get("activationDate") != null
						&& !mListMap.get(mPosition).get("activationDate")
								.equals("null")) {
					// The stored date must match the full timestamp pattern or the parse throws
					// into the catch; only the day part is displayed.
					SimpleDateFormat sdf1 = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss.SSS");
					SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
					Date d = sdf1.parse(mListMap.get(mPosition)
							.get("activationDate").toString());
					time.setText(sdf2.format(d).toString());
				} else {
					time.setText("未知");
				}

			} catch (Exception e) {

			}
			return convertView;
		}

	}


	/**
	 * Back finishes the activity and reports the key as not handled; other keys go to the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			finish();
			ret = false;
		}
			break;
		default: {
			ret = super.onKeyDown(keyCode, event);
		}
			break;
		}
		return ret;
	}

	/**
	 * Any child activity returning RESULT_OK reloads from page one; the request code is not
	 * checked.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case Activity.RESULT_OK:
			UpdatePage();
			break;
		default:
			break;
		}
	}

	/**
	 * The runnable is posted with no delay, so it runs after this click returns; it resets the
	 * label and starts a request only when more pages exist and none is running.
	 */
	private View.OnClickListener submitListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			loadMoreButton.setText("加载中...");

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {

					if (isloadFooter) {
						loadMoreButton.setText("点击加载更多...");
						if (!isLoading) {
							isLoading = true;
							new Thread(new SmbitThread()).start();
						}
					} else {
						loadMoreButton.setText("没有更多详情了");
						loadMoreButton.setEnabled(false);
					}

				}
			}, 0);
		}
	};

	/**
	 * Runs on a worker thread: posts pageNo, pageSize and recommendCode, keeps the reply in
	 * jsonExchange for mHandler, and sends what 0 when State is true, or 1 when it is false or
	 * anything throws.
	 */
	public class SmbitThread implements Runnable {

		public void run() {
			Message msg = new Message();// 创建一个消息对象
			try {
				JSONObject jsonObject = new JSONObject();
				// pageCount is read when the request is sent and only raised in mHandler, so the
				// isLoading guard keeps one page from being requested twice at once.
				jsonObject.put("pageNo", pageCount);
				jsonObject.put("pageSize", pageSize);

				jsonObject.put("recommendCode",
						userClass.getInvitationCode());

				jsonExchange = JsonObjectFactory
						.HttpPostData(// 通过HttpPostData方法来访问地址获取json对象
								getResources().getString(R.string.ehutong_url)
										+ "service/PromotionReward/list",
								jsonObject);
				if (jsonExchange.State) {
					msg.what = 0;

				} else if (!jsonExchange.State) {
					msg.what = 1;
				}
			} catch (Exception e) {
				msg.what = 1;
			}
			mHandler.sendMessage(msg);// 向Handler发送消息
		}
	}

	/**
	 * Built as a field of the activity, so handleMessage runs on the UI thread where the views and
	 * mListMap are touched; every reply, good or bad, clears isLoading and ends the dialog and
	 * refresh.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isLoading = false;
			dialog.dismiss();
			refreshableView.finishRefreshing();
			if (pageCount == 1) {
				loadMoreButton.setEnabled(true);

				loadMoreButton.setText("点击加载更多...");
			}

			switch (msg.what) {
			case 0:
				// ErrorCode 0 means the server accepted the request; otherwise its ErrorMessage is
				// shown.
				if (jsonExchange.ErrorCode == 0) {
					if (loadData()) {
						if (isFirstloading) {
							setListAdapter(adapter);
							isFirstloading = false;
						}
						// Puts the previous first visible row back at the top: last index 10 with
						// 6 visible selects position 5.
						listView.setSelection(visibleLastIndex
								- visibleItemCount + 1);
						adapter.notifyDataSetChanged();

						if (!isloadFooter) {
							loadMoreButton.setText("没有更多详情了");
							loadMoreButton.setEnabled(false);
						}

						// Raised only after rows arrived, so a failed or empty request asks for
						// the same page again.
						pageCount++;
					} else {
						isloadFooter = false;
						loadMoreButton.setText("没有更多内容了");
						loadMoreButton.setEnabled(false);
						// Page one replaced the list even when it came back empty.
						adapter.notifyDataSetChanged();
						Toast.makeText(getApplicationContext(), "没有更多详情了",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(),
							jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
				}
				break;
			// Covers both a false State and any exception in the thread, shown as a timeout.
			case 1:
				Toast.makeText(getApplicationContext(), "请求服务器超时", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

}
