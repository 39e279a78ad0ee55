/*
 * Shows the signed-in user's orders as a paged list and runs the actions that each order's status
 * allows. Pages of five orders are fetched by SmbitThread on a worker thread and handed to
 * mHandler, which parses them into mListMap and refreshes MyListAdapter. Pull-to-refresh, the
 * footer button and scrolling onto the footer all start that same request. Row buttons record
 * their row in mPosition and start one of the other worker Runnables, whose replies come back to
 * the same handler under message codes 0 to 3. The workers store each reply in the shared
 * jsonExchange field, and the handler reads it after each message.
 */
package hg.eht.com.ecarehg;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.FileUtil;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.UserClass;
import factory.serveSqliteCRUD;

import hg.eht.com.ecarehg.ParentsActivity.E_caer_Hg_ListActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.ImageFactory;
import ui.NoDataPopupwindow;
import ui.RefreshableView;
import ui.findRefundPopupwindow;
import ui.loadingDiaLogPopupwindow;
import ui.loadingTimeoutPopupwindow;

/**
 * mDialog, mTimeout, mData and mHandler are inherited from E_caer_Hg_ListActivity. This class also
 * receives clicks from its own back button and from the refund popup, and it tracks list scrolling
 * to trigger paging.
 */
public class Ecare_HG_My_Order_List extends E_caer_Hg_ListActivity  implements OnClickListener,
		OnScrollListener
{
	/**
	 * The footer view and its button; the button is cleared and disabled once no more pages
	 * remain.
	 */
	private Button loadMoreButton;
	private View loadMoreView;
	/**
	 * Index of the last visible row, counting the footer, as last reported by onScroll. It detects
	 * when the footer is reached and helps restore the scroll position after a reload.
	 */
	private int visibleLastIndex = 0;
	/**
	 * Number of the next page to request; when it is 1, loadData replaces the list instead of
	 * appending to it.
	 */
	private int pageCount = 1;
	/**
	 * Rows per request; a reply shorter than this marks the last page.
	 */
	private int pageSize = 5;
	/**
	 * True while more pages may exist; it is cleared when a page returns fewer than pageSize rows
	 * or none at all.
	 */
	private boolean isloadFooter = true;
	/**
	 * Stays true until the first non-empty page arrives; only while it is true does an empty reply
	 * show the no-data popup.
	 */
	private boolean isFirstloading = true;
	private boolean isLoading = false;// 有一页正在请求
	private int orderStatus = 3;
	ListView listView;
	MyListAdapter adapter;
	/**
	 * Used only by submitListener to post its work onto the main thread.
	 */
	private Handler handler = new Handler();
	UserClass userClass;
	JSONExchange jsonExchange;
	RelativeLayout btn_back;
	RefreshableView refreshableView;
	/**
	 * One map per order, with string values keyed by the JSON field names; the adapter and every
	 * worker read orders from this list by position.
	 */
	ArrayList<HashMap<String, Object>> mListMap = new ArrayList<HashMap<String, Object>>();
	PopupWindow ARPopupWindow;// 申请退款PopupWindow
	PopupWindow DialogPopupWindow;// 订单操作PopupWindow
	Button btn_reason_1, btn_reason_2, btn_reason_3, btn_reason_4, btn_reason_5, btn_reason_6;
	Button btn_ok;
	EditText refund_base_text;
	/**
	 * Reason code "0" to "4" chosen in the refund popup; it stays null until a button is picked,
	 * which keeps btn_ok disabled in the text watcher.
	 */
	String refundReason = null;
	/**
	 * Refundable amount returned by findRefundMoney; it is passed to the refund activity and shown
	 * in the refund popup.
	 */
	String refundReasonMoney = null;

	findRefundPopupwindow mFindRefundPopupwindow;// 订单退款明细PopupWindow
	/**
	 * Visible row count from the last onScroll; combined with visibleLastIndex, it gives the first
	 * visible row to restore after a load.
	 */
	private int visibleItemCount;
	/**
	 * Position of the row whose button was pressed last. Worker threads and the handler look up
	 * the order through it, so it must be set before they start.
	 */
	private int mPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ecare_hg_my_order_head);
		refreshableView = (RefreshableView) findViewById(R.id.refreshable_view);
		adapter = new MyListAdapter(getApplicationContext(), R.layout.activity_ecare_hg_my_order_item);
		loadMoreView = getLayoutInflater().inflate(R.layout.refresh_footer, null);
		loadMoreButton = (Button) loadMoreView.findViewById(R.id.loadMoreButton);
		setListener();
		listView = getListView();
		// The footer takes the position just after the last order, which onScrollStateChanged
		// relies on to detect the end of the list.
		listView.addFooterView(loadMoreView);
		listView.setOnScrollListener(this);
		setListAdapter(adapter);
		listView.setDivider(new ColorDrawable(getResources().getColor(R.color.background_gary)));
		listView.setDividerHeight(20);
		// Must run here, before the first focus gain, because onWindowFocusChanged starts a load
		// that needs smbitThread, userClass and mHandler.
		init();
	}

	/**
	 * Restarts paging from page one. Resetting pageCount and isloadFooter makes loadData replace
	 * the list; isLoading is set before the thread starts, so scroll and footer triggers stay idle
	 * until the reply arrives.
	 */
	private void UpdatePage()
	{
		// A refresh during a page request is dropped; that request's reply ends the pull.
		if (isLoading)
		{
			return;
		}
		isloadFooter = true;
		pageCount = 1;
		isLoading = true;
		new Thread(smbitThread).start();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// Loading starts on the first focus gain rather than in onCreate, because a PopupWindow
		// can only be shown once the activity window is attached. The mDialog null check keeps
		// later focus changes from reloading. The popups are made even without a network, since
		// a later pull-to-refresh or load-more reply closes them.
		if (hasFocus && mDialog == null)
		{
			mDialog = new loadingDiaLogPopupwindow(this);
			mTimeout = new loadingTimeoutPopupwindow(this, updateListener);
			mData = new NoDataPopupwindow(this, updateListener);
			if (JsonObjectFactory.isHttpConnected(this, findViewById(R.id.title_view)))
			{
				mDialog.showAsDropDown(findViewById(R.id.title_view));
				UpdatePage();
			}
		}
	}

	/**
	 * Registers pull-to-refresh, reads the stored user, and builds the reply handler; every later
	 * request depends on these fields.
	 */
	private void init()
	{
		// 下拉刷新监听
		refreshableView.setOnRefreshListener(new RefreshableView.PullToRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				try
				{
					// Reloads only when a connection check passes; any exception thrown while
					// checking or starting the load is swallowed.
					if (JsonObjectFactory.isHttpConnected(Ecare_HG_My_Order_List.this, findViewById(R.id.title_view)))
						UpdatePage();
				}
				catch (Exception e)
				{
				}
			}
		}, 0);
		// Reads the user record from the local SQLite store; its user id goes into every page
		// request.
		serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(this.getApplicationContext());
		userClass = sqliteCRUD.query();
		btn_back = (RelativeLayout) findViewById(R.id.back_button);
		btn_back.setOnClickListener(this);
		// One Runnable instance serves every page request; each start wraps it in a new Thread,
		// which reads pageCount at run time.
		smbitThread = new SmbitThread();
		// Runs on the main thread for every worker reply. Codes are: 0 for a page reply, 1 for a
		// network failure or exception, 2 for an order action reply, and 3 for a refundable amount
		// reply. Every code first clears isLoading and closes the loading popups and the
		// pull-to-refresh header.
		mHandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				isLoading = false;
				mDialog.dismiss();
				mTimeout.dismiss();
				mData.dismiss();
				refreshableView.finishRefreshing();
				switch (msg.what)
				{
				case 0:
					// ErrorCode 0 is the server's success; any other code shows the server's
					// message and leaves the list as it was.
					if (jsonExchange.ErrorCode == 0)
					{
						if (loadData())
						{
							if (isFirstloading)
							{
								isFirstloading = false;
							}
							adapter.notifyDataSetChanged();
							// Restores the row that was first visible before the load. For
							// example, with rows 3 to 6 visible, visibleLastIndex 6 and
							// visibleItemCount 4 give 6 - 4 + 1 = 3.
							listView.setSelection(visibleLastIndex - visibleItemCount + 1);
							if (!isloadFooter)
							{
								loadMoreButton.setText("");
								// 所有数据已加载完毕
								loadMoreButton.setEnabled(false);
							}
							else
							{
								// Advances only after a full page, so the next request asks for
								// the following page. For example, page 1 with 5 rows moves
								// pageCount to 2, while a short page leaves it unchanged and takes
								// the branch above.
								pageCount++;
								loadMoreButton.setText("");
								loadMoreButton.setEnabled(true);
							}
						}
						else
						{
							// Page one replaced the list even when it came back empty.
							adapter.notifyDataSetChanged();
							// Only the initial load shows the no-data popup for an empty reply; a
							// later empty page just disables the footer.
							if (isFirstloading)
							{
								mData.showAsDropDown(findViewById(R.id.title_view));
							}
							isloadFooter = false;
							loadMoreButton.setText("");
							// 所有数据已加载完毕
							loadMoreButton.setEnabled(false);
						}
					}
					else
					{
						Toast.makeText(getApplicationContext(), jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
					}
					break;
				case 1:
					// Shared failure path for every worker. The timeout popup retries through
					// updateListener, which reloads the list instead of repeating the failed
					// action.
					mTimeout.showAsDropDown(findViewById(R.id.title_view));
					break;
				case 2:
					if (jsonExchange.ErrorCode == 0)
					{
						// Status -5 or -9 means the action was the refund-info query from
						// ordersThread. Its reply is displayed instead of triggering a reload.
						if (Integer.parseInt((mListMap.get(mPosition).get("orderStatus").toString())) == -5
								|| Integer.parseInt((mListMap.get(mPosition).get("orderStatus").toString())) == -9)
						{
							try
							{
								JSONObject jsonObject = new JSONObject(jsonExchange.Message);
								JSONObject resultObject = new JSONObject(jsonObject.getString("result"));
								String refundReasons = "";
								// Maps codes 0 to 4 to labels; these are the same codes onClick
								// assigns to the five reason buttons. An unknown code leaves the
								// label empty.
								switch (Integer.parseInt(resultObject.getString("refundReason")))
								{
								case 0:
									refundReasons = "没有准时服务";
									break;
								case 1:
									refundReasons = "服务态度差";
									break;
								case 2:
									refundReasons = "与服务人员协商退款";
									break;
								case 3:
									refundReasons = "暂不需要服务";
									break;
								case 4:
									refundReasons = "其他";
									break;
								}
								// Any parse failure in the reply is swallowed, and no popup
								// appears.
								mFindRefundPopupwindow = new findRefundPopupwindow(Ecare_HG_My_Order_List.this,
										"￥" + resultObject.getString("refundMoney"),
										resultObject.getString("refundDate"), refundReasons,
										resultObject.getString("applyDate"));
								mFindRefundPopupwindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
							}
							catch (Exception e)
							{
							}
						}
						else
						{
							// Every other action changed the order, so open popups are closed, the
							// dimming is undone, and page one is reloaded.
							Toast.makeText(getApplicationContext(), "操作成功", Toast.LENGTH_SHORT).show();
							if (ARPopupWindow != null && ARPopupWindow.isShowing())
							{
								ARPopupWindow.dismiss();
								ARPopupWindow = null;
								// 设置Activity的半透明度：1.0不透明-0.0透明
								WindowManager.LayoutParams params = getWindow().getAttributes();
								// Undoes the 0.7 opacity set when the refund popup opened.
								params.alpha = 1.0f;
								getWindow().setAttributes(params);
							}
							if (DialogPopupWindow != null && DialogPopupWindow.isShowing())
							{
								DialogPopupWindow.dismiss();
								DialogPopupWindow = null;
								// 设置Activity的半透明度：1.0不透明-0.0透明
								WindowManager.LayoutParams params = getWindow().getAttributes();
								params.alpha = 1.0f;
								getWindow().setAttributes(params);
							}
							// 刷新
							UpdatePage();
						}
					}
					else
					{
						Toast.makeText(getApplicationContext(), jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
					}
					break;
				case 3:
					if (jsonExchange.ErrorCode == 0)
					{
						try
						{
							JSONObject jsonObject = new JSONObject(jsonExchange.Message);
							// Result of findRefundMoney. The refund activity receives it along
							// with the order id, and a RESULT_OK from that activity reloads the
							// list in onActivityResult.
							refundReasonMoney = jsonObject.getString("result");
							Intent intent = new Intent(Ecare_HG_My_Order_List.this, Ecare_HG_ApplyRefund.class);
							intent.putExtra("orderId", mListMap.get(mPosition).get("orderId").toString());
							intent.putExtra("refundReasonMoney", refundReasonMoney);
							startActivityForResult(intent, 0);
						}
						catch (Exception e)
						{
						}
					}
					else
					{
						Toast.makeText(getApplicationContext(), jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
					}
					break;
				default:
				}
			}
		};
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.back_button:
			Intent intent = new Intent(Ecare_HG_My_Order_List.this, Ecare_HG_Personalinformation_Order_Menu.class);
			// CLEAR_TOP returns to an existing menu instance in the task instead of stacking a new
			// one on top.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;
		case R.id.btn_reason_1:
		case R.id.btn_reason_2:
		case R.id.btn_reason_3:
		case R.id.btn_reason_4:
		case R.id.btn_reason_5:
			// Radio-style selection: all five reason buttons are reset to the unselected style,
			// then the pressed one is highlighted, so only one looks chosen.
			btn_reason_1.setBackgroundResource(R.drawable.radiobutton_orange_false_style);
			btn_reason_2.setBackgroundResource(R.drawable.radiobutton_orange_false_style);
			btn_reason_3.setBackgroundResource(R.drawable.radiobutton_orange_false_style);
			btn_reason_4.setBackgroundResource(R.drawable.radiobutton_orange_false_style);
			btn_reason_5.setBackgroundResource(R.drawable.radiobutton_orange_false_style);
			btn_reason_1.setTextColor(getResources().getColor(R.color.myorange));
			btn_reason_2.setTextColor(getResources().getColor(R.color.myorange));
			btn_reason_3.setTextColor(getResources().getColor(R.color.myorange));
			btn_reason_4.setTextColor(getResources().getColor(R.color.myorange));
			btn_reason_5.setTextColor(getResources().getColor(R.color.myorange));
			v.setBackgroundResource(R.drawable.radiobutton_orange_style);
			((Button) v).setTextColor(getResources().getColor(R.color.white));
			// Picking a reason is what enables confirmation; the text watcher checks refundReason
			// again on every edit.
			btn_ok.setEnabled(true);
			btn_ok.setTextColor(getResources().getColor(R.color.mygreen));
			switch (v.getId())
			{
			case R.id.btn_reason_1:
				// These codes are sent as refundReason in ordersThread.
				refundReason = "0";
				break;
			case R.id.btn_reason_2:
				refundReason = "1";
				break;
			case R.id.btn_reason_3:
				refundReason = "2";
				break;
			case R.id.btn_reason_4:
				refundReason = "3";
				break;
			case R.id.btn_reason_5:
				refundReason = "4";
				break;
			}
			break;
		case R.id.btn_ok:
			// Submits through ordersThread, which picks the endpoint from the status of the row at
			// mPosition.
			if (JsonObjectFactory.isHttpConnected(this, findViewById(R.id.title_view)))
			{
				mDialog.showAsDropDown(findViewById(R.id.title_view));
				new Thread(new ordersThread()).start();
			}
			break;
		case R.id.btn_cancel:
			// The null check keeps a repeated cancel from acting on a popup that is already
			// cleared.
			if (ARPopupWindow != null)
			{
				ARPopupWindow.dismiss();
				ARPopupWindow = null;
				// 设置Activity的半透明度：1.0不透明-0.0透明
				WindowManager.LayoutParams params = getWindow().getAttributes();
				params.alpha = 1.0f;
				getWindow().setAttributes(params);
			}
			break;
		}

	}

	private void setListener()
	{
		// 加载更多按钮设置监听
		loadMoreButton.setOnClickListener(submitListener);
	}

	/**
	 * Parses the page in jsonExchange into row maps and appends them to mListMap. Returns true
	 * when the page held at least one order. Any parse failure is swallowed and returns false, so
	 * the handler treats it as an empty page.
	 */
	private boolean loadData()
	{
		boolean flag = false;
		try
		{
			if (pageCount == 1)
			{
				// Assigns a new list instead of clearing the old one. The adapter reads the field
				// on every call, so the swap shows up at the next notifyDataSetChanged.
				mListMap = new ArrayList<HashMap<String, Object>>();
			}
			JSONObject resultObj = new JSONObject(jsonExchange.Message);
			// The result is re-parsed from its string form, so it may arrive either as a JSON
			// array or as a string holding one.
			JSONArray resultList = new JSONArray(resultObj.get("result").toString());
			for (int i = 0; i < resultList.length(); i++)
			{
				JSONObject temp = (JSONObject) resultList.get(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("orderId", temp.getString("orderId"));
				map.put("orderStatus", temp.getString("orderStatus"));
				map.put("fullName", temp.getString("fullName"));
				map.put("sex", temp.getString("sex"));
				map.put("age", temp.getString("age"));
				map.put("beginTime", temp.getString("beginTime"));
				map.put("serviceDate", temp.getString("serviceDate"));
				map.put("paramedicId", temp.getString("paramedicId"));
				// serviceDateStr may be missing or null, so it is stored as an empty string and
				// every row has the key. Each other field is required: a missing one throws and
				// stops parsing.
				if (!temp.isNull("serviceDateStr"))
				{
					map.put("serviceDateStr", temp.getString("serviceDateStr"));
				}
				else
				{
					map.put("serviceDateStr", "");
				}
				map.put("totalCount", temp.getString("totalCount"));
				map.put("orderMoney", temp.getString("orderMoney"));
				map.put("itemId", temp.getString("itemId"));
				map.put("itemName", temp.getString("itemName"));
				mListMap.add(map);
			}
			if (resultList.length() == 0)
			{
				isloadFooter = false;
				flag = false;
			}
			else
			{
				// Example with pageSize 5: 5 rows keep isloadFooter true; 3 rows clear it but
				// still return true; 0 rows clear it and return false.
				if (resultList.length() < pageSize)
				{
					isloadFooter = false;
					flag = true;
				}
				else
				{
					flag = true;
				}
			}
		}
		catch (Exception e)
		{
		}
		return flag;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// Stored so that onScrollStateChanged can detect the footer and the handler can restore
		// the scroll position.
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// The footer sits at index getCount(), one past the last order; with 5 orders, for
		// example, the footer is index 5. A load starts when scrolling stops with the footer as
		// the last visible row.
		int itemsLastIndex = adapter.getCount() - 1; // 数据集最后一项的索引
		int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex)
		{
			// isLoading prevents a second request while one is in flight; once isloadFooter is
			// false, the footer is only disabled.
			if (isloadFooter && !isLoading)
			{
				isLoading = true;
				new Thread(smbitThread).start();
			}
			else if (!isloadFooter)
			{
				// 所有数据已加载完毕
				loadMoreButton.setText("");
				loadMoreButton.setEnabled(false);
			}
		}
	}

	/**
	 * Footer button: shows a loading label, then either starts the next page or disables the
	 * button when no pages remain.
	 */
	private OnClickListener submitListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			loadMoreButton.setText("加载中...");
			// Posted with zero delay, so the work runs after this click returns, still on the main
			// thread where the scroll path also checks isLoading.
			handler.postDelayed(new Runnable()
			{
				public void run()
				{
					if (isloadFooter)
					{
						loadMoreButton.setText("");
						if (!isLoading)
						{
							isLoading = true;
							new Thread(smbitThread).start();
						}
					}
					else
					{
						// 所有数据已加载完毕
						loadMoreButton.setText("");
						loadMoreButton.setEnabled(false);
					}
				}
			}, 0);
		}
	};

	SmbitThread smbitThread;

	/**
	 * Retry action given to the timeout and no-data popups. It closes every popup and, when
	 * connected, reloads from page one.
	 */
	private OnClickListener updateListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			mDialog.dismiss();
			mTimeout.dismiss();
			mData.dismiss();
			if (JsonObjectFactory.isHttpConnected(Ecare_HG_My_Order_List.this, findViewById(R.id.title_view)))
			{
				mDialog.showAsDropDown(findViewById(R.id.title_view));
				UpdatePage();
			}
		}
	};

	/**
	 * Requests page pageCount of pageSize orders for the stored user from queryUserOrder. A true
	 * State sends code 0 for the handler to parse. A false State, or any exception (including a
	 * missing user record), sends code 1.
	 */
	public class SmbitThread implements Runnable
	{
		public void run()
		{
			Message msg = new Message();
			try
			{
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("userId", userClass.getUserId());
				jsonObject.put("pageNo", pageCount);
				jsonObject.put("pageSize", pageSize);
				// Each endpoint is the ehutong_url string resource plus a service path, as in
				// every worker here.
				jsonExchange = JsonObjectFactory.HttpPostData(
						getResources().getString(R.string.ehutong_url) + "service/order/queryUserOrder", jsonObject);
				if (jsonExchange.State)
				{
					msg.what = 0;
				}
				else
				{
					if (!jsonExchange.State)
					{
						msg.what = 1;
					}
				}
			}
			catch (Exception e)
			{
				msg.what = 1;
			}
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Asks findRefundMoney for the refundable amount of the order at mPosition. Success is sent as
	 * code 3, and a false State or any exception as code 1.
	 */
	public class refundReasonMoneyThread implements Runnable
	{
		public void run()
		{
			Message msg = new Message();
			try
			{
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("orderId", mListMap.get(mPosition).get("orderId").toString());
				jsonExchange = JsonObjectFactory.HttpPostData(
						getResources().getString(R.string.ehutong_url) + "service/order/findRefundMoney", jsonObject);
				if (jsonExchange.State)
				{
					msg.what = 3;
				}
				else
				{
					msg.what = 1;
				}
			}
			catch (Exception e)
			{
				msg.what = 1;
			}
			mHandler.sendMessage(msg);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back leads to the order menu the same way the back button does, and the default handling
		// in super.onKeyDown is skipped for this key.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Intent intent = new Intent(Ecare_HG_My_Order_List.this, Ecare_HG_Personalinformation_Order_Menu.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			return false;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any child started here with request code 0 (detail, evaluation or refund application)
		// that returns RESULT_OK triggers a full reload; the request code itself is not checked.
		switch (resultCode)
		{
		case RESULT_OK:
			mDialog.showAsDropDown(findViewById(R.id.title_view));
			UpdatePage();
			break;
		}
	}

	/**
	 * Builds the full-screen refund popup, dims the activity to 0.7 opacity, and wires the reason,
	 * confirm and cancel buttons to onClick. refundReason is reset first, so the text watcher
	 * keeps btn_ok disabled until a reason is picked.
	 */
	private void applyRefundPopupWindow(View v)
	{
		refundReason = null;
		View popupWindow_view = getLayoutInflater().inflate(R.layout.activity_ecare_hg_apply_refund, null, false);
		ARPopupWindow = new PopupWindow(popupWindow_view, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true);
		// 设置Popup的显示位置
		ARPopupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
		popupWindow_view.setFocusable(true);
		popupWindow_view.setFocusableInTouchMode(true);
		ARPopupWindow.setFocusable(true);
		// 设置Activity的半透明度：1.0不透明-0.0透明
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 0.7f;
		getWindow().setAttributes(params);
		// 申请退款金额（单位元）
		TextView apply_refund_money = (TextView) popupWindow_view.findViewById(R.id.apply_refund_money);
		// Reads refundReasonMoney, the value set by the code-3 reply.
		apply_refund_money.setText("￥" + FileUtil.formatPrice(refundReasonMoney));
		// 退款说明
		refund_base_text = (EditText) popupWindow_view.findViewById(R.id.refund_base_text);
		btn_ok = (Button) popupWindow_view.findViewById(R.id.btn_ok);
		// 文本变化时根据是否已选择退款原因设置确认按钮的状态
		refund_base_text.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if (refundReason != null)
				{
					btn_ok.setEnabled(true);
					btn_ok.setTextColor(getResources().getColor(R.color.mygreen));
				}
				else
				{
					btn_ok.setEnabled(false);
					btn_ok.setTextColor(getResources().getColor(R.color.myhint));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
		// Confirm and cancel go to the activity's onClick, which tells them apart by id.
		btn_ok.setOnClickListener(this);
		popupWindow_view.findViewById(R.id.btn_cancel).setOnClickListener(this);
		btn_reason_1 = (Button) popupWindow_view.findViewById(R.id.btn_reason_1);
		btn_reason_1.setOnClickListener(this);
		btn_reason_2 = (Button) popupWindow_view.findViewById(R.id.btn_reason_2);
		btn_reason_2.setOnClickListener(this);
		btn_reason_3 = (Button) popupWindow_view.findViewById(R.id.btn_reason_3);
		btn_reason_3.setOnClickListener(this);
		btn_reason_4 = (Button) popupWindow_view.findViewById(R.id.btn_reason_4);
		btn_reason_4.setOnClickListener(this);
		btn_reason_5 = (Button) popupWindow_view.findViewById(R.id.btn_reason_5);
		btn_reason_5.setOnClickListener(this);

	}

	/**
	 * 确认完成订单
	 */
	private void showDialogPopupWindow(View v)
	{
		// Opens a bottom confirmation popup. Its confirm button shows the loading popup and runs
		// orderThread, whose code-2 reply closes this popup and reloads the list.
		View popupWindow_view = getLayoutInflater().inflate(R.layout.content_dialog_center, null, false);
		DialogPopupWindow = new PopupWindow(popupWindow_view, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true);
		// 设置Popup的显示位置
		DialogPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
		popupWindow_view.setFocusable(true);
		popupWindow_view.setFocusableInTouchMode(true);
		DialogPopupWindow.setFocusable(true);
		popupWindow_view.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// 加载进度条
				mDialog.showAsDropDown(findViewById(R.id.title_view));
				new Thread(new orderThread()).start();
			}
		});
		popupWindow_view.findViewById(R.id.btn_canel).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Cancel only closes the popup; this popup never dims the activity, so there is no
				// opacity to restore.
				DialogPopupWindow.dismiss();
				DialogPopupWindow = null;
			}
		});

	}

	/**
	 * Confirms completion of the order at mPosition through userConfirmFinish when its status is 2
	 * or 3. Success is sent as code 2, and a false State or any exception as code 1.
	 */
	public class orderThread implements Runnable
	{
		public void run()
		{
			Message msg = new Message();
			try
			{
				JSONObject jsonObject = new JSONObject();
				switch (Integer.parseInt(mListMap.get(mPosition).get("orderStatus").toString()))
				{
				case 2:
				case 3:
					// 订单操作（确认完成）
					jsonObject.put("orderId", mListMap.get(mPosition).get("orderId").toString());
					jsonExchange = JsonObjectFactory.HttpPostData(
							getResources().getString(R.string.ehutong_url) + "service/order/userConfirmFinish",
							jsonObject);
					break;
				}
				if (jsonExchange.State)
				{
					msg.what = 2;
				}
				else
				{
					msg.what = 1;
				}
			}
			catch (Exception e)
			{
				msg.what = 1;
			}
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Picks one endpoint from the status of the order at mPosition: 1 cancels an unpaid order, -3
	 * withdraws a refund application, 2 or 3 applies for a refund with the popup's reason and
	 * description, and -5 or -9 fetches refund details. Success is code 2, which the handler
	 * splits again by the same status.
	 */
	public class ordersThread implements Runnable
	{
		public void run()
		{
			Message msg = new Message();
			try
			{
				JSONObject jsonObject = new JSONObject();
				switch (Integer.parseInt(mListMap.get(mPosition).get("orderStatus").toString()))
				{
				case 1:
					// 取消待付款订单
					jsonObject.put("orderId", mListMap.get(mPosition).get("orderId").toString());
					jsonExchange = JsonObjectFactory.HttpPostData(
							getResources().getString(R.string.ehutong_url) + "service/order/userCancelOrder",
							jsonObject);
					break;
				case -3:
					// 取消申请退款
					jsonObject.put("orderId", mListMap.get(mPosition).get("orderId").toString());
					jsonExchange = JsonObjectFactory.HttpPostData(
							getResources().getString(R.string.ehutong_url) + "service/order/cancelApplyRefund",
							jsonObject);
					break;
				case 2:
				case 3:
					// 申请退款
					jsonObject.put("orderId", mListMap.get(mPosition).get("orderId").toString());
					// The refund request asks for the refundable amount fetched before the popup opened.
					jsonObject.put("refundMoney", refundReasonMoney);
					jsonObject.put("refundReason", refundReason);
					// refund_base_text is the field set by applyRefundPopupWindow, so that popup
					// must have been built before this branch runs.
					jsonObject.put("refundDesc", refund_base_text.getText().toString());
					jsonExchange = JsonObjectFactory.HttpPostData(
							getResources().getString(R.string.ehutong_url) + "service/order/applyRefund", jsonObject);
					break;
				case -5:
				case -9:
					// 查询退款
					jsonObject.put("orderId", mListMap.get(mPosition).get("orderId").toString());
					jsonExchange = JsonObjectFactory.HttpPostData(
							getResources().getString(R.string.ehutong_url) + "service/order/findRefundInfo",
							jsonObject);
					break;
				}
				if (jsonExchange.State)
				{
					msg.what = 2;
				}
				else
				{
					msg.what = 1;
				}
			}
			catch (Exception e)
			{
				msg.what = 1;
			}
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Backed directly by mListMap rather than by ArrayAdapter's own storage: getCount reads the
	 * outer list, and getItem and getItemId both return the position.
	 */
	public class MyListAdapter extends ArrayAdapter<Object>
	{
		int mTextViewResourceID = 0;
		private Context mContext;

		public MyListAdapter(Context context, int textViewResourceId)
		{
			super(context, textViewResourceId);
			mTextViewResourceID = textViewResourceId;
			this.mContext = context;
		}

		public int getCount()
		{
			return mListMap.size();
		}

		public boolean areAllItemsEnabled()
		{
			return false;
		}

		public Object getItem(int position)
		{
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Binds one order row. Because rows are recycled, listeners are replaced on each bind and
		 * every status branch sets the buttons it shows. Parse or lookup failures are swallowed,
		 * and the view is returned as it stands.
		 */
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			try
			{
				if (convertView == null)
				{
					convertView = LayoutInflater.from(mContext).inflate(mTextViewResourceID, null);
				}
				Button btn_operation = (Button) convertView.findViewById(R.id.btn_operation);
				Button btn_operations = (Button) convertView.findViewById(R.id.btn_operations);
				TextView service_type = (TextView) convertView.findViewById(R.id.service_type);
				TextView order_id_text = (TextView) convertView.findViewById(R.id.order_id_text);
				TextView user_service_start_time = (TextView) convertView.findViewById(R.id.user_service_start_time);
				TextView user_service_time = (TextView) convertView.findViewById(R.id.user_service_day);
				TextView service_object_name = (TextView) convertView.findViewById(R.id.service_object_name);
				TextView order_total_value = (TextView) convertView.findViewById(R.id.order_total_value);
				TextView order_staus_value = (TextView) convertView.findViewById(R.id.order_staus_value);
				LinearLayout tab_view = (LinearLayout) convertView.findViewById(R.id.tab_view);
				convertView.setMinimumHeight(ImageFactory.dip2px(getApplicationContext(), 180));
				// Each listener captures this bind's position and copies it into mPosition before
				// acting, because the workers and the handler find the order through that field.
				btn_operation.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						try
						{
							mPosition = position;
							// Status 1 opens payment, 2 or 3 asks to confirm completion, 4 opens
							// evaluation, and -7 or -4 dials customer service; any other status
							// does nothing.
							switch (Integer.parseInt(mListMap.get(mPosition).get("orderStatus").toString()))
							{
							// 待支付
							case 1:
								Intent intent = new Intent(Ecare_HG_My_Order_List.this, PayDemoActivity.class);
								intent.putExtra("orderId", mListMap.get(mPosition).get("orderId").toString());
								startActivity(intent);
								break;
							// 确认完成
							case 2:
							case 3:
								showDialogPopupWindow(v);
								break;
							// 已完成
							case 4:
								// 去评价
								Intent evaluationIntent = new Intent(Ecare_HG_My_Order_List.this, Ecare_HG_Evaluation.class);
								evaluationIntent.putExtra("paramedicId", mListMap.get(mPosition).get("paramedicId").toString());
								evaluationIntent.putExtra("orderId", mListMap.get(mPosition).get("orderId").toString());
								startActivityForResult(evaluationIntent, 0);
								break;
							// 联系客服
							case -7:
							case -4:
								Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:4000000000"));
								startActivity(callIntent);
								break;
							}
						}
						catch (Exception e)
						{
						}
					}
				});
				btn_operations.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						mPosition = position;
						// Statuses -5, -9, 1 and -3 go straight to ordersThread with no
						// confirmation step. Statuses 2 and 3 first fetch the refundable amount,
						// and that code-3 reply opens the refund activity.
						switch (Integer.parseInt(mListMap.get(mPosition).get("orderStatus").toString()))
						{
						// 查看退款
						case -5:
						case -9:
						// 取消订单
						case 1:
						// 取消申请退款
						case -3:
							mDialog.showAsDropDown(findViewById(R.id.title_view));
							new Thread(new ordersThread()).start();
							break;
						// 待服务，服务中
						case 2:
						case 3:
							mDialog.showAsDropDown(findViewById(R.id.title_view));
							new Thread(new refundReasonMoneyThread()).start();
							break;
						}

					}
				});
				// 订单详情
				convertView.findViewById(R.id.btn_detail).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						mPosition = position;
						Intent intent = new Intent(Ecare_HG_My_Order_List.this, Ecare_HG_MyOrder_Detail.class);
						intent.putExtra("orderId", mListMap.get(mPosition).get("orderId").toString());
						startActivityForResult(intent, 0);
					}
				});
				service_type.setText(mListMap.get(position).get("itemName").toString());
				// Hidden by default, so any status without a case below also shows no action
				// buttons.
				tab_view.setVisibility(View.GONE);
				// 订单状态(1:待支付,2:待服务,3:服务中,4:已完成，-1:已取消)
				switch (Integer.parseInt(mListMap.get(position).get("orderStatus").toString()))
				{
				case 5:
					order_staus_value.setText("已完成");
					tab_view.setVisibility(View.GONE);
					break;
				// 待支付
				case 1:
					order_staus_value.setText("待支付");
					btn_operation.setText("去支付");
					btn_operations.setText("取消订单");
					tab_view.setVisibility(View.VISIBLE);
					btn_operation.setVisibility(View.VISIBLE);
					btn_operations.setVisibility(View.VISIBLE);
					break;
				// 已支付,待服务
				case 2:
					order_staus_value.setText("待服务");
					btn_operation.setText("确认完成");
					btn_operations.setText("申请退款");
					tab_view.setVisibility(View.VISIBLE);
					btn_operation.setVisibility(View.VISIBLE);
					btn_operations.setVisibility(View.VISIBLE);
					break;
				// 已支付，服务中
				case 3:
					order_staus_value.setText("服务中");
					btn_operation.setText("确认完成");
					btn_operations.setText("申请退款");
					tab_view.setVisibility(View.VISIBLE);
					btn_operation.setVisibility(View.VISIBLE);
					btn_operations.setVisibility(View.VISIBLE);
					break;
				// 已完成，待评价
				case 4:
					order_staus_value.setText("已完成");
					btn_operation.setText("去评价");
					tab_view.setVisibility(View.VISIBLE);
					btn_operation.setVisibility(View.VISIBLE);
					btn_operations.setVisibility(View.GONE);
					break;
				// 已取消
				case -1:
					order_staus_value.setText("已取消");
					tab_view.setVisibility(View.GONE);
					break;
				// 服务人员取消订单
				case -2:
					order_staus_value.setText("服务人员取消订单");
					tab_view.setVisibility(View.GONE);
					break;
				// 客服处理中
				case -7:
					order_staus_value.setText("客服处理中");
					btn_operation.setText("联系客服");
					tab_view.setVisibility(View.VISIBLE);
					btn_operation.setVisibility(View.VISIBLE);
					btn_operations.setVisibility(View.GONE);

					break;
				// 拒绝退款
				case -4:
					order_staus_value.setText("拒绝退款");
					btn_operation.setText("联系客服");
					tab_view.setVisibility(View.VISIBLE);
					btn_operation.setVisibility(View.VISIBLE);
					btn_operations.setVisibility(View.GONE);
					break;
				// 已取消
				case -6:
				case -10:
				case -11:
					order_staus_value.setText("已取消");
					tab_view.setVisibility(View.GONE);
					break;
				// 退款中
				case -3:
					order_staus_value.setText("退款中");
					btn_operations.setText("取消申请退款");
					tab_view.setVisibility(View.VISIBLE);
					btn_operation.setVisibility(View.GONE);
					btn_operations.setVisibility(View.VISIBLE);
					break;
				// 退款成功
				case -5:
				case -9:
					order_staus_value.setText("退款成功");
					btn_operations.setText("查看退款");
					tab_view.setVisibility(View.VISIBLE);
					btn_operation.setVisibility(View.GONE);
					btn_operations.setVisibility(View.VISIBLE);
					break;
				// 退款失败
				case -8:
					order_staus_value.setText("退款失败");
					tab_view.setVisibility(View.GONE);
					break;
				}
				// 订单号
				order_id_text.setText(mListMap.get(position).get("orderId").toString());
				// 服务对象姓名、性别、年龄
				if (mListMap.get(position).get("sex").toString().equals("1"))
				{
					service_object_name.setText(mListMap.get(position).get("fullName").toString() + "　　男　　"
							+ mListMap.get(position).get("age").toString() + "岁");
				}
				else
				{
					service_object_name.setText(mListMap.get(position).get("fullName").toString() + "　　女　　"
							+ mListMap.get(position).get("age").toString() + "岁");
				}
				// 服务开始时间
				user_service_start_time.setText(mListMap.get(position).get("beginTime").toString());
				// 订单金额
				order_total_value.setText(
						"￥" + FileUtil.formatPrice(mListMap.get(position).get("orderMoney").toString()) + "");
				// 服务时间
				user_service_time.setText(mListMap.get(position).get("serviceDate").toString().replace("~", "至") + "(共"
						+ mListMap.get(position).get("totalCount").toString() + "次)");
			}
			catch (Exception e)
			{
			}
			return convertView;
		}
	}
}
