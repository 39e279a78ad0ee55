/*
 * Lets the user create or edit a service recipient's archive record: name, phone, age, sex,
 * ability, service area, house number and map coordinates. init wires up the form, fills it from
 * Intent extras when the "isAdd" extra is "false", and reads the current userId from the local
 * SQLite store. The area button opens a POI search, and onActivityResult copies the chosen place's
 * name, address and coordinates into the form. Save checks the fields, shows the dialog and runs
 * SmbitThread on a new thread. SmbitThread posts to the add or update endpoint and reports back
 * through one of two main-thread Handlers, each of which dismisses the dialog.
 */
package hg.eht.com.ecarehg;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import factory.FileUtil;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.UserClass;
import factory.serveSqliteCRUD;

import org.json.JSONObject;

import ui.ImageFactory;
import ui.MainDiaLogPopupwindow;

public class Ecare_HG_ServiceObjectEdit extends Ecare_HG_EditView {
    private EditText service_address_text,user_name_text,user_age_text;
    private TextView service_area_text;
    private TextView user_phone_text;
    /**
     * 1 for man and 0 for woman, kept in step with the sex radio group and sent as "sex".
     */
    private int sex=1;
    /**
     * 0, 1 or 2 for the three ability radio buttons; sent to the server as "incapableStatus".
     */
    private int ability=0;
    String userId;

    /** 请求码  为了获取返回后的信息*/
    private final static int POI_SEARCH_REQUEST  = 0;
    /**
     * Shown under the title bar while a save runs; both handlers dismiss it whether the save
     * succeeds or fails.
     */
    private MainDiaLogPopupwindow dialog;
    RadioGroup group1, group2;
    /**
     * Written by SmbitThread and then read by mHandler, which runs only after the worker has sent
     * its message.
     */
    JSONExchange jsonExchange;
    /**
     * Picks the add or the update endpoint, and decides whether archivesId is sent with the
     * record.
     */
    private Boolean isAdd;//表示是否是新增加的用户
    String archivesId="";//用户档案id
    /**
     * Null until filled from the edit extras or a POI result; save refuses to submit while either
     * one is null.
     */
    String locationX=null,locationY=null;//地理位置的X、Y 坐标
    private int user_age=0;//用户年龄

