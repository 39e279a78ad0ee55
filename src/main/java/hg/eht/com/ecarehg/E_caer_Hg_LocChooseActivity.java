/*
 * Shows the hospitals a server returns for a fixed city code, optionally narrowed to a district
 * picked on another screen, and hands the tapped hospital back to the caller. The first window
 * focus starts SmbitThread on a worker thread. That thread posts the filter, stores the reply in
 * jsonExchange and sends mHandler message 0 or 1. On the main thread the handler fills mListMap
 * from the reply's result array and attaches the adapter, or it shows the timeout popup, whose
 * retry runs the thread again. A district result updates areaCode and the label, then fetches
 * again, so areaCode, jsonExchange and mListMap are shared between the worker and the UI thread.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import factory.FileUtil;
import factory.JSONExchange;
import factory.JsonObjectFactory;

import hg.eht.com.ecarehg.ParentsActivity.E_caer_Hg_ListActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.ExpandTabView.ExpandTabView;
import ui.ExpandTabView.ViewLeft;
import ui.NoDataPopupwindow;
import ui.loadingDiaLogPopupwindow;
import ui.loadingTimeoutPopupwindow;

/**
 * List screen whose rows are drawn from mListMap; mHandler, mDialog, mTimeout and mData are not
 * declared here and come from the parent list activity.
 */
public class E_caer_Hg_LocChooseActivity extends E_caer_Hg_ListActivity {
	private RelativeLayout back_button;
	private MyListAdapter adapter;
	private LinearLayout no_data;
	private ArrayList<HashMap<String, Object>> mListMap;
	private HashMap<String, Object> map;
	private JSONExchange jsonExchange;
	/* 定义View */
	private ExpandTabView expandTabView;
	private ViewLeft viewRight;
	private ArrayList<View> mViewArray = new ArrayList<View>();
	private int mPosition; // ListView滚动的时候的索引下标
	/**
	 * "Noo" means no district filter: while areaCode equals it, SmbitThread leaves areaCode out of
	 * the request.
	 */
	private String areaCode="Noo";
	private LinearLayout locatoin;
	private TextView locatoin1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_e_caer__hg__loc_choose);
		expandTabView = (ExpandTabView) findViewById(R.id.expandtab_view);
		adapter = new MyListAdapter(this, R.layout.locationn_choose);
		init();
	
	}
