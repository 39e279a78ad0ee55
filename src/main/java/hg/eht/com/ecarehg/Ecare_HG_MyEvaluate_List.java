/*
 * Shows the logged-in user's evaluations as a paged list, with a footer button that loads more. On
 * first window focus it checks the network, shows a loading popup and resets paging through
 * UpdatePage. Each page request runs SmbitThread on a background thread. It posts to mHandler when
 * the request succeeds and to handler when it fails. mHandler merges the reply into mListMap
 * through UpadteJsonToList, MyAdapter draws those rows, and pageCount moves on while isloadFooter
 * says more may exist. The footer button and scrolling to the footer both wait 500 ms and both
 * check isLoading, so two page requests never overlap.
 */
package hg.eht.com.ecarehg;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.UserClass;
import factory.serveSqliteCRUD;

import hg.eht.com.ecarehg.ParentsActivity.E_caer_Hg_ListActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.loadingDiaLogPopupwindow;
import ui.loadingTimeoutPopupwindow;

/**
 * 我的评价
 */
public class Ecare_HG_MyEvaluate_List extends E_caer_Hg_ListActivity implements
		OnScrollListener {
	ListView listView;
	ArrayList<HashMap<String, Object>> mListMap = new ArrayList<HashMap<String, Object>>();
	private int mPosition;
	JSONExchange jsonExchange;
	MyAdapter myAdapter = new MyAdapter();
	private Button exchange_rule;
	private int visibleLastIndex = 0;
	private int visibleItemCount;
	private int pageCount = 1;
	/**
	 * Rows asked for per request; a reply shorter than this marks the last page in
	 * UpadteJsonToList.
	 */
	private int pageSize = 5;
	/**
	 * True while the server may still have more pages; false disables the footer button.
	 */
	private boolean isloadFooter = true;
	private boolean isLoading = false;// 有一页正在请求
	private View loadMoreView;
	private Button loadMoreButton;
	UserClass userClass;
	loadingTimeoutPopupwindow mTimeout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ecare_hg_evaluate_list_head);
		init();
		findViewById(R.id.back_button).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(this);
		userClass = sqliteCRUD.query();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler = new Handler();
	}

	/**
	 * Null until the first focus; onWindowFocusChanged relies on that to start the load only once.
	 */
	loadingDiaLogPopupwindow mDialog = null;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// mDialog stays null only until the first focus, so the load runs once, on first focus,
		// and only when the network check passes. The popups are made even without a network,
		// since a later load-more reply closes them.
		if (hasFocus && mDialog == null) {
			mDialog = new loadingDiaLogPopupwindow(Ecare_HG_MyEvaluate_List.this);
			mTimeout = new loadingTimeoutPopupwindow(Ecare_HG_MyEvaluate_List.this,
					updateListener);
			if (JsonObjectFactory.isHttpConnected(this,
					findViewById(R.id.title_list))) {
				mDialog.showAsDropDown(findViewById(R.id.title_list));
				UpdatePage();
			}
		}
	}

	public void init() {
		try {

			// The footer row must be added before setListAdapter, because older Android versions
			// reject addFooterView after an adapter is set.
			loadMoreView = getLayoutInflater().inflate(
					R.layout.refresh_footer, null);
			loadMoreButton = (Button) loadMoreView
					.findViewById(R.id.loadMoreButton);
			setListener();
			listView = getListView();
			listView.addFooterView(loadMoreView);
			listView.setOnScrollListener(this);
			listView.setDivider(new ColorDrawable(getResources().getColor(
					R.color.background_gary))); // 设置分割线的颜色
			listView.setDividerHeight(20); // 设置分割线的高度
			setListAdapter(myAdapter);
			// The assignment goes to the inherited mHandler field, which SmbitThread uses for
			// replies with State true.
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					isLoading = false;
					mDialog.dismiss();
					mTimeout.dismiss();
					if (jsonExchange.ErrorCode == 0) {
						if (UpadteJsonToList()) {
							myAdapter.notifyDataSetChanged();
							// visibleLastIndex - visibleItemCount + 1 is the first visible row, so
							// the view stays where it was after the refresh; for example first 3
							// and 4 visible gives 6 - 4 + 1 = 3.
							listView.setSelection(visibleLastIndex
									- visibleItemCount + 1);
							if (!isloadFooter) {
								loadMoreButton.setText("\u6ca1\u6709\u66f4\u591a\u8bc4\u4ef7");
								loadMoreButton.setEnabled(false);
							} else {
								// The page number only advances when a full page came back. For
								// example, 5 rows on page 1 make the next request ask for page 2,
								// while 3 rows end paging.
								pageCount++;
								loadMoreButton.setText("\u70b9\u51fb\u52a0\u8f7d\u66f4\u591a");
								loadMoreButton.setEnabled(true);
							}
						} else {
							// An empty or unparsable reply ends paging. Only if it was the first
							// page does it clear the list and show the no-data popup.
							isloadFooter = false;
							loadMoreButton.setText("\u6ca1\u6709\u66f4\u591a\u8bc4\u4ef7\u5566");
							loadMoreButton.setEnabled(false);
							if(pageCount == 1){
								myAdapter.notifyDataSetChanged();
								NoEvaluatePopupwindow(findViewById(R.id.title_list));
							}
						}
					} else {
						Toast.makeText(Ecare_HG_MyEvaluate_List.this,
								jsonExchange.ErrorMessage, Toast.LENGTH_SHORT)
								.show();
					}
				}
			};
		} catch (Exception e) {
		}
	}

	/**
	 * 更新页面
	 */
	private void UpdatePage() {
		// 更新页面时，把“加载更多”复位
		isloadFooter = true;
		pageCount = 1;
		// Setting isLoading before the thread starts blocks the scroll and footer paths from
		// sending a second request.
		isLoading = true;
		new Thread(new SmbitThread()).start();
	}

	/**
	 * Click listener for the timeout popup: it retries from page 1 when the network check passes.
	 */
	private OnClickListener updateListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (JsonObjectFactory.isHttpConnected(
					Ecare_HG_MyEvaluate_List.this, findViewById(R.id.title_list))) {
				mDialog.showAsDropDown(findViewById(R.id.title_list));
				UpdatePage();
			}
		}
	};

	private void setListener() {
		loadMoreButton.setOnClickListener(submitListener);
	}

	/**
	 * "加载更多"按钮按下时自动触发此函数
	 */
	private OnClickListener submitListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			if (JsonObjectFactory.isHttpConnected(
					Ecare_HG_MyEvaluate_List.this, findViewById(R.id.title_list))) {
				loadMoreButton.setText("\u52a0\u8f7d\u4e2d...");
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// The check runs again after the delay, because a reply can arrive during
						// the 500 ms and change these flags.
						if (isloadFooter && !isLoading) {
							isLoading = true;
							new Thread(new SmbitThread()).start();
						} else if (!isloadFooter) {
							loadMoreButton.setText("\u6ca1\u6709\u66f4\u591a\u8bc4\u4ef7");
							loadMoreButton.setEnabled(false);
						}
					}
				}, 500);
			}
		}
	};

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// 计算最后可见条目的索引
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The footer row sits at index getCount(). With 10 rows, the footer is at 10, and reaching
		// it while idle triggers a load.
		int itemsLastIndex = myAdapter.getCount() - 1; // 数据集最后一项的索引
		int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex) {
			if (isloadFooter) {
				loadMoreButton.setText("\u52a0\u8f7d\u4e2d...");
			}
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isloadFooter && !isLoading) {
						isLoading = true;
						new Thread(new SmbitThread()).start();
					} else if (!isloadFooter) {
						loadMoreButton.setText("\u6ca1\u6709\u66f4\u591a\u8bc4\u4ef7");
						loadMoreButton.setEnabled(false);
					}
				}
			}, 500);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		// Any request code returning RESULT_OK reloads the list from page 1.
		case RESULT_OK:
			UpdatePage(); // 刷新页面
			break;
		default:
			break;
		}
	}

	/**
	 * Handles failed requests: it clears isLoading, closes both popups, then shows the timeout
	 * popup, whose click runs updateListener.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			isLoading = false;
			mDialog.dismiss();
			mTimeout.dismiss();
			mTimeout.showAsDropDown(findViewById(R.id.title_list));
			super.handleMessage(msg);
		}
	};

	private boolean UpadteJsonToList() {
		boolean flag = false;

		try {
			// Page 1 starts a new list so that a reload drops the old rows; later pages append.
			if (pageCount == 1) {
				mListMap = new ArrayList<HashMap<String, Object>>();
			}
			JSONObject resultObj = new JSONObject(jsonExchange.Message);
			JSONArray resultList = new JSONArray(resultObj.get("result")
					.toString());
			// A row without any of the six keys makes getString throw, which returns false; rows
			// added before that row stay in mListMap.
			for (int i = 0; i < resultList.length(); ++i) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				JSONObject temp = (JSONObject) resultList.get(i);
				map.put("orderId", temp.getString("orderId"));
				map.put("satisfaction", temp.getString("satisfaction"));
				map.put("itemName", temp.getString("itemName"));
				map.put("evaluationComment",
						temp.getString("evaluationComment"));
				map.put("evaluationType", temp.getString("evaluationType"));
				map.put("evaluationDate", temp.getString("evaluationDate"));
				mListMap.add(map);
			}
			// Empty reply: false, no more pages. Fewer than pageSize rows: true, but this was the
			// last page. A full page: true and more may follow.
			if (resultList.length() == 0) {
				flag = false;
				isloadFooter = false;
			} else if (resultList.length() < pageSize) {
				flag = true;
				isloadFooter = false;
			} else {
				flag = true;
				isloadFooter = true;
			}

		} catch (Exception e) {
			flag = false;
		}
		return flag;
	}

	class MyAdapter extends BaseAdapter {
		public void setPosition(int position) {
			mPosition = position;
		}

		public int getPosition() {
			return mPosition;
		}

		@Override
		public int getCount() {
			return mListMap.size();
		}

		@Override
		public Object getItem(int position) {
			return mListMap.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			try {
				// Recycled row views are reused; a new row is inflated only when none is passed
				// in.
				if (convertView == null) {
					convertView = LayoutInflater.from(
							Ecare_HG_MyEvaluate_List.this).inflate(
							R.layout.activity_ecare_hg_my_evaluate_item, null);
				}
				TextView item_name_text = (TextView) convertView
						.findViewById(R.id.item_name_text);
				TextView evaluate_level_text = (TextView) convertView
						.findViewById(R.id.evaluate_level_text);
				TextView content_text = (TextView) convertView
						.findViewById(R.id.content_text);
				TextView time_text = (TextView) convertView
						.findViewById(R.id.time_text);
				RatingBar room_ratingbar = (RatingBar) convertView
						.findViewById(R.id.room_ratingbar);
				// satisfaction must parse as a float; otherwise the catch below leaves the rest of
				// the row unset.
				room_ratingbar.setRating(Float.parseFloat(mListMap.get(position)
						.get("satisfaction").toString()));
				item_name_text.setText(mListMap.get(position).get("itemName")
						.toString());
				// evaluationType "0" selects the first label in myred; any other value selects the
				// second label in myhint.
				if (mListMap.get(position).get("evaluationType").toString()
						.equals("0")) {
					evaluate_level_text.setText("\u597d\u8bc4");
					evaluate_level_text.setTextColor(getResources().getColor(
							R.color.myred));
				} else {
					evaluate_level_text.setText("\u5dee\u8bc4");
					evaluate_level_text.setTextColor(getResources().getColor(
							R.color.myhint));
				}
				content_text.setText(mListMap.get(position)
						.get("evaluationComment").toString());
				time_text.setText(mListMap.get(position).get("evaluationDate")
						.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	public class SmbitThread implements Runnable {
		@Override
		public void run() {
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("userId", userClass.getUserId());
				jsonObject.put("pageSize", pageSize);
				// pageCount is read when the thread runs, so it is the value mHandler left after
				// the previous reply.
				jsonObject.put("pageNo", pageCount);
				jsonExchange = JsonObjectFactory.HttpPostData(
						getResources().getString(R.string.ehutong_url)
								+ "service/orderEvaluation/list", jsonObject);
				if (jsonExchange.State) {
					mHandler.sendEmptyMessage(0);
				} else if (!jsonExchange.State)
					handler.sendEmptyMessage(1);

			} catch (Exception e) {
				handler.sendEmptyMessage(1);
			}
		}
	}
	
	/**
	 * 没有评价
	 * 
	 * @param view
	 */
	private void NoEvaluatePopupwindow(View view) {
		// 加载弹出菜单
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupWindow_view = inflater.inflate(
				R.layout.activity_popupwindow_evaluate_no_data, null);
		PopupWindow noDataPopupWindow = new PopupWindow(popupWindow_view,
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT, false);
		noDataPopupWindow.setContentView(popupWindow_view);
		noDataPopupWindow.showAsDropDown(view);
	}
}
