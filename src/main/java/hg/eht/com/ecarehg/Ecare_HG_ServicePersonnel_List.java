/*
 * Shows a paged, filterable list of service staff for the user's current order and lets the user
 * pick one, cancel the order or open its description. Network calls run on background threads:
 * SmbitThread fetches list pages, DetailThread fetches a coupon count for a chosen row, and
 * cancelordersThread cancels the order. Each thread posts its JSONExchange to mHandler with a what
 * code of 0, 2 or 3, or 1 for failure. On the main thread, mHandler dismisses the loading dialog
 * and, for list pages, calls loadData to fill mListMap and mListObj, which MyListAdapter renders.
 * The shared fields pageCount, isloadFooter and isLoading coordinate pull-to-refresh, the
 * 20-second timer, the footer button and loading at the bottom of a scroll.
 */
package hg.eht.com.ecarehg;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.AsyncImageLoader;
import factory.FileUtil;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.SystemDateUtils;
import factory.UserClass;
import factory.serveSqliteCRUD;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.CircleImageView;
import ui.ExpandTabView.ExpandTabView;
import ui.ExpandTabView.ViewLeft;
import ui.ExpandTabView.ViewMiddle;
import ui.ExpandTabView.ViewMiddles;
import ui.ExpandTabView.ViewRight;
import ui.MainDiaLogPopupwindow;
import ui.RefreshableView;
import ui.TitlePopupwindow.ActionItem;
import ui.TitlePopupwindow.TitlePopup;
import ui.loadingTimePopupwindow;

public class Ecare_HG_ServicePersonnel_List extends ListActivity implements View.OnClickListener,AbsListView.OnScrollListener,TitlePopup.OnItemOnClickListener{
	MyListAdapter adapter;
	View popupWindow_view;
	TitlePopup titlePopup;
	RelativeLayout btn_back;
	RefreshableView refreshableView;
	
	private ViewLeft viewLeft;
	private ViewMiddle viewMiddle;
	private ViewMiddles viewMiddles;
	private ViewRight viewRight;
	private ArrayList<View> mViewArray = new ArrayList<View>();
	private ExpandTabView expandTabView;
	
	TextView title_text;
	

	/**
	 * Request body reused by every list request. The tab listeners add and remove filter keys
	 * here, and SmbitThread overwrites userId, pageNo and pageSize on each run, so filters carry
	 * over across pages and refreshes.
	 */
	JSONObject  jsonObject = new JSONObject();

	/**
	 * The "result" object of the latest list reply, passed as a string to the confirm-orders
	 * screen.
	 */
	JSONObject  Obj = new JSONObject();
	ArrayList arr = new ArrayList();
	loadingTimePopupwindow lTPopupwindow = null;

	
	/*
	 * 数据交互模块声明
	 * */
	JSONExchange jsonExchange;
	SmbitThread smbitThread;
	
	/*
	 * 列表控件模块声明
	 * */
	 ArrayList <HashMap <String ,Object >>list=new ArrayList <HashMap <String ,Object >> ();
	 UserClass userClass;
     ListView  listView;
     private   int visibleLastIndex   = 0 ;      //最后的可视项索引
     /**
      * Next page number to request. UpdatePage resets it to 1, and mHandler increments it after a
      * page that may be followed by more.
      */
     private   int pageCount=1;
     /**
      * Rows asked for per request. A reply with fewer rows than this marks the last page.
      */
     private   int pageSize=5;
     /**
      * Whether more pages may exist. loadData clears it on a short or empty page, and UpdatePage
      * sets it again.
      */
     private   boolean isloadFooter = true;
     private   boolean isLoading = false;   //有一页正在取时，滚到底部、加载更多和定时刷新都不再另取
     /**
      * True until the first list reply is handled. While it is true, a successful reply shows the
      * loading-time popup.
      */
     private   boolean isFirstloading = true;
     private 	Button loadMoreButton;
     private   View loadMoreView;
     private    int visibleItemCount;       // 当前窗口可见项总数 
     private  int mPosition;
     private   Handler handler = new Handler();
	
