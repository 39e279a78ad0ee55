/*
 * Lets the user pick a location and returns it to the calling screen as name, address, longitude
 * (locationX) and latitude (locationY) extras, recording each pick in a local address store. On
 * the first location fix, a reverse geocode fills a "current place" row and a list of nearby
 * points of interest, then a background thread fetches the user's saved archives from the server
 * and the Handler shows them as a list of frequent addresses. Typing runs a Baidu city search
 * fixed to Shanghai whose results fill the suggestion list. An empty, focused box shows the
 * locally stored search history in that same list. The OLoading flag records which of these two
 * the suggestion list holds, and its click handler reads the matching list.
 */
package hg.eht.com.ecarehg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;

import factory.AddressClass;
import factory.AddressSqliteCRUD;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.UserClass;
import factory.serveSqliteCRUD;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.loadingDiaLogPopupwindow;

/**
 * Acts as its own POI search listener, suggestion listener and click handler for the back button,
 * both clear buttons and the current-location row.
 */
public class Ecare_HG_Activity_PoiSearch extends Ecare_HG_EditView implements
	OnGetPoiSearchResultListener, OnGetSuggestionResultListener,OnClickListener{

	/**
	 * btn_clear is visible only while the search box holds text; onTextChanged shows and hides it.
	 */
	private RelativeLayout title_bar=null,btn_clear;
	/**
	 * Loading popup, created once on first window focus and dismissed when the reverse-geocode
	 * result arrives or in onDestroy.
	 */
	private loadingDiaLogPopupwindow dialog = null;
	private ListView mListView;
	private ListView mListViewHistory;
	private ListView mListView_sug;
	LinearLayout no_data_view; 
	/**
	 * Nearby points from the reverse geocode. Each map holds name, address, locationX (longitude)
	 * and locationY (latitude), all as strings.
	 */
	ArrayList<HashMap<String, Object>> mListMap=new ArrayList<HashMap<String, Object>>();
	/**
	 * Server archives parsed by loadData; loadData appends rows and never clears the list.
	 */
	ArrayList<HashMap<String, Object>> mHistoryMap=new ArrayList<HashMap<String, Object>>();
	/**
	 * Search results from onGetPoiResult, replaced by a new list on each keystroke and each
	 * result.
	 */
	ArrayList<HashMap<String, Object>> mKeyMap=new ArrayList<HashMap<String, Object>>();
	/**
	 * Locally stored pick history from AddressSqliteCRUD.find; its rows use the keys name,
	 * address, Lng and Lat rather than locationX/locationY.
	 */
	ArrayList<HashMap<String, Object>> addressClass=new ArrayList<HashMap<String, Object>>();
	public MyLocationListenner myListener = new MyLocationListenner();
	/**
	 * Coordinates of the first location fix, returned when the current-location row is chosen.
	 */
	double Lat=0.0,Lng=0.0;
	LatLng geolat=null;
	
	boolean isFirstLoc = true;// 是否首次定位
	
	private PoiSearch mPoiSearch = null;
	private SuggestionSearch mSuggestionSearch = null;
	private EditText keyWorldsView = null; 
	private searchAdapter historyAdapter = null;
	private searchAdapter sugAdapter = null;
	private MyListAdapter myAdapter = null;
	/**
	 * Page number for searchButtonProcess; it starts at 0.
	 */
	private int load_Index = 0;
	
	LocationClient mLocClient;
	
	View footerView;
	View head;
	
	/**
	 * Written by SmbitThread on its worker thread and read by the Handler only after the message
	 * arrives, so the message send orders the handoff.
	 */
	JSONExchange jsonExchange=new JSONExchange();
	 UserClass userClass;
	 
	 TextView now_name,now_address;
	 String now_address_str;
	 LinearLayout now_area_view;
	 
	 String now_name_str=null;
	 
	 /**
	  * True while the suggestion list shows stored history (addressClass), false once it shows
	  * search results; set false at start when no history is stored, so the focus listener then
	  * shows nothing.
	  */
	 boolean OLoading=true;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_poisearch);
		// 地图初始化
		
		try
		{
			SDKInitializer.initialize(getApplicationContext());
			
			
			initView();
			initLocaion();
			initPoiView();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	/**
	 * Loads the current user, whose id is used in every saved pick and in the archive URL, and the
	 * stored pick history.
	 */
	private void initView()
	{
		now_name=(TextView)findViewById(R.id.tv_address);
		now_address=(TextView)findViewById(R.id.tv_area);
		now_area_view=(LinearLayout)findViewById(R.id.now_area_view);
		no_data_view=(LinearLayout)findViewById(R.id.no_data_view);
		btn_clear=(RelativeLayout)findViewById(R.id.btn_clear);
		findViewById(R.id.back_button).setOnClickListener(this);
		now_area_view.setOnClickListener(this);
		btn_clear.setOnClickListener(this);
		
		serveSqliteCRUD sqliteCRUD=new serveSqliteCRUD(getApplicationContext());
		userClass=sqliteCRUD.query();
		
		AddressSqliteCRUD addressSqliteCRUD=new AddressSqliteCRUD(getApplicationContext());
		addressClass=addressSqliteCRUD.find();
		
		if(addressClass.size()==0)
		{
			OLoading=false;
		}
	}
	/**
	 * Requests fixes in bd09ll coordinates with GPS enabled; only the first fix is used, by
	 * MyLocationListenner.
	 */
	private void initLocaion()
	{
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Interval in milliseconds, so a new fix is requested every 100 seconds.
		option.setScanSpan(100000);
		mLocClient.setLocOption(option);
		mLocClient.start();
	}
	
	/**
	 * Creates the search objects, wires the three lists with their headers and click handlers, and
	 * attaches the search-box listeners.
	 */
	private void initPoiView() {
		mPoiSearch = PoiSearch.newInstance();
		mPoiSearch.setOnGetPoiSearchResultListener(this);
		mSuggestionSearch = SuggestionSearch.newInstance();
		mSuggestionSearch.setOnGetSuggestionResultListener(this);
		
		keyWorldsView = (EditText) findViewById(R.id.searchkey);
		mListViewHistory =(ListView) findViewById(R.id.listview_object);
		mListView=(ListView) findViewById(R.id.listview);
		mListView_sug=(ListView) findViewById(R.id.listview_sug);
		// Both adapters start on the same mKeyMap list; the Handler later binds historyAdapter to
		// mHistoryMap, and each search binds sugAdapter to its fresh result list via setMap.
		historyAdapter=new searchAdapter(this,R.layout.activity_ecare_hg_poisearch_search_item,mKeyMap);
		sugAdapter=new searchAdapter(this,R.layout.activity_ecare_hg_poisearch_search_item,mKeyMap);
		myAdapter=new MyListAdapter(this,R.layout.activity_ecare_hg_poisearch_item,mListMap);
		// head becomes the "search history" header of the suggestion list; it is added only while
		// history is shown and removed when search results arrive or history is cleared. The
		// footer carries the clear-all button.
		head = LayoutInflater.from(this).inflate(R.layout.activity_ecare_hg_map_head, null);
		footerView = LayoutInflater.from(this).inflate(R.layout.activity_ecare_hg_map_search_foot, null);
		footerView.findViewById(R.id.btn_clear_all).setOnClickListener(this);
		
		// Separate inflated headers are needed because one View can sit in only one parent list.
		View headView = LayoutInflater.from(this).inflate(R.layout.activity_ecare_hg_map_head, null);
		((TextView)headView.findViewById(R.id.text)).setText("常用地址");
		View headView1 = LayoutInflater.from(this).inflate(R.layout.activity_ecare_hg_map_head, null);
		((TextView)headView1.findViewById(R.id.text)).setText("附近地址");
		
		mListViewHistory.addHeaderView(headView);
		mListViewHistory.setAdapter(historyAdapter);
		
		mListView.addHeaderView(headView1);
		mListView.setAdapter(myAdapter);
		
		mListViewHistory.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				try
				{
					// ListView positions include header rows, so with one header a tap on the
					// third data row gives position 3 and index 2. A tap on the header itself
					// gives 0 and stays 0.
					if(mListViewHistory.getHeaderViewsCount()>0){
						if(position>0) position--;
					}
					Intent intent = new Intent();
					// The address is passed as both name and address, so the name/phone text built
					// in loadData is not returned.
					intent.putExtra("name",mHistoryMap.get(position).get("address").toString()); 
					intent.putExtra("address", mHistoryMap.get(position).get("address").toString()); 
					intent.putExtra("locationX", mHistoryMap.get(position).get("locationX").toString());  
					intent.putExtra("locationY", mHistoryMap.get(position).get("locationY").toString());
					// The pick is saved before finishing; any exception, such as a missing key, is
					// swallowed and the screen stays open with no result.
					insertAddress(userClass.getUserId(),mHistoryMap.get(position).get("address").toString(), mHistoryMap.get(position).get("address").toString(), 
							mHistoryMap.get(position).get("locationX").toString(), mHistoryMap.get(position).get("locationY").toString());
					setResult(RESULT_OK, intent); 
					finish();
				}
				catch(Exception e)
				{}
				
			}
			});

		
		mListView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				try
				{
					// Same header offset as the history list: position minus one once a header is
					// present.
					if(mListView.getHeaderViewsCount()>0){
						if(position>0) position--;
					}
					Intent intent = new Intent();
					intent.putExtra("name",mListMap.get(position).get("name").toString()); 
					intent.putExtra("address", mListMap.get(position).get("address").toString()); 
					intent.putExtra("locationX", mListMap.get(position).get("locationX").toString());  
					intent.putExtra("locationY", mListMap.get(position).get("locationY").toString());
					insertAddress(userClass.getUserId(),mListMap.get(position).get("name").toString(), mListMap.get(position).get("address").toString(), 
							mListMap.get(position).get("locationX").toString(), mListMap.get(position).get("locationY").toString());
					setResult(RESULT_OK, intent); 
					finish();
				}
				catch(Exception e)
				{}
				
			}
			});
		
		mListView_sug.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				try
				{
					// The "search history" header is present only while history is shown; after
					// onGetPoiResult removes it, no offset is applied.
					if(mListView_sug.getHeaderViewsCount()>0){
						if(position>0) position--;
					}
					Intent intent = new Intent();
					// OLoading picks which list the rows came from. History rows store Lng and
					// Lat, while search rows store locationX and locationY; both paths return
					// longitude as locationX.
					if(OLoading)
					{
						intent.putExtra("name",addressClass.get(position).get("name").toString()); 
						intent.putExtra("address", addressClass.get(position).get("address").toString()); 
						intent.putExtra("locationX", addressClass.get(position).get("Lng").toString());  
						intent.putExtra("locationY", addressClass.get(position).get("Lat").toString());
						insertAddress(userClass.getUserId(),addressClass.get(position).get("name").toString(), addressClass.get(position).get("address").toString(), 
								addressClass.get(position).get("Lng").toString(),addressClass.get(position).get("Lat").toString());
					}
					else
					{
						intent.putExtra("name",mKeyMap.get(position).get("name").toString()); 
						intent.putExtra("address", mKeyMap.get(position).get("address").toString()); 
						intent.putExtra("locationX", mKeyMap.get(position).get("locationX").toString());  
						intent.putExtra("locationY", mKeyMap.get(position).get("locationY").toString());
						insertAddress(userClass.getUserId(),mKeyMap.get(position).get("name").toString(), mKeyMap.get(position).get("address").toString(), 
								mKeyMap.get(position).get("locationX").toString(), mKeyMap.get(position).get("locationY").toString());
					}
					
					setResult(RESULT_OK, intent); 
					finish();
				}
				catch(Exception e)
				{}
				
			}
			});
		
		
		 /**
		  * 当输入关键字变化时，动态更新建议列表
		  */
		keyWorldsView.addTextChangedListener(new TextWatcher() {
			
		    @Override
		    public void afterTextChanged(Editable arg0) {
		                
		    }
		 
		    @Override
		    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		                
		    }
		 
		    @Override
		    public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
		        // Clearing the text restores the current-location view and the nearby list only
		        // once a reverse-geocode result has loaded (a non-empty nearby list and a known
		        // place name). It also sets OLoading true so the next focus can show history.
		        if (cs.length() <= 0) 
		        {
		        	if(mListMap.size()!=0&& now_name_str!=null)
		        	{
		        	OLoading=true;
		        	btn_clear.setVisibility(View.GONE);
		        	mListView.setVisibility(View.VISIBLE);
		        	mListViewHistory.setVisibility(View.VISIBLE);
		        	mListView_sug.setVisibility(View.GONE);
		        	now_area_view.setVisibility(View.VISIBLE);
		        	}		        		
		                return;
		        }
		        else
		        {
		        	// Non-empty text hides the current-location view and both fixed lists and
		        	// shows only the suggestion list.
		        	mListViewHistory.setVisibility(View.GONE);
		        	mListView.setVisibility(View.GONE);
		        	mListView_sug.setVisibility(View.VISIBLE);
		        	btn_clear.setVisibility(View.VISIBLE);
		        	now_area_view.setVisibility(View.GONE);
		        	
		        // Each keystroke starts a fresh search with the current text; onGetPoiResult later
		        // swaps its own new list into sugAdapter.
		        mKeyMap=new ArrayList<HashMap<String, Object>>();
		        sugAdapter.clear();
	        	sugAdapter.notifyDataSetChanged();
		        // The search is fixed to Shanghai and always asks for page 0.
		        mPoiSearch.searchInCity((new PoiCitySearchOption())
				.city("上海".toString())
				.keyword(cs.toString()).pageNum(0));
		        }
		         
		    }
		});
		/**
		 * 获得焦点且输入为空时显示搜索历史
		 */
		keyWorldsView.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			
			public void onFocusChange(View v, boolean hasFocus) {
				try
				{
					if (hasFocus) 
					{
						// History appears only when the box is empty, history is stored, and the
						// list is not showing search results (OLoading true).
						if(Ecare_HG_Activity_PoiSearch.this.keyWorldsView.getText().length()==0 && addressClass.size()>0 && OLoading)
						{
							no_data_view.setVisibility(View.GONE);
							// The count checks keep the header and footer from being added twice
							// on repeated focus changes.
							if(mListView_sug.getHeaderViewsCount()==0){
								mListView_sug.addHeaderView(head);
								((TextView)head.findViewById(R.id.text)).setText("搜索历史");
							}
							if(mListView_sug.getFooterViewsCount()==0){
								mListView_sug.addFooterView(footerView);
							}
							
							// The adapter is set again after the header and footer are added, so
							// the list picks them up.
							mListView_sug.setAdapter(sugAdapter);
							mListViewHistory.setVisibility(View.GONE);
				        	mListView.setVisibility(View.GONE);
				        	mListView_sug.setVisibility(View.VISIBLE);
				        	now_area_view.setVisibility(View.GONE);
				        	sugAdapter.setMap(addressClass);
				        	sugAdapter.notifyDataSetChanged();
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
			}
		});
	}

	private boolean loadData(String json)
	{
		boolean out=false;
		try
			{
			JSONObject resultObj=new JSONObject(json);
			JSONArray resultList=new JSONArray(resultObj.get("result").toString());
			for(int i=0;i<resultList.length();i++)
			{
				JSONObject temp=(JSONObject)resultList.get(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("locationX", temp.getString("locationX"));
				map.put("locationY", temp.getString("locationY"));
				if(Integer.parseInt(temp.getString("sex"))==0)
					map.put("name", temp.getString("fullName")+"　女士　"+temp.getString("phoneNumber"));
				else if(Integer.parseInt(temp.getString("sex"))==1)
					map.put("name", temp.getString("fullName")+"　男士　"+temp.getString("phoneNumber"));
				else
					map.put("name", temp.getString("fullName"));
				
				map.put("address", temp.getString("address")+" "+temp.getString("houseNumber"));
				this.mHistoryMap.add(map);
			}
			if(resultList.length()!=0)
			{
				out=true;
			}
		}
		catch(Exception e)
		{
			
		}
		return out;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		// Deletes every stored pick for this user, then empties the suggestion list and removes
		// its header and footer so the history view is gone.
		case R.id.btn_clear_all:
			AddressSqliteCRUD sqliteCRUD=new AddressSqliteCRUD(getApplicationContext());
			sqliteCRUD.delete(userClass.getUserId());
			
			sugAdapter.clear();
			if(mListView_sug.getHeaderViewsCount()>0)
			mListView_sug.removeHeaderView(head);
			if(mListView_sug.getFooterViewsCount()>0)
				mListView_sug.removeFooterView(footerView);
			addressClass=new ArrayList<HashMap<String,Object>>();
			sugAdapter.setMap(addressClass);
			sugAdapter.notifyDataSetChanged();
			
			keyWorldsView.requestFocus();
			break;
		// Emptying the text fires onTextChanged with length 0, which handles the list views.
		case R.id.btn_clear:
			keyWorldsView.setText("");
			btn_clear.setVisibility(View.GONE);
			break;
		// Returns the reverse-geocoded place; the doubles become strings, for example 121.47
		// becomes "121.47".
		case R.id.now_area_view:
			Intent intent = new Intent();
			intent.putExtra("name",now_name_str); // 标注点名字
			intent.putExtra("address", now_address_str); // 标注点地址
			intent.putExtra("locationX", Lng + "");  // 经度
			intent.putExtra("locationY", Lat + "");  // 纬度
			insertAddress(userClass.getUserId(),now_name_str, now_address_str, 
					Lng + "", Lat + "");
			setResult(RESULT_OK, intent);
			finish();
			break;
		default:
			break;
		}
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// The popup is created once, on the first window focus. Showing it as a drop-down needs
		// its anchor attached to a window, which holds by then.
		if(hasFocus)
		{
			if(dialog==null){dialog= new loadingDiaLogPopupwindow(Ecare_HG_Activity_PoiSearch.this);dialog.showAsDropDown(findViewById(R.id.title_view));}
		}
	}
	/**
	 * Calls replace with the name, then inserts a new row with the user id, name, area and
	 * coordinates. Callers pass longitude before latitude.
	 */
	private void insertAddress(String userId,String addressName,String addressArea,String lng,String lat)
	{
		AddressSqliteCRUD sqliteCRUD=new AddressSqliteCRUD(getApplicationContext());
		sqliteCRUD.replace(addressName);
		AddressClass ar=new AddressClass();
		ar.setUserId(userId);
		ar.setAddressName(addressName);
		ar.setAddressArea(addressArea);
		ar.setLat(lat);
		ar.setLng(lng);
		sqliteCRUD.insert(ar);
	}
	
	
	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Stops location updates and releases both search objects; the popup is dismissed only if
		// it was ever created.
		mLocClient.stop();
		mPoiSearch.destroy();
		mSuggestionSearch.destroy();
		if(dialog!=null){dialog.dismiss();}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Searches with the box's current text in Shanghai at page load_Index; results arrive in
	 * onGetPoiResult.
	 */
	public void searchButtonProcess(View v) {
		EditText editSearchKey = (EditText) findViewById(R.id.searchkey);
		mPoiSearch.searchInCity((new PoiCitySearchOption())
				.city("上海".toString())
				.keyword(editSearchKey.getText().toString()).pageNum(load_Index));
		
	}
	
	
	/**
	 * Handles four cases: null or not found shows a toast; success fills the suggestion list; an
	 * ambiguous keyword shows a toast; any other error code is ignored.
	 */
	@Override
	public void onGetPoiResult(PoiResult result) {
		try
		{
			if (result == null
	                || result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
	            Toast.makeText(Ecare_HG_Activity_PoiSearch.this, "未找到结果", Toast.LENGTH_LONG)
	                   .show();
	            return;
	        }
			if (result.error == SearchResult.ERRORNO.NO_ERROR) {
				// The suggestion list now holds search results, so its clicks read mKeyMap.
				OLoading=false;
				this.mKeyMap=new ArrayList<HashMap<String, Object>>();
				for(PoiInfo poiInfo : result.getAllPoi())
				{
					
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("name", poiInfo.name);
					map.put("address", poiInfo.address);
					map.put("locationX", poiInfo.location.longitude+"");
					map.put("locationY", poiInfo.location.latitude+"");
					this.mKeyMap.add(map);
				}
				mListView_sug.setAdapter(sugAdapter);
				// Removing the history header here keeps the click offset at zero for result rows.
				if(mListView_sug.getHeaderViewsCount()>0)
				mListView_sug.removeHeaderView(head);
				if(mListView_sug.getFooterViewsCount()>0)
					mListView_sug.removeFooterView(footerView);
				mListView_sug.setVisibility(View.VISIBLE);
				sugAdapter.setMap(this.mKeyMap);
				sugAdapter.notifyDataSetChanged();
				return;
			} 
			if (result.error == SearchResult.ERRORNO.AMBIGUOUS_KEYWORD) {

				// 当输入关键字在本市没有找到，
				Toast.makeText(this,"没有在上海市找到结果", Toast.LENGTH_LONG)
						.show();
				return;
			}
		}
		catch(Exception e)
		{}
	}

	@Override
	public void onGetPoiDetailResult(PoiDetailResult result) {
		// Shows the detail name and address in a toast, or a not-found toast on any error.
		if (result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(this, "抱歉，未找到结果", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(
					this,result.getName() + ": " + result.getAddress(),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onGetSuggestionResult(SuggestionResult res) {
		// Returns in both branches without using the suggestions.
		if (res != null && res.getAllSuggestions() != null) 
		{
            return;
        } 
		else
		{
			return;
		}
		
	}
	
	/**
	 * Count and rows come from mMap, not from ArrayAdapter's own items, so clear() does not empty
	 * it. setMap only swaps the list reference; callers must then call notifyDataSetChanged.
	 */
	public class searchAdapter extends ArrayAdapter<String> {
		ArrayList<HashMap<String, Object>> mMap=new ArrayList<HashMap<String, Object>>();
		int mTextViewResourceID = 0;

		public searchAdapter(Context context, int textViewResourceId,ArrayList<HashMap<String, Object>> map) {
			super(context, textViewResourceId);
			this.mTextViewResourceID = textViewResourceId;
			mContext = context;
			this.mMap=map;
		}

		@Override
		public int getCount() {
			return mMap.size();
		}

		private Context mContext;

		public void setMap(ArrayList<HashMap<String, Object>> map)
		{
			this.mMap=map;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public long getItemId(int position) {
			
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try
			{
			
				// A row view is inflated only when none is recycled, with a minimum height of 120
				// px.
				if (null == convertView) {
					 LayoutInflater mInflater = LayoutInflater.from(mContext);
					 convertView = mInflater.inflate(this.mTextViewResourceID, null);
					 convertView.setMinimumHeight(120);
					
				}
				
				TextView tv_name = (TextView) convertView.findViewById(R.id.tv_address);
				 TextView tv_area = (TextView) convertView.findViewById(R.id.tv_area);
				
				tv_name.setText(mMap.get(position).get("name").toString());
				
				 tv_area.setText(mMap.get(position).get("address").toString());
				
				 // Drawing any row hides the no-data view.
				 no_data_view.setVisibility(View.GONE);
			}
			catch(Exception e)
			{
				
			}
			return convertView;
		}
	}
	/**
	 * Same pattern as searchAdapter but shows only the name, with a minimum height of 90 px; it
	 * backs the nearby-places list.
	 */
	public class MyListAdapter extends ArrayAdapter<String> {

		int mTextViewResourceID = 0;
		ArrayList<HashMap<String, Object>> mMap=new ArrayList<HashMap<String, Object>>();
		public MyListAdapter(Context context, int textViewResourceId,ArrayList<HashMap<String, Object>> map) {
			super(context, textViewResourceId);
			this.mTextViewResourceID = textViewResourceId;
			mContext = context;
			this.mMap=map;
		}

		@Override
		public int getCount() {
			return mMap.size();
		}

		private Context mContext;
		
		public void setMap(ArrayList<HashMap<String, Object>> map)
		{
			this.mMap=map;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public long getItemId(int position) {
			
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try
			{
			
				if (null == convertView) {
					 LayoutInflater mInflater = LayoutInflater.from(mContext);
					 convertView = mInflater.inflate(this.mTextViewResourceID, null);
					 convertView.setMinimumHeight(90);
					
				}
				
				TextView tv_name = (TextView) convertView.findViewById(R.id.tv_address);
				
				tv_name.setText(mMap.get(position).get("name").toString());
				
				 no_data_view.setVisibility(View.GONE);
			}
			catch(Exception e)
			{
				
			}
			return convertView;
		}
	}
	/**
	 * Shows name and address from mMap with a minimum height of 120 px, in the same way as
	 * searchAdapter.
	 */
	public class serveAddressAdapter extends ArrayAdapter<String> {
		ArrayList<HashMap<String, Object>> mMap=new ArrayList<HashMap<String, Object>>();
		int mTextViewResourceID = 0;

		public serveAddressAdapter(Context context, int textViewResourceId,ArrayList<HashMap<String, Object>> map) {
			super(context, textViewResourceId);
			this.mTextViewResourceID = textViewResourceId;
			mContext = context;
			this.mMap=map;
		}

		@Override
		public int getCount() {
			return mMap.size();
		}

		private Context mContext;
		
		public void setMap(ArrayList<HashMap<String, Object>> map)
		{
			this.mMap=map;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public long getItemId(int position) {
			
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try
			{
			
				if (null == convertView) {
					 LayoutInflater mInflater = LayoutInflater.from(mContext);
					 convertView = mInflater.inflate(this.mTextViewResourceID, null);
					 convertView.setMinimumHeight(120);
					 
					
				}
				
				TextView tv_name = (TextView) convertView.findViewById(R.id.tv_address);
				
				 TextView tv_area = (TextView) convertView.findViewById(R.id.tv_area);
				
				tv_name.setText(mMap.get(position).get("name").toString());
				
				 tv_area.setText(mMap.get(position).get("address").toString());
				
				 no_data_view.setVisibility(View.GONE);
			}
			catch(Exception e)
			{
				
			}
			return convertView;
		}
	}
	
	/**
	 * Only the first non-null fix is processed; later periodic fixes are ignored once isFirstLoc
	 * is false.
	 */
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;
			if (isFirstLoc) {
				isFirstLoc = false;
				Lat=location.getLatitude();
				Lng=location.getLongitude();
				geolat=new LatLng(Lat,Lng);
				// A latitude of Double.MIN_VALUE is treated as a failed fix, so no reverse geocode
				// runs.
				if(Lat==Double.MIN_VALUE)
				{
					Toast.makeText(getApplicationContext(), "定位失败", Toast.LENGTH_SHORT).show();
				}
				else
				{
					ReverseGeoCodeOption option=new ReverseGeoCodeOption();
					option.location(geolat);
					GeoCoder coder=GeoCoder.newInstance();
					coder.reverseGeoCode(option);
					// The result is delivered to this listener asynchronously, after the request
					// above.
					coder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener()
					{
						
						@Override
						public void onGetGeoCodeResult(GeoCodeResult arg0) {
							
						}
						@Override
						public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
							try
							{
								mListMap=new ArrayList<HashMap<String, Object>>();
								now_name_str=result.getAddress();
								// The detail line joins city, district and street with no
								// separators.
								now_address_str=result.getAddressDetail().city+result.getAddressDetail().district+result.getAddressDetail().street;
								now_name.setText(now_name_str);
								now_address.setText(now_address_str);
								for(PoiInfo poiInfo : result.getPoiList())
								{
									HashMap<String, Object> map = new HashMap<String, Object>();
									map.put("name", poiInfo.name);
									map.put("address", poiInfo.address);
									map.put("locationX", poiInfo.location.longitude+"");
									map.put("locationY", poiInfo.location.latitude+"");
									mListMap.add(map);
								}
								
								// The lists become visible only after the popup is dismissed; an
								// exception before this point leaves them hidden.
								dialog.dismiss();
								 now_area_view.setVisibility(View.VISIBLE);
								mListView.setVisibility(View.VISIBLE);
								myAdapter.setMap(mListMap);
								myAdapter.notifyDataSetChanged();
							}
							catch(Exception e)
							{
								
							}
							// The archive fetch starts after the first reverse-geocode result,
							// whether or not that result parsed.
							new Thread(new SmbitThread()).start();
						}
					});
						
				}
			}
		}
		
	}

	/**
	 * Created on the main thread during field initialization, so handleMessage runs on the UI
	 * thread and may touch views. A what of -1 shows a network error; 0 shows the history list
	 * when ErrorCode is 0 and the server's message otherwise.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				
				switch (msg.what) {
				case -1:
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.ehutong_http_error),
							Toast.LENGTH_SHORT ).show();
					break;
				case 0:
					if (jsonExchange.ErrorCode == 0) 
					{
						// The history list is shown only when loadData found at least one archive.
						if(loadData(jsonExchange.Message))
						{
							 mListViewHistory.setVisibility(View.VISIBLE);
							historyAdapter.setMap(mHistoryMap);
							historyAdapter.notifyDataSetChanged();
						}
			            
			        }
					else {
						Toast.makeText(getApplicationContext(), jsonExchange.ErrorMessage,
								Toast.LENGTH_SHORT).show();
					}
					break;
				}
			}catch(Exception e)
			{}
			super.handleMessage(msg);
		}
	};
	/**
	 * Runnable类
	 * 
	 */
	public class SmbitThread implements Runnable 
	{
		public SmbitThread() {
			super();
		}
		
		/**
		 * Runnable接口的实体方法,用于从服务端获取用户档案列表
		 */
		@Override
		public void run() {
			Message msg = new Message();
			try {
				jsonExchange = JsonObjectFactory.GET(Ecare_HG_Activity_PoiSearch.this.getResources()
						.getString(R.string.ehutong_url)+"service/userArchives/list/"+userClass.getUserId());
				
				if (jsonExchange.State) {
					msg.what = 0;
				} else if (!jsonExchange.State) {
					msg.what = -1;
				}
			}
			catch (Exception e) 
			{
				msg.what = -1;
			}
			handler.sendMessage(msg);
		}
	}
	
}
