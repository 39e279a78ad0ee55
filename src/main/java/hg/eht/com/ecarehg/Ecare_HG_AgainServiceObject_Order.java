/*
 * Shows an existing care order again so the user can confirm it for a new assignment, then hands
 * the data to one of two confirmation screens. On the first window focus with a connection,
 * orderinfoThread posts the order id, and mHandler receives the result as what 0 or -1; case 0
 * fills the screen and builds one row per fieldAndValue entry inside DT_lin. Each row's input view
 * goes into a list kept index-aligned with a list of field names, and onClick walks those pairs to
 * build infojsonObject, keylist and vaulelist. Two image runnables post what 3 and 6, and case 6
 * adds the advice image to the shared Bimp photo list.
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.DateTimePickDialogUtil;
import factory.EditTextWithDel;
import factory.FileUtil;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.UserClass;
import factory.serveSqliteCRUD;
import factory.test.StarLayoutParams;
import factory.test.StarLinearLayout;

import hg.eht.com.ecarehg.PhotoActivity.AlbumActivity;
import hg.eht.com.ecarehg.PhotoActivity.BasePhotoActivity;
import hg.eht.com.ecarehg.PhotoActivity.GalleryActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.AlertPopupwindow;
import ui.FindinfoPopupwindow;
import ui.ImageFactory;
import ui.MainDiaLogPopupwindow;
import ui.PickerView.OnWheelChangedListener;
import ui.PickerView.WheelView;
import ui.PickerView.adapters.ArrayWheelAdapter;
import ui.loadingTimeoutPopupwindow;

import util.Bimp;
import util.ImageItem;
import util.PublicWay;
import util.Res;

/**
 * @func 重新指定服务人员
 */

public class Ecare_HG_AgainServiceObject_Order extends Ecare_HG_BaseActivity implements View.OnClickListener, OnWheelChangedListener{

    /**
     * Filled from the order detail in handler case 0; user_name_text, user_age_text,
     * user_phone_text, service_area_text and user_other_text are read back when confirm is tapped.
     */
    private TextView user_name_text, user_age_text, service_area_text, time_text, user_sex, server_item, serve_sex,
            service_name, user_other_text, service_age, service_Zc, goodat_sreves, service_pirce, JY_adrss;
    private Button btn_confirm;
    private StarLinearLayout starsLayout;
    private EditText user_phone_text;
    /**
     * Set from the detail response in case 0. orderType chooses between the two confirm paths, and
     * it stays null until that response arrives. locationX and locationY are filled only for
     * orderType "1" or by onActivityResult. satisfaction falls back to "0" when the response has
     * null there, and it is parsed into the star count.
     */
    private String sex, age, headImage, paramedicId, orderType, locationX,
            locationY, address, doctorAdvice, satisfaction, tradingPrice;
    private List<String> ListDate;
    private SimpleDateFormat format;
    private ImageView headPhoto;
    private LinearLayout DT_lin, medicalHistory_lin, btn_doctor, doctorAdvice_lin;
    private AlertPopupwindow alert;
    private JSONExchange jsonExchange;
    private UserClass userClass;
    /**
     * Request body for SmbitThread; handler case 4 writes its "doctorAdvice" entry before starting
     * the thread.
     */
    private JSONObject jsonObject = new JSONObject();
    private ArrayList<HashMap<String, Object>> mListMap = new ArrayList<HashMap<String, Object>>();
    private View popupWindow_view = null;
    private String time_str = null, serviceDateStr = null;
    private PopupWindow DialogPopupWindow;
    /**
     * Becomes true once a photo is stored in Bimp.tempSelectBitmap (handler case 6 or request code
     * 9), and is passed to GalleryActivity as the "fp" extra.
     */
    private boolean fp = false;
    /**
     * bitmap holds the head image, which loadHttpImageRunnable decodes and rounds on a worker
     * thread and handler case 3 then shows.
     */
    private Bitmap bitmap, photo = null;
    private String resultStr = "", picturePath = null, selectConsumable = null;
    /**
     * Last image file written. Both save paths use the name doctor_u.jpg in the same directory
     * rule, so each save replaces the previous file.
     */
    private File outFile = null;
    private int ability = 0;
    /**
     * checkboxnum counts every check box created across all type 5 fields, so it always equals
     * checkboxlist.size(); the confirm loop uses it as the bound.
     */
    private int checkboxnum,totalCount = 0;
    private static String IMAGE_FILE_NAME;
    private String imgUrl = "";
    private String yizhuUrl = null;
    /**
     * Advice image from doctorAdviceImageRunnable; handler case 6 compresses it to a file.
     */
    private Bitmap bitmap1 = null;
    private CheckBox checkbox, checkbox1,checkbox2,checkbox3,checkbox4,checkbox5,checkbox6;
    /**
     * category1 is the option list of the choice row tapped last. btnListener replaces it before
     * opening the wheel, and setUpData and updateCities index into it, so it must be set before
     * onCreateTimePopupWindow runs.
     */
    private String[] item, category1;
    private String mUrl = "doctor_photo";
    /**
     * checkboxlist and checkboxtvlist grow together in case 5, so box i and label i describe the
     * same option.
     */
    private List<CheckBox> checkboxlist = new ArrayList<CheckBox>();
    private List<TextView> checkboxtvlist = new ArrayList<TextView>();
    /**
     * Index-aligned pairs built in case 0: textlist with iteminfo2 (type 2 dates), editlist with
     * iteminfo1 (type 1 text), and radiolist with iteminfo4 (types 3 and 4 choices). Entry i of
     * each view list is validated and sent under name i of its partner.
     */
    private List<TextView> textlist = new ArrayList<TextView>();
    private List<EditText> editlist = new ArrayList<EditText>();
    private List<TextView> radiolist = new ArrayList<TextView>();
    private List<String> iteminfo = new ArrayList<String>();
    private List<String> iteminfo1 = new ArrayList<String>();
    private List<String> iteminfo2 = new ArrayList<String>();
    private List<String> iteminfo4 = new ArrayList<String>();
    private List<String> iteminfo5 = new ArrayList<String>();
    /**
     * Checked labels of each type 5 field, joined with commas at the index of its name in
     * iteminfo5; rebuilt on each confirm tap.
     */
    private List<String> cbiteminfo = new ArrayList<String>();
    /**
     * Medical-history fragments joined on confirm, one per fixed check box. Each listener sets its
     * label with a trailing comma or clears it. info starts with a label before any listener has
     * run, and it is cleared only when checkbox is unchecked or checkbox6 is checked.
     */
    private String info = "高血压",info1 = "",info2 ="",info3 = "",info4 = "",info5 = "",info6 = "";
    /**
     * JSON map of dynamic field name to entered value, rebuilt on each confirm tap and sent as the
     * "needField" extra.
     */
    private JSONObject infojsonObject = new JSONObject();
    private WheelView mViewTimeDate;
    private String pCurrentStr;
    /**
     * Initial value for the date picker on type 2 rows, set in init() to tomorrow's date with a
     * fixed time.
     */
    private String initStartDateTime;
    private ArrayList<String> lists;
    private FindinfoPopupwindow findinfoPopupwindow;

