/*
 * Collects a cared-for person's details, the service days, a start time and an optional photo,
 * then places a service order in three network steps. The confirm button checks the form, fills
 * the shared jsonObject and starts selectThread to query consumables for the item. Handler message
 * 3 then opens a full-screen summary. Confirming the summary either uploads the first selected
 * image, whose success posts message 4 to start OrderThread, or starts OrderThread directly. Each
 * worker thread stores its reply in jsonExchange and posts one message to mHandler, which closes
 * the progress popup and acts on msg.what on the UI thread.
 */
package hg.eht.com.ecarehg;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.FileUtil;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.NetUtil;
import factory.PictureUtil;
import factory.UserClass;
import factory.serveSqliteCRUD;

import hg.eht.com.ecarehg.PhotoActivity.AlbumActivity;
import hg.eht.com.ecarehg.PhotoActivity.BasePhotoActivity;
import hg.eht.com.ecarehg.PhotoActivity.GalleryActivity;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import ui.AlertPopupwindow;
import ui.ImageFactory;
import ui.MainDiaLogPopupwindow;
import ui.PickerView.OnWheelChangedListener;
import ui.PickerView.WheelView;
import ui.PickerView.adapters.ArrayWheelAdapter;
import ui.TimeAdapter;

import util.Bimp;
import util.FileUtils;
import util.ImageItem;
import util.PublicWay;
import util.Res;

/**
 * The activity is its own click listener for the form buttons and its own change listener for the
 * start-time wheel, so both onClick and onChanged below are called by the views.
 */
public class Ecare_HG_ServiceObject_Order extends Ecare_HG_BaseActivity implements View.OnClickListener, OnWheelChangedListener{

    /**
     * Order body shared across threads: onClick fills it, Conpopupwindow reads it back for the
     * summary, uploadImageRunnable adds doctorAdvice, and OrderThread posts it.
     */
    private JSONObject jsonObject= new JSONObject();
    //返回值
    JSONExchange jsonExchange;
    ArrayList<HashMap<String,Object>> mListMap=new ArrayList<HashMap<String,Object>>();

    //服务对象时间选择器
    PopupWindow timePopupWindow = null;
    //服务时间选择数组
    List<String> ListDate;
    /**
     * Built on the first tap of btnPick and reused afterwards, so checked days survive closing and
     * reopening the popup.
     */
    PopupWindow dayPopupWindow = null;

    private EditText service_address_text;
    private EditText user_phone_text;
    //服务对象姓名
    private EditText user_name_text;
    //服务对象年龄
    private EditText user_age_text;
    //服务人性别
    RadioGroup group1;
    //服务对象体征
    private EditText base_text;
    RadioGroup group2;


    /**
     * Root view of the summary popup from Conpopupwindow; set back to null whenever that popup is
     * closed.
     */
    View popupWindow_view = null;
    private TextView service_area_text;
    RelativeLayout base_clear;
    /**
     * Holds the first and last chosen day joined by "~". Set only by the day popup's confirm
     * button, and confirm checks it for null.
     */
    String time_str = null;
    /**
     * Holds every chosen day joined by commas, sent as serviceDateStr. It is set in the same step
     * as time_str, so the two are null or non-null together.
     */
    String serviceDateStr = null;
    Bitmap photo = null;
    /**
     * The "result" string from the consumable query, shown in the summary's toolbar text.
     */
    private String selectConsumable = null;
    LinearLayout btnPick;
     String time_start;
    TextView time_start_text;
    /**
     * 1 for the man radio and 0 for the women radio. Starts at 1, sent as sex, and mapped back to
     * a label in Conpopupwindow.
     */
    private int sex=1;
    /**
     * 0, 1 or 2 from the three ability radios, sent as incapableStatus. The summary maps the same
     * three values to its labels.
     */
    private int ability = 0;
    int cellid = 0;
    /**
     * Number of days checked in the day popup, sent as a string.
     */
    int totalCount = 0;
    String tradingPrice;
    Button btn_confirm;
    Bitmap bitmap = null;
    TextView time_text;

    String paramedicId;
    private String imgUrl = "";
    /**
     * Assigned in init and sent as the filename text field of the upload.
     */
    private static String IMAGE_FILE_NAME;
    private String mCurrentPhotoPath;
    /**
     * Raw response body of the image upload.
     */
    private String resultStr = "";
    String picturePath = null;
    File outFile = null ;
    private String urlpath;
    /**
     * Base name used to build urlpath in uploadImageRunnable.
     */
    String mUrl = "doctor_photo";
    UserClass userClass;
    private SimpleDateFormat format;

