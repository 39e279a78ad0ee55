/*
 * Lets the user pick a district from a list supplied by the server and hands the choice back to
 * the calling activity. The first window focus starts a background SmbitThread, which fetches the
 * areas, fills mListMap with a leading Noo entry followed by each server area, and posts message 0
 * or 1 to mHandler. The handler dismisses the popups and then either attaches MyListAdapter, which
 * draws from mListMap, or shows the timeout popup, whose retry listener runs the thread again.
 * Tapping a row returns that row's areaName and areaCode with result code 4.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import factory.JSONExchange;
import factory.JsonObjectFactory;

import hg.eht.com.ecarehg.ParentsActivity.E_caer_Hg_ListActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.NoDataPopupwindow;
import ui.loadingDiaLogPopupwindow;
import ui.loadingTimeoutPopupwindow;

public class E_caer_Hg_DistrictActivity extends E_caer_Hg_ListActivity {
	
	private JSONExchange jsonExchange;
	private int mPosition;          //当前绘制的位置
	
	private MyListAdapter adapter;

	private TextView quxiao;
	private ArrayList<HashMap<String, Object>> mListMap ;

	// 超时或无数据时点击重新加载
	private View.OnClickListener updateListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the timeout and no-data popups use this listener, and they are created together
			// with mDialog, so mDialog is already set when this runs.
			if(JsonObjectFactory.isHttpConnected(E_caer_Hg_DistrictActivity.this,findViewById(R.id.title_list))){
				mDialog.showAsDropDown(findViewById(R.id.title_list));
				new Thread(new SmbitThread()).start();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_e_caer__hg__district);
		// The adapter is created here but attached only in the handler after loading, because its
		// getCount reads mListMap, which stays null until the worker thread runs.
		adapter=new MyListAdapter(this,R.layout.district);
		init();
	}
	
	public void init(){
		quxiao =(TextView)findViewById(R.id.quxiao);
		quxiao.setOnClickListener(new View.OnClickListener() {         //取消选择区域按钮
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});     
		
        this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				Intent intent = new Intent();
				// Row positions match mListMap indices, so position 0 is the added Noo entry.
				intent.putExtra("areaName",mListMap.get(position).get("areaName").toString());
				intent.putExtra("areaCode", mListMap.get(position).get("areaCode").toString());
				// The caller receives result code 4 with the area extras. Leaving through quxiao
				// or the back key finishes without a result, so the caller gets RESULT_CANCELED.
				setResult(4, intent);
				finish();
				
			}
        	
		});
		
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// All three popups are dismissed first, so a retry starts clean whichever popup
				// was showing.
				mDialog.dismiss();
				mTimeout.dismiss();
				mData.dismiss();
				switch(msg.what){
				case 0:
					// If ErrorCode is not 0, nothing is shown and no adapter is attached.
					if (jsonExchange.ErrorCode==0) {		
						try {
							setListAdapter(adapter);
						} catch (Exception e){
			
						}
					}
					break;
				case 1:
					mTimeout.showAsDropDown(findViewById(R.id.title_list));
					break;
				default:
					break;
				}
			}
		};
	}
	


	@Override
	public void onWindowFocusChanged(boolean hasFocus){
	  // The null check makes this setup run only once. With no connection, mDialog stays null, so
	  // the check repeats each time the window gains focus again.
	  if (hasFocus && mDialog == null) {		  
		if(JsonObjectFactory.isHttpConnected(this,findViewById(R.id.title_list))){	  
		mDialog = new loadingDiaLogPopupwindow(this); 
		mTimeout = new loadingTimeoutPopupwindow(this,updateListener); 
		mData = new NoDataPopupwindow(this,updateListener); 	
		mDialog.showAsDropDown(findViewById(R.id.title_list));
		new Thread(new SmbitThread()).start();
	  }
	  }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	// The back key finishes without setting a result and returns false, which skips the default
	// key handling.
	if(keyCode==KeyEvent.KEYCODE_BACK){
		finish();
		return false;
	}
	return super.onKeyDown(keyCode, event);
	}
	
    // 异步线程解析数据 
	public class SmbitThread implements Runnable{ 
		public void run(){	
			   Message msg = new Message();	
		       try {
		    	   // Every load replaces the list the adapter reads from. If an exception occurs,
		    	   // the list keeps whatever entries were added before it.
		    	   mListMap = new ArrayList<HashMap<String, Object>>();
					jsonExchange = JsonObjectFactory.GET(getResources()
							.getString(R.string.ehutong_url)+"service/basic/getAreaList/310100"); 
					// 判断是否请求正常 
					if (jsonExchange.State) { 	 
						JSONObject resultObj = new JSONObject(jsonExchange.Message); 
						JSONArray resultList = new JSONArray(resultObj.get("result").toString()); 
						
						int length=resultList.length();

						// The Noo entry goes in before the server areas, so an empty result array
						// still yields one row.
						HashMap<String, Object> map1 = new HashMap<String, Object>();
						map1.put("areaCode", "Noo");
						map1.put("areaName","不限");
						mListMap.add(map1);	
						for (int i = 0; i < length; i++) {
							JSONObject temp=(JSONObject) resultList.get(i);
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("areaCode", temp.getString("areaCode"));
							map.put("areaName", temp.getString("areaName"));
							mListMap.add(map);						
						}					
						msg.what = 0; 
					} else if (jsonExchange.State==false) { 	      				
						msg.what = 1;		
					}			
			} catch (Exception e) {
				// Any network or parsing exception also ends in message 1, for example a result
				// that is not a JSON array or an element missing areaCode or areaName.
				msg.what = 1;
			}
		    mHandler.sendMessage(msg);
		}	
	}
	
	/*********************************************Adapter适配器************************************************/	
    public class MyListAdapter extends ArrayAdapter<Object> {    		
		int mTextViewResourceID = 0;
		  private Context mContext;
		  
	      public MyListAdapter(Context context, int textViewResourceId) {
	           super(context,textViewResourceId);	                             
	           mTextViewResourceID = textViewResourceId;
	           mContext = context;
	    	   }
	      
	      @Override
		  public int getCount(){
			  return mListMap.size();
		  }
	      
	      @Override
	      public boolean areAllItemsEnabled(){
	    	  return false;
	      }
	      
	      @Override
	      public Object getItem(int position){
	    	  return mListMap.get(position);
	      }
	      
	      @Override
	      public long getItemId(int position){
		      return position;
	      }
	      
	      @Override
	      public View getView(int position, View convertView,ViewGroup parent){
	    	  try{
	    		mPosition = position;		
	      		// A recycled row is reused as it is, and only its text is replaced below.
	      		if(convertView == null ) {
	                convertView = LayoutInflater.from(mContext).inflate(mTextViewResourceID, null);
	      		}
		        convertView. setMinimumHeight(40);
		        TextView quyu_text = (TextView)convertView.findViewById(R.id.quyu_text);
		        quyu_text.setText(mListMap.get(mPosition).get("areaName").toString());
	    	  }catch(Exception e){
		   		  
		      }
	    	  return convertView;

	      }

    }


}