    /**
     * Order matters. Init() builds the photo grid, and init() binds views, attaches listeners and
     * creates mHandler. The detail request waits for onWindowFocusChanged, so mHandler already
     * exists when any worker thread posts to it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ecare_hg_againserviceobject_order);
        // userClass is read from local storage here; its user id is sent on the non-"1" confirm
        // path.
        serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(getApplicationContext());
        userClass = sqliteCRUD.query();
        Init();
        init();
    }

    /**
     * Called on each wheel scroll, so mCurrentCityName always names the item under the wheel when
     * confirm is pressed.
     */
    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        updateCities();
    }

    /**
     * 创建弹框
     */
    int radiogroup;
    /**
     * Opens a 240dp bottom popup with a wheel over category1 and dims the activity to alpha 0.7.
     * Cancel, confirm and the back key each dismiss it and restore alpha 1, but only confirm
     * writes the chosen item into textView. timePopupWindow is a field, so each call replaces it
     * and the inner listeners act on the newest popup.
     */
    protected void onCreateTimePopupWindow(View v, final TextView textView, String fieldName) {
        View popupWindow_view = getLayoutInflater().inflate(R.layout.activity_ecare_hg_dx_popupwindow, null, false);
        timePopupWindow = new PopupWindow(popupWindow_view, ViewGroup.LayoutParams.FILL_PARENT, ImageFactory.dip2px(getApplicationContext(), 240), true);
        TextView item_text = (TextView) popupWindow_view.findViewById(R.id.item_text);
        item_text.setText("请选择"+fieldName);
        timePopupWindow.setAnimationStyle(R.style.AnimationFadeVertical);
        //设置PopupWindow的显示和消失动画
        timePopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.7f;
        getWindow().setAttributes(params);
        popupWindow_view.setFocusable(true);
        popupWindow_view.setFocusableInTouchMode(true);
        // A focusable popup takes key events, which lets the key listener below see back presses.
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
                    //确认选择后关闭弹窗并显示选中项
                    if (timePopupWindow != null && timePopupWindow.isShowing()) {
                        timePopupWindow.dismiss();
                        WindowManager.LayoutParams params = getWindow().getAttributes();
                        params.alpha = 1f;
                        getWindow().setAttributes(params);
                        // mCurrentCityName was last set by updateCities, so the text is the option
                        // under the wheel even if the user never scrolled.
                        textView.setText("       " + mCurrentCityName);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        // The listener is attached first; setUpData then ends with updateCities, so a valid
        // selection exists right away.
        mViewTimeDate = (WheelView) popupWindow_view.findViewById(R.id.id_timedate);
        setUpListener();
        setUpData();
        //以下是设置与activity相同的监听
        popupWindow_view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean flag = false;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (timePopupWindow != null && timePopupWindow.isShowing()) {
                        timePopupWindow.dismiss();
                        WindowManager.LayoutParams params = getWindow().getAttributes();
                        params.alpha = 1f;
                        getWindow().setAttributes(params);
                        flag = true;
                    }
                }
                return flag;
            }
        });
    }

    /**
     * 初始化数据
     */
    private void setUpData() {
        // pCurrentStr is taken from mProvinceDatas, which initProvinceDatas fills; the adapter
        // itself is built from category1.
        initProvinceDatas();
        int pCurrent = mViewTimeDate.getCurrentItem();
        pCurrentStr = mProvinceDatas[pCurrent];
        mViewTimeDate.setViewAdapter(new ArrayWheelAdapter<String>(this, category1));
        // Seven rows are visible at once on the wheel.
        mViewTimeDate.setVisibleItems(7);
        updateCities();
    }

    /**
     * 更新当前选中项
     */
    private void updateCities() {
        // Indexes category1 with the wheel's position, so the adapter must have been built from
        // the same array or the index can fall outside it.
        int pCurrent = mViewTimeDate.getCurrentItem();
        mCurrentCityName = category1[pCurrent];
    }

    /**
     * wheel滚动监听
     */
    private void setUpListener() {
        mViewTimeDate.addChangingListener(this);
    }

    /**
     * Handles btn_confirm and back_button. The whole body is inside a try with an empty catch, so
     * any exception ends the tap silently; for example, before the detail arrives orderType is
     * null, and orderType.equals throws.
     */
    @Override
    public void onClick(View v) {
        try {
            Intent intent = new Intent();
            switch (v.getId()) {
                case R.id.btn_confirm:
                    // orderType "1" is the path with dynamic fields and medical history. Any other
                    // value takes the hospital path below, which checks only the fixed fields.
                    if (orderType.equals("1")){
                        // The lists and infojsonObject are rebuilt on each tap so a second tap
                        // does not send keys twice, nor a box unchecked since the first.
                        infojsonObject = new JSONObject();
                        iteminfo.clear();
                        cbiteminfo.clear();
                        keylist.clear();
                        vaulelist.clear();
                        // Checks run in order (name, age, then phone format via
                        // FileUtil.isMobileNO), and only the first failure is reported.
                        if (user_name_text.getText().toString().equals("")) {
                            Toast.makeText(getApplicationContext(), "请填写姓名", Toast.LENGTH_SHORT).show();
                            user_name_text.findFocus();
                        } else if (user_age_text.getText().toString().equals("")) {
                            Toast.makeText(getApplicationContext(), "请输入年龄", Toast.LENGTH_SHORT).show();
                            user_age_text.findFocus();
                        } else if (!FileUtil.isMobileNO(user_phone_text.getText().toString())) {
                            Toast.makeText(getApplicationContext(), "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
                            user_phone_text.findFocus();
                        } else {

                            // Date rows. The first empty one shows a toast with its field name and
                            // returns from onClick, so nothing is sent. For example, with fields A
                            // and B where only B is empty, A is put first and then B stops the
                            // tap; the next tap clears the lists anyway.
                            for (int a = 0; a < textlist.size(); a++) {
                                // A failing put skips only this field because the catch is empty.
                                try {
                                    String value = textlist.get(a).getText().toString();
                                    if (value.equals("")) {
                                        Toast.makeText(getApplication(),"请选择《" + iteminfo2.get(a) + "》日期", Toast.LENGTH_SHORT).show();
                                        return;
                                    }else {
                                        infojsonObject.put(iteminfo2.get(a), value);
                                        keylist.add(iteminfo2.get(a));
                                        vaulelist.add(value);
                                    }
                                }catch (Exception e){

                                }
                            }
                            // Text rows are checked in the same way, and they come after all date
                            // rows, so a missing date is reported before a missing text.
                            for (int a = 0; a < editlist.size(); a++) {
                                try {
                                    String value = editlist.get(a).getText().toString();
                                    if (value.equals("")) {
                                        Toast.makeText(getApplication(),"请填写《" + iteminfo1.get(a) + "》内容", Toast.LENGTH_SHORT).show();
                                        return;
                                    } else {
                                        infojsonObject.put(iteminfo1.get(a), value);
                                        keylist.add(iteminfo1.get(a));
                                        vaulelist.add(value);
                                    }
                                }catch (Exception e){

                                }

                            }
                            // Choice rows (types 3 and 4) stay empty until a wheel pick is
                            // confirmed, so an untouched choice stops the tap here.
                            for (int a = 0; a < radiolist.size(); a++) {
                                try {
                                    String value = radiolist.get(a).getText().toString();
                                    if (value.equals("")) {
                                        Toast.makeText(getApplication(),"请选择《" + iteminfo4.get(a) + "》内容", Toast.LENGTH_SHORT).show();
                                        return;
                                    } else {
                                        infojsonObject.put(iteminfo4.get(a), value);
                                        keylist.add(iteminfo4.get(a));
                                        vaulelist.add(value);
                                    }
                                }catch (Exception e){

                                }
                            }
                            // checkboxlist and checkboxtvlist are filled in step, so box a and
                            // label a belong together, and the box's tag is the index of its field
                            // in iteminfo5. The checked labels of a field are joined with commas.
                            for (int a = 0; a < iteminfo5.size(); a++) {
                                // One empty slot per type 5 field, so the set(fieldIndex, …) below
                                // has an index to write to; without it, set would throw and the
                                // catch in onClick would end the tap.
                                cbiteminfo.add("");
                            }
                            // Example: a field at index 0 with options a, b and c gives three
                            // boxes tagged 0. Checking a and c gives "" then "a", and then "a" +
                            // "," + "c" = "a,c".
                            for (int a = 0; a < checkboxnum; a++) {
                                if (checkboxlist.get(a).isChecked()) {
                                    int fieldIndex = (Integer) checkboxlist.get(a).getTag();
                                    cbiteminfo.set(fieldIndex, (cbiteminfo.get(fieldIndex).equals("") ? "" : cbiteminfo.get(fieldIndex) + ",") + checkboxtvlist.get(a).getText().toString());
                                }
                            }
                            // Entry a holds the field named iteminfo5.get(a); a field with no box
                            // checked is not sent.
                            for (int a = 0; a < cbiteminfo.size(); a++) {
                                try {
                                    int checkSize = cbiteminfo.size();
                                    String value = cbiteminfo.get(a);
                                    if (value.equals("")) {
                                        continue;
                                    }
                                    infojsonObject.put(iteminfo5.get(a), value);
                                    keylist.add(iteminfo5.get(a));
                                    vaulelist.add(value);
                                }catch (Exception e){

                                }

                            }
                            // Each checked label ends with a comma, so checking checkbox and
                            // checkbox3 gives "高血压,贫血,". When checkbox6 is checked, the other
                            // fragments are cleared, and the result is "无".
                            String medicalHistory = info + info1 + info2 + info3 + info4 + info5 + info6;
                            // serviceDateStr, beginTime, itemId and itemName are copied from this
                            // screen's own intent extras, not from the detail response. keylist
                            // and vaulelist hold the fields in send order: dates, then texts, then
                            // choices, then check groups.
                            intent = new Intent(getApplication(), Ecare_HG_ServiceObject_OrderSure.class);
                            intent.putExtra("fullName", user_name_text.getText().toString());
                            intent.putExtra("age", age);
                            intent.putExtra("sex", "" + sex);
                            intent.putExtra("phoneNumber", user_phone_text.getText().toString());
                            intent.putExtra("address", service_area_text.getText().toString());
                            intent.putExtra("locationX", locationX);
                            intent.putExtra("locationY", locationY);
                            intent.putExtra("serviceDateStr", getIntent().getStringExtra("itemtime"));
                            intent.putExtra("beginTime", getIntent().getStringExtra("itemtime1"));
                            intent.putExtra("itemId", getIntent().getStringExtra("itemid"));
                            intent.putExtra("itemName", getIntent().getStringExtra("itemName"));
                            intent.putExtra("patientSituation", user_other_text.getText().toString());
                            intent.putExtra("paramedicId", getIntent().getStringExtra("paramedicId"));
                            intent.putExtra("medicalHistory", medicalHistory);
                            intent.putExtra("itemName", getIntent().getStringExtra("itemName"));
                            intent.putExtra("needField", infojsonObject.toString());
                            // The cast selects the putExtra(String, Serializable) overload;
                            // ArrayList is Serializable.
                            intent.putExtra("keylist", (Serializable)keylist);
                            intent.putExtra("vaulelist",(Serializable)vaulelist);
                            intent.putExtra("grabFlag", "1");
                            startActivity(intent);
                        }
                        break;
                    }
                    // Hospital path: the name must have at least two characters, the phone must
                    // pass isMobileNO, and age, phone and hospital text must be non-empty.
                    if (user_name_text.getText().length() < 2) {
                        Toast.makeText(this, "名称不能小于两个字符", Toast.LENGTH_SHORT).show();
                        user_name_text.findFocus();
                    } else if (!FileUtil.isMobileNO(user_phone_text.getText().toString())) {
                        Toast.makeText(getApplicationContext(), "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
                        user_phone_text.findFocus();
                    } else if (user_age_text.getText().length() < 1 || user_phone_text.getText().length() < 1 || user_name_text.getText().length() < 2 || service_area_text.getText().length() < 1) {
                        Toast.makeText(this, "带星号项为必填字段，请完善", Toast.LENGTH_SHORT).show();
                    } else {
                        // hospitalId comes from the intent extra "id". Both paths send grabFlag
                        // "1", and only this one sends isAllowToGrab "0".
                        intent = new Intent(getApplication(), Ecare_HG_Accompanying_OrderSure.class);
                        intent.putExtra("age", age);
                        intent.putExtra("sex", "" + sex);
                        intent.putExtra("phoneNumber", user_phone_text.getText().toString());
                        intent.putExtra("fullName", user_name_text.getText().toString());
                        intent.putExtra("beginTime", getIntent().getStringExtra("itemtime1"));
                        intent.putExtra("userId", userClass.getUserId());
                        intent.putExtra("serviceDate", getIntent().getStringExtra("itemtime"));
                        intent.putExtra("hospitalName", service_area_text.getText().toString());
                        intent.putExtra("hospitalId", getIntent().getStringExtra("id"));
                        intent.putExtra("fullName", user_name_text.getText().toString());
                        intent.putExtra("patientSituation", user_other_text.getText().toString());
                        intent.putExtra("grabFlag", "1");
                        intent.putExtra("isAllowToGrab", "0");
                        startActivity(intent);
                    }
                    break;
                case R.id.back_button:
                    // alert is created on the first focus gain, so it already exists when the back
                    // button can be tapped.
                    alert.showAtLocation((View) findViewById(R.id.titlebar), Gravity.CENTER, 0, 0);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Retry action on the timeout popup. If a connection is present, it shows the loading popup
     * again and repeats the detail request, whose result comes back as what 0 or -1.
     */
    private View.OnClickListener updateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (JsonObjectFactory.isHttpConnected(Ecare_HG_AgainServiceObject_Order.this, findViewById(R.id.titlebar))) {
                Dialog.showAtLocation((View) findViewById(R.id.titlebar), Gravity.TOP, 0, 0);
                new Thread(new orderinfoThread()).start();
            }
        }
    };

    /**
     * Bimp.max and Bimp.tempSelectBitmap are static, so they are reset before leaving; otherwise
     * the next photo screen would start with this screen's images.
     */
    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Bimp.max = 0;
            Bimp.tempSelectBitmap.clear();
            finish();
        }
    };

    /**
     * Runs on every focus gain. The alert is made once, and the detail request is started only
     * while Dialog and mDialog are still null. Init() is then rerun to rebuild the photo grid.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // This is the leave-confirmation alert shown on back, made on the first focus gain
            // whatever the network; cancelListener ends the screen.
            if (alert == null) {
                alert = new AlertPopupwindow(this, cancelListener, "退出编辑后将不会保存输入的内容");
            }
            // Dialog doubles as the first-time flag: once it is set, later focus gains skip the
            // detail request. When there is no connection it is not built, and the next focus
            // gain tries again.
            if (Dialog == null && mDialog == null && JsonObjectFactory.isHttpConnected(this, findViewById(R.id.titlebar))) {
                Dialog = new MainDiaLogPopupwindow(this);
                mTimeout = new loadingTimeoutPopupwindow(this, updateListener);
                //进入此界面时弹出对话框
                Dialog.showAtLocation((View) findViewById(R.id.titlebar), Gravity.TOP, 0, 0);
                //开启线程
                new Thread(new orderinfoThread()).start();
            }
        }
        if (hasFocus){
            // Rebuilding the grid on each return lets images that other screens added to
            // Bimp.tempSelectBitmap appear here.
            Init();
        }
    }

    /**
     * PublicWay.num = 1 caps the grid at one photo, and request code 9 checks against it. A tap on
     * the cell at position tempSelectBitmap.size(), the cell after the last photo, opens the
     * picker popup; any other position opens GalleryActivity for that photo.
     */
    public void Init() {
        PublicWay.num = 1;
        Res.init(this);
        bimap = BitmapFactory.decodeResource(
                getResources(),
                R.drawable.icon_addpic_unfocused);
        //初始化showgrid
        noScrollgridview = (GridView) findViewById(R.id.noScrollgridview);
        noScrollgridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
        //初始化adapter
        adapter = new BasePhotoActivity.GridAdapter(this);
        adapter.update();
        noScrollgridview.setAdapter(adapter);
        noScrollgridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (position == Bimp.tempSelectBitmap.size()) {
                    popupwindow(view);
                } else {
                    Intent intent = new Intent(Ecare_HG_AgainServiceObject_Order.this, GalleryActivity.class);
                    intent.putExtra("position", "1");
                    intent.putExtra("ID", position);
                    intent.putExtra("fp", fp);
                    startActivity(intent);
                }
            }
        });
    }


    /**
     * Binds the static views, wires the seven medical-history boxes, fills the service time from
     * intent extras and creates mHandler, which handles every result posted by the worker threads.
     */
    protected void init() {
        headPhoto = (ImageView) findViewById(R.id.headPhoto);
        Date dt = new Date();
        SimpleDateFormat matter1 = new SimpleDateFormat("yyyy年MM月dd日");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dt);
        //起始时间设为次日
        calendar.add(Calendar.DATE, 1);
        Date dt1 = new Date(calendar.getTimeInMillis());
        initStartDateTime = matter1.format(dt1) + " 14:44";
        medicalHistory_lin = (LinearLayout) findViewById(R.id.medicalHistory_lin);
        btn_doctor = (LinearLayout) findViewById(R.id.btn_doctor);
        doctorAdvice_lin = (LinearLayout) findViewById(R.id.doctorAdvice_lin);
        starsLayout = (StarLinearLayout) findViewById(R.id.starsLayout);
        service_Zc = (TextView) findViewById(R.id.service_Zc);

        service_age = (TextView) findViewById(R.id.service_age);
        service_name = (TextView) findViewById(R.id.service_name);
        user_other_text = (TextView) findViewById(R.id.user_other_text);
        user_sex = (TextView) findViewById(R.id.user_sex);
        server_item = (TextView) findViewById(R.id.server_item);
        serve_sex = (TextView) findViewById(R.id.serve_sex);
        goodat_sreves = (TextView) findViewById(R.id.goodat_sreves);
        JY_adrss = (TextView) findViewById(R.id.JY_adrss);
        service_pirce = (TextView) findViewById(R.id.service_pirce);
        DT_lin = (LinearLayout) findViewById(R.id.DT_lin);
        checkbox5 = (CheckBox) findViewById(R.id.checkbox5);
        checkbox4 = (CheckBox) findViewById(R.id.checkbox4);
        checkbox3 = (CheckBox) findViewById(R.id.checkbox3);
        checkbox2 = (CheckBox) findViewById(R.id.checkbox2);
        checkbox1 = (CheckBox) findViewById(R.id.checkbox1);
        checkbox = (CheckBox) findViewById(R.id.checkbox);
        checkbox6 = (CheckBox) findViewById(R.id.checkbox6);
        // "None" box. Checking it clears info through info5 and unchecks the other six. Their own
        // listeners then fire with false and clear their fragments and colours again. Checked
        // boxes get white text and unchecked ones green.
        checkbox6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isChecked) {
                    info6 = "";
                    checkbox6.setTextColor(Color.parseColor("#0db055"));
                }else {
                    info6 = "无";
                    info = "";
                    info1 = "";
                    info2 = "";
                    info3 = "";
                    info4 = "";
                    info5 = "";
                    checkbox.setChecked(false);
                    checkbox1.setChecked(false);
                    checkbox2.setChecked(false);
                    checkbox3.setChecked(false);
                    checkbox4.setChecked(false);
                    checkbox5.setChecked(false);
                    checkbox6.setTextColor(Color.parseColor("#FFFFFF"));
                    checkbox.setTextColor(Color.parseColor("#0db055"));
                    checkbox1.setTextColor(Color.parseColor("#0db055"));
                    checkbox2.setTextColor(Color.parseColor("#0db055"));
                    checkbox3.setTextColor(Color.parseColor("#0db055"));
                    checkbox4.setTextColor(Color.parseColor("#0db055"));
                    checkbox5.setTextColor(Color.parseColor("#0db055"));
                }
            }
        });
        // Same pattern for each of the six condition boxes: checking one unchecks checkbox6, whose
        // listener sets info6 to "", so "none" and any condition never stay checked together.
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isChecked) {
                    info = "";
                    checkbox.setTextColor(Color.parseColor("#0db055"));
                }else {
                    checkbox6.setChecked(false);
                    info = "高血压,";
                    checkbox.setTextColor(Color.parseColor("#FFFFFF"));
                }
            }
        });
        checkbox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isChecked) {
                    info1 = "";
                    checkbox1.setTextColor(Color.parseColor("#0db055"));
                }else {
                    checkbox6.setChecked(false);
                    info1 = "高血糖,";
                    checkbox1.setTextColor(Color.parseColor("#FFFFFF"));
                }
            }
        });
        checkbox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isChecked) {
                    info2 = "";
                    checkbox2.setTextColor(Color.parseColor("#0db055"));
                }else {
                    checkbox6.setChecked(false);
                    info2 = "高蛋白偏高,";
                    checkbox2.setTextColor(Color.parseColor("#FFFFFF"));
                }
            }
        });
        checkbox3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isChecked) {
                    info3 = "";
                    checkbox3.setTextColor(Color.parseColor("#0db055"));
                }else {
                    checkbox6.setChecked(false);
                    info3 = "贫血,";
                    checkbox3.setTextColor(Color.parseColor("#FFFFFF"));
                }
            }
        });
        checkbox4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isChecked) {
                    info4 = "";
                    checkbox4.setTextColor(Color.parseColor("#0db055"));
                }else {
                    checkbox6.setChecked(false);
                    info4 = "营养不良,";
                    checkbox4.setTextColor(Color.parseColor("#FFFFFF"));
                }
            }
        });
        checkbox5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isChecked) {
                    info5 = "";
                    checkbox5.setTextColor(Color.parseColor("#0db055"));
                }else {
                    checkbox6.setChecked(false);
                    info5 = "恶性肿瘤,";
                    checkbox5.setTextColor(Color.parseColor("#FFFFFF"));
                }
            }
        });
        IMAGE_FILE_NAME = "doctor.jpg";
        service_area_text = (TextView) findViewById(R.id.service_area_text);
        time_text = (TextView) findViewById(R.id.time_text);
        // The time line is itemtime and itemtime1 from the intent, joined by two spaces; both are
        // sent again on confirm.
        time_text.setText(getIntent().getStringExtra("itemtime") + "  " + getIntent().getStringExtra("itemtime1"));
        user_phone_text = (EditText) findViewById(R.id.user_phone_text);
        user_name_text = (TextView) findViewById(R.id.user_name_text);
        user_age_text = (TextView) findViewById(R.id.user_age_text);
        ListDate = new ArrayList<String>();
        format = new SimpleDateFormat("yyyy-MM-dd");
        btn_confirm = (Button) findViewById(R.id.btn_confirm);
        // The activity's own onClick handles both btn_confirm and back_button.
        btn_confirm.setOnClickListener(this);
        findViewById(R.id.back_button).setOnClickListener(this);

        // Created in onCreate, so it runs on the main thread and may touch views. Each message
        // first dismisses the loading and timeout popups, which assumes both exist; that holds
        // because every request thread starts only after they are built.
        mHandler = new Handler() {
            @SuppressWarnings("deprecation")
            @Override
            public void handleMessage(Message msg) {
                Dialog.dismiss();
                mTimeout.dismiss();
                try {
                    switch (msg.what) {
                        case -1:
                            // The timeout popup's button is updateListener, which retries the
                            // detail request.
                            mTimeout.showAsDropDown(findViewById(R.id.titlebar));
                            break;
                        case 0:
                            if (jsonExchange.ErrorCode == 0) {
                                // On success, the payload's "result" entry is parsed a second time
                                // as its own JSON object.
                                JSONObject jsonObject = new JSONObject(jsonExchange.Message);
                                JSONObject jsonObj = new JSONObject(jsonObject.get("result").toString());
                                sex = jsonObj.getString("sex");
                                paramedicId = jsonObj.getString("paramedicId");
                                orderType = jsonObj.getString("orderType");
                                // For orderType "1", coordinates and address are kept. For other
                                // types, the medical-history, doctor and advice sections are
                                // hidden and hospitalName becomes the address.
                                if (orderType.equals("1")){
                                    locationX = jsonObj.getString("locationX");
                                    locationY = jsonObj.getString("locationY");
                                    address = jsonObj.getString("address");
                                }else {
                                    medicalHistory_lin.setVisibility(View.GONE);
                                    btn_doctor.setVisibility(View.GONE);
                                    doctorAdvice_lin.setVisibility(View.GONE);
                                    address = jsonObj.getString("hospitalName");
                                }
                                String jobtitle = jsonObj.getString("jobtitle");
                                String fullName = jsonObj.getString("fullName");
                                age = jsonObj.getString("age");

                                String itemName = jsonObj.getString("itemName");
                                if (jsonObj.has("patientSituation")){
                                    user_other_text.setText(jsonObj.getString("patientSituation"));
                                }else {
                                    user_other_text.setText("无");
                                }

                                // Each image is fetched only when its key is present and not null.
                                // The fetch runs on its own thread and reports back as what 3 or
                                // 6.
                                if (!jsonObj.isNull("headImage")){
                                    headImage = jsonObj.getString("headImage");
                                    new Thread(loadHttpImageRunnable).start();
                                }
                                if (!jsonObj.isNull("doctorAdvice")){
                                    doctorAdvice = jsonObj.getString("doctorAdvice");
                                    new Thread(doctorAdviceImageRunnable).start();
                                }

                                String paramedicSex = jsonObj.getString("paramedicSex");
                                String realName = jsonObj.getString("realName");
                                String paramedicAge = jsonObj.getString("paramedicAge");
                                String quote = jsonObj.getString("quote");

                                if (jsonObj.isNull("satisfaction")) {
                                    satisfaction = "0";
                                } else {
                                    satisfaction = jsonObj.getString("satisfaction");
                                }
                                String adept = jsonObj.getString("adept");
                                String pHospitalName = jsonObj.getString("pHospitalName");
                                String phoneNumber = jsonObj.getString("phoneNumber");
                                // getJSONArray throws if fieldAndValue is missing. The outer catch
                                // then skips the rows and all the view filling after the loop.
                                JSONArray resultList = jsonObj.getJSONArray("fieldAndValue");
                                int length = resultList.length();

                                for (int i = 0; i < length; i++){
                                    JSONObject temp = (JSONObject) resultList.get(i);
                                    // fieldType picks the row builder: 1 text, 2 date, 3 and 4
                                    // choice, 5 check group. Any other value adds nothing.
                                    switch (Integer.parseInt(temp.getString("fieldType"))){
                                        case 1:
                                            final LinearLayout.LayoutParams x1 = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT);
                                            // Inside these cases, the local names info, info1,
                                            // info2 and info3 are layout params that hide the
                                            // medical-history String fields of the same names.
                                            LinearLayout.LayoutParams info = new LinearLayout.LayoutParams(40,40);
                                            LinearLayout.LayoutParams imginfo = new LinearLayout.LayoutParams(0,40);
                                            imginfo.weight =  0.15f;
                                            final ViewGroup.LayoutParams SRL = new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 2);
                                            final LinearLayout SrelativeLayout = new LinearLayout(getApplication());
                                            SrelativeLayout.setBackgroundColor(Color.parseColor("#ecebf0"));
                                            SrelativeLayout.setLayoutParams(SRL);

                                            final LinearLayout.LayoutParams Slp2 = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 98);
                                            LinearLayout SmainLayout2 = new LinearLayout(getApplication());
                                            SmainLayout2.setOrientation(LinearLayout.VERTICAL);
                                            SmainLayout2.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                            SmainLayout2.setLayoutParams(Slp2);
                                            final LinearLayout.LayoutParams Stv = new LinearLayout.LayoutParams(250, RelativeLayout.LayoutParams.FILL_PARENT);
                                            final LinearLayout.LayoutParams Slp1 = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 96);
                                            final LinearLayout.LayoutParams Stv1 = new LinearLayout.LayoutParams(0, RelativeLayout.LayoutParams.FILL_PARENT);
                                            Stv1.weight = 1;
                                            LinearLayout SmainLayout1 = new LinearLayout(getApplication());
                                            SmainLayout1.setGravity(Gravity.CENTER_VERTICAL);
                                            SmainLayout1.setOrientation(LinearLayout.HORIZONTAL);
                                            SmainLayout1.setGravity(Gravity.CENTER);
                                            SmainLayout1.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                            SmainLayout1.setLayoutParams(Slp1);
                                            TextView StextView2 = new TextView(getApplication());
                                            StextView2.setGravity(Gravity.CENTER_VERTICAL);
                                            StextView2.setTextColor(Color.parseColor("#ff232d"));
                                            StextView2.setText("    *");
                                            StextView2.setLayoutParams(x1);
                                            TextView StextView1 = new TextView(getApplication());
                                            StextView1.setGravity(Gravity.CENTER_VERTICAL);
                                            StextView1.setTextColor(Color.parseColor("#666666"));
                                            StextView1.setText("" + temp.getString("fieldName"));
                                            StextView1.setTextSize(13);
                                            // The name is added to iteminfo1 in the same case that
                                            // adds the edit view to editlist, which keeps their
                                            // indexes aligned.
                                            iteminfo1.add(temp.getString("fieldName"));
                                            StextView1.setGravity(Gravity.LEFT  | Gravity.CENTER_VERTICAL);
                                            StextView1.setPadding(0, 0, 5, 0);
                                            StextView1.setLayoutParams(Stv);
                                            EditTextWithDel StextView = new EditTextWithDel(getApplication());
                                            // This one field name gets the phone input type, which
                                            // brings up the phone keypad.
                                            if (temp.getString("fieldName").equals("月龄")){
                                                StextView.setInputType(InputType.TYPE_CLASS_PHONE);
                                            }
                                            StextView.setHint("请填写");
                                            StextView.setTextSize(13);
                                            StextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                                            StextView.setTextColor(Color.parseColor("#666666"));
                                            StextView.setLayoutParams(Stv1);
                                            ImageView imageView = new ImageView(getApplication());
                                            imageView.setBackgroundResource(R.drawable.icon_wenhao);
                                            imageView.setLayoutParams(info);
                                            RelativeLayout imageLayout = new RelativeLayout(getApplication());
                                            imageLayout.setGravity(Gravity.CENTER_VERTICAL);
                                            imageLayout.setLayoutParams(imginfo);

                                            imageLayout.addView(imageView);
                                            SmainLayout1.addView(StextView2);
                                            SmainLayout1.addView(StextView1);
                                            SmainLayout1.addView(StextView);
                                            // The help icon is added only when instructionContent
                                            // is not null; infolist collects those texts in row
                                            // order.
                                            if (!temp.isNull("instructionContent")) {
                                                SmainLayout1.addView(imageLayout);
                                                infolist.add(temp.getString("instructionContent"));
                                                imageView.setOnClickListener(new imgbtnListener(temp.getString("fieldName"),temp.getString("instructionContent")));
                                            }
                                            SmainLayout1.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                }
                                            });

                                            SmainLayout2.addView(SmainLayout1);
                                            SmainLayout2.addView(SrelativeLayout);
                                            DT_lin.addView(SmainLayout2);
                                            editlist.add(StextView);
                                            break;
                                        // Date row. A tap anywhere on the row opens
                                        // DateTimePickDialogUtil starting at initStartDateTime,
                                        // which writes into textView3. textView3 joins textlist at
                                        // the same index as the name in iteminfo2.
                                        case 2:
                                            final LinearLayout.LayoutParams x2 = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT);
                                            final LinearLayout.LayoutParams rlainfo = new LinearLayout.LayoutParams(40,40);
                                            final LinearLayout.LayoutParams info1 = new LinearLayout.LayoutParams(0,40);
                                            info1.weight = 0.15f;
                                            ViewGroup.LayoutParams RL = new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 2);
                                            final LinearLayout relativeLayout = new LinearLayout(getApplication());
                                            relativeLayout.setBackgroundColor(Color.parseColor("#ecebf0"));
                                            relativeLayout.setLayoutParams(RL);
                                            ViewGroup.LayoutParams lp2 = new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 98);
                                            LinearLayout mainLayout2 = new LinearLayout(getApplication());
                                            mainLayout2.setOrientation(LinearLayout.VERTICAL);
                                            mainLayout2.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                            mainLayout2.setLayoutParams(lp2);
                                            final LinearLayout.LayoutParams tv = new LinearLayout.LayoutParams(250, RelativeLayout.LayoutParams.FILL_PARENT);
                                            final LinearLayout.LayoutParams tv1 = new LinearLayout.LayoutParams(0, RelativeLayout.LayoutParams.FILL_PARENT);
                                            tv1.weight = 1;
                                            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 96);
                                            LinearLayout mainLayout1 = new LinearLayout(getApplication());
                                            mainLayout1.setGravity(Gravity.CENTER_VERTICAL);
                                            mainLayout1.setOrientation(LinearLayout.HORIZONTAL);
                                            mainLayout1.setGravity(Gravity.CENTER);
                                            mainLayout1.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                            mainLayout1.setLayoutParams(lp1);
                                            TextView textView2 = new TextView(getApplication());
                                            textView2.setGravity(Gravity.CENTER_VERTICAL);
                                            textView2.setTextColor(Color.parseColor("#ff232d"));
                                            textView2.setText("    *");
                                            textView2.setLayoutParams(x2);
                                            TextView textView = new TextView(getApplication());
                                            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                                            textView.setTextColor(Color.parseColor("#666666"));
                                            textView.setTextSize(13);
                                            textView.setText("" + temp.getString("fieldName"));
                                            iteminfo2.add(temp.getString("fieldName"));
                                            textView.setPadding(0, 0, 5, 0);
                                            textView.setLayoutParams(tv);
                                            final TextView textView3 = new TextView(getApplication());
                                            textView3.setTextColor(Color.parseColor("#666666"));
                                            textView3.setLayoutParams(tv1);
                                            textView3.setHint("   请选择");
                                            textView3.setTextSize(13);
                                            textView3.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                                            ImageView imageView1 = new ImageView(getApplication());
                                            imageView1.setBackgroundResource(R.drawable.icon_wenhao);
                                            imageView1.setLayoutParams(rlainfo);
                                            RelativeLayout imageLayout1 = new RelativeLayout(getApplication());
                                            imageLayout1.setGravity(Gravity.CENTER_VERTICAL);
                                            imageLayout1.setLayoutParams(info1);
                                            imageLayout1.setPadding(0,0,0,10);
                                            imageLayout1.addView(imageView1);

                                            mainLayout1.addView(textView2);
                                            mainLayout1.addView(textView);
                                            mainLayout1.addView(textView3);
                                            TextView intextView = new TextView(getApplication());
                                            if (!temp.isNull("instructionContent")) {
                                                mainLayout1.addView(imageLayout1);
                                                intextView.setText(temp.getString("instructionContent"));
                                                infolist.add(temp.getString("instructionContent"));
                                                imageView1.setOnClickListener(new imgbtnListener(temp.getString("fieldName"), temp.getString("instructionContent")));
                                            }
                                            mainLayout2.addView(mainLayout1);
                                            mainLayout2.addView(relativeLayout);
                                            mainLayout2.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    DateTimePickDialogUtil dateTimePickDialogUtil = new DateTimePickDialogUtil(Ecare_HG_AgainServiceObject_Order.this, initStartDateTime);
                                                    dateTimePickDialogUtil.dateTimePicKDialog(textView3);
                                                }
                                            });
                                            DT_lin.addView(mainLayout2);
                                            textlist.add(textView3);
                                            break;
                                        // Choice row. fieldValue is the comma-separated option
                                        // list handed to btnListener. The name goes to iteminfo4
                                        // and the value view to radiolist in the same row, so they
                                        // stay aligned.
                                        case 3:
                                            final LinearLayout.LayoutParams x3 = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT);
                                            final LinearLayout.LayoutParams info2 = new LinearLayout.LayoutParams(40,40);
                                            final LinearLayout.LayoutParams imginfo1  = new LinearLayout.LayoutParams(0,40);
                                            imginfo1.weight =  0.15f;
                                            final ViewGroup.LayoutParams XRL = new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 2);
                                            final LinearLayout XrelativeLayout = new LinearLayout(getApplication());
                                            XrelativeLayout.setBackgroundColor(Color.parseColor("#ecebf0"));
                                            XrelativeLayout.setLayoutParams(XRL);

                                            final ViewGroup.LayoutParams Xlp2 = new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 98);
                                            LinearLayout XmainLayout2 = new LinearLayout(getApplication());
                                            XmainLayout2.setOrientation(LinearLayout.VERTICAL);
                                            XmainLayout2.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                            XmainLayout2.setLayoutParams(Xlp2);
                                            final LinearLayout.LayoutParams Xtv = new LinearLayout.LayoutParams(250, RelativeLayout.LayoutParams.FILL_PARENT);
                                            final LinearLayout.LayoutParams Xtv1 = new LinearLayout.LayoutParams(0, RelativeLayout.LayoutParams.FILL_PARENT);
                                            Xtv1.weight = 1;
                                            LinearLayout.LayoutParams Xlp1 = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 96);
                                            LinearLayout XmainLayout1 = new LinearLayout(getApplication());
                                            XmainLayout1.setGravity(Gravity.CENTER_VERTICAL);
                                            XmainLayout1.setOrientation(LinearLayout.HORIZONTAL);
                                            XmainLayout1.setGravity(Gravity.CENTER);
                                            XmainLayout1.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                            XmainLayout1.setLayoutParams(Xlp1);
                                            TextView XtextView2 = new TextView(getApplication());
                                            XtextView2.setGravity(Gravity.CENTER_VERTICAL);
                                            XtextView2.setTextColor(Color.parseColor("#ff232d"));
                                            XtextView2.setText("    *");
                                            XtextView2.setLayoutParams(x3);
                                            TextView XtextView1 = new TextView(getApplication());
                                            XtextView1.setGravity(Gravity.CENTER_VERTICAL);
                                            XtextView1.setTextColor(Color.parseColor("#666666"));
                                            XtextView1.setTextSize(13);
                                            XtextView1.setText("" + temp.getString("fieldName"));
                                            XtextView1.setGravity(Gravity.LEFT  | Gravity.CENTER_VERTICAL);
                                            XtextView1.setPadding(0, 0, 5, 0);
                                            XtextView1.setLayoutParams(Xtv);
                                            final TextView XtextView3 = new TextView(getApplication());
                                            XtextView3.setHint("   请选择");
                                            XtextView3.setTextSize(13);
                                            XtextView3.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                                            XtextView3.setTextColor(Color.parseColor("#666666"));
                                            XtextView3.setLayoutParams(Xtv1);
                                            iteminfo4.add(temp.getString("fieldName"));
                                            lininfo.add(XmainLayout1);
                                            radiolist.add(XtextView3);
                                            XmainLayout1.setOnClickListener(new btnListener(XmainLayout1,temp.getString("fieldValue"),XtextView3,temp.getString("fieldName")));
                                            ImageView imageView2 = new ImageView(getApplication());
                                            imageView2.setBackgroundResource(R.drawable.icon_wenhao);
                                            imageView2.setLayoutParams(info2);
                                            LinearLayout imageLayout2 = new LinearLayout(getApplication());
                                            imageLayout2.setGravity(Gravity.CENTER_VERTICAL);
                                            imageLayout2.setLayoutParams(imginfo1);
                                            imageLayout2.addView(imageView2);
                                            XmainLayout1.addView(XtextView2);
                                            XmainLayout1.addView(XtextView1);
                                            XmainLayout1.addView(XtextView3);
                                            if (!temp.isNull("instructionContent")) {
                                                imageView2.setOnClickListener(new imgbtnListener(temp.getString("fieldName"),temp.getString("instructionContent")));
                                                XmainLayout1.addView(imageLayout2);
                                                infolist.add(temp.getString("instructionContent"));
                                            }
                                            XmainLayout2.addView(XmainLayout1);
                                            XmainLayout2.addView(XrelativeLayout);
                                            DT_lin.addView(XmainLayout2);
                                            break;

                                        // Built like case 3. The value view and name are appended
                                        // in the opposite order, but both are appended once per
                                        // row, so the indexes still match.
                                        case 4:
                                            final LinearLayout.LayoutParams x4 = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT);
                                            final LinearLayout.LayoutParams info3 = new LinearLayout.LayoutParams(40,40);
                                            final LinearLayout.LayoutParams imginfo2 = new LinearLayout.LayoutParams(0,40);
                                            imginfo2.weight =  0.15f;
                                            final ViewGroup.LayoutParams DRL = new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 2);
                                            LinearLayout DrelativeLayout = new LinearLayout(getApplication());
                                            DrelativeLayout.setBackgroundColor(Color.parseColor("#ecebf0"));
                                            DrelativeLayout.setLayoutParams(DRL);
                                            final ViewGroup.LayoutParams Dlp2 = new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 98);
                                            LinearLayout DmainLayout2 = new LinearLayout(getApplication());
                                            DmainLayout2.setOrientation(LinearLayout.VERTICAL);
                                            DmainLayout2.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                            DmainLayout2.setLayoutParams(Dlp2);
                                            final LinearLayout.LayoutParams Dtv = new LinearLayout.LayoutParams(250, RelativeLayout.LayoutParams.FILL_PARENT);
                                            final LinearLayout.LayoutParams Dtv1 = new LinearLayout.LayoutParams(0, RelativeLayout.LayoutParams.FILL_PARENT);
                                            Dtv1.weight = 1;
                                            LinearLayout.LayoutParams Dlp1 = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 96);
                                            LinearLayout DmainLayout1 = new LinearLayout(getApplication());
                                            DmainLayout1.setGravity(Gravity.CENTER_VERTICAL);
                                            DmainLayout1.setOrientation(LinearLayout.HORIZONTAL);
                                            DmainLayout1.setGravity(Gravity.CENTER);
                                            DmainLayout1.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                            DmainLayout1.setLayoutParams(Dlp1);
                                            TextView DtextView2 = new TextView(getApplication());
                                            DtextView2.setGravity(Gravity.CENTER_VERTICAL);
                                            DtextView2.setTextColor(Color.parseColor("#ff232d"));
                                            DtextView2.setText("    *");
                                            DtextView2.setLayoutParams(x4);
                                            TextView DtextView1 = new TextView(getApplication());
                                            DtextView1.setGravity(Gravity.CENTER_VERTICAL);
                                            DtextView1.setTextColor(Color.parseColor("#666666"));
                                            DtextView1.setTextSize(13);
                                            DtextView1.setText("" + temp.getString("fieldName"));
                                            DtextView1.setGravity(Gravity.LEFT  | Gravity.CENTER_VERTICAL);
                                            DtextView1.setPadding(0, 0, 5, 0);
                                            DtextView1.setLayoutParams(Dtv);
                                            final TextView DtextView3 = new TextView(getApplication());
                                            DtextView3.setHint("   请选择");
                                            DtextView3.setTextSize(13);
                                            DtextView3.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                                            DtextView3.setTextColor(Color.parseColor("#666666"));
                                            DtextView3.setLayoutParams(Dtv1);
                                            DmainLayout1.addView(DtextView2);
                                            DmainLayout1.addView(DtextView1);
                                            DmainLayout1.addView(DtextView3);
                                            ImageView imageView3 = new ImageView(getApplication());
                                            imageView3.setBackgroundResource(R.drawable.icon_wenhao);
                                            imageView3.setLayoutParams(info3);
                                            LinearLayout imageLayout3 = new LinearLayout(getApplication());
                                            imageLayout3.setGravity(Gravity.CENTER_VERTICAL);
                                            imageLayout3.setLayoutParams(imginfo2);
                                            imageLayout3.addView(imageView3);
                                            if (!temp.isNull("instructionContent")) {
                                                DmainLayout1.addView(imageLayout3);
                                                infolist.add(temp.getString("instructionContent"));
                                                imageView3.setOnClickListener(new imgbtnListener(temp.getString("fieldName"),temp.getString("instructionContent")));
                                            }
                                            radiolist.add(DtextView3);
                                            DmainLayout2.addView(DmainLayout1);
                                            DmainLayout2.addView(DrelativeLayout);
                                            DT_lin.addView(DmainLayout2);
                                            iteminfo4.add(temp.getString("fieldName"));
                                            lininfo.add(DmainLayout1);
                                            DmainLayout1.setOnClickListener(new btnListener(DmainLayout1, temp.getString("fieldValue"), DtextView3, temp.getString("fieldName")));
                                            break;
                                        // Check group. fieldValueLength boxes are made, and box a
                                        // is labelled with part a of fieldValue split on commas.
                                        // If fieldValueLength is larger than the number of parts,
                                        // the split index throws, and the outer catch stops the
                                        // rendering there.
                                        case 5:
                                            ViewGroup.LayoutParams MRL = new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 2);
                                            LinearLayout MrelativeLayout = new LinearLayout(getApplication());
                                            MrelativeLayout.setBackgroundColor(Color.parseColor("#ecebf0"));
                                            MrelativeLayout.setLayoutParams(MRL);
                                            ViewGroup.LayoutParams Mlp2 = new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 98);
                                            LinearLayout MmainLayout2 = new LinearLayout(getApplication());
                                            MmainLayout2.setOrientation(LinearLayout.VERTICAL);
                                            MmainLayout2.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                            MmainLayout2.setLayoutParams(Mlp2);
                                            ViewGroup.LayoutParams Mtv = new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT);
                                            ViewGroup.LayoutParams Mlp1 = new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 96);
                                            LinearLayout MmainLayout1 = new LinearLayout(getApplication());
                                            MmainLayout1.setOrientation(LinearLayout.HORIZONTAL);
                                            MmainLayout1.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                            MmainLayout1.setLayoutParams(Mlp1);
                                            TextView MtextView2 = new TextView(getApplication());
                                            MtextView2.setGravity(Gravity.CENTER_VERTICAL);
                                            MtextView2.setTextColor(Color.parseColor("#ff232d"));
                                            MtextView2.setText("    *");
                                            MtextView2.setLayoutParams(Mtv);
                                            TextView MtextView1 = new TextView(getApplication());
                                            MtextView1.setGravity(Gravity.CENTER_VERTICAL);
                                            MtextView1.setTextColor(Color.parseColor("#666666"));
                                            MtextView1.setText("" + temp.getString("fieldName"));
                                            iteminfo5.add(temp.getString("fieldName"));
                                            MtextView1.setGravity(Gravity.CENTER_VERTICAL);
                                            MtextView1.setPadding(0, 0, 5, 0);
                                            MtextView1.setLayoutParams(Mtv);
                                            LinearLayout linearLayout = new LinearLayout(getApplication());
                                            for (int a = 0; a < Integer.parseInt(temp.getString("fieldValueLength")); a++) {
                                                checkboxnum++;
                                                final CheckBox checkBox = new CheckBox(getApplication());
                                                // The tag is read after this field's name has been
                                                // added, so it equals the field's index in
                                                // iteminfo5. For the second type 5 field, every box
                                                // is tagged 1.
                                                checkBox.setTag(iteminfo5.size() - 1);
                                                checkBox.setGravity(Gravity.CENTER);
                                                checkBox.setLayoutParams(Mtv);
                                                TextView textView1 = new TextView(getApplication());
                                                textView1.setLayoutParams(Mtv);
                                                textView1.setGravity(Gravity.CENTER);
                                                textView1.setText(temp.getString("fieldValue").split(",")[a]);
                                                linearLayout.addView(checkBox);
                                                linearLayout.addView(textView1);
                                                checkboxlist.add(checkBox);
                                                checkboxtvlist.add(textView1);
                                                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                    @Override
                                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                    }
                                                });
                                            }
                                            MmainLayout1.addView(MtextView2);
                                            MmainLayout1.addView(MtextView1);
                                            MmainLayout1.addView(linearLayout);
                                            MmainLayout2.addView(MmainLayout1);
                                            MmainLayout2.addView(MrelativeLayout);
                                            DT_lin.addView(MmainLayout2);
                                            break;
                                    }
                                }
                                service_name.setText(realName);
                                service_age.setText(paramedicAge);
                                // The quote is formatted by FileUtil.formatPrice and shown with a
                                // per-visit suffix.
                                service_pirce.setText(FileUtil.formatPrice(quote) + "/次");

                                // Five stars, with satisfaction of them selected and not editable.
                                // A satisfaction that is not an integer makes parseInt throw, so
                                // the fields below are left unfilled.
                                StarLayoutParams params = new StarLayoutParams();
                                params.setNormalStar(getResources().getDrawable(R.drawable.star_orange_1))
                                        .setSelectedStar(getResources().getDrawable(R.drawable.star_orange_2))
                                        .setSelectable(false)
                                        .setSelectedStarNum(Integer.parseInt(satisfaction))
                                        .setTotalStarNum(5)
                                        .setStarHorizontalSpace(10);
                                starsLayout.setStarParams(params);
                                JY_adrss.setText(pHospitalName);
                                if (adept.equals("null") || adept == null) {
                                    goodat_sreves.setText("无");
                                } else {
                                    goodat_sreves.setText(adept);
                                }
                                server_item.setText(itemName);
                                service_area_text.setText(address);
                                user_phone_text.setText(phoneNumber);
                                user_name_text.setText(fullName);
                                // Sex code "0" shows female and any other value shows male; the
                                // raw code is what gets sent on confirm.
                                if (sex.equals("0")) {
                                    user_sex.setText("女");
                                } else {
                                    user_sex.setText("男");
                                }
                                // Only the displayed text gets the unit suffix; the age field
                                // keeps the raw value for the confirm extras.
                                user_age_text.setText(age + "岁");
                                if (paramedicSex.equals("0")) {
                                    serve_sex.setText("女");
                                } else {
                                    serve_sex.setText("男");
                                }
                                // jobtitle codes 0 to 5 map to nursing titles; any other code
                                // leaves service_Zc unchanged.
                                switch (Integer.parseInt(jobtitle)) {
                                    case 0:
                                        service_Zc.setText("实习护士");
                                        break;
                                    case 1:
                                        service_Zc.setText("护士");
                                        break;
                                    case 2:
                                        service_Zc.setText("护师");
                                        break;
                                    case 3:
                                        service_Zc.setText("主管护师");
                                        break;
                                    case 4:
                                        service_Zc.setText("副主任护师");
                                        break;
                                    case 5:
                                        service_Zc.setText("主任护师");
                                        break;
                                }
                            } else
                            {
                                Toast.makeText(getApplicationContext(), jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        // On success, the shared photo selection is cleared before opening the
                        // personnel list, so no images carry over.
                        case 2:
                            if (jsonExchange.ErrorCode == 0) {
                                Bimp.max = 0;
                                Bimp.tempSelectBitmap.clear();
                                Intent intent = new Intent(Ecare_HG_AgainServiceObject_Order.this, Ecare_HG_ServicePersonnel_List.class);
                                startActivity(intent);
                            } else {
                                ImageFactory.myToastErrorHTTP(getApplicationContext(), jsonExchange.ErrorMessage);
                            }
                            break;
                        case 3:
                            headPhoto.setImageBitmap(bitmap);
                            break;
                        case 4:
                            // Quotes are stripped from the advice URL before it goes into the
                            // request body. SmbitThread then replies with what 5, or 1, which has
                            // no case and only dismisses the popups.
                            if (yizhuUrl != null) {
                                jsonObject.put("doctorAdvice", yizhuUrl.replaceAll("\"", ""));
                            }
                            new Thread(new SmbitThread()).start();
                            break;
                        // On success, the order-handling screen opens and this one finishes; on
                        // failure, the server message is shown.
                        case 5:
                            if (jsonExchange.ErrorCode == 0) {
                                Intent intent = new Intent(getApplication(), Ecare_HG_OrderDispose_fragment.class);
                                startActivity(intent);
                                finish();
                            } else {
                                Toast.makeText(getApplication(), jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 6:
                            // The advice image is saved to the public Pictures directory when
                            // external storage is mounted, otherwise to the app's files directory.
                            // It is written at JPEG quality 100.
                            File outDir = null;
                            String state = Environment.getExternalStorageState();
                            if (state.equals(Environment.MEDIA_MOUNTED)) {
                                outDir = Environment
                                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                            } else if (this != null) {
                                outDir = Ecare_HG_AgainServiceObject_Order.this.getFilesDir();
                            }
                            if (!outDir.exists()) {
                                outDir.mkdirs();
                            }
                            try {
                                outFile = new File(outDir, "doctor_u.jpg");
                                FileOutputStream fos = new FileOutputStream(outFile);
                                boolean flag = bitmap1.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                if (flag) {
                                    String pathname = outFile.getAbsolutePath();
                                    ImageItem takePhoto = new ImageItem();
                                    takePhoto.setBitmap(bitmap1);
                                    // The id is the list size plus one, so the first image gets
                                    // "1". Init() then rebuilds the grid to show it.
                                    takePhoto.setImageId(Bimp.tempSelectBitmap.size() + 1 + "");
                                    takePhoto.setImagePath(pathname);
                                    takePhoto.setThumbnailPath(pathname);
                                    Bimp.tempSelectBitmap.add(takePhoto);
                                    fp = true;
                                    Init();
                                }
                            } catch (FileNotFoundException e1) {
                                // The rethrown exception is caught by the catch around the switch,
                                // so a failed save shows nothing.
                                throw new RuntimeException(e1);
                            }
                            break;
                    }
                } catch (Exception e) {

                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * Back never reaches super here. It always shows the leave alert and returns false, and
     * leaving goes through cancelListener.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isKeyDown = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            alert.showAtLocation((View) findViewById(R.id.titlebar), Gravity.CENTER, 0, 0);
        } else {
            isKeyDown = super.onKeyDown(keyCode, event);
        }
        return isKeyDown;
    }

    /**
     * Runs on a worker thread with a 6-second connect timeout. The stream is decoded before the
     * response code is checked. On 200, the corners are rounded with a radius equal to the image
     * height, and what 3 is posted. Any exception is only printed, so no message is sent and
     * headPhoto keeps its previous image.
     */
    Runnable loadHttpImageRunnable = new Runnable() {
        public void run() {
            try {
                URL myFileURL = new URL(headImage);
                HttpURLConnection conn = (HttpURLConnection) myFileURL.openConnection();
                // 设置超时间时
                conn.setConnectTimeout(6000);
                // 得到bitmap
                conn.setDoInput(true);
                conn.setUseCaches(false);
                InputStream is = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    //将Bitmap对象处理成圆角显示
                    bitmap = ImageFactory.toRoundCorner(bitmap, bitmap.getHeight());
                    Message message = new Message();
                    message.what = 3;
                    mHandler.sendMessage(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Same fetch as the head image, for the doctorAdvice URL. On 200, it posts what 6, which saves
     * the image and adds it to the photo grid.
     */
    Runnable doctorAdviceImageRunnable = new Runnable() {
        public void run() {
            try {
                URL myFileURL = new URL(doctorAdvice);
                HttpURLConnection conn = (HttpURLConnection) myFileURL.openConnection();
                // 设置超时间时
                conn.setConnectTimeout(6000);
                // 得到bitmap
                conn.setDoInput(true);
                conn.setUseCaches(false);
                InputStream is = conn
                        .getInputStream();
                bitmap1 = BitmapFactory.decodeStream(is);
                is.close();
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    //将Bitmap对象处理成圆角显示
                    bitmap1 = ImageFactory.toRoundCorner(bitmap1, bitmap1.getHeight());
                    Message message = new Message();
                    message.what = 6;
                    mHandler.sendMessage(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Request 9 adds a photo only while the grid has room. With PublicWay.num at 1, that means
     * only when it is empty. A thumbnail read with ImageFactory.createThumbnail(path, 10) is saved
     * as doctor_u.jpg and appended to Bimp.tempSelectBitmap.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 9:
                if (Bimp.tempSelectBitmap.size() < PublicWay.num && resultCode == RESULT_OK) {
                    Bitmap bm = null;
                    File outDir = null;
                    String state = Environment.getExternalStorageState();
                    if (state.equals(Environment.MEDIA_MOUNTED)) {
                        outDir = Environment
                                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    } else if (this != null) {
                        outDir = this.getFilesDir();
                    }
                    if (!outDir.exists()) {
                        outDir.mkdirs();
                    }
                    String mPhotoPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "doctor_u.jpg";
                    try {
                        bm = ImageFactory.createThumbnail(mPhotoPath, 10);
                        outFile = new File(outDir, "doctor_u.jpg");
                        FileOutputStream fos = new FileOutputStream(outFile);
                        boolean flag = bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        if (flag) {
                            String pathname = outFile.getAbsolutePath();
                            ImageItem takePhoto = new ImageItem();
                            takePhoto.setBitmap(bm);
                            // The new item's id is the list size plus one, which matches the
                            // numbering used in handler case 6.
                            takePhoto.setImageId(Bimp.tempSelectBitmap.size() + 1 + "");
                            takePhoto.setImagePath(pathname);
                            takePhoto.setThumbnailPath(pathname);
                            Bimp.tempSelectBitmap.add(takePhoto);
                            fp = true;
                        } else {
                            Toast.makeText(this, "图片保存失败!", Toast.LENGTH_SHORT).show();
                        }
                    } catch (FileNotFoundException e) {
                        throw new RuntimeException(e);
                    }
                }
                break;
        }
        // Every other request code is read by result code. RESULT_OK (-1) sets the address and
        // coordinates. Result 1 (RESULT_FIRST_USER) also fills name, age and phone, with its
        // errors swallowed.
        if (9 != requestCode) {
            switch (resultCode) {
                case RESULT_OK:
                    service_area_text.setText(data.getStringExtra("name"));
                    locationX = data.getStringExtra("locationX");
                    locationY = data.getStringExtra("locationY");
                    break;
                case 1:
                    try {
                        locationX = data.getStringExtra("locationX");
                        locationY = data.getStringExtra("locationY");
                        user_name_text.setText(data.getStringExtra("name"));
                        user_age_text.setText(data.getStringExtra("age"));
                        user_phone_text.setText(data.getStringExtra("phoneNumber"));
                        service_area_text.setText(data.getStringExtra("address"));
                    } catch (Exception e) {

                    }
                    break;
            }
        }
    }

    /**
     * Opens a 160dp bottom sheet with cancel, camera and album buttons, and dims the activity to
     * alpha 0.7. Each close path restores alpha 1 and nulls DialogPopupWindow, so later isShowing
     * checks see no popup.
     */
    private void popupwindow(View v) {
        // 一个自定义的布局，作为显示的内容
        View popupWindow_view = getLayoutInflater().inflate(R.layout.activity_popupwindow_yizhu_photo_bottom, null, false);
        DialogPopupWindow = new PopupWindow(popupWindow_view, ViewGroup.LayoutParams.FILL_PARENT, ImageFactory.dip2px(getApplicationContext(), 160), true);
        // 设置动画效果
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
                boolean flag = false;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (DialogPopupWindow != null && DialogPopupWindow.isShowing()) {
                        DialogPopupWindow.dismiss();
                        DialogPopupWindow = null;
                        WindowManager.LayoutParams params = getWindow().getAttributes();
                        params.alpha = 1f;
                        getWindow().setAttributes(params);
                        flag = true;
                    }
                }
                return flag;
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

        // 照相
        popupWindow_view.findViewById(R.id.btn_headphoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DialogPopupWindow != null && DialogPopupWindow.isShowing()) {
                    DialogPopupWindow.dismiss();
                    DialogPopupWindow = null;
                    WindowManager.LayoutParams params = getWindow().getAttributes();
                    params.alpha = 1f;
                    getWindow().setAttributes(params);
                    // The camera is started only when the sheet was still showing, after it is
                    // closed.
                    photo();
                }
            }
        });

        // 照片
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
                // The album opens even if the sheet was already gone. It is not started for a
                // result; the grid is rebuilt from Bimp.tempSelectBitmap when focus comes back.
                Intent intent = new Intent(Ecare_HG_AgainServiceObject_Order.this,
                        AlbumActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_translate_in,
                        R.anim.activity_translate_out);
            }
        });
    }

    public class SmbitThread implements Runnable {

        /**
         * Posts jsonObject to the createOrder1 path under the base URL kept in a string resource.
         * State true gives what 5; State false or any exception gives what 1. jsonExchange is
         * shared with the handler, which reads it after the message arrives.
         */
        public void run() {
            Message msg = new Message();
            try {
                jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url) + "service/order/createOrder1", jsonObject);
                if (jsonExchange.State) {
                    msg.what = 5;
                } else if (!jsonExchange.State) {
                    msg.what = 1;
                }
            } catch (Exception e) {
                msg.what = 1;
            }
            mHandler.sendMessage(msg);
        }
    }

    public class orderinfoThread implements Runnable {

        /**
         * Sends {"orderId": intent extra} to queryUserOrderDetail. It posts what 0 when State is
         * true, and -1 on false or any exception, which brings up the retry popup.
         */
        public void run() {
            Message msg = new Message();
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("orderId", getIntent().getStringExtra("orderId"));
                jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url) + "service/order/queryUserOrderDetail", jsonObject);
                if (jsonExchange.State) {
                    msg.what = 0;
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
     * Row layouts of choice fields (types 3 and 4), added in the same order as radiolist.
     */
    private List<LinearLayout> lininfo = new ArrayList<LinearLayout>();
    /**
     * Opens the wheel for one choice field. options is its comma-separated option list and
     * textView receives the pick.
     */
    class btnListener implements View.OnClickListener {
        private LinearLayout btn;
        private TextView textView;
        private String options;
        String fieldName;

        private btnListener(LinearLayout btn, String options, TextView textView, String fieldName) {
            this.btn = btn;
            this.textView = textView;
            this.options = options;
            this.fieldName = fieldName;
        }

        @Override
        public void onClick(View v) {
            // split(",") drops trailing empty strings, so "A,B,C," gives a three-item wheel.
            // category1 must be set before the popup is built, because setUpData reads it.
            String[] aa = options.split(",");
            category1 = new String[aa.length];
            category1 = options.split(",");
            onCreateTimePopupWindow(v, textView,fieldName);
        }
    }

    /**
     * Field names and values from the last confirm tap, kept in the same order as infojsonObject's
     * puts and passed on as Serializable extras.
     */
    private List<String> keylist = new ArrayList<String>();
    private List<String> vaulelist = new ArrayList<String>();
    /**
     * Instruction texts of every row that has a help icon, in row order.
     */
    private List<String> infolist = new ArrayList<String>();

    /**
     * Shows the help popup with one field's name and instruction text.
     */
    class imgbtnListener implements View.OnClickListener {
        private String fieldName;
        private String instruction;
        private imgbtnListener(String fieldName,String instruction) {
            this.instruction = instruction;
            this.fieldName = fieldName;
        }
        @Override
        public void onClick(View v) {
            findinfoPopupwindow = new FindinfoPopupwindow(Ecare_HG_AgainServiceObject_Order.this,fieldName,instruction);
            findinfoPopupwindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Shared by onCreateTimePopupWindow and its listeners, which check it for null and isShowing
     * before dismissing.
     */
    private PopupWindow timePopupWindow = null;
}
