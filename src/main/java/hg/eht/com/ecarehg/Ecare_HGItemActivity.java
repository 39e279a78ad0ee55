/*
 * Shows a list of nine care categories and, on a tap, looks up chat rooms for that category before
 * opening the room list. The adapter reads category names from an integer-keyed map starting at 1.
 * A tap shows a loading dialog and starts two threads: a ten-second countdown and a request thread
 * that fills the shared chat room list. The two threads share recLen and isTimer, and each reports
 * to the main thread through a handler. The request thread's handler opens Ecare_HGReferenceList
 * with the list, while the countdown's handler shows a failure toast if the dialog is still up.
 */
package hg.eht.com.ecarehg;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import factory.Chatinfo;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.LoadingProgress;
import factory.VIewHoler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ecare_HGItemActivity extends ListActivity {
	/**
	 * Seconds counted by the timer thread; each tap resets it to 0, and the request thread reads
	 * it to decide whether to keep retrying.
	 */
	private int recLen = 0;// 倒计时秒数
	private Boolean isTimer = false;
	/**
	 * Category number as text, equal to list position + 1, appended to the search path.
	 */
	private String vaule;
	JSONExchange jsonExchange;
	private LoadingProgress dialog;
	public static final String PAR_KEY = "hg.eht.com.ecarehg.par";
	ImageView back;
	/**
	 * Keys start at 1 to match vaule = position + 1 and the lookup in getView.
	 */
	Map<Integer, String> map = new HashMap<Integer, String>();
	/**
	 * Filled by the request thread, cleared on each successful response, and passed whole as a
	 * Serializable extra.
	 */
	List<Chatinfo> list = new ArrayList<Chatinfo>();
	Chatinfo chatinfo;
	
	/**
	 * Success path: msg.obj is the number of rooms parsed, sent as the "length" extra in string
	 * form; for example, 3 rooms become "3".
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			dialog.dismiss();
			isTimer = false;
			Intent intent = new Intent(Ecare_HGItemActivity.this,
					Ecare_HGReferenceList.class);
			intent.putExtra("list", (Serializable) list);
			intent.putExtra("length", msg.obj + "");
			startActivity(intent);

		};
	};
	/**
	 * Failure path for timeout or a request exception (what 1); the dialog check means a timeout
	 * arriving after success, once the dialog is dismissed, shows nothing.
	 */
	final Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (dialog.isShowing()) {
					Toast.makeText(getApplicationContext(), "获取失败",
							Toast.LENGTH_SHORT).show();
					dialog.dismiss();
					recLen = 0;
					isTimer = false;
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ecare__hgitem);
		GetListview();
		map.put(1, "产科");
		map.put(2, "妇科");
		map.put(3, "男科");
		map.put(4, "儿科");
		map.put(5, "老年护理");
		map.put(6, "糖尿病");
		map.put(7, "肿瘤");
		map.put(8, "肥胖人群");
		map.put(9, "亚健康人群");
	}

	// 在此方法中获取数据
	public void GetListview() {
		back=(ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}});
		MyAdapter adapter = new MyAdapter();
		setListAdapter(adapter);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Each tap makes a fresh dialog; both handlers dismiss whichever one is current.
				dialog = new LoadingProgress(Ecare_HGItemActivity.this, R.style.LoadingProgressStyle);
				dialog.show();
				recLen = 0;
				// For example, position 0 gives "1", the key of the first category.
				vaule = position+1 + "";
				MyThread Mthread = new MyThread();
				new Thread(Mthread).start();
				SmbitThread sthread = new SmbitThread();
				new Thread(sthread).start();
			}
		});

	}

	/**
	 * 计时器线程
	 */
	public class MyThread implements Runnable {
		@Override
		public void run() {
			isTimer = true;
			// About ten one-second ticks; an interrupted sleep skips the increment, so that tick
			// does not count.
			while (recLen < 10) {
				try {
					Thread.sleep(1000);// 线程暂停1秒，单位毫秒
					recLen++;
				} catch (Exception e) {

				}
			}
			if (recLen >= 10) {
				Message message = new Message();
				message.what = 1;// 传递一个what参数，代表消息的标识
				handler.sendMessage(message);// 将消息发送到主线程的消息队列
			}

		}
	}

	/**
	 * 请求数据的线程
	 */
	public class SmbitThread implements Runnable {
		@Override
		public void run() {
			Boolean flag = false;
			// Repeats the request until it succeeds, throws, or fails while recLen is 0 and the
			// timer is not running.
			while (flag == false) {
				try {
					jsonExchange = JsonObjectFactory.GET(getResources()
							.getString(R.string.ehutong_url)
							+ "service/chatroom/search/" + vaule);
					// The "result" field must be a JSON array whose elements each carry id, name,
					// endTime, beginTime and onLineUsersLimit; a missing key throws and is handled
					// as a failure below.
					if (jsonExchange.State) {
						String resultJson = new JSONObject(
								jsonExchange.Message).get("result").toString();
						flag = true;
						Message msg = new Message();
						JSONArray jsonArray = new JSONArray(resultJson);
						int iSize =jsonArray.length();
						list.clear();
						for (int i = 0; i < iSize; i++) {
							JSONObject jsonObj = jsonArray.getJSONObject(i);
							chatinfo = new Chatinfo();
							chatinfo.setId(jsonObj.get("id").toString());
							chatinfo.setName(jsonObj.get("name").toString());
							chatinfo.setEndTime(jsonObj.get("endTime")
									.toString());
							chatinfo.setBeginTime(jsonObj.get("beginTime")
									.toString());
							chatinfo.setOnLineUsersLimit(jsonObj.get(
									"onLineUsersLimit").toString());
							list.add(chatinfo);
						}
							msg.obj = iSize;
							mHandler.sendMessage(msg);
						
					} else if ((jsonExchange.State == false) && recLen == 0
							&& (isTimer == false)) {
						flag = true;
					}
				} catch (Exception e) {
					// Any exception ends the loop and reports failure through handler.
					flag = true;
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				}
			}
		}
	}

	/**
	 * 列表，适配器
	 */

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return map.size();
		}

		@Override
		public Object getItem(int position) {
			return map.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				VIewHoler holer;
				View view = null;
				// Inflates the row once and keeps its TextView in a holder stored as the tag, so
				// recycled rows skip findViewById.
				if (convertView == null) {
					try {
						holer = new VIewHoler();
						// 获得View对象
						convertView = LayoutInflater.from(
								Ecare_HGItemActivity.this).inflate(
								R.layout.caer_itemlist, null);
						holer.setTest_list((TextView) convertView
								.findViewById(R.id.caer_list));
						view = convertView;
						convertView.setTag(holer);
					} catch (Exception e) {
						return convertView;
					}

				} else {
					view = convertView;
					holer = (VIewHoler) view.getTag();
				}
				// Looks up position + 1 because the map keys start at 1.
				holer.getTest_list().setText(map.get(position + 1).toString());
				return view;
			} catch (Exception e) {
				return convertView;
			}
		}
	}
}