    private AlertPopupwindow alert = null;
    /**
     * Copy of the upload response. Its value, with quotes removed, becomes doctorAdvice.
     */
    String yizhuUrl = null;
    String orderMoney;
    StringBuilder sb;
    /**
     * Coordinates come from the launching intent, then from the map picker or the service-object
     * list. Confirm goes on only when both are non-empty. area is passed on to the object list.
     */
    private String locationX,locationY,area;
    /**
     * Chosen days sorted ascending. Rebuilt by each day confirm and read by Conpopupwindow to list
     * the dates.
     */
    ArrayList<String> lists;
    //时间控件
private WheelView mViewTimeDate;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Init must run before init, and init must run before onCreateDayPopupWindow. That is
        // because init assigns btnPick, which onCreateDayPopupWindow reads straight away without a
        // null check.
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this call has
        // to stay first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ecare_hg_serviceobject_order);
        Init();
        init();
        onCreateTimePopupWindow();
        onCreateDayPopupWindow();

    }

    /**
     * Registers this activity so that each scroll of the wheel reaches onChanged.
     */
    private void setUpListener() {
        //添加change事件
        mViewTimeDate.addChangingListener(this);

    }
    ArrayList<String> stringList;
    String pCurrentStr;


    /**
     * Reads the wheel's current position and uses it to pick a key from mProvinceDatas. The string
     * array stored under that key in mCitisDatasMap then becomes the wheel's own adapter, so the
     * wheel lists that array. The key is kept in pCurrentStr for later lookups.
     */
    private void setUpData() {
        initProvinceDatas();
        int pCurrent = mViewTimeDate.getCurrentItem();
        pCurrentStr = mProvinceDatas[pCurrent];
        String[] cities = mCitisDatasMap.get(pCurrentStr);
        // A missing array is replaced by a single empty entry, so the adapter still gets a
        // non-null array.
        if (cities == null) {
            cities = new String[] { "" };
        }
        mViewTimeDate.setViewAdapter(new ArrayWheelAdapter<String>(this, cities));
        // Seven rows of the wheel are visible at once.
        mViewTimeDate.setVisibleItems(7);
        // Sets mCurrentCityName straight away, so confirming the popup without scrolling still has
        // a value.
        updateCities();
    }

    /**
     * Every scroll step refreshes the value that the time popup's confirm button copies into
     * time_start_text.
     */
    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        updateCities();
    }

    /**
     * The wheel's adapter is the array stored under pCurrentStr, so the wheel position is also the
     * index into that array. For example, position 2 selects the third string.
     */
    private void updateCities() {
        int pCurrent = mViewTimeDate.getCurrentItem();
        mCurrentCityName = mCitisDatasMap.get(pCurrentStr)[pCurrent];
    }

    /**
     * Every branch runs inside one try whose catch is empty. A JSONException from put, or any null
     * view, ends the click with no message to the user.
     */
    @Override
    public void onClick(View v) {
        try {
            Intent intent = new Intent();
            switch (v.getId()) {
                case R.id.back_button:
                    // alert is only created in onWindowFocusChanged, so it exists once the window
                    // has had focus. Its cancel listener leaves for the home page.
                    alert.showAtLocation((View) findViewById(R.id.titlebar), Gravity.CENTER, 0, 0);
                    break;
                case R.id.btn_service_area:
                    Intent poiSearchIntent =new Intent(this,Ecare_HG_Activity_PoiSearch.class);
                    // Request code 12. The picked place comes back through the RESULT_OK branch of
                    // onActivityResult.
                    startActivityForResult(poiSearchIntent,12);
                    break;
                // The checks run in order, and the first failure shows its toast and breaks. For
                // example, a one-letter name stops here, while a two-letter name passes on to the
                // address check.
                case R.id.btn_confirm:
                        if (user_name_text.getText().length() < 2) {
                            Toast.makeText(this, "名称不能小于两个字符", Toast.LENGTH_SHORT).show();
                            user_name_text.findFocus();
                            break;
                        }
                        if(service_address_text.getText().length()<1){
                            Toast.makeText(this, "请填写详细地址", Toast.LENGTH_SHORT).show();
                            service_address_text.findFocus();
                            break;
                        }
                        // The phone number is checked by FileUtil.isMobileNO before the location
                        // or time is looked at.
                        if(!FileUtil.isMobileNO(user_phone_text.getText().toString())){
                            Toast.makeText(getApplicationContext(), "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
                            user_phone_text.findFocus();
                            break;
                        }
                        if (service_address_text.length() == 0) {
                            Toast.makeText(this, "请输入准确地址", Toast.LENGTH_SHORT).show();

                            break;
                        }
                        // Goes on only when both coordinates are non-null and non-empty. For
                        // example, locationX "121.4" with an empty locationY skips this block and
                        // reaches the toast below.
                        if (!(locationX == null || locationY == null || locationX.length() < 1 || locationY.length() < 1)) {
                            // The day popup sets both strings together, and only when at least one
                            // day is checked.
                            if (serviceDateStr == null || time_str == null) {
                                Toast.makeText(this, "请选择服务时间", Toast.LENGTH_SHORT).show();
                                break;
                            }
                            // Repeats the required-field rule for the starred items, which adds
                            // age, area and start time to the earlier checks.
                            if (user_age_text.getText().length() < 1 || user_phone_text.getText().length() < 1
                                    || user_name_text.getText().length() < 2
                                    || service_area_text.getText().length() < 1
                                    || time_start_text.getText().length() < 1) {
                                Toast.makeText(this, "带星号项为必填字段，请完善", Toast.LENGTH_SHORT).show();
                                break;
                            }
                            //服务对象体征

                            if (base_text.getText().length() > 0) {
                                jsonObject.put("patientSituation", base_text.getText().toString());
                            }
                            jsonObject.put("sex", sex);
                            jsonObject.put("age", user_age_text.getText().toString());
                            jsonObject.put("phoneNumber", user_phone_text.getText().toString());
                            jsonObject.put("fullName", user_name_text.getText().toString());
                            // The address sent is the area name followed directly by the detail
                            // text, with no separator.
                            jsonObject.put("address", service_area_text.getText().toString() + service_address_text.getText().toString());
                            jsonObject.put("beginTime", time_start_text.getText().toString());
                            jsonObject.put("serviceDate", time_str);
                            jsonObject.put("serviceDateStr", serviceDateStr);
                            // The empty-string prefix makes totalCount go out as a string, for
                            // example "3".
                            jsonObject.put("totalCount", "" + totalCount);
                            jsonObject.put("locationX", locationX);
                            jsonObject.put("locationY", locationY);
                            jsonObject.put("incapableStatus", ability);
                            // userId comes from the user read from the local database in init.
                            jsonObject.put("userId", userClass.getUserId());
                            // Constant fields sent the same way with every order from this screen.
                            jsonObject.put("orderType", "1");
                            jsonObject.put("cityCode", "310100");
                            // The default 2 matches the itemId default in selectThread, so both
                            // requests name the same item.
                            jsonObject.put("itemId", getIntent().getIntExtra("itemId", 2));
                            jsonObject.put("itemName", getIntent().getStringExtra("itemName"));
                            jsonObject.put("orderChannel", "1");
                            jsonObject.put("parentId", "1");
                            jsonObject.put("situationType", "0");
                            // The progress popup stays up until mHandler receives selectThread's
                            // message, because handleMessage dismisses it first.
                            Dialog.showAsDropDown(findViewById(R.id.titlebar));
                            // The consumable query runs off the UI thread. Its reply returns as
                            // message 3 on success or -1 on failure.
                            new Thread(new selectThread()).start();
                            break;
                        }
                        // Reached only when the location check above fails. The earlier checks
                        // break out before this line.
                        Toast.makeText(this, "无法获取您的位置，请重试", Toast.LENGTH_SHORT).show();
                    break;

                case R.id.btn_right:
                    // Request code 11. The chosen person's data returns with result code 1 and is
                    // copied into the form in onActivityResult.
                    Intent objectListIntent = new Intent(this, Ecare_HG_ServiceObjectList.class);
                    objectListIntent.putExtra("area",area);
                    objectListIntent.putExtra("locationX",locationX);
                    objectListIntent.putExtra("locationY",locationY);
                    startActivityForResult(objectListIntent, 11);
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The discard alert is created once, on the first gain of focus.
        if (hasFocus && alert == null) {
            alert = new AlertPopupwindow(this, cancelListener, "退出编辑后将不会保存输入的内容");
        }
        if (hasFocus) {
            // Init runs again on every gain of focus. This rebuilds the photo grid's adapter, so
            // images added in AlbumActivity, GalleryActivity or by the camera appear when the user
            // returns.
            Init();
        }
    }

    /**
     * Confirms leaving. It clears the shared image selection so the next order starts with none,
     * then starts the home page with NEW_TASK and CLEAR_TASK, which clears the task's back stack
     * and so removes this screen too.
     */
    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bimp.max = 0;
            Bimp.tempSelectBitmap.clear();
            Intent intent = new Intent(Ecare_HG_ServiceObject_Order.this, Ecare_HG_HomePage.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    };

    public void Init() {
        // PublicWay.num caps the camera path in onActivityResult at one image, since a photo is
        // added only while the selection is smaller than this value.
        PublicWay.num = 1;
        Res.init(this);
        bimap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_addpic_unfocused);
        noScrollgridview = (GridView) findViewById(R.id.noScrollgridview);
        // A transparent selector so a tapped grid cell shows no highlight.
        noScrollgridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
        adapter = new BasePhotoActivity.GridAdapter(this);
        adapter.update();
        noScrollgridview.setAdapter(adapter);
        noScrollgridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The position equal to the number of selected images is one past the last image.
                // A tap there opens the photo-source popup, and a tap on any other position opens
                // GalleryActivity at that index.
                if (position == Bimp.tempSelectBitmap.size()) {
                    popupwindow(view);
                } else {

                    Intent intent = new Intent(Ecare_HG_ServiceObject_Order.this, GalleryActivity.class);
                    intent.putExtra("position", "1");
                    intent.putExtra("ID", position);
                    startActivity(intent);
                }
            }
        });

    }

    protected void init() {
        try {
            // Loads the signed-in user from the local database, which confirm uses for userId.
            serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(getApplicationContext());
            userClass = sqliteCRUD.query();
            // Extras from the launching screen. locationX and locationY may later be replaced by
            // the map picker or the object list.
            paramedicId = getIntent().getStringExtra("paramedicId");
            locationX = getIntent().getStringExtra("locationX");
            locationY = getIntent().getStringExtra("locationY");
            tradingPrice = getIntent().getStringExtra("tradingPrice");
            IMAGE_FILE_NAME = "doctor.jpg";

            time_start_text = (TextView) findViewById(R.id.time_start_text);
            findViewById(R.id.btn_right).setOnClickListener(this);
            service_area_text = (TextView) findViewById(R.id.service_area_text);
            user_phone_text = (EditText) findViewById(R.id.user_phone_text);
            service_address_text = (EditText) findViewById(R.id.service_address_text);
            user_name_text = (EditText) findViewById(R.id.user_name_text);
            user_age_text = (EditText) findViewById(R.id.user_year_text);
            base_text = (EditText) findViewById(R.id.user_other_text);
            // These four calls turn the situation box into a wrapping, multi-line field with its
            // text starting at the top.
            base_text.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            base_text.setGravity(Gravity.TOP);
            base_text.setSingleLine(false);
            base_text.setHorizontallyScrolling(false);
            group1 = (RadioGroup) findViewById(R.id.sex_radiogroup);
            // Keeps sex in step with the radio buttons. IDs that match no case leave it unchanged.
            group1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.man_radio:
                            sex = 1;
                            break;
                        case R.id.women_radio:
                            sex = 0;
                            break;
                        default:
                            break;
                    }
                }
            });
            group2 = (RadioGroup) findViewById(R.id.ability_radiogroup);
            // Keeps ability in step with the three ability radios, using 0, 1 and 2 in order.
            group2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.ability1_radio:
                            ability = 0;
                            break;
                        case R.id.ability2_radio:
                            ability = 1;
                            break;
                        case R.id.ability3_radio:
                            ability = 2;
                            break;
                        default:
                            break;
                    }
                }
            });
            //服务时间
            ListDate = new ArrayList<String>();
            // Date pattern such as 2-digit month and day after a 4-digit year, the same shape used
            // in the day list.
            format = new SimpleDateFormat("yyyy-MM-dd");
            time_text = (TextView) findViewById(R.id.time_text);
            btnPick = (LinearLayout) findViewById(R.id.select_serve_time);

            btn_confirm = (Button) findViewById(R.id.btn_confirm);
            btn_confirm.setOnClickListener(this);
            findViewById(R.id.back_button).setOnClickListener(this);
            findViewById(R.id.btn_service_area).setOnClickListener(this);
            // Progress popup shown during every network step and dismissed by mHandler or by the
            // upload's failure paths.
            Dialog = new MainDiaLogPopupwindow(this);

			// Created on the UI thread, so handleMessage runs there and can touch views. Each
			// message first closes the progress popup, whatever its code.
			mHandler = new Handler() {
			    @Override
			    public void handleMessage(Message msg) {
			        Dialog.dismiss();
			        try {
			            switch (msg.what) {
			                // Sent when a request throws or jsonExchange.State is false.
			                case -1:
			                    Toast.makeText(getApplicationContext(),
			                            getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT).show();
			                    break;
			                case 2:
                                // An ErrorCode of 0 means the order was created. The image
                                // selection is cleared and the personnel list opens. Other codes
                                // show the server's ErrorMessage.
                                if (jsonExchange.ErrorCode.intValue() == 0) {
                                    Bimp.max = 0;
                                    Bimp.tempSelectBitmap.clear();
                                    Intent intent = new Intent( Ecare_HG_ServiceObject_Order.this, Ecare_HG_ServicePersonnel_List.class);
                                    Ecare_HG_ServiceObject_Order.this.startActivity(intent);
                                } else {
                                    ImageFactory.myToastErrorHTTP(getApplicationContext(), jsonExchange.ErrorMessage);

                                }
                                break;
                            case 3:
                                // Message is parsed as JSON and its "result" string is kept for
                                // the summary. A parse failure is caught silently, so the summary
                                // does not open.
                                org.json.JSONObject jsonObject = new JSONObject(jsonExchange.Message);
                                selectConsumable = jsonObject.getString("result");
                                Conpopupwindow(getWindow().getDecorView());
                                break;
                            // Posted by uploadImageRunnable after doctorAdvice is added. The
                            // progress popup is shown again, because the start of this method just
                            // dismissed it, and then the order is posted.
                            case 4:
                                Dialog.showAsDropDown(findViewById(R.id.titlebar));
                                new Thread(new OrderThread()).start();
			                    break;
			                default:
			                    break;
			            }
			        } catch (Exception e) {
			        }
			        // Passes the message on to the base Handler after the switch.
			        super.handleMessage(msg);
			    }

			};
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back shows the discard alert and skips super, so the screen stays open until the alert's
        // cancel listener leaves for the home page.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            alert.showAtLocation((View) findViewById(R.id.titlebar), Gravity.CENTER, 0, 0);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The popup and its wheel are built on the first tap and reused on later taps, so the wheel
     * keeps its last position. Every close path restores the window alpha to 1.
     */
    protected void onCreateTimePopupWindow() {

        findViewById(R.id.btn_service_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (timePopupWindow == null) {
                        View popupWindow_view = getLayoutInflater().inflate(R.layout.activity_popupwindow_selectortime, null, false);

                        timePopupWindow = new PopupWindow(popupWindow_view, LayoutParams.MATCH_PARENT,
                                ImageFactory.dip2px(getApplicationContext(), 240), true);
                        timePopupWindow.setAnimationStyle(R.style.AnimationFadeVertical);
                        timePopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);

                        WindowManager.LayoutParams params = getWindow().getAttributes();
                        // Dims the activity behind the popup while it is open.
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
                                        // Copies the wheel's current value into the start-time
                                        // text, which confirm later sends as beginTime.
                                        time_start_text.setText(mCurrentCityName);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                        // The wheel must be found before setUpListener and setUpData run, because
                        // both use mViewTimeDate.
                        mViewTimeDate=(WheelView)popupWindow_view.findViewById(R.id.id_timedate);
                        setUpListener();
                        setUpData();

                        // Back is only seen here because the content view was made focusable in
                        // touch mode above. It closes the popup and restores the alpha.
                        popupWindow_view.setOnKeyListener(new View.OnKeyListener() {
                            @Override
                            public boolean onKey(View v, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    if (timePopupWindow != null && timePopupWindow.isShowing()) {
                                        timePopupWindow.dismiss();
                                        WindowManager.LayoutParams params = getWindow().getAttributes();
                                        params.alpha = 1f;
                                        getWindow().setAttributes(params);
                                        return true;
                                    }
                                }
                                return false;
                            }
                        });
                    } else {
                        // Later taps show the same popup again without rebuilding it.
                        timePopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
                        WindowManager.LayoutParams params = getWindow().getAttributes();
                        params.alpha = 0.7f;
                        getWindow().setAttributes(params);
                    }
                } catch (Exception e) {

                }
            }
        });
    }
    TimeAdapter myListAdapter;

    /**
     * Offers the next seven days, starting tomorrow, as checkable rows. Confirm turns the checked
     * rows into time_str, serviceDateStr, totalCount and lists.
     */
    protected void onCreateDayPopupWindow() {
        btnPick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (dayPopupWindow == null) {
                        View popupWindow_view = getLayoutInflater().inflate(R.layout.activity_popupwindow_day_selector, null, false);

                        dayPopupWindow = new PopupWindow(popupWindow_view, LayoutParams.MATCH_PARENT,
                                ImageFactory.dip2px(getApplicationContext(), 300), true);
                        dayPopupWindow.setAnimationStyle(R.style.AnimationFadeVertical);
                        ListView listView = (ListView) popupWindow_view.findViewById(R.id.listView);
                        stringList = new ArrayList<String>();
                        Date dt = new Date();
                        SimpleDateFormat matter1 = new SimpleDateFormat("yyyy-MM-dd");
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(dt);
                        //从明天起的七天
                        for (int i = 0; i < 7; i++) {
                            // The day is added before formatting, so today is never listed.
                            // Calendar rolls the month, so on the last day of a month the first
                            // entry is the 1st of the next month.
                            calendar.add(Calendar.DAY_OF_MONTH, 1);
                            Date dt1 = new Date(calendar.getTimeInMillis());
                            stringList.add(matter1.format(dt1));
                        }



                        myListAdapter = new TimeAdapter(stringList, Ecare_HG_ServiceObject_Order.this);

                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Each tap toggles the row's checkbox through its view holder and
                                // stores the new state in TimeAdapter's map, reached through a
                                // static accessor and keyed by row position.
                                TimeAdapter.ViewHolder holder = (TimeAdapter.ViewHolder) view.getTag();
                                holder.cb.toggle();
                                TimeAdapter.getIsSelected().put(position, holder.cb.isChecked());

                            }

                        });


                        listView.setAdapter(myListAdapter);
                        dayPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);

                        WindowManager.LayoutParams params = getWindow().getAttributes();
                        params.alpha = 0.7f;
                        getWindow().setAttributes(params);
                        popupWindow_view.setFocusable(true);
                        popupWindow_view.setFocusableInTouchMode(true);
                        dayPopupWindow.setFocusable(true);
                        popupWindow_view.findViewById(R.id.btn_canel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (dayPopupWindow != null && dayPopupWindow.isShowing()) {
                                    dayPopupWindow.dismiss();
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
                                    if (dayPopupWindow != null && dayPopupWindow.isShowing()) {
                                        dayPopupWindow.dismiss();
                                        WindowManager.LayoutParams params = getWindow().getAttributes();
                                        params.alpha = 1f;
                                        getWindow().setAttributes(params);
                                        // Walks the checked-state map and keeps the entries whose
                                        // value parses as true, using each key as an index into
                                        // stringList. result keeps the map's order, and only lists
                                        // is sorted below.
                                        Iterator iter = TimeAdapter.getIsSelected().entrySet().iterator();
                                        String result = "";

                                        lists = new ArrayList<String>();
                                        while (iter.hasNext()) {
                                            Map.Entry entry = (Map.Entry) iter.next();
                                            Object key = entry.getKey();
                                            Object val = entry.getValue();
                                            if (Boolean.parseBoolean(val.toString())) {
                                                result += stringList.get(Integer.parseInt(key.toString())) + ",";

                                                lists.add(stringList.get(Integer.parseInt(key.toString())));
                                            }

                                        }
                                        Collections.sort(lists);
                                        // With nothing checked, the earlier values stay as they
                                        // were, and the confirm button's null check still applies
                                        // if no day was ever chosen.
                                        if (lists.size() >= 1) {
                                            totalCount = lists.size();
                                            // substring drops the trailing comma, for example
                                            // turning "a,b," into "a,b".
                                            serviceDateStr = result.substring(0, result.length() - 1);
                                            // Shows only the first and last sorted day. For
                                            // example, if days 1, 2 and 5 of the list are checked,
                                            // totalCount is 3 and time_str runs from day 1 to day
                                            // 5.
                                            time_str = lists.get(0) + "~" + lists.get(lists.size() - 1);
                                            time_text.setText(time_str);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                            }
                        });
                        popupWindow_view.setOnKeyListener(new View.OnKeyListener() {
                            @Override
                            public boolean onKey(View v, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    if (dayPopupWindow != null && dayPopupWindow.isShowing()) {
                                        dayPopupWindow.dismiss();
                                        WindowManager.LayoutParams params = getWindow().getAttributes();
                                        params.alpha = 1f;
                                        getWindow().setAttributes(params);
                                        return true;
                                    }
                                }
                                return false;
                            }
                        });
                    } else {
                        // Later taps show the same popup with its checked rows kept.
                        dayPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
                        WindowManager.LayoutParams params = getWindow().getAttributes();
                        params.alpha = 0.7f;
                        getWindow().setAttributes(params);
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 9 takes the camera's thumbnail from the "data" extra, saves it under
            // the current time in milliseconds and adds it to the selection. This happens only on
            // RESULT_OK while the selection is below PublicWay.num.
            case 9:
                if (Bimp.tempSelectBitmap.size() < PublicWay.num && resultCode == RESULT_OK) {
                    String fileName = String.valueOf(System.currentTimeMillis());
                    Bitmap bm = (Bitmap) data.getExtras().get("data");
                    String imagePath=FileUtils.saveBitmap(bm, fileName);
                    ImageItem takePhoto = new ImageItem();
                    takePhoto.setBitmap(bm);
                    takePhoto.setImagePath(imagePath);
                    Bimp.tempSelectBitmap.add(takePhoto);
                }
                break;
            default:
                break;
        }
        //地图选择服务地点
        if (9 != requestCode) {
            switch (resultCode) {
                case RESULT_OK:
                    service_area_text.setText(data.getStringExtra("name"));
                    service_address_text.setText(data.getStringExtra("address"));
                    service_address_text.requestFocus();
                    // Puts the cursor at the end of the detail address so it can be extended.
                    service_address_text.setSelection(service_address_text.length());
                    locationX = data.getStringExtra("locationX");
                    locationY = data.getStringExtra("locationY");
                    break;
                case 1://服务对象
                    try {
                        locationX = data.getStringExtra("locationX");
                        locationY = data.getStringExtra("locationY");
                        user_name_text.setText(data.getStringExtra("name"));
                        user_age_text.setText(data.getStringExtra("age"));
                        user_phone_text.setText(data.getStringExtra("phoneNumber"));
                        service_area_text.setText(data.getStringExtra("address"));
                        service_address_text.setText(data.getStringExtra("houseNumber"));
                        base_text.setText(data.getStringExtra("situationOverview"));
                        // sex and incapableStatus arrive as strings and are parsed to integers. A
                        // value that isn't a number throws into the empty catch, leaving the text
                        // fields already filled but skipping the radio updates.
                        switch (Integer.parseInt(data.getStringExtra("sex"))) {
                            case 0:

                                ((RadioButton) (findViewById(R.id.women_radio))).setChecked(true);
                                sex = 0;
                                break;
                            case 1:

                                ((RadioButton) (findViewById(R.id.man_radio))).setChecked(true);
                                sex = 1;
                                break;
                            default:
                                break;
                        }
                        // Checking a radio also fires the group's listener. Setting ability here
                        // as well keeps the field right even if the listener has not run.
                        switch (Integer.parseInt(data.getStringExtra("incapableStatus"))) {
                            case 0:
                                ((RadioButton) (findViewById(R.id.ability1_radio))).setChecked(true);
                                ability = 0;
                                break;
                            case 1:
                                ((RadioButton) (findViewById(R.id.ability2_radio))).setChecked(true);
                                ability = 1;
                                break;
                            case 2:
                                ((RadioButton) (findViewById(R.id.ability3_radio))).setChecked(true);
                                ability = 2;
                                break;
                            default:
                                break;
                        }
                    }catch (Exception e){}
            }
        }

    }

    /**
     * Bottom popup, 160 dp high, for choosing a photo source. It is stored in DialogPopupWindow,
     * and every close path dismisses it, sets it to null and restores the alpha to 1.
     */
    private void popupwindow(View v) {
        View popupWindow_view = this.getLayoutInflater().inflate(R.layout.activity_popupwindow_yizhu_photo_bottom, null, false);
        DialogPopupWindow = new PopupWindow(popupWindow_view, LayoutParams.MATCH_PARENT,
                ImageFactory.dip2px(getApplicationContext(), 160), true);
        DialogPopupWindow.setAnimationStyle(R.style.AnimationFadeVertical);

        DialogPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
        popupWindow_view.setFocusable(true);
        popupWindow_view.setFocusableInTouchMode(true);
        DialogPopupWindow.setFocusable(true);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.7f;
        getWindow().setAttributes(params);
        popupWindow_view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (DialogPopupWindow != null && DialogPopupWindow.isShowing()) {
                        DialogPopupWindow.dismiss();
                        DialogPopupWindow = null;
                        WindowManager.LayoutParams params = getWindow().getAttributes();
                        params.alpha = 1f;
                        getWindow().setAttributes(params);
                        return true;
                    }
                }
                return false;
            }
        });
        popupWindow_view.findViewById(R.id.btn_canel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DialogPopupWindow != null && DialogPopupWindow.isShowing()) {
                    DialogPopupWindow.dismiss();
                    DialogPopupWindow = null;
                    WindowManager.LayoutParams params = getWindow().getAttributes();
                    params.alpha = 1f;
                    getWindow().setAttributes(params);
                }
            }

        });
        popupWindow_view.findViewById(R.id.btn_headphoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DialogPopupWindow != null && DialogPopupWindow.isShowing()) {
                    DialogPopupWindow.dismiss();
                    DialogPopupWindow = null;
                    WindowManager.LayoutParams params = getWindow().getAttributes();
                    params.alpha = 1f;
                    getWindow().setAttributes(params);
                    // Runs only if the popup was still showing, after the window alpha is back to
                    // 1.
                    photo();
                }

            }
        });
        popupWindow_view.findViewById(R.id.btn_selector_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DialogPopupWindow != null && DialogPopupWindow.isShowing()) {
                    DialogPopupWindow.dismiss();
                    DialogPopupWindow = null;
                    WindowManager.LayoutParams params = getWindow().getAttributes();
                    params.alpha = 1f;
                    getWindow().setAttributes(params);
                }
                // Opens the album whether or not the popup was still showing. Images picked there
                // appear when focus returns and Init rebuilds the grid.
                Intent intent = new Intent(Ecare_HG_ServiceObject_Order.this,
                        AlbumActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_translate_in, R.anim.activity_translate_out);

            }

        });
    }

    /**
     * Shared by the photo-source popup and the summary popup. Each of their close paths sets it
     * back to null.
     */
    PopupWindow DialogPopupWindow;
    /**
     * Fills a full-screen summary from jsonObject, sex, ability, lists and selectConsumable. Its
     * confirm button starts the upload or the order. Any exception here is swallowed, and then no
     * summary appears.
     */
    private void Conpopupwindow(View v) {
        try {
            popupWindow_view = this.getLayoutInflater().inflate(R.layout.activity_ecare_hg_serviceobject_order_detaail, null, false);

            DialogPopupWindow = new PopupWindow(popupWindow_view, LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT, true);
            DialogPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
            popupWindow_view.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (DialogPopupWindow != null && DialogPopupWindow.isShowing()) {
                        DialogPopupWindow.dismiss();
                        DialogPopupWindow = null;
                        popupWindow_view = null;
                    }
                }
            });
            TextView tv_name = (TextView) popupWindow_view.findViewById(R.id.tv_name);
            TextView tv_age = (TextView) popupWindow_view.findViewById(R.id.tv_age);
            TextView tv_sex = (TextView) popupWindow_view.findViewById(R.id.tv_sex);
            TextView tv_status = (TextView) popupWindow_view.findViewById(R.id.tv_status);
            TextView tv_other = (TextView) popupWindow_view.findViewById(R.id.tv_status_info);
            TextView tv_address = (TextView) popupWindow_view.findViewById(R.id.tv_address);
            TextView tv_phone = (TextView) popupWindow_view.findViewById(R.id.tv_phone);
            TextView tv_time = (TextView) popupWindow_view.findViewById(R.id.tv_time);
            TextView tv_time_start = (TextView) popupWindow_view.findViewById(R.id.tv_time_start);
            TextView tv_toolbar = (TextView) popupWindow_view.findViewById(R.id.tv_toolbar);
            TextView tv_itemName = (TextView) popupWindow_view.findViewById(R.id.tv_itemName);
            ImageView doctor_img=(ImageView)popupWindow_view.findViewById(R.id.doctor_img);

            // Maps the 0 or 1 in sex to its label, as the radio listener stored it.
            switch (sex) {
                case 0:
                    tv_sex.setText("女");
                    break;
                case 1:
                    tv_sex.setText("男");
                    break;
                default:
                    break;
            }

            // Maps ability values 0, 1 and 2 to the three self-care labels.
            switch (ability) {
                case 0:
                    tv_status.setText("全自理");
                    break;
                case 1:
                    tv_status.setText("半自理");
                    break;
                case 2:
                    tv_status.setText("不能自理");
                    break;
                default:
                    break;
            }


            tv_itemName.setText(jsonObject.getString("itemName"));
            tv_name.setText(jsonObject.getString("fullName"));
            tv_age.setText(jsonObject.getString("age") + "岁");
            tv_phone.setText(jsonObject.getString("phoneNumber"));
            tv_address.setText(jsonObject.getString("address"));
            // patientSituation is only present when the situation box had text at confirm, so 无 is
            // shown otherwise.
            if(jsonObject.has("patientSituation")){
                tv_other.setText(jsonObject.getString("patientSituation"));
            }else{
                tv_other.setText("无");
            }
            //每行显示两个日期
            String st="";
            // Puts two dates on each line: odd positions end with "、" unless they are last, and
            // even positions end with CRLF. For three dates a, b, c this gives "a、b\r\nc".
            for(int i=1;i<=lists.size();i++){
                if(i%2==0){
                    st=st+lists.get(i-1)+"\r\n";
                }else{
                    if(i<lists.size()){
                        st=st+lists.get(i-1)+"、";
                    }else{
                        st=st+lists.get(i-1);
                    }
                }
            }
            tv_time.setText(st);
            tv_time_start.setText(jsonObject.getString("beginTime"));
            if(Bimp.tempSelectBitmap.size()>0){
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 2 decodes the image at half its width and height, a quarter of
                // the pixels, to keep memory use down.
                options.inSampleSize=2;
                Bitmap b = BitmapFactory.decodeFile(Bimp.tempSelectBitmap.get(0).imagePath,options);

                doctor_img.setImageBitmap(b);
                doctor_img.setVisibility(View.VISIBLE);
            }else {
                //医嘱不存在
                popupWindow_view.findViewById(R.id.tv_doctor_advice).setVisibility(View.GONE);

            }
            tv_toolbar.setText(selectConsumable);
            popupWindow_view.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (DialogPopupWindow != null && DialogPopupWindow.isShowing()) {
                            DialogPopupWindow.dismiss();
                            DialogPopupWindow = null;
                            popupWindow_view = null;
                            return true;
                        }
                    }
                    return false;
                }
            });
            // Shows progress, then uploads the first selected image when there is one. Without an
            // image it posts the order directly, with no doctorAdvice.
            popupWindow_view.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Dialog.showAsDropDown(findViewById(R.id.titlebar));
                    if (Bimp.tempSelectBitmap.size() > 0) {
                        new Thread(uploadImageRunnable).start();
                    } else {
                        new Thread(new OrderThread()).start();
                    }

                }
            });


        } catch (Exception e) {
        }
    }

    /**
     * Queries the consumables for the item named by the intent's itemId, using the same default of
     * 2 as confirm. It always sends exactly one message: 3 when State is true, and -1 on a false
     * State or an exception.
     */
    public class selectThread implements Runnable {
        @Override
        public void run() {
            Message msg = new Message();
            try {
                // The URL is the ehutong_url string resource with the query path and item ID
                // added.
                jsonExchange = JsonObjectFactory.GET(getResources().getString(R.string.ehutong_url) + "service/serviceItem/queryConsumable/" + getIntent().getIntExtra("itemId", 2));
                if (jsonExchange.State) {
                    msg.what = 3;
                } else if (!jsonExchange.State) {
                    msg.what = -1;
                }
            } catch (Exception e) {
                msg.what = -1;
            }
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Posts the completed jsonObject to createOrder. It sends 2 when State is true, and -1 on a
     * false State or an exception. Handler case 2 then checks ErrorCode.
     */
    public class OrderThread implements Runnable {
        @Override
        public void run() {
            Message msg = new Message();
            try {
                jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url) + "service/order/createOrder", jsonObject);
                if (jsonExchange.State) {
                    msg.what = 2;
                } else if (!jsonExchange.State) {
                    msg.what = -1;
                }
            } catch (Exception e) {
                msg.what = -1;
            }
            mHandler.sendMessage(msg);
        }
    }
    //上传医嘱图片，成功后下单
    Runnable uploadImageRunnable = new Runnable() {
        @Override
        public void run() {
            Map<String, String> textParams = new HashMap<String, String>();
            Map<String, File> fileparams = new HashMap<String, File>();
            try {
                // 创建一个URL对象
                imgUrl = getResources().getString(R.string.ehutong_url) + "service/upload/simple";
                urlpath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/"
                        + mUrl + ".jpg";
                URL url = new URL(imgUrl);
                // Only the first selected image is sent, and it is shrunk by
                // PictureUtil.getSmallBitmap before compression.
                Bitmap smallBitmap = PictureUtil.getSmallBitmap(Bimp.tempSelectBitmap.get(0).imagePath);

                FileOutputStream out =new FileOutputStream(new File(PictureUtil.getAlbumDir(), "small_simple.jpg") ) ;
                // JPEG quality 40 on a 0 to 100 scale trades image detail for a smaller upload.
                smallBitmap.compress(Bitmap.CompressFormat.JPEG, 40, out);
                File file = new File(PictureUtil.getAlbumDir()+"/small_simple.jpg");
                // The request is sent only if the compressed file exists.
                if (file.exists()) {
                    fileparams.put("file", file);
                    textParams.put("uploader", "1");
                    textParams.put("pictureType", "7");
                    textParams.put("filename", IMAGE_FILE_NAME);

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // The connection gives up after 5000 ms, that is 5 seconds, which counts as a
                    // failure in the catch below.
                    conn.setConnectTimeout(5000);
                    //设置可以向outputStream写东西
                    conn.setDoOutput(true);
                    //post方式提交
                    conn.setRequestMethod("POST");
                    //不使用缓存
                    conn.setUseCaches(false);

                    conn.setRequestProperty("ser-Agent", "Fiddler");
                    // Declares a multipart body with a fixed boundary. The NetUtil calls below
                    // write the text fields, then the file part, then the closing marker, in that
                    // order.
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=--my_boundary--");

                    OutputStream os = conn.getOutputStream();
                    DataOutputStream ds = new DataOutputStream(os);

                    NetUtil.writeStringParams(textParams, ds);
                    NetUtil.writeFileParams(fileparams, ds);
                    NetUtil.paramsEnd(ds);
                    // 对文件流操作完，记得关闭
                    os.close();
                    // 服务器返回的响应码
                    int code = conn.getResponseCode();
                    // Only a 200 response leads on to the order. The body, with its double quotes
                    // stripped, becomes doctorAdvice, and message 4 then starts OrderThread
                    // through the handler. Any other code, or an exception, shows a toast and
                    // closes the progress popup, so no order is created.
                    if (code == HttpURLConnection.HTTP_OK) {
                        // 从流中读取响应信息
                        InputStream is = conn.getInputStream();
                        // The response body is read as a string and kept in both resultStr and
                        // yizhuUrl.
                        resultStr = NetUtil.readString(is);
                        yizhuUrl=resultStr;

                        if (yizhuUrl != null) {
                            jsonObject.put("doctorAdvice", yizhuUrl.replaceAll("\"", ""));

                        }
                        mHandler.sendEmptyMessage(4);
                    } else {
                        // The progress popup and the toast are UI objects, so a failure found on
                        // this worker thread is handed to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Dialog.dismiss();
                                Toast.makeText(getApplicationContext(), "上传失败！", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            } catch (Exception e) {
                // Any exception, from file I/O, the connection or JSON, ends on the same failure
                // path: the progress popup closes and a toast shows.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Dialog.dismiss();
                        Toast.makeText(getApplicationContext(), "上传失败！", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    };
}