    //服务器提交数据
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            dialog.dismiss();
            if(jsonExchange.ErrorCode==0){
                Toast.makeText(getApplicationContext(),"保存成功",Toast.LENGTH_SHORT).show();
                Ecare_HG_ServiceObjectEdit.this.setResult(RESULT_OK);
                finish();
            }
        }
    };
    /**
     * Failure path for a false State or any exception in SmbitThread: it shows the network error
     * text and closes the dialog.
     */
    final Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT).show();
            dialog.dismiss();
            super.handleMessage(msg);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //隐藏标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);//无标题
        setContentView(R.layout.activity_ecare_hg_serviceobject_edit);
        init();
    }
    private void init(){
        dialog          = new MainDiaLogPopupwindow(Ecare_HG_ServiceObjectEdit.this);
        user_phone_text  = (EditText) findViewById(R.id.user_phone_text);
        service_area_text  = (TextView) findViewById(R.id.service_area_text);
        service_address_text  = (EditText) findViewById(R.id.service_address_text);
        user_name_text  = (EditText) findViewById(R.id.user_name_text);
        user_age_text  = (EditText) findViewById(R.id.user_year_text);

        // 获取radiogroup对象
        group1 = (RadioGroup) findViewById(R.id.sex_radiogroup);
        // Turns the checked button id into sex; an id not listed leaves sex as it was.
        group1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            // radioButton2.setChecked(true)触发的事件
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.man_radio: // 男
                        sex=1;
                        break;

                    case R.id.women_radio:   //女
                        sex=0;
                        break;
                }
            }
        });
        group2 = (RadioGroup) findViewById(R.id.ability_radiogroup);
        // Turns the checked ability button into 0, 1 or 2 for the ability field.
        group2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            // radioButton2.setChecked(true)触发的事件
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.ability1_radio: // 健全
                        ability=0;
                        break;

                    case R.id.ability2_radio:   //部分
                        ability=1;
                        break;
                    case R.id.ability3_radio:   //完全
                        ability=2;
                        break;
                }
            }
        });

        //查看用户信息中传过来的需要编辑的数据，来填充
        Intent intent = getIntent();
        // Only the trimmed string "false" selects edit mode and prefills the form; any other value
        // starts a new record with empty fields and default radio values.
        if (intent.getStringExtra("isAdd").trim().equals("false")){
            isAdd=false;
            locationX=intent.getStringExtra("locationX");
            locationY=intent.getStringExtra("locationY");
            service_address_text.setText(intent.getStringExtra("houseNumber"));
            user_name_text.setText(intent.getStringExtra("name"));
            user_phone_text.setText(intent.getStringExtra("phoneNumber"));
            service_area_text.setText(intent.getStringExtra("address"));
            user_age_text.setText(intent.getStringExtra("age"));
            archivesId=intent.getStringExtra("archivesId");
            // The sex extra is parsed as an int: 0 checks the women button and 1 checks the man
            // button. Any other number leaves the default sex=1 without checking a button.
            switch (Integer.parseInt(intent.getStringExtra("sex"))) {
                case 0:
                    RadioButton radioButton2 = (RadioButton) findViewById(R.id.women_radio);
                    radioButton2.setChecked(true);
                    sex=0;
                    break;
                case 1:
                    RadioButton radioButton1 = (RadioButton) findViewById(R.id.man_radio);
                    radioButton1.setChecked(true);
                    sex=1;
                    break;
            }
            // The ability extra works the same way: 0, 1 or 2 checks the matching button. Any
            // other value keeps the default of 0.
            switch (Integer.parseInt(intent.getStringExtra("ability"))) {
                case 0:
                    RadioButton radioButton1 = (RadioButton) findViewById(R.id.ability1_radio);
                    radioButton1.setChecked(true);
                    ability=0;
                    break;
                case 1:
                    RadioButton radioButton2 = (RadioButton) findViewById(R.id.ability2_radio);
                    radioButton2.setChecked(true);
                    ability=1;
                    break;
                case 2:
                    RadioButton radioButton3 = (RadioButton) findViewById(R.id.ability3_radio);
                    radioButton3.setChecked(true);
                    ability=2;
                    break;
            }
        }else{
            isAdd=true;//新建的时候
        }
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //选择地址区域
        findViewById(R.id.btn_service_area).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //调用poi搜索
                Intent intent = new Intent(Ecare_HG_ServiceObjectEdit.this, Ecare_HG_Activity_PoiSearch.class);
                // Uses request code 0, but onActivityResult looks only at resultCode, so any
                // RESULT_OK that comes back is treated as a POI result.
                startActivityForResult(intent, POI_SEARCH_REQUEST);
            }
        });
        //点击保存
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageFactory.animateClickView(v, new ImageFactory.ClickAnimation() {

                    @Override
                    public void onClick(View view) {
                        //点击按钮的事件
                        if(service_area_text.getText().length() > 0 && service_address_text.getText().length()>0 && user_age_text.getText().length()>0 && user_phone_text.getText().length() > 0){
                            // A one-character name is rejected; two or more characters pass.
                            if (user_name_text.getText().toString().length()<2){
                                Toast.makeText(getApplicationContext(), "名称不能少于两个字符", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // For example, "0" parses to 0 and is rejected, while "1" passes.
                            if (Integer.parseInt(user_age_text.getText().toString())<1){
                                Toast.makeText(getApplicationContext(), "年龄不能小于1", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if(!FileUtil.isMobileNO(user_phone_text.getText().toString())){
                                Toast.makeText(getApplicationContext(), "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Coordinates come only from the edit extras or a POI result, so
                            // typing an area by hand is not enough to save.
                            if(locationX==null||locationY==null){
                                Toast.makeText(getApplicationContext(), "无法获取您的位置，请重试", Toast.LENGTH_SHORT).show();
                            }else{
                                dialog.showAsDropDown(findViewById(R.id.title_view));
                                // The network post runs off the UI thread; the result comes back
                                // through the handlers.
                                new Thread(new SmbitThread()).start();
                            }
                        }else{
                            Toast.makeText(getApplicationContext(), "信息填写不全，请补全", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        // The current user's id is read once during init and sent as "userId" with every save.
        serveSqliteCRUD sqliteCRUD=new serveSqliteCRUD(getApplicationContext());
        UserClass userClass=sqliteCRUD.query();
        userId=userClass.getUserId();
    }
    /**
     * 处理POI搜索返回的地址和坐标
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK updates the form, so a cancelled search leaves the fields and coordinates
        // unchanged.
        switch (resultCode) {
            case RESULT_OK:
                service_area_text.setText(data.getStringExtra("name"));
                // The POI address goes into the house-number field, and the cursor is moved to its
                // end so the user can add the door number.
                service_address_text.setText(data.getStringExtra("address"));
                service_address_text.requestFocus();
                service_address_text.setSelection(service_address_text.length());
                locationX=data.getStringExtra("locationX");
                locationY=data.getStringExtra("locationY");
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the request from the current field values, posts it, and hands the outcome to
     * mHandler (State true) or handler (State false or any exception).
     */
    public  class SmbitThread implements Runnable {
        public void run() {
            try {
                JSONObject jsonObject=new JSONObject();
                jsonObject.put("phoneNumber", user_phone_text.getText().toString());
                jsonObject.put("locationX",locationX);
                jsonObject.put("locationY",locationY);
                jsonObject.put("userId",userId);
                jsonObject.put("fullName", user_name_text.getText().toString());
                jsonObject.put("address", service_area_text.getText().toString());
                jsonObject.put("houseNumber", service_address_text.getText().toString());
                jsonObject.put("sex", sex);
                // Age is sent as the raw text, which was already checked to parse as an int of at
                // least 1.
                jsonObject.put("age", user_age_text.getText().toString());
                jsonObject.put("incapableStatus", ability);
                // A new record posts to ".../add". An edit posts to ".../update" and also sends
                // archivesId, which comes from the intent extras.
                if(isAdd) {
                    jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url) + "service/userArchives/add", jsonObject);
                }else{
                    jsonObject.put("archivesId",archivesId);
                    jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url) + "service/userArchives/update", jsonObject);
                }
                if (jsonExchange.State) {
                    Message msg = new Message();
                    // arg1 is filled in, but mHandler reads ErrorCode from jsonExchange rather
                    // than from the message.
                    msg.arg1 = jsonExchange.ErrorCode;
                    mHandler.sendMessage(msg);
                }else if(!jsonExchange.State){//错误提示
                    Message msg = new Message();
                    msg.what = 1;
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                // Any exception, including one while building the JSON, is reported as a network
                // error.
                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        }
    }
}