	private RelativeLayout title_view;
     MainDiaLogPopupwindow mDialog;
     
     Handler timeHandler = new Handler();
     /**
      * Filled by loadData from the latest list reply. orderId is used by cancelordersThread, and
      * meetAmount is taken from the clicked row.
      */
     String totalCount,orderId,meetAmount;
     String jsonContent,cityCode;
     String itemName,itemId;

     

	
	 @Override
	protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_ecare_hg_service_personnel_list);
			
			refreshableView = (RefreshableView) findViewById(R.id.refreshable_view);
			// Pull-to-refresh reloads from page 1 with the current filters. Any exception is
			// swallowed.
			refreshableView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
			@Override
			public void onRefresh() {
				try {
					UpdatePage();
				} catch (Exception e) {
				}
			}
		}, 0);
			
		 adapter=new  MyListAdapter(getApplicationContext(), R.layout.activity_ecare_hg_service_personnel_item);
		 
		 loadMoreView = getLayoutInflater().inflate(R.layout.refresh_footer, null); 
		 
		 title_view = (RelativeLayout)findViewById(R.id.title_view);
	     loadMoreButton = (Button) loadMoreView.findViewById(R.id.loadMoreButton);
	     setListener();
		 listView =  getListView();
	     // The footer is added before setListAdapter, which older Android versions require for
	     // footer views.
	     listView.addFooterView(loadMoreView);  //设置列表底部视图
	     listView.setOnScrollListener(this);  //添加滚动监听
         setListAdapter(adapter);   
         listView.setDivider(new ColorDrawable(getResources().getColor(R.color.background_gary)));
         listView.setDividerHeight(20);
         // Must run before any request thread starts, because it loads userClass, whose id and
         // account those threads read.
         init();//初始化界面控件
         
         // Runs only when a connection is available. Records the clicked row's singleQuote and raw
         // JSON, then DetailThread's what-2 reply opens the confirm screen with them.
         listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
			       if(JsonObjectFactory.isHttpConnected(Ecare_HG_ServicePersonnel_List.this,title_view))
	               {
	            	   mDialog.showAsDropDown(findViewById(R.id.title_view));
	            	   mPosition=position;
	            	   meetAmount = mListMap.get(position).get("singleQuote").toString();
	            	   jsonContent = mListObj.get(position).toString();
		               new Thread(new DetailThread()).start();
	               }
				}
	    	 
	     });
	}
	 /**
	  * Builds four filter tabs in the order quote, sex, distance and more filters. The index of
	  * each view in mViewArray must match its label in mTextArray and its setTitle index.
	  */
	 private void  initListener(){
		expandTabView = (ExpandTabView) findViewById(R.id.expandtab_view);
		viewMiddle = new ViewMiddle(this);
		viewMiddles = new ViewMiddles(this);
		viewLeft = new ViewLeft(this);
		viewRight = new ViewRight(this);
		mViewArray.add(viewLeft);
		mViewArray.add(viewMiddle);
		mViewArray.add(viewMiddles);
		mViewArray.add(viewRight);
		ArrayList<String> mTextArray = new ArrayList<String>();
		mTextArray.add("报价");
		mTextArray.add("性别");
		mTextArray.add("距离");
		mTextArray.add("更多筛选");

		expandTabView.setValue(mTextArray, mViewArray);
		expandTabView.setTitle(viewLeft.getShowText(), 0);
		expandTabView.setTitle(viewMiddle.getShowText(), 1);
		expandTabView.setTitle(viewMiddles.getShowText(), 2);
		expandTabView.setTitle(viewRight.getShowText(), 3);

		// Choosing "不限" leaves no sex key in jsonObject, so later requests carry no sex filter.
		// Any other choice stores the selected value.
		viewMiddle.setOnSelectListener(new ViewMiddle.OnSelectListener() {

			@Override
			public void getValue(String value, String showText) {
				try{
				if(showText.equals("不限")){
					jsonObject.put("sex", "");
					jsonObject.remove("sex");
				}else{
					jsonObject.put("sex", value);
				}
				}catch(Exception e){}
				onRefresh(viewMiddle, showText);
			}
		});
		
		// Same pattern as the sex tab, for the distance key.
		viewMiddles.setOnSelectListener(new ViewMiddles.OnSelectListener() {

				@Override
				public void getValue(String value, String showText) {
					try{
					   if(showText.equals("不限")){
							jsonObject.put("distance", "");
							jsonObject.remove("distance");
						}else{
							jsonObject.put("distance", value);
						}
					}catch(Exception e){}
					onRefresh(viewMiddles, showText);
				}
			});
		// "默认" removes sortQuote from the request, and any other choice stores the selected sort
		// value.
		viewLeft.setOnSelectListener(new ViewLeft.OnSelectListener() {

					@Override
					public void getValue(String value, String showText) {
						try{
						if(showText.equals("默认")){
							jsonObject.put("sortQuote", "");
							jsonObject.remove("sortQuote");
						}else
							jsonObject.put("sortQuote", value);
						}catch(Exception e){}
						onRefresh(viewMiddle, showText);
					}
		});

		// "默认" removes sortMore, and any other choice stores the selected value.
		viewRight.setOnSelectListener(new ViewRight.OnSelectListener() {
					@Override
					public void getValue(String value, String showText) {
						try{
						if(showText.equals("默认")){
							jsonObject.put("sortMore", "");
							jsonObject.remove("sortMore");
						}else
							jsonObject.put("sortMore", value);
						}catch(Exception e){}
						onRefresh(viewRight, showText);
					}
		});
	}
	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
				try{
					   // The null check makes this run only on the first focus gain. It creates
					   // the loading dialog that later code calls, and starts the timer, whose
					   // first run does the initial list load.
					   if (hasFocus && mDialog == null ) {
					    	mDialog = new MainDiaLogPopupwindow(Ecare_HG_ServicePersonnel_List.this);
					    	mDialog.showAsDropDown(findViewById(R.id.title_view));
					    	timeHandler.postDelayed(timeRunnable, 10);
				        }		
				}catch(Exception e){
			   e.printStackTrace();	
		   }

	}



    /**
     * Closes the open tab dropdown and reloads page 1, so the new filter value in jsonObject takes
     * effect.
     */
    private void onRefresh(View view, String showText) {
		try{
			   expandTabView.onPressBack();
			   mDialog.showAsDropDown(findViewById(R.id.title_view));
			   UpdatePage();
		}catch(Exception e){}
		
	}
	private int getPositon(View tView) {
		for (int i = 0; i < mViewArray.size(); i++) {
			if (mViewArray.get(i) == tView) {
				return i;
			}
		}
		return -1;
	}
	/**
	 * isLoading is set before the thread starts, so the timer, footer and scroll paths do not
	 * start a second fetch. pageCount 1 makes loadData replace the lists instead of appending to
	 * them.
	 */
	private void UpdatePage(){
		isloadFooter = true;
		pageCount=1;
		isLoading = true;
	    new Thread(new  SmbitThread()).start();
	}
	private void initData() {
		initListener();
	}
	
	 private void  init(){
		this.initData();
		// Title-bar menu, opened by btn_right_bar. Its items are handled by onItemClick at the end
		// of the class.
		titlePopup = new TitlePopup(this, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		initDataPopup();
		titlePopup.setItemOnClickListener(this);
		findViewById(R.id.btn_right_bar).setOnClickListener(this);
		serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(getApplicationContext());
		userClass = sqliteCRUD.query();
		title_text = (TextView) findViewById(R.id.title_text);
		btn_back = (RelativeLayout) findViewById(R.id.back_button);
		btn_back.setOnClickListener(this);
    	// One instance is shared by the footer and scroll paths. It reads pageCount when it runs,
    	// so each start fetches whatever page is next.
    	smbitThread=new SmbitThread();
	}
	 private void	initDataPopup(){
			titlePopup.addAction(new ActionItem(this, "取消服务",  R.drawable.cl_icon));
			titlePopup.addAction(new ActionItem(this, "服务说明", R.drawable.wh_icon));
	 }
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.back_button:
				Intent menuIntent = new Intent(this,Ecare_HG_Personalinformation_Order_Menu.class);
				// NEW_TASK with CLEAR_TASK clears the existing task before the menu screen starts,
				// so this list is not left on the back stack.
				menuIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(menuIntent);
				break;
			case R.id.btn_right_bar:
				titlePopup.show(v);
			   
			    break;
		}
		
	}
	
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	boolean ret = false;
    	// The back key goes to the order menu the same way as the back button. Other keys get the
    	// default handling.
    	if(keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		Intent menuIntent = new Intent(Ecare_HG_ServicePersonnel_List.this,Ecare_HG_Personalinformation_Order_Menu.class);
			menuIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(menuIntent);
			ret = false;
    	}else{
    		ret = super.onKeyDown(keyCode, event);
    	}		

    return ret;
    }
	@Override
	protected void onDestroy() {
		// Stops the periodic reload so it does not keep running after the activity is destroyed.
		timeHandler.removeCallbacks(timeRunnable);
		super.onDestroy();
	}
	
	Handler mHandler=new Handler()
	{
		public void handleMessage(Message msg)
	       {
			    // Cleared for every reply, failures included, so the timer or footer can start the
			    // next fetch.
			    isLoading = false;
			    // 每个线程的回复随消息带来，别的线程改不到它
			    jsonExchange = (JSONExchange) msg.obj;
			    mDialog.dismiss();
			    refreshableView.finishRefreshing();
	      		switch(msg.what)
	      		{
	      		    case 0:
	      		    	if(jsonExchange.ErrorCode==0)
	      		    	{
	      		    		if(lTPopupwindow==null){
	      		    			lTPopupwindow = new loadingTimePopupwindow(Ecare_HG_ServicePersonnel_List.this);
	      		    		}
	      		    		if(!lTPopupwindow.isShowing() && isFirstloading){
	      		    			lTPopupwindow.showAsDropDown(title_view);
	      		    		}
	      		    		// loadData returned true only when the page had at least one row and
	      		    		// parsed without error.
	      		    		if(loadData()==true){
	      		    			if(isFirstloading){
	      		    				isFirstloading = false;
	      		    			}
	      		    			if(lTPopupwindow.isShowing()){
	      		    				lTPopupwindow.dismiss();
	      		    			}
		      		    		//刷新
	      		    			adapter.notifyDataSetChanged();
		      		    		// Moves the list back near where the user was. For example, with
		      		    		// visibleLastIndex 5 and visibleItemCount 3, the selection becomes
		      		    		// item 3.
		      		    		listView.setSelection(visibleLastIndex - visibleItemCount + 1); //设置选中项   
	      		    			if(!isloadFooter){
	      		    				loadMoreButton.setEnabled(false);
	      		    			}else{
	      		    				// Only advanced after a successful page that may have more. A
	      		    				// failed request therefore retries the same page.
	      		    				pageCount++;
		      		    			loadMoreButton.setEnabled(true);
	      		    			}
	      		    		}else{
	      		    			// Empty page or parse failure. On page 1, loadData has already
	      		    			// replaced the lists with empty ones, so the notify below clears
	      		    			// the list.
	      		    			if(isFirstloading){
	      		    				setListAdapter(adapter);
	      		    				isFirstloading = false;
	      		    			}
	      		    			adapter.notifyDataSetChanged();
	      		    		    isloadFooter = false;
		      		    		loadMoreButton.setEnabled(false);
	      		    		}
	      		    	}else
	      		    	{
                        	Toast.makeText(getApplicationContext(), jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();				
	      		    	}
	      		    	break;
	      		    // State was false or the thread threw. isLoading is already cleared, so the
	      		    // timer can retry.
	      		    case 1:
	            		Toast.makeText(getApplicationContext(), getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT).show();
	            		break;
	      		    case 2:
	      		    	// The coupon reply's Message is passed on as couponJson with the clicked
	      		    	// row and the result object. The timer stops so the list does not reload
	      		    	// behind the next screen. A nonzero ErrorCode shows nothing.
	      		    	if(jsonExchange.ErrorCode==0)
	      		    	{
	      		    		Intent in=new Intent(Ecare_HG_ServicePersonnel_List.this,Ecare_HG_ConfirmOrders_Detail.class);
						    in.putExtra("jsonContent", jsonContent);
						    in.putExtra("Obj", Obj.toString());
						    in.putExtra("couponJson", jsonExchange.Message);
						    startActivity(in);
	                        timeHandler.removeCallbacks(timeRunnable);
		      		    }
	      		    	break;
	      		    case 3:
	      		    	// On success, the user goes to the home page with the task cleared.
	      		    	// Otherwise the server's message is shown.
	      		    	if(jsonExchange.ErrorCode==0)
	      		    	{
	      		    		Toast.makeText(getApplicationContext(), "取消订单成功", Toast.LENGTH_SHORT).show();	
	      		    		Intent mainIntent=new Intent(Ecare_HG_ServicePersonnel_List.this,Ecare_HG_HomePage.class);
	      		    		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	                        startActivity(mainIntent);
		      		    }else
		      		    {
		      		    	Toast.makeText(getApplicationContext(), jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();		
		      		    }
	      		    	break;

	      		}
	      		super.handleMessage(msg);
	      	}
	 };
	
	
	/**
	 * A State of true gives code 0 even when the server reports an error. mHandler checks
	 * ErrorCode before using the reply.
	 */
	public class SmbitThread implements Runnable
	{
		      public void  run()
		      {
		    	  Message msg=new Message();
				  try 
				  {		    		   
					jsonObject.put("userId", userClass.getUserId());
					jsonObject.put("pageNo",pageCount);
					jsonObject.put("pageSize",pageSize);
                    JSONExchange jsonExchange=JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url)+ "service/order/queryOrderStaff1", jsonObject);
                    msg.obj=jsonExchange;
			    	if(jsonExchange.State==true)
			    	{
			    	  msg.what=0;
			    	 
			    	}else if(jsonExchange.State==false)
			    	{
			    	  msg.what=1;
			    	}

				  } catch (Exception e) {
		
					msg.what=1;
				  }
		          mHandler.sendMessage(msg);
		     }
	 }
	 
	/**
	 * Builds its own request object, so the list filters in the shared jsonObject are not touched.
	 * itemId and cityCode come from the latest list reply, and meetAmount comes from the clicked
	 * row.
	 */
	public class DetailThread implements Runnable
	{
		      public void  run()
		      {
		    	  Message msg=new Message();
				  try 
				  {		    		   
					  JSONObject jsonObject=new JSONObject();
					  jsonObject.put("phoneNumber", userClass.getUserAccount());
					  jsonObject.put("status", "0");
					  jsonObject.put("useRange", itemId);
					  jsonObject.put("useArea", cityCode);
					  jsonObject.put("meetAmount", meetAmount);
			    	  JSONExchange jsonExchange=JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url)+ "service/userCoupon/myCouponCount", jsonObject);
			    	  msg.obj=jsonExchange;
					  if(jsonExchange.State==true){
						  msg.what=2;
				      }else if(jsonExchange.State==false)
				      {
				    	  msg.what=1;
				      }

				  } catch (Exception e) {
					  msg.what=1;
				  }
		          mHandler.sendMessage(msg);
		     }
	  }
    
	 /**
	  * Cancels the order whose orderId came from the latest list reply. Code 3 on a State of true,
	  * otherwise 1.
	  */
	 public class cancelordersThread implements Runnable
		{
			      public void  run()
			      {
			    	  Message msg=new Message();
					  try 
					  {		    		   
						  JSONObject jsonObject=new JSONObject();
						  jsonObject.put("orderId", orderId);
				    	  JSONExchange jsonExchange=JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url)+ "service/order/userCancelService", jsonObject);
				    	  msg.obj=jsonExchange;
						  if(jsonExchange.State==true){
							  msg.what=3;
					      }else
					      {
					    	  msg.what=1;
					      }

					  } catch (Exception e) {
						  msg.what=1;
					  }
			          mHandler.sendMessage(msg);
			     }
	}
	 /**
	  * Overrides getCount to read the activity's mListMap field directly, so when loadData
	  * replaces that list, the next layout sees the new one. getItem returns only the position.
	  */
	 public class MyListAdapter extends ArrayAdapter<Object>
	 {
		CircleImageView user_head;//头部图像
		int    		    mTextViewResourceID = 0;
		private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
		private Context mContext;
		public  MyListAdapter(Context context, int textViewResourceId) 
		{
			super(context, textViewResourceId);
			mTextViewResourceID = textViewResourceId;
			mContext = context;
		}

		@Override
		public int getCount() 
		{
			return mListMap.size();
		}

		@Override
		public boolean areAllItemsEnabled() 
		{
			return false;
		}

		@Override
		public Object getItem(int position) 
		{
			return position;
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// Reuses convertView when one is given. Every key read below is put by loadData for
			// each row, with defaults for nulls. An exception leaves the row partly filled and
			// still returns it.
			try
			{
				mPosition = position;
				if(convertView == null) 
				convertView = LayoutInflater.from(mContext).inflate(mTextViewResourceID, null);
				
				user_head = (CircleImageView) convertView.findViewById(R.id.user_head);
				TextView sex_label = (TextView) convertView.findViewById(R.id.sex_label);
				TextView user_name_text = (TextView) convertView.findViewById(R.id.user_name_text);
				TextView jobtitle_type = (TextView) convertView.findViewById(R.id.jobtitle);//职务类型
				TextView age_label = (TextView) convertView.findViewById(R.id.age_label);
				TextView money_value = (TextView) convertView.findViewById(R.id.object_worth);
				TextView distance_label = (TextView) convertView.findViewById(R.id.distance_label);
				RatingBar ratingBar = (RatingBar) convertView.findViewById(R.id.room_ratingbar);
				// satisfaction defaults to "0" in loadData, so the parse has a number when the
				// server sends none.
				ratingBar.setRating(Float.parseFloat(mListMap.get(position).get("satisfaction").toString()));
				sex_label.setText(mListMap.get(position).get("sex").toString());
				user_name_text.setText(mListMap.get(position).get("realName").toString());	
				// Missing birthdates are stored as "". When stringToDate gives null, the row shows
				// "--" instead of an age.
				Date birthDate =SystemDateUtils.stringToDate(mListMap.get(position).get("birthdate").toString());
				if(birthDate != null){
					int age = SystemDateUtils.getAgeByBirthday(birthDate);
					age_label.setText(age+"岁");
				}else{
					age_label.setText("--");//没有生日
				}
				money_value.setText(FileUtil.formatPrice(mListMap.get(position).get("singleQuote").toString()));
				// Job title codes 0 to 5 map to nurse grades. Any other code, or none (-1), shows 暂无.
				switch(Integer.parseInt(mListMap.get(position).get("jobtitle").toString())){//护士职务
					case 0:
						jobtitle_type.setText("实习护士");
						break;
					case 1:
						jobtitle_type.setText("护士");
						break;
					case 2:
						jobtitle_type.setText("护师");
						break;
					case 3:
						jobtitle_type.setText("主管护师");
						break;
					case 4:
						jobtitle_type.setText("副主任护师");
						break;
					case 5:
						jobtitle_type.setText("主任护师");
						break;
					default:
						jobtitle_type.setText("暂无");
						break;
				}
				distance_label.setText(mListMap.get(position).get("distance").toString());	
				// A missing distance is stored as "", which hides the location view for that row.
				if(mListMap.get(position).get("distance").toString().length()<1)
					convertView.findViewById(R.id.locatoin_view).setVisibility(View.GONE);
				Drawable cachedImage = null;
		        // The view is tagged with the image URL, so the async callback uses
		        // findViewWithTag to find the view still showing that URL and skips it if none is
		        // found.
		        if(mListMap.get(position).get("headImage").toString().length()>0) {
		        	user_head.setTag(mListMap.get(position).get("headImage").toString());
	                cachedImage = asyncImageLoader.loadDrawable(mListMap.get(position).get("headImage").toString(), new AsyncImageLoader.ImageCallback() {
		                public void imageLoaded(Drawable imageDrawable, String imageUrl) {
					                ImageView imageViewByTag = (ImageView) listView.findViewWithTag(imageUrl);
					                if (imageViewByTag != null) {
					                	imageViewByTag.setImageDrawable(imageDrawable);
					                }
				            }
			          });
				}
				// A drawable returned right away is used now. Otherwise the default avatar shows
				// until the callback sets the loaded image.
				if(cachedImage != null && mListMap.get(position).get("headImage").toString().length()>=1){
					user_head.setImageDrawable(cachedImage);		
				}else {
		           user_head.setImageResource(R.drawable.usertouxiang);	
		        }
			}catch(Exception e){}
			return convertView;
		}
	}

  //定时刷新列表
	Runnable timeRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Every 20000 ms this reloads page 1 unless a fetch is in progress, which also drops
			// any extra pages shown. It reschedules itself after UpdatePage, and the chain stops
			// only through removeCallbacks.
			try {
				if(!isLoading){
					UpdatePage();
				}
				timeHandler.postDelayed(this, 20000);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};
	
  //分页监听器
	private View.OnClickListener submitListener = new View.OnClickListener(){  
		@Override  
		public void onClick(View v) {  
			// The text shows while the posted runnable is queued and is cleared when it runs.
			// pageCount is not reset here, so the next page is appended.
			loadMoreButton.setText("加载中...");
			handler.postDelayed(new Runnable(){  
				public void run() {  //执行加载
					if(isloadFooter){
						loadMoreButton.setText("");      
						if(!isLoading){
							isLoading = true;
							new Thread(smbitThread).start();
						}
					}else{
						loadMoreButton.setText("");  
						loadMoreButton.setEnabled(false);
					}
				}           
		    }, 0);  
		}  
	};  
	private void setListener(){
		
	    loadMoreButton.setOnClickListener(submitListener);  
	}
	/**
	 * Display rows for the adapter. mListObj holds the raw JSON of each row at the same index.
	 * Both are replaced, not cleared, on page 1.
	 */
	ArrayList <HashMap <String ,Object >>mListMap=new ArrayList <HashMap <String ,Object >> ();
	ArrayList <JSONObject> mListObj=new ArrayList <JSONObject> ();
	/**
	 * Example: page 1 with 5 rows replaces the lists, keeps isloadFooter true and returns true,
	 * and mHandler then sets pageCount to 2. Page 2 with 3 rows appends to 8 rows and clears
	 * isloadFooter. A missing header key such as orderId throws before any row is added and
	 * returns false.
	 */
	private boolean loadData(){
		boolean loaded = true;
		if(pageCount == 1){
			mListMap = new ArrayList <HashMap<String ,Object >> ();
			mListObj=new ArrayList <JSONObject> ();
		}
        try {
			JSONObject Json = new JSONObject(jsonExchange.Message);
			Obj=new JSONObject(Json.get("result").toString());
			itemId = Obj.get("itemId").toString();
			itemName = Obj.get("itemName").toString();
			totalCount = Obj.get("totalCount").toString();
			orderId = Obj.get("orderId").toString();
			cityCode=Obj.get("cityCode").toString();
			JSONArray resultList = new JSONArray(Obj.get("staffList").toString());
			for(int i=0,len=resultList.length();i < len; i++){
				JSONObject temp = (JSONObject)resultList.get(i);	
				mListObj.add(temp);
				HashMap <String ,Object > map =new HashMap <String ,Object >();
				// getString throws when paramedicId or realName is missing. That abandons the rest
				// of the page, but rows already added stay.
				map.put("paramedicId", temp.getString("paramedicId"));//用户ID
				map.put("realName",temp.getString("realName"));//姓名
				// Sex codes 0 and 1 map to labels. Any other code, and null, map to "未知".
				if(!temp.isNull("sex")){	//性别
					switch(Integer.parseInt(temp.getString("sex")))
					{
			            case 0:
			            	map.put("sex","女");
			            	break;	
			            case 1:
			            	map.put("sex","男");
			            	break;
			            default:
			            	map.put("sex","未知");
			            	break;
		            }
				}else{
					map.put("sex","未知");
				}
				if(!temp.isNull("birthdate")){				
		           map.put("birthdate",temp.getString("birthdate"));//年龄
			    }else{
			    	map.put("birthdate","");
			    }
			    if(!temp.isNull("satisfaction")){		
				   map.put("satisfaction",temp.getString("satisfaction"));//满意度
			    }else{
			    	map.put("satisfaction","0");
			    }
				if(!temp.isNull("distance")){
				   // Stored ready for display. For example, a distance of 2.5 becomes "约2.5km".
				   map.put("distance","约"+temp.getString("distance")+"km");//距离
				}else{
					map.put("distance","");
				}
				if(!temp.isNull("quote")){
					map.put("quote",temp.getString("quote"));//报价
				}else{
					map.put("quote","暂无");
				}
				if(!temp.isNull("singleQuote")){
					map.put("singleQuote",temp.getString("singleQuote"));//单次报价
				}else{
					map.put("singleQuote","暂无");
				}
				if(!temp.isNull("jobtitle")){
					map.put("jobtitle",temp.getString("jobtitle"));//职称
				}else{
					// "-1" falls into the default branch of the job-title switch in getView.
					map.put("jobtitle","-1");//没有职称，行里显示暂无
				}
				if(!temp.isNull("headImage")){
				   map.put("headImage",temp.getString("headImage"));//头像
				}else{
					map.put("headImage","");
				}
			    mListMap.add(map);  
		    }
		    // With pageSize 5, a page of 3 rows is kept but marks the end. A page of 0 rows also
		    // returns false, so mHandler disables the footer.
		    if(resultList.length()==0){
		        loaded = false;
		        isloadFooter = false;
		    }else if(resultList.length()<pageSize){
		    	 isloadFooter = false;
		   }
		} catch (Exception e) {
			e.printStackTrace();
			loaded = false;
		}

		return loaded;
	}
	


	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: firstVisibleItem 2 with 4 visible items gives visibleLastIndex 5, the footer's
		// index when there are 5 rows.
		this.visibleItemCount = visibleItemCount;  
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}


	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int itemsLastIndex = adapter.getCount() - 1;    //数据集最后一项的索引  
		int lastIndex = itemsLastIndex + 1;             //加上底部的loadMoreView项  
		// The footer is added after the data rows, so its index equals adapter.getCount(). For
		// example, with 5 rows it is index 5. Loading starts only when scrolling stops with the
		// footer as the last visible item and no page is being fetched.
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex) {  //如果是自动加载,可以在这里放置异步加载数据的代码
			if(isloadFooter){
				if(!isLoading){
					isLoading = true;
					new Thread(smbitThread).start();
				}
			}
			else{
				loadMoreButton.setText("");      
				loadMoreButton.setEnabled(false);
			}
		}
	}



	@Override
	public void onItemClick(ActionItem item, int position) {
       // The position follows the order of the actions added in initDataPopup. Cancelling stops
       // the timer first so no reload runs during the cancel request. Item 1 opens the web page
       // with itemName and itemId from the latest reply.
       switch(position){
       case 0:
            timeHandler.removeCallbacks(timeRunnable);
            mDialog.showAsDropDown(findViewById(R.id.title_view));
   	        new  Thread(new cancelordersThread()).start();
   	      break;
       case 1:
    	    Intent in=new Intent(Ecare_HG_ServicePersonnel_List.this,E_care_HG_WebActivity.class);
            in.putExtra("title",itemName);
            in.putExtra("itemId", itemId);
            startActivity(in);
    	   break;
         
       default:
     	   break;
       }	
	}
}
