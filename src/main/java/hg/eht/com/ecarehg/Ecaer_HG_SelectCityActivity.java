/*
 * Fetches a list of city names from the server and returns the tapped one to the caller. onCreate
 * shows a loading dialog and starts selectCityRunnable, which stores the reply in jsonExchange. It
 * then posts either to mHandler, which fills listCity and refreshes the adapter, or to handler,
 * which reports a timeout. The adapter holds the same list object, so appending to listCity is
 * enough for rows to appear once notifyDataSetChanged runs.
 */
package hg.eht.com.ecarehg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.LoadingProgress;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ecaer_HG_SelectCityActivity extends Activity {
	RelativeLayout back_button;
	ListView listview_city;
	CityListViewAdapter cityListViewAdapter;
	LoadingProgress dialog;
	/**
	 * Cleared by the timeout branch of handler; nothing shown here reads it.
	 */
	Boolean isTimer = false;
	// 网络请求返回的结果
	JSONExchange jsonExchange;
	// 用来存储返回的数据
	List<String> listCity = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecare_hg_selectcity);

		back_button = (RelativeLayout) findViewById(R.id.back_button);
		listview_city = (ListView) findViewById(R.id.listview_city);
		dialog = new LoadingProgress(this, R.style.LoadingProgressStyle);
		// Dismissed by mHandler after any reply, or by handler when State is false.
		dialog.show();
		// Starting the request before the adapter is attached is fine, because cities are only
		// added on the UI thread through mHandler, after onCreate has returned.
		new Thread(new selectCityRunnable()).start();
		cityListViewAdapter = new CityListViewAdapter(getApplicationContext(),
				listCity);
		listview_city.setAdapter(cityListViewAdapter);
		listview_city.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent_City = new Intent(
						Ecaer_HG_SelectCityActivity.this,
						Ecaer_HG_BinderCardActivity.class);
				intent_City.putExtra("city", listCity.get(position));
				// The result code is 200 rather than RESULT_OK, so the caller must check for 200;
				// the name travels under "city".
				setResult(200, intent_City);
				finish();
			}
		});
		back_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Created on the main thread, so its work runs on the UI thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				dialog.dismiss();
				// ErrorCode 0 means Message holds a JSON object whose "result" field is an array
				// of city names. Each element's toString is appended, so an array ["A","B"] adds
				// two rows in that order.
				if (jsonExchange.ErrorCode == 0) {
					JSONObject jsonObj = new JSONObject(jsonExchange.Message);
					JSONArray jsonArray = new JSONArray(jsonObj.get("result")
							.toString());
					for (int i = 0; i < jsonArray.length(); i++) {
						listCity.add(jsonArray.get(i).toString());
					}
					cityListViewAdapter.notifyDataSetChanged();
				} else {
					// A non-zero code shows ErrorMessage and leaves the list empty.
					Toast.makeText(getApplicationContext(),
							jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception ex) {
				// A malformed body ends up here; the dialog was already dismissed above.
				ex.printStackTrace();
			}
		}
	};

	public class CityListViewAdapter extends BaseAdapter {
		Context context;
		// 用来存储所有的城市名字
		List<String> listCity = new ArrayList<String>();

		public CityListViewAdapter(Context context, List<String> listCity) {
			this.context = context;
			// Stores the activity's list reference, not a copy, which is what lets
			// notifyDataSetChanged show new cities.
			this.listCity = listCity;
		}

		@Override
		public int getCount() {
			return listCity.size();
		}

		@Override
		public Object getItem(int position) {
			return listCity.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.activity_ecare_hg_selectcityitem, null);
			}
			// 设置城市的名字
			TextView city_name = (TextView) convertView
					.findViewById(R.id.city_name);
			city_name.setText(listCity.get(position).toString());
			return convertView;
		}
	}

	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Only msg.what 1 is handled; other values are ignored.
			switch (msg.what) {
			// 请求超时
			case 1:
				// The isShowing check keeps the timeout toast from appearing once the dialog is
				// already gone.
				if (dialog.isShowing()) {
					Toast.makeText(getApplicationContext(), "请求超时，请稍后再试",
							Toast.LENGTH_SHORT).show();
					dialog.dismiss();
					isTimer = false;
				}
				break;
			}
		}
	};

	public class selectCityRunnable implements Runnable {
		@Override
		public void run() {
			Boolean boo = false;
			try {
				// GET runs on this worker thread, and jsonExchange is assigned before any message
				// is sent, so the handler reads the finished reply.
				jsonExchange = JsonObjectFactory.GET(getResources().getString(
						R.string.ehutong_url) + "service/basic/getCityNameList");
				if (jsonExchange.State == true) {
					boo = true;
					// Every reply is posted to mHandler, which shows the server's message when
					// ErrorCode is not 0.
					Message msg = new Message();
					mHandler.sendMessage(msg);
				} else {
					// A false State is treated as a timeout and reported through handler with what
					// set to 1.
					Message msg = new Message();
					boo = true;
					msg.what = 1;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
			}
		}
	}

}
