/*
 * Shows a paged list of reward records fetched from a server, with pull-to-refresh and loading of
 * further pages from a footer button or by scrolling to the bottom. Every request runs SmbitThread
 * on a new background thread, which posts the current page number and size, keeps the reply in
 * jsonExchange and sends a message to mHandler. mHandler runs on the main thread, has loadData
 * parse the reply into mListMap, refreshes the list and advances pageCount. MyListAdapter reads
 * mListMap directly. isLoading keeps requests from overlapping, and isloadFooter records whether
 * more pages may remain.
 */
package hg.eht.com.ecarehg;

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

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.RefreshableView;

/**
 * The activity is its own scroll listener, so scroll events tell it when the footer row has come
 * into view.
 */
public class Ecaer_HG_RewardPriceActivity extends ListActivity implements AbsListView.OnScrollListener {
	
	
	ImageView back;
	ListView listView;
	RefreshableView refreshableView;
	TextView hostory_text;

	MyListAdapter adapter;
	LinearLayout no_data;
	
	JSONExchange jsonExchange;
	private LoadingProgress dialog;
	UserClass userClass;
	private View loadMoreView;
	private Button loadMoreButton;
	
	/**
	 * Position of the last visible row, counting the footer, as last set by onScroll; it is used
	 * to detect the bottom and to restore the scroll position.
	 */
	private int visibleLastIndex = 0; 
	private int visibleItemCount; 
	/**
	 * The page the next request asks for, starting at 1; UpdatePage resets it, and it goes up only
	 * after a non-empty page has been parsed.
	 */
	private int pageCount = 1;
	/**
	 * A reply with fewer rows than this is treated as the last page.
	 */
	private int pageSize = 5;
	private boolean isloadFooter = true;
	/**
	 * The adapter is attached on the first successful load, not in onCreate.
	 */
	private boolean isFirstloading = true;
	private boolean isLoading = false;// 有一页正在请求

