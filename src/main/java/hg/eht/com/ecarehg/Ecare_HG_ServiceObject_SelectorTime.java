/*
 * Lets the user pick service dates and a start and end time for each date, then returns the dates,
 * the per-date ranges and the total hours to the calling activity. The date-picker dialog fills
 * ListDate and mProvinceDatas. Index 0 of both holds a shared entry that can apply one range to
 * every date. The popup's three linked wheels then write a "start-end" range and an hours string
 * into mListMap and mListMapCount, keyed by the selected entry. Confirming the popup lists the
 * ranges in mListView through MyListAdapter, and the page's confirm button packs them into a
 * result Intent.
 */
package hg.eht.com.ecarehg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.aigestudio.datepicker.interfaces.OnDateSelected;
import cn.aigestudio.datepicker.views.DatePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ui.ImageFactory;
import ui.PickerView.OnWheelChangedListener;
import ui.PickerView.WheelView;
import ui.PickerView.adapters.ArrayWheelAdapter;

public class Ecare_HG_ServiceObject_SelectorTime extends Ecare_HG_BaseActivity_Time implements
		View.OnClickListener,OnWheelChangedListener {

	/**
	 * Popup wheels for the entry (shared entry or a date), start time and end time; they stay null
	 * until the popup is first built.
	 */
	private WheelView mViewTimeDate;
	private WheelView mViewCity;
	private WheelView mViewDistrict;
	/**
	 * Key of the selected first-wheel entry, used to look up the start times in mCitisDatasMap.
	 */
	String pCurrentStr;
	ListView mListView;
	LinearLayout no_data_view;
	MyListAdapter myListAdapter;
	String time_start;
	String time_end;
	String time_str;
	String serviceDateStr;
	private SimpleDateFormat format;
	LinearLayout btnPick;
	TextView time_text;
	Button btn_confirm;
	/**
	 * After a valid pick, index 0 is the shared label and 1.. are the dates, so its size is one
	 * more than the date count.
	 */
	List<String> ListDate;
	StringBuilder sb;

	long timeday;
	/**
	 * Null forces the next service-time tap to rebuild the popup and its wheels.
	 */
	PopupWindow timePopupWindow = null;
	/**
	 * Entry key to its "start-end" range, with "08:00-08:30" as the default after each pick.
	 */
	HashMap<String, Object> mListMap = new HashMap<String, Object>();
	/**
	 * Entry key to its hours as a string such as "0.5"; the values are summed on confirm.
	 */
	HashMap<String, Object> mListMapCount = new HashMap<String, Object>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ecare_hg_serviceobject_selectortime);
		init();
		onCreateTimePopupWindow();

	}


	/**
	 * Sends every wheel move to onChanged; the wheels must be assigned first.
	 */
	private void setUpListener() {
		// 添加change事件
		mViewTimeDate.addChangingListener(this);
		// 添加change事件
		mViewCity.addChangingListener(this);
		// 添加change事件
		mViewDistrict.addChangingListener(this);

	}

	/**
	 * Fills the first wheel from mProvinceDatas after initProvinceDatas runs, then loads the start
	 * and end wheels for the current entry.
	 */
	private void setUpData() {
		initProvinceDatas();
		ArrayWheelAdapter<String> timeDateAdapter = new ArrayWheelAdapter<String>(this, mProvinceDatas);
		mViewTimeDate.setViewAdapter(timeDateAdapter);
		mViewTimeDate.setVisibleItems(7);

		mViewCity.setVisibleItems(7);
		mViewDistrict.setVisibleItems(7);
		updateCities();
		updateAreas();


	}


	/**
	 * The wheels cascade: moving the entry reloads the start times, moving the start reloads the
	 * end times, and moving the end only takes the new end and its mCurrentZipCode.
	 */
	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		if (wheel == mViewTimeDate) {
			updateCities();
		} else if (wheel == mViewCity) {
			updateAreas();
		} else if (wheel == mViewDistrict) {
			mCurrentDistrictName = mDistrictDatasMap.get(mCurrentCityName)[newValue];
			mCurrentZipCode = mZipcodeDatasMap.get(mCurrentDistrictName);
		}
		// Whichever wheel moved, the current range and its hours are stored under the current
		// entry.
		mListMap.put(mCurrentProviceName, mCurrentCityName+"-"+mCurrentDistrictName);
		String endTimeText=mCurrentDistrictName.replaceAll(":", "").trim()+"";
		String startTimeText=mCurrentCityName.replaceAll(":", "").trim()+"";
		// Colons are stripped and each time read as a number, e.g. 08:30-10:00 gives
		// (1000-830)/100 = 1.7, which is shown as "1.5"; 08:00-09:30 gives 1.3, also "1.5".
		float hours=(Float.parseFloat(endTimeText)-Float.parseFloat(startTimeText))/100;
		// 半小时的差值（.3 / .7）按 .5 计
		String hoursText=(hours+"").replace(".7", ".5").replace(".3", ".5").trim();
		mListMapCount.put(mCurrentProviceName, hoursText);

	}


	/**
	 * Takes the start time at the start wheel's position, loads its end times into the end wheel
	 * and resets the end to the first one.
	 */
	private void updateAreas() {
		int pCurrent = mViewCity.getCurrentItem();
		mCurrentCityName = mCitisDatasMap.get(pCurrentStr)[pCurrent];
		String[] areas = mDistrictDatasMap.get(mCurrentCityName);

		// A start with no end list gets a wheel with one blank item.
		if (areas == null) {
			areas = new String[] { "" };
		}
		ArrayWheelAdapter<String> areaAdapter = new ArrayWheelAdapter<String>(this, areas);
		mViewDistrict.setViewAdapter(areaAdapter);
		mViewDistrict.setCurrentItem(0);
		mCurrentDistrictName = mDistrictDatasMap.get(mCurrentCityName)[0];
	}


	/**
	 * Takes the selected entry, loads its start times and then the end times.
	 */
	private void updateCities() {
		int pCurrent = mViewTimeDate.getCurrentItem();
		mCurrentProviceName = mProvinceDatas[pCurrent];
		pCurrentStr = mProvinceDatas[pCurrent];
		String[] cities = mCitisDatasMap.get(pCurrentStr);
		if (cities == null) {
			cities = new String[] { "" };
		}
		ArrayWheelAdapter<String> cityAdapter = new ArrayWheelAdapter<String>(this, cities);
		mViewCity.setViewAdapter(cityAdapter);
		// Keeps the start wheel's current position, so that index must exist in the newly loaded
		// array.
		mCurrentCityName = mCitisDatasMap.get(pCurrentStr)[mViewCity.getCurrentItem()];
		updateAreas();
	}


	/**
	 * For the btn_confirm id this only closes the screen; other ids do nothing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_confirm :
				finish();
				break;
			default :
		}

	}


	/**
	 * Binds the views and sets the click handlers for the date picker, the confirm button and the
	 * back button; any failure here is only printed.
	 */
	protected void init() {
		try {
			mListView = (ListView) findViewById(R.id.list_view);
			no_data_view = (LinearLayout) findViewById(R.id.no_data_view);
			no_data_view.setVisibility(View.VISIBLE);
			ListDate = new ArrayList<String>();
			// Parses the picker's date strings for the range check, the reordering and dayForWeek.
			format = new SimpleDateFormat("yyyy-MM-dd");
			//开始选择服务时间
			time_text=(TextView) findViewById(R.id.time_text);
			btnPick = (LinearLayout) findViewById(R.id.select_serve_time);
			btnPick.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final AlertDialog dialog = new AlertDialog.Builder(
							Ecare_HG_ServiceObject_SelectorTime.this).create();
					dialog.show();
					final DatePicker datePicker = new DatePicker(Ecare_HG_ServiceObject_SelectorTime.this);
					datePicker.setOnDateSelected(new OnDateSelected() {
					      @Override public void selected(List<String> date) {
							  // An empty selection just closes the dialog.
							  if(date.size()>0){
								boolean isNow = true;
								  Date mydate = new Date();
								  sb = new StringBuilder();
							      for (String d : date) {
							          try {  
							              //将时间进行比较
							              long mytimes =format.parse(d).getTime()-mydate.getTime();
							              long day = mytimes / 1000 / 60 / 60 / 24;
							              if(mytimes<0){
							            	  isNow = false;
							              }else{
							            	  if(day>30){
							            		  isNow = false;
							            	  }
							              }
							              // A date that fails to parse skips both the check and
							              // this append.
							              sb.append(d).append("\n");
							          } catch (Exception e) {
							          }
							      }
								
								  
								  if(isNow){
									  // Only dates within range replace the earlier dates, their
									  // ranges and hours, and the time popup built for them.
									  no_data_view.setVisibility(View.VISIBLE);
									  btn_confirm.setEnabled(true);
									  btn_confirm.setTextColor(getResources().getColor(R.color.myvalue));
									  mListMap=new HashMap<String, Object>();
									  mListMapCount=new HashMap<String, Object>();
									  timePopupWindow=null;
									  // The adapter exists only after a popup confirm, and that
									  // confirm also adds the header, so the header count shows
									  // whether the list has rows to clear.
									  if(mListView.getHeaderViewsCount()>0){
										  myListAdapter.clear();
									  }
									  ListDate=date;
									  if(ListDate.size()>0){
										  try {
											  ListDate.add(ListDate.get(ListDate.size()-1));
												for (int i = 0; i < ListDate.size() - 1; i++) {
													for (int j = 0; j < ListDate.size(); j++) {
														Date date1 = format.parse(ListDate.get(i));
														Date date2 = format.parse(ListDate.get(j));
														if (date1.getTime() - date2.getTime() < 0) {
															String temp = ListDate.get(i);
															ListDate.set(i, ListDate.get(j));
															ListDate.set(j, temp);
														}
													}
												}
												ListDate.remove(ListDate.size()-1);
												// Start and end get the weekday label before the
												// date; time_str joins the first and last dates with
												// "~" and is returned as serviceDate.
												time_start=dayForWeek(format, ListDate.get(0))+" "+ListDate.get(0);
												time_end=dayForWeek(format, ListDate.get(ListDate.size()-1))+" "+ListDate.get(ListDate.size()-1);
												time_str=ListDate.get(0)+"~"+ListDate.get(ListDate.size()-1);
												time_text.setText(time_str);
												
												// The shared label goes in front so ListDate and
												// mProvinceDatas share indices; entries 1.. show the
												// date, a space and its weekday.
												ListDate.add(0,"全部时间段相同");
												mProvinceDatas=new String[ListDate.size()];
												for(int i=0;i<ListDate.size();i++){
													if(i==0){
														mProvinceDatas[i]=ListDate.get(i);
													}else{
														mProvinceDatas[i]=ListDate.get(i)+" "+dayForWeek(format, ListDate.get(i));
													}
													// Every entry starts with a half-hour default, so a
													// date never touched in the popup still has a range
													// and hours.
													mListMap.put(mProvinceDatas[i], "08:00-08:30");
													mListMapCount.put(mProvinceDatas[i], "0.5");
												}
										} catch (Exception e) {
										}
									}
										// Shows the picked dates, one per line, then closes the
										// dialog.
										Toast.makeText(Ecare_HG_ServiceObject_SelectorTime.this, sb.toString(), Toast.LENGTH_SHORT).show();
										dialog.dismiss();
								  }else {
									  // A rejected pick keeps all earlier dates and ranges and
									  // leaves the dialog open.
									  Toast.makeText(Ecare_HG_ServiceObject_SelectorTime.this,"选择的日期只能是今天往后30天", Toast.LENGTH_SHORT).show();
								  }
							  }else{
								  dialog.dismiss();
							  }
	      }
	   });
	   
					// The picker becomes the dialog's window content only after show().
					ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					dialog.getWindow().setContentView(datePicker,params);
		    dialog.getWindow().setGravity(Gravity.CENTER);
				}
			});
			
			
			btn_confirm=(Button) findViewById(R.id.btn_confirm);
			btn_confirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// After any valid pick the size is at least two because of the shared entry.
					if(ListDate.size()<1){
						Toast.makeText(Ecare_HG_ServiceObject_SelectorTime.this, "请选择服务日期", Toast.LENGTH_SHORT).show();
					}else{
						serviceDateStr="";
						// Index 0 is skipped, giving e.g. "d1~08:00-08:30,d2~09:00-10:30", with no
						// comma after the last date.
						for(int i=1;i<ListDate.size();i++){
							if(i==ListDate.size()-1){
								serviceDateStr=serviceDateStr+ListDate.get(i)+"~"+mListMap.get(mProvinceDatas[i]);
							}else{
								serviceDateStr=serviceDateStr+ListDate.get(i)+"~"+mListMap.get(mProvinceDatas[i])+",";
							}
							
						}
						float totalHours=0;
						// Removes the shared entry so its hours are not counted; two dates at 0.5
						// and 1.5 return totalHour "2.0".
						mListMapCount.remove(mProvinceDatas[0]);
						Iterator<Map.Entry<String, Object>> iter = mListMapCount.entrySet().iterator();
						while (iter.hasNext()) {
							Map.Entry entry = iter.next();
							totalHours+=Float.parseFloat(entry.getValue().toString());
						}
						Intent intent = new Intent();
						intent.putExtra("serviceDate", time_str);
						intent.putExtra("serviceDateStr", serviceDateStr);
						intent.putExtra("totalHour", totalHours+"");
						
						// The caller gets result code 1 with the three extras.
						setResult(1, intent);
						
						Ecare_HG_ServiceObject_SelectorTime.this.finish();
					}
					
				}
			});
			
			findViewById(R.id.back_button).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Ecare_HG_ServiceObject_SelectorTime.this.finish();
						}
					});
		} catch (Exception e) {
				e.printStackTrace();
		}
	}
	
	
	
	
	
	/**
	 * Parses pTime with the given format and returns its weekday label; a parse failure is thrown
	 * to the caller.
	 */
	public static String dayForWeek(SimpleDateFormat format,String pTime) throws Exception {   
        Calendar c = Calendar.getInstance();
        c.setTime(format.parse(pTime));   
        
        String dayForWeekStr="";
        // Moves Calendar's Sunday-first numbering to Monday = 1 through Sunday = 7, e.g.
        // DAY_OF_WEEK 2 (Monday) gives 1 and 1 (Sunday) gives 7.
        int dayForWeek=c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : c.get(Calendar.DAY_OF_WEEK) - 1;

        switch (dayForWeek) {
		case 1:
			dayForWeekStr="周一";
			break;
		case 2:
			dayForWeekStr="周二";
			break;
		case 3:
			dayForWeekStr="周三";
			break;
		case 4:
			dayForWeekStr="周四";
			break;
		case 5:
			dayForWeekStr="周五";
			break;
		case 6:
			dayForWeekStr="周六";
			break;
		case 7:
			dayForWeekStr="周日";
			break;
		default:
			break;
         }
        
        
        return dayForWeekStr;  
   }  
  
	/***选择服务时间段的弹窗，未选日期时提示先选择日期*/
	protected void onCreateTimePopupWindow() {
		// With no dates picked, the service-time button only shows a prompt; failures inside the
		// handler are swallowed.
		findViewById(R.id.btn_service_time).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
								if(ListDate.size()>0){
									// The existing popup is reused only once it was confirmed and
									// the adapter holds one row per real date; ListDate's size
									// includes the index-0 entry. Otherwise the popup and its
									// wheels are built again.
									if (timePopupWindow != null && myListAdapter != null && myListAdapter.getCount() == ListDate.size()-1) {
										timePopupWindow.showAtLocation(v,Gravity.BOTTOM, 0, 0);
										WindowManager.LayoutParams params = getWindow().getAttributes();  
										params.alpha = 0.7f;  
										getWindow().setAttributes(params);
									} else {

									View popupWindow_view = getLayoutInflater().inflate(R.layout.activity_popupwindow_selectortime, null, false);
									timePopupWindow = new PopupWindow(popupWindow_view,
											ViewGroup.LayoutParams.FILL_PARENT, ImageFactory.dip2px(getApplicationContext(), 240), true);
									timePopupWindow.setAnimationStyle(R.style.AnimationFadeVertical);
									timePopupWindow.showAtLocation(v,Gravity.BOTTOM, 0, 0);
									// Dims the activity to 0.7; cancel, confirm and back each set
									// it back to 1.
									WindowManager.LayoutParams params = getWindow().getAttributes();  
									params.alpha = 0.7f;  
									getWindow().setAttributes(params);
									popupWindow_view.setFocusable(true);
									popupWindow_view.setFocusableInTouchMode(true);
									timePopupWindow.setFocusable(true);
									popupWindow_view.findViewById(R.id.btn_canel).setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											if (timePopupWindow != null && timePopupWindow.isShowing()) {
												timePopupWindow.dismiss();
												WindowManager.LayoutParams params = getWindow().getAttributes();  
												params.alpha = 1f;  
												getWindow().setAttributes(params);
											}
										}
									});
									popupWindow_view.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											try {
												if (timePopupWindow != null && timePopupWindow.isShowing()) {
													timePopupWindow.dismiss();
													WindowManager.LayoutParams params = getWindow().getAttributes();  
													params.alpha = 1f;  
													getWindow().setAttributes(params);
													
													// With the shared entry selected, its range and
													// hours are copied to every date, replacing their
													// own values.
													if(mViewTimeDate.getCurrentItem()==0){
														for(int i=1;i<ListDate.size();i++){
															mListMap.put(mProvinceDatas[i], mListMap.get(mProvinceDatas[0]));
															mListMapCount.put(mProvinceDatas[i], mListMapCount.get(mProvinceDatas[0]));
														}
													}
													LayoutInflater lif = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
													View headerView = lif.inflate(R.layout.activity_ecare_hg_selectortime_head, mListView, false);
													// 显示内容
													myListAdapter = new MyListAdapter(getApplicationContext(),
															R.layout.activity_ecare_hg_selectortime_item, new HashMap<String, Object>(mListMap));
													// The header is added only once, since the ListView
													// keeps it across adapter changes.
													if(mListView.getHeaderViewsCount() == 0){
														mListView.addHeaderView(headerView);
													}
													mListView.setAdapter(myListAdapter);
													btn_confirm.setEnabled(true);
													btn_confirm.setTextColor(getResources().getColor(R.color.myviolet));
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									});
									// 日期
									mViewTimeDate = (WheelView) popupWindow_view.findViewById(R.id.id_timedate);
									// 开始时间
									mViewCity = (WheelView) popupWindow_view.findViewById(R.id.id_city);
									mViewDistrict = (WheelView) popupWindow_view.findViewById(R.id.id_district);
									setUpListener();
									setUpData();
									// Back closes the popup and restores the window alpha instead
									// of leaving the screen.
									popupWindow_view.setOnKeyListener(new View.OnKeyListener() {
										@Override
										public boolean onKey(View v, int keyCode, KeyEvent event) {
											if (keyCode == KeyEvent.KEYCODE_BACK && timePopupWindow != null
													&& timePopupWindow.isShowing()) {
												timePopupWindow.dismiss(); // 响应返回键
												WindowManager.LayoutParams params = getWindow().getAttributes();  
												params.alpha = 1f;  
												getWindow().setAttributes(params);
												return true;
											}
											return false;
										}
									});
									}
								}else{
									Toast.makeText(getApplicationContext(), "请先选择服务日期", Toast.LENGTH_SHORT).show();
								}
						} catch (Exception e) {
						}
					}
				});
	}
	/**
	 * 
	 * @ClassName: MyListAdapter
	 * @Description: 适配器
	 */
	public class MyListAdapter extends ArrayAdapter<Object> {
		/**
		 * Keys are entry labels and values their ranges; after the constructor only real dates
		 * remain, so its size is the row count.
		 */
		HashMap<String, Object> mList = new HashMap<String, Object>();
		private Context mContext;
		int mTextViewResourceID = 0;

		public MyListAdapter(Context context, int textViewResourceId, HashMap<String, Object> list) {
			super(context, textViewResourceId);
			mTextViewResourceID = textViewResourceId;
			mContext = context;
			mList = list;
			// The map passed in is a copy of the activity's mListMap, so dropping the index-0 key
			// here keeps its range there for the next confirm. getCount then equals the number of
			// real dates.
			if (ListDate != null && ListDate.size() > 0) {
				mList.remove(ListDate.get(0));
			}
		}

		/**
		 * Counts map keys, not ListDate, which is why it is one less than ListDate's size.
		 */
		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Returns false, so the list does not treat all rows as enabled.
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				// Hides the empty-state view as soon as any row is drawn.
				no_data_view.setVisibility(View.GONE);
				if (convertView == null) {
					convertView = LayoutInflater.from(mContext).inflate(mTextViewResourceID, null);
				}
				convertView.setMinimumHeight(ImageFactory.dip2px(getApplicationContext(), 30));
				TextView textView1 = (TextView) convertView.findViewById(R.id.text_1);
				TextView textView2 = (TextView) convertView.findViewById(R.id.text_2);
				// position + 1 skips the shared entry; row order follows mProvinceDatas, and the
				// map is used only to look up each range.
				textView1.setText(mProvinceDatas[position + 1]);
				textView2.setText(mList.get(mProvinceDatas[position + 1]).toString());
			} catch (Exception e) {
			}
			return convertView;
		}

	}
}