/**
 * Request code 4 is the district screen started from the locatoin row. The list is fetched again
 * even when data is null, and in that case areaCode and the label keep their previous values.
 */
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
	switch(requestCode){
	case 4:
			String areaName="";
		if(data!=null){
			areaName=data.getStringExtra("areaName");
			areaCode=data.getStringExtra("areaCode");
			// The 不限 entry shows the bare city label; any other district name is appended after a
			// dash.
			if(!areaName.equals("不限")){
				locatoin1.setText("上海-"+areaName);
			}else{
				locatoin1.setText("上海");
			}
		}
		new Thread(new SmbitThread()).start();
		break;
	}
	super.onActivityResult(requestCode, resultCode, data);
}
	public void init() {
		no_data = (LinearLayout) findViewById(R.id.no_data);
		no_data.setVisibility(View.GONE);
		locatoin1=(TextView)findViewById(R.id.locatoin1);
		back_button = (RelativeLayout) findViewById(R.id.back_button);
		back_button.setOnClickListener(new OnClickListener() {	

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
		
		
		// Starts the district picker with request code 4, the code that onActivityResult matches.
		locatoin = (LinearLayout) findViewById(R.id.locatoin);
		locatoin.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
					Intent intent=new Intent(getApplication(), E_caer_Hg_DistrictActivity.class);
					startActivityForResult(intent, 4);
				}
		});
		
		// The position indexes mListMap directly, because the adapter draws row i from mListMap
		// entry i. The caller gets result code 3 with the name in "dizhi" and the id in "id".
		getListView().setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("dizhi", mListMap.get(position).get("hospitalName").toString());
				intent.putExtra("id", mListMap.get(position).get("hospitalId").toString());
				setResult(3, intent);
				finish();
			}
		});
		// Created on the main thread, so handleMessage runs there and can touch views. Message 0
		// means the HTTP call succeeded and 1 means it failed. The loading dialog is dismissed for
		// both.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				mDialog.dismiss();
				switch (msg.what) {
				case 0:
					// A nonzero ErrorCode leaves the list and the no-data view as they were.
					if (jsonExchange.ErrorCode == 0) {
						try {
							// A fresh list replaces the old one. For example, a result array of
							// two objects yields two maps and hides no_data, and an empty array
							// shows no_data and leaves zero rows.
							mListMap = new ArrayList<HashMap<String, Object>>();
							JSONObject resultObj = new JSONObject(
									jsonExchange.Message);
							JSONArray resultList = new JSONArray(resultObj.get(
									"result").toString());
							int length = resultList.length();
							if (length == 0) {
								no_data.setVisibility(View.VISIBLE);

							} else {
								no_data.setVisibility(View.GONE);
							}
							mListMap.removeAll(mListMap);
							adapter.notifyDataSetChanged();
							for (int i = 0; i < length; i++) {
								JSONObject temp = (JSONObject) resultList
										.get(i);
								// Each row keeps five string fields. If a field is missing,
								// getString throws, the catch below absorbs it and setListAdapter
								// is skipped for this reply.
								map = new HashMap<String, Object>();
								map.put("hospitalId",
										temp.getString("hospitalId"));
								map.put("hospitalName",
										temp.getString("hospitalName"));
								map.put("hospitalLevel",
										temp.getString("hospitalLevel"));
								map.put("hospitalAddress",
										temp.getString("hospitalAddress"));
								
								map.put("hospitalRank",
										temp.getString("hospitalRank"));
								mListMap.add(map);
							}
							// The adapter is attached only after mListMap has been assigned, so
							// getCount never runs before the first successful reply.
							setListAdapter(adapter);
						} catch (Exception e) {
						}
					}
					break;
				case 1:
					// The timeout popup's retry button is wired to updateListener.
					mTimeout.showAsDropDown(findViewById(R.id.title_list));
					break;
				}
			}
		};
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Deferred to the first window focus so the title_list anchor is attached before any popup
		// is shown. The mDialog null check makes it run once. The popups are made whatever the
		// network, since a district picked later fetches the list too; with no connection the
		// list waits for that pick.
		if (hasFocus && mDialog == null) {
			mDialog = new loadingDiaLogPopupwindow(this);
			mTimeout = new loadingTimeoutPopupwindow(this, updateListener);
			mData = new NoDataPopupwindow(this, updateListener);
			if (JsonObjectFactory.isHttpConnected(this,
					findViewById(R.id.title_list))) {
				mDialog.showAsDropDown(findViewById(R.id.title_list));
				new Thread(new SmbitThread()).start();
			}
		}
	}

	/**
	 * Retry for the timeout and no-data popups. It shows the loading dialog and fetches again only
	 * when the connection check passes.
	 */
	private OnClickListener updateListener = new OnClickListener() {
		public void onClick(View v) {
			if (JsonObjectFactory.isHttpConnected(
					E_caer_Hg_LocChooseActivity.this,
					findViewById(R.id.title_list))) {
				mDialog.showAsDropDown(findViewById(R.id.title_list));
				new Thread(new SmbitThread()).start();
			}
		}
	};

	/**
	 * Runs off the main thread and writes jsonExchange before it sends the message, so the handler
	 * reads that reply. With no district the body is {"cityCode":"310100"}, and after a pick it
	 * also carries areaCode. A false State or any exception gives message 1.
	 */
	public class SmbitThread implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("cityCode", "310100");
				if(!areaCode.equals("Noo")){
					jsonObject.put("areaCode", areaCode);
				}
				jsonExchange = JsonObjectFactory.HttpPostData(
						getResources().getString(R.string.ehutong_url)
								+ "service/basic/getHospitalList", jsonObject);
				if (jsonExchange.State) {
					msg.what = 0;
				} else if (!jsonExchange.State) {
					msg.what = 1;
				}
			} catch (Exception e) {
				msg.what = 1;
			}
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Counts and items come from mListMap, not from ArrayAdapter's own storage, which stays empty.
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

		public Object getItem(int i) {
			return mListMap.get(i);
		}

		public long getItemId(int i) {
			return i;
		}

		/**
		 * Reuses conView when the list supplies one. The grade line joins level and rank with no
		 * separator, so "A" and "B" show as "AB". Any exception returns the view with whatever
		 * text it already had.
		 */
		public View getView(int position, View conView, ViewGroup parent) {
			try {
				mPosition = position;
				if (conView == null) {
					conView = LayoutInflater.from(mContext).inflate(mTextViewResourceID, null);
				}
				TextView hospital_name = (TextView) conView
						.findViewById(R.id.hospital_name);
				TextView hospital_grade = (TextView) conView
						.findViewById(R.id.hospital_grade);
				TextView adress_text = (TextView) conView
						.findViewById(R.id.adress_text);
				hospital_name.setText(FileUtil.ToSBC(mListMap.get(mPosition).get("hospitalName").toString()));
				hospital_grade.setText(mListMap.get(mPosition).get("hospitalLevel").toString()
						+ mListMap.get(mPosition).get("hospitalRank").toString());
				adress_text.setText(FileUtil.ToSBC(mListMap.get(mPosition).get("hospitalAddress").toString()));
			} catch (Exception e) {

			}
			return conView;
		}
	}

	/**
	 * Swaps in a plain Handler, so a fetch that finishes after destroy posts to a handler with no
	 * list-updating logic.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler = new Handler();
	}

	/**
	 * The back key finishes the screen directly and returns false instead of taking the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			result = false;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

}