	private Handler handler = new Handler();
	private int mPosition;
	/**
	 * On page one this field is replaced rather than cleared; the adapter reads the field on every
	 * call, so it sees the new list.
	 */
	ArrayList<HashMap<String, Object>> mListMap = new ArrayList<HashMap<String,Object>>();//奖励列表数据源 


	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecaer__hg__reward_price);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		no_data = (LinearLayout) findViewById(R.id.no_data);
		no_data.setVisibility(View.INVISIBLE);
		
		// The adapter holds no items of its own; getCount and getView both read mListMap.
		adapter = new MyListAdapter(this, R.layout.reward_item);
		
		refreshableView = (RefreshableView) findViewById(R.id.refreshable_view);
		loadMoreView = getLayoutInflater().inflate(R.layout.refresh_footer, null);
		loadMoreButton = (Button) loadMoreView.findViewById(R.id.loadMoreButton);
		
		setListener();
		listView = getListView();
		// The footer is added before any adapter is set, which older Android versions require for
		// header and footer views.
		listView.addFooterView(loadMoreView);
		listView.setOnScrollListener(this);
		
		init();
	}
	
	private void UpdatePage() {
		// A refresh during a page request is dropped; that request's reply ends the pull.
		if (isLoading) {
			return;
		}
		// Resetting these makes the next reply replace the list from page one and re-enables
		// paging.
		isloadFooter = true; 
		pageCount = 1;
		isLoading = true;
		Thread loadThread = new Thread(new SmbitThread());
		loadThread.start();
	}
	
	private void init() {
		hostory_text = (TextView) findViewById(R.id.hostory_text);
		
		hostory_text.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(),
						Ecaer_HG_HTRewardPriceActivity.class);
				startActivity(intent);
			}
		});

		refreshableView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
			@Override
			public void onRefresh() {
				UpdatePage();
			}
		}, 0);

		serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(
				getApplicationContext());
		// SmbitThread reads the invitation code from userClass, so this must be set before the
		// first thread starts below.
		userClass = sqliteCRUD.query();

		dialog = new LoadingProgress(Ecaer_HG_RewardPriceActivity.this,
				R.style.LoadingProgressStyle);
		// The dialog is shown only here, but mHandler dismisses it on every reply.
		dialog.show();
		isLoading = true;
		Thread loadThread = new Thread(new SmbitThread());
		loadThread.start();
	}

	private View.OnClickListener submitListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			loadMoreButton.setText("加载中...");
			// With a delay of 0 the runnable is queued on the main looper, so the loading text is
			// replaced again right after this click returns.
			handler.postDelayed(new Runnable() {
				public void run() {
					if (isloadFooter) {
						loadMoreButton.setText("点击加载更多...");
						if (!isLoading) {
							isLoading = true;
							Thread submit = new Thread(new SmbitThread());
							submit.start();
						}
					} else {
						loadMoreButton.setText("没有更多详情了");
						loadMoreButton.setEnabled(false);
					}
				}
			}, 0);
		}
	};
	
	//监听
	private void setListener() {
		loadMoreButton.setOnClickListener(submitListener);
	}
	

	/**
	 * Created on the main thread, so replies from SmbitThread are handled there; what 0 means a
	 * reply arrived and what 1 means the request failed or threw.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message ms) {
			super.handleMessage(ms);
			// The flag is cleared first, so another request can start even when this reply does
			// not parse.
			isLoading = false;
			dialog.dismiss();
			refreshableView.finishRefreshing();
			
			// A fresh first page re-enables the footer that an earlier end of list may have
			// disabled.
			if (pageCount == 1) {
				loadMoreButton.setEnabled(true);
				loadMoreButton.setText("点击加载更多...");
			}
			switch (ms.what) {
			case 0:
				if (jsonExchange.ErrorCode == 0) {
					
					if (loadData()) {// 如果加载数据没有异常，page+1
						if (isFirstloading) {// 第一次加载时设置适配器
							setListAdapter(adapter);
							isFirstloading = false;
						}
						// visibleLastIndex - visibleItemCount + 1 is the first visible row; with
						// rows 3 to 7 showing, 7 - 5 + 1 = 3, which keeps the view in place after
						// rows are appended.
						listView.setSelection(visibleLastIndex
								- visibleItemCount + 1); // 设置选中项
						adapter.notifyDataSetChanged();
						
						if (!isloadFooter) {// 如果数据加载完，设置提示信息
							loadMoreButton.setText("没有更多详情了");
							loadMoreButton.setEnabled(false);
						}
						
						// This runs only on success, so a failed page is requested again with the
						// same number.
						pageCount++;
					} else {
						// An empty or unparsable page stops further paging.
						isloadFooter = false;
						loadMoreButton.setText("没有更多内容了");
						loadMoreButton.setEnabled(false);
						// Page one replaced the list even when it came back empty.
						adapter.notifyDataSetChanged();
						Toast.makeText(getApplicationContext(), "没有更多详情了",
								Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(getApplicationContext(), jsonExchange.ErrorMessage,
							Toast.LENGTH_SHORT).show();
				}
				break;

			case 1:
				Toast.makeText(getApplicationContext(), "请求服务器超时",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	//加载数据
	private boolean loadData() {
		boolean flag;
		try {

			// Page one starts a new list and later pages append to it.
			if (pageCount == 1) {
				mListMap = new ArrayList<HashMap<String,Object>>();
			}
			
			// The reply must be a JSON object holding a "result" array, and each entry needs all
			// four keys; any missing part throws, and the result is false.
			JSONObject resultObj = new JSONObject(jsonExchange.Message);
			JSONArray resultList = new JSONArray(resultObj.get("result").toString());
			int length = resultList.length();
			
			// The placeholder follows the size of the page just received.
			if(length == 0){
				no_data.setVisibility(View.VISIBLE);
			}else{
				no_data.setVisibility(View.INVISIBLE);
			}
			
			for (int i = 0; i < length; i++) {
				JSONObject temp = (JSONObject) resultList.get(i);
					HashMap<String, Object> map = new HashMap<String,Object>();
					map.put("promotionName", temp.getString("promotionName"));
					map.put("createDate",	temp.getString("createDate"));
					map.put("rewardMoney", temp.getString("rewardMoney"));
					map.put("orderIncome",temp.getString("orderIncome"));
					mListMap.add(map);
			}
			
			// With pageSize 5: 5 rows returns true and paging continues; 3 rows returns true but
			// marks the last page; 0 rows returns false.
			if (resultList.length() == 0) {
				flag = false;
			} else if (resultList.length() < pageSize) {
				flag = true;
				isloadFooter = false;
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
		// For example, firstVisibleItem 0 with 6 rows visible gives 5.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}
	//请求奖励列表
	public class SmbitThread implements Runnable {
		@Override
		public void run() {
			Message message = new Message();
			try {
				JSONObject obj = new JSONObject();
				obj.put("invitationCode", userClass.getInvitationCode());
				// Page number and size are sent as strings.
				obj.put("pageNo", pageCount + "");
				obj.put("pageSize", pageSize + "");
			
				jsonExchange = JsonObjectFactory
						.HttpPostData(getResources().getString(R.string.ehutong_url)
										+ "service/PromotionReward/queryOrderReward",
								obj);
				// A reply whose State is false is handled like an exception and shows the timeout
				// toast.
				if (jsonExchange.State) {
					message.what = 0;
				} else if (!jsonExchange.State) {
					message.what = 1;
				}
			} catch (Exception e) {
				message.what = 1;
			}
			mHandler.sendMessage(message);
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int itemsLastIndex = adapter.getCount() - 1;
		// The footer follows the data rows, so its position equals the adapter count; with 10 rows
		// the footer is at 10, and the bottom counts as reached when it is the last visible row.
		int lastIndex = itemsLastIndex + 1;
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex) {// 判断滚动到底部，以及是否滚动
			// 开负线程加载数据
			if (isloadFooter && !isLoading) {
				// Set before the thread starts, so a second idle event cannot start another
				// request.
				isLoading = true;
				Thread loadingThread = new Thread(new SmbitThread());
				loadingThread.start();
			} else if (!isloadFooter) {
				loadMoreButton.setText("没有更多详情了");
				loadMoreButton.setEnabled(false);
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The activity is closed here and false is returned instead of passing the key on.
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public class MyListAdapter extends ArrayAdapter<Object> {

		/**
		 * Layout resource inflated for each row.
		 */
		int mTextViewResourceID = 0;
		private Context mContext;

		public MyListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			mTextViewResourceID = textViewResourceId;
			mContext = context;
		}

		@Override
		public int getCount() {
			// 返回ListView Item条目代表的对象的数量
			return mListMap.size();
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Returning false makes the list ask each row whether it is enabled.
			return false;
		}

		@Override
		public Object getItem(int position) {
			// 返回ListView Item条目代表的对象
			return position;
		}

		@Override
		public long getItemId(int position) {
			// 返回ListView Item代表的对象的Id
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 返回每一个Item条目要显示的视图
			try {
				// mPosition is an activity field; each call sets it before reading any row.
				mPosition = position;
				if (convertView == null) {
					convertView = LayoutInflater.from(mContext).inflate(
							mTextViewResourceID, null);
				}

				// Minimum row height of 120 pixels.
				convertView.setMinimumHeight(40 * 3);
				
				TextView name = (TextView) convertView.findViewById(R.id.name);
				TextView money = (TextView) convertView.findViewById(R.id.money);
				TextView reward = (TextView) convertView.findViewById(R.id.reward);
				TextView time = (TextView) convertView.findViewById(R.id.time);
				
				// Besides a missing value, the text "null", which org.json's getString returns for
				// a JSON null, also shows the unknown label.
				if(mListMap.get(mPosition).get("promotionName") != null && !mListMap.get(mPosition).get("promotionName").equals("null")){
					name.setText(mListMap.get(mPosition).get("promotionName").toString());
				}else{
					name.setText("未知");
				}
				
				if(mListMap.get(mPosition).get("orderIncome") != null && !mListMap.get(mPosition).get("orderIncome").equals("null")){
					money.setText( "¥ " + FileUtil.formatPrice(mListMap.get(mPosition).get("orderIncome").toString()));
				}else{
					money.setText("¥ " + 0);
				}
				
				if(mListMap.get(mPosition).get("rewardMoney") != null && !mListMap.get(mPosition).get("rewardMoney").equals("null")){
					reward.setText( "¥ " + FileUtil.formatPrice(mListMap.get(mPosition).get("rewardMoney").toString()));
				}else{
					reward.setText("¥ " + 0);
				}
				
				if(mListMap.get(mPosition).get("createDate") != null && !mListMap.get(mPosition).get("createDate").equals("null")){
					// The stored value is parsed as a full timestamp with milliseconds and shown
					// as a date only; a value that does not parse throws, and the catch leaves the
					// row's time text unchanged.
					java.text.SimpleDateFormat sdf1 = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");   
					java.text.SimpleDateFormat sdf2 = new java.text.SimpleDateFormat("yyyy-MM-dd");   
					Date d= sdf1.parse(mListMap.get(mPosition).get("createDate").toString());
					time.setText(sdf2.format(d).toString());
				}else{
					time.setText("未知");
				}

			} catch (Exception e) {

			}

			return convertView;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK reloads the list from page one.
		switch (resultCode) {
		case RESULT_OK:
			UpdatePage();
			break;
		}
	}

}
