/*
 * Collects a user's real name, ID card number, sex and photos of both sides of the ID card, then
 * submits them for identity verification. Tapping the front or back card area sets the shared type
 * field ("a" or "b") and opens a popup offering the camera or the gallery. onActivityResult turns
 * the chosen picture into a thumbnail JPEG named after type in the public Pictures folder and
 * shows it in img1 or img2. On submit, uploadImageRunnable posts both files on a worker thread,
 * and fileHandler parses the returned photo URLs and starts saveThread, which posts the
 * verification JSON. mHandler or handler then finish the flow on the main thread, and the worker
 * threads pass resultStr, idCardObverse, idCardReverse and jsonExchange to these handlers.
 */
package hg.eht.com.ecarehg;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.NetUtil;
import factory.StringUtils;
import factory.SystemDateUtils;
import factory.UserClass;
import factory.serveSqliteCRUD;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ui.ImageFactory;
import ui.MainDiaLogPopupwindow;

/**
 * Implements OnClickListener for the back button, the two card areas and btn_confirm. The submit
 * button gets its own listener in init.
 */
public class Ecaer_HG_QualificationCertification_Many_Activity extends Ecare_HG_TimeBaseActivity implements View.OnClickListener {
    /**
     * 1 means male and 0 means female, matching the values the radio listener assigns. It starts
     * at 1 to match a male default, and submit compares it with Ssex, the sex decoded from the ID
     * number.
     */
    private int sex  = 1;
    private RadioGroup radio;
    private RadioButton male;
    private RadioButton female;
    private Button submit_bnt;
    private RelativeLayout back_button;
    private EditText name_text;
    private EditText dentity_card_text;
    serveSqliteCRUD sqliteCRUD;
    private LinearLayout identity_card_f;
    private LinearLayout identity_card_z;
    /**
     * "a" marks the front side and "b" the back side. It picks both the file name suffix and which
     * ImageView receives the picture, so it must not change between launching the camera and
     * onActivityResult; onSaveInstanceState keeps it for that reason.
     */
    private String type;
    private PopupWindow DialogPopupWindow;
    private ImageView show_img;
    private static final int REQUESTCODE_PICK = 0; // 相册选图标记
    private static final int REQUESTCODE_TAKE = 1; // 相机拍照标记
    private static final int REQUESTCODE_CUTTING = 2; // 图片裁切标记
    private static String IMAGE_FILE_NAME;
    private ImageView img1;
    private ImageView img2;
    /**
     * Absolute paths of the front and back files, rebuilt by uploadImageRunnable each time it
     * runs.
     */
    private String urlpath;
    private String urlpath1;
    private JSONExchange jsonExchange;
    /**
     * Response body of the upload, written by the worker thread and parsed by fileHandler in case
     * 0; it is replaced only on an HTTP 200 reply.
     */
    private String resultStr = "";
    private String imgUrl = "";
    /**
     * Sent as the "type" extra to the success screen.
     */
    int userAuth = 0;
    String picturePath = null;
    private UserClass userClass;
    File outFile = null;
    /**
     * Base file name. Adding "_a" or "_b" and ".jpg" gives idcard_photo_a.jpg and
     * idcard_photo_b.jpg, the names the camera writes, onActivityResult rewrites and the upload
     * reads, so all three places must build them the same way.
     */
    String mUrl = "idcard_photo";
    /**
     * Server URLs of the uploaded front and back photos, filled by fileHandler and read by
     * saveThread.
     */
    private String idCardObverse;
    private String idCardReverse;
    /**
     * Runs on a new thread started by submit, because network I/O cannot run on the main thread.
     * It ends by handing control to fileHandler.
     */
    Runnable uploadImageRunnable = new Runnable() {
        // 子线程：用于上传身份证正反面图片
        @Override
        public void run() {
            // POST方法
            Map<String, String> files = new HashMap<String, String>();
            Map<String, String> textParams = new HashMap<String, String>();
            List<File> fileList = new ArrayList<>();
            // 身份证正反面图片地址
            urlpath = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES)
                    + "/"
                    + mUrl
                    + "_a"
                    + ".jpg";// 正面
            urlpath1 = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES)
                    + "/"
                    + mUrl
                    + "_b"
                    + ".jpg";// 反面
            File file0 = new File(urlpath);
            File file1 = new File(urlpath1);
            // Files are added only when both sides exist, otherwise the list stays empty. Submit
            // already requires both ImageViews to hold a picture.
            if (file0.exists() && file1.exists()) {
                fileList.add(file0);
                fileList.add(file1);
            }
            try {
                // Endpoint is the base URL from resources plus the multi-file upload path.
                imgUrl = getResources().getString(R.string.ehutong_url)
                        + "service/upload/multy1";
                URL uploadUrl = new URL(imgUrl);
                HttpURLConnection connection = (HttpURLConnection) uploadUrl
                        .openConnection();

                // Arrays parallel to fileList, one entry per file: two picture types and two file
                // names for the front and back files, in that order.
                Map<String, String[]> mapFiles = new HashMap<>();
                Map<String, String> keyMap = new HashMap<>();
                keyMap.put("uploader", userClass.getUserId());
                mapFiles.put("pictureTypes", new String[]{"1", "1"});
                mapFiles.put("filenames", new String[]{"1.jpg","2.jpg"});
                // A five-second connect timeout; a timeout or any other I/O error falls into the
                // catch below.
                connection.setConnectTimeout(5000);
                connection.setDoOutput(true);// 使用 URL 连接进行输出
                connection.setRequestMethod("POST");// 发送POST请求
                connection.setUseCaches(false);
                connection.setRequestProperty("ser-Agent", "Fiddler");
                connection.setRequestProperty("Content-Type",
                        "multipart/form-data; boundary=--my_boundary--");
                OutputStream os = connection.getOutputStream();
                DataOutputStream ds = new DataOutputStream(os);
                // Parts are written in a fixed order: files, then string arrays, then plain
                // strings, and paramsEnd last to close the multipart body.
                NetUtil.writeFileParams2(fileList, ds);
                NetUtil.writeStringArrayParams(mapFiles, ds);
                NetUtil.writeStringParams(keyMap, ds);
                NetUtil.paramsEnd(ds);

                os.close();
                // Reading the response code completes the request and blocks this worker thread
                // until the server answers.
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    InputStream is = connection.getInputStream();
                    resultStr = NetUtil.readString(is);// 请求返回的数据提取
                } else {
                    fileHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "请求失败....",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            } catch (Exception e) {
                // The loading popup belongs to the UI, so it is dismissed by posting to the
                // main-thread handler rather than from this thread.
                fileHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Dialog.dismiss();
                    }
                });
                e.printStackTrace();
            }
            // Sent in every outcome, success, HTTP error or exception, so the main thread always
            // parses resultStr after the attempt.
            fileHandler.sendEmptyMessage(0);
        }

    };
    /**
     * Created during activity construction on the main thread, so its callbacks run on the UI
     * thread and may touch views and show toasts.
     */
    Handler fileHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    try {
                        JSONObject jsonObject = new JSONObject(resultStr);
                        if (jsonObject.optString("errorCode").equals("0")) {
                            // Strips backslashes, brackets and quotes so a JSON array string
                            // becomes a comma list. For example, ["p1.jpg","p2.jpg"] becomes
                            // p1.jpg,p2.jpg, which the split below cuts into two parts.
                            String result = jsonObject.optString("result").replace("\\", "").replace("]", "").replace("[", "").replace("\"", "");
                            String[] photoUrls = result.split(",");
                            // First URL is the front side and second is the back side, matching
                            // the order in which fileList added file0 and file1.
                            idCardObverse = photoUrls[0];
                            idCardReverse = photoUrls[1];
                            // The second network step, saving the verification data, runs on
                            // another worker thread.
                            new Thread(saveThread).start();
                        } else {
                            // A non-zero errorCode shows the server's errorMessage and stops the
                            // flow here.
                            Dialog.dismiss();
                            Toast.makeText(getApplicationContext(), jsonObject.optString("errorMessage"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Dialog.dismiss();
                        Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
                default:
                    break;
            }
            // Returning false lets the Handler's own handleMessage run too, which does nothing for
            // a plain Handler.
            return false;
        }
    });
    /**
     * Sends the verification record on a worker thread and reports the result through one of two
     * handlers. mHandler covers replies from the server and handler covers network or parsing
     * failures.
     */
    Runnable saveThread = new Runnable() {
        @Override
        public void run() {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userId", userClass.getUserId());
                // Name, birth date, sex and ID number are read straight from the form fields at
                // send time, not when submit was pressed.
                jsonObject.put("realName", name_text.getText().toString());
                // 出生日期取自身份证号第7-14位，格式为yyyy-MM-dd
                jsonObject.put("birthdate", dentity_card_text.getText().toString().substring(6, 10) + "-" + dentity_card_text.getText().toString().substring(10, 12) + "-" + dentity_card_text.getText().toString().substring(12, 14));
                jsonObject.put("sex", sex);
                jsonObject.put("idCard", dentity_card_text.getText().toString());
                jsonObject.put("idCardObverse", idCardObverse);
                jsonObject.put("idCardReverse", idCardReverse);
                // The ifAdd extra defaults to true and then sends a new verification. Only an
                // explicit false sends a re-verification, which carries the authId extra to the
                // afreshAuth endpoint.
                if (getIntent().getBooleanExtra("ifAdd",true)== false){
                    jsonObject.put("authId", getIntent().getStringExtra("authId"));
                    jsonExchange = JsonObjectFactory.HttpPostData(
                            getResources().getString(R.string.ehutong_url) + "service/userAuth/afreshAuth", jsonObject);
                }else{
                    jsonExchange = JsonObjectFactory.HttpPostData(
                            getResources().getString(R.string.ehutong_url) + "service/userAuth/auth", jsonObject);
                }
                // State reports whether the HTTP exchange succeeded. ErrorCode 0 sends arg2 = 1,
                // which mHandler treats as success. Any other code sends an empty Message, so
                // mHandler shows ErrorMessage. A failed State or an exception sends what = 1 to
                // handler instead.
                if (jsonExchange.State) {
                    if (jsonExchange.ErrorCode == 0) {
                        Message message = new Message();
                        message.arg2 = 1;
                        mHandler.sendMessage(message);
                    } else {
                        mHandler.sendMessage(new Message());
                    }
                } else {
                    if (!jsonExchange.State) {
                        Message message = new Message();
                        message.what = 1;
                        handler.sendMessage(message);
                    }
                }
            } catch (Exception e) {
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        }
    };
    /**
     * Ends a verification attempt that reached the server. It always dismisses the loading popup
     * first, then branches on arg2 set by saveThread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Dialog.dismiss();
            if (msg.arg2 == 1) {
                // Opens a local database helper bound to this activity for the update below.
                serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(
                        Ecaer_HG_QualificationCertification_Many_Activity.this);
                userClass.setRealName(name_text.getText().toString());
                userClass.setSex(sex);
                // Birth date is derived the same way as in saveThread. An ID whose 7th to 14th
                // digits are 19900307 gives 1990-03-07, which SystemDateUtils turns into a Date
                // and then an age.
                Date birthday = SystemDateUtils.stringToDate(dentity_card_text.getText().toString().substring(6, 10) + "-" + dentity_card_text.getText().toString().substring(10, 12) + "-" + dentity_card_text.getText().toString().substring(12, 14));
                int age = SystemDateUtils.getAgeByBirthday(birthday);
                userClass.setAge(age);
                // Stores the verified name, sex and age in the local user record before the
                // success screen opens.
                sqliteCRUD.updaterz(userClass, userClass.getUserId());
                Intent intent = new Intent(Ecaer_HG_QualificationCertification_Many_Activity.this, Ecaer_HG_BinderCardSuccessActivity.class);
                intent.putExtra("type", userAuth);
                startActivity(intent);

            } else {
                Toast.makeText(getApplicationContext(), jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    };
    // 消息处理器
    final Handler handler = new Handler() {
        // Handles every failure reported by saveThread. The message fields are ignored, so the
        // outcome is always the same: dismiss the loading popup and show the generic network error
        // text.
        @Override
        public void handleMessage(Message msg) {
            // 取消对话框显示
            Dialog.dismiss();
            Toast.makeText(
                    getApplicationContext(),
                    getResources().getString(
                            R.string.ehutong_http_error),
                    Toast.LENGTH_SHORT).show();
            super.handleMessage(msg);
        }

        ;
    };
    /**
     * Sex decoded from the ID number each time submit is pressed, using the same 1 and 0 codes as
     * sex.
     */
    int Ssex;

    /**
     * Dialog is created before any submit can show it. userClass is loaded from the local database
     * here, and both worker threads later read its user id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecare_hg_qualification_many_certification);
        App.getInstances().addActivity(this);
        Dialog = new MainDiaLogPopupwindow(this);
        sqliteCRUD = new serveSqliteCRUD(getApplicationContext());
        init();
        userClass = sqliteCRUD.query();
        img1 = (ImageView) findViewById(R.id.img1);
        img2 = (ImageView) findViewById(R.id.img2);
        // Only type is restored. The card previews in img1 and img2 are set again by
        // onActivityResult when a picture comes back.
        if (savedInstanceState != null) {
            type = savedInstanceState.getString("type"); // 拍照或选图期间页面被回收重建时取回正反面
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("type", type);
    }

    /**
     * Binds the form views and their listeners. The submit button starts in the layout's state and
     * is enabled or disabled only by checkButton as the text fields change.
     */
    public void init() {
        back_button = (RelativeLayout) findViewById(R.id.back_button);
        back_button.setOnClickListener(this);
        submit_bnt = (Button) findViewById(R.id.submit_bnt);
        identity_card_f = (LinearLayout) findViewById(R.id.identity_card_f);
        identity_card_f.setOnClickListener(this);
        identity_card_z = (LinearLayout) findViewById(R.id.identity_card_z);
        identity_card_z.setOnClickListener(this);
        name_text = (EditText) findViewById(R.id.name_text);
        dentity_card_text = (EditText) findViewById(R.id.dentity_card_text);
        male = (RadioButton) findViewById(R.id.man_radio);
        female = (RadioButton) findViewById(R.id.women_radio);
        radio = (RadioGroup) findViewById(R.id.sex_radiogroup);
        // Mirrors the checked radio button into sex. An id matching neither button leaves sex
        // unchanged.
        radio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == male.getId()) {
                    sex = 1;
                } else if (checkedId == female.getId()) {
                    sex = 0;
                }
            }
        });
        // Every edit of the name or the ID number re-runs checkButton, so the submit button tracks
        // validity as the user types.
        name_text.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                checkButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });
        dentity_card_text.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                checkButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });
        submit_bnt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //根据身份证号码判断性别，检查是否和用户填写性别一致
                if (Integer.parseInt(dentity_card_text.getText().toString().substring(16, 17)) % 2 == 0) {//当身份证号码的倒数第二位是偶数的时候性别是女
                    Ssex = 0;
                } else {
                    Ssex = 1;
                }
                // Both card sides must have a picture before anything is sent.
                if (img1.getDrawable() == null || img2.getDrawable() == null) {
                    Toast.makeText(getApplication(), "请上传图片信息", Toast.LENGTH_SHORT).show();
                } else {
                    if (Ssex == sex) {
                        // Shows the loading popup anchored at the title bar before the upload
                        // thread starts. Whichever handler ends the flow dismisses it.
                        Dialog.showAtLocation((View) findViewById(R.id.title_list), Gravity.TOP, 0, 0);  //设置layout在PopupWindow中显示的位置
                        new Thread(uploadImageRunnable).start();
                    } else {
                        Toast.makeText(getApplicationContext(), "性别应与身份证上一致", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Front area sets type "a" and passes 1, back area sets type "b" and passes 2. The number
        // only chooses the sample image shown in the popup.
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.identity_card_z:
                type = "a";
                takeimage(v, 1);
                break;
            case R.id.identity_card_f:
                type = "b";
                takeimage(v, 2);
                break;
            case R.id.btn_confirm:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Submit is enabled only when IDCardValidate returns null for the ID text and the name is
     * non-empty. Any other case disables it and shows the disabled style.
     */
    private void checkButton() {
        String info = StringUtils.IDCardValidate(dentity_card_text.getText().toString());
        if (null == info && name_text.getText().toString().length() > 0) {
            submit_bnt.setBackgroundResource(R.drawable.e_button_style);
            submit_bnt.setEnabled(true);
        } else {
            submit_bnt.setBackgroundResource(R.drawable.e_button_disable_style);
            submit_bnt.setEnabled(false);
        }
    }

    /**
     * Builds a full-screen photo-source popup and dims the window to 0.7 alpha. Every dismiss path
     * nulls DialogPopupWindow and restores alpha to 1, so the null and isShowing checks stop a
     * second dismissal.
     */
    public void takeimage(View v, int img) {
        View popupWindow_view = getLayoutInflater().inflate(
                R.layout.activity_popupwindow_personal_center_photo_bottom, null, false);
        show_img = (ImageView) popupWindow_view.findViewById(R.id.show_img);
        DialogPopupWindow = new PopupWindow(popupWindow_view, ViewGroup.LayoutParams.MATCH_PARENT,  //设置PopupWindow在界面显示的宽与高，MATCH_PARENT表示全屏显示，WRAP_CONTENT表示自适应
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        DialogPopupWindow.setAnimationStyle(R.style.AnimationFadeVertical);
        DialogPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);  //第一个参数是PopupWindow的父布局，后面两个参数表示显示的位置，相对父窗体偏移量
        // The content view must be focusable to receive key events, or the back-key listener below
        // would never fire.
        popupWindow_view.setFocusable(true);
        popupWindow_view.setFocusableInTouchMode(true);
        DialogPopupWindow.setFocusable(true);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.7f;
        getWindow().setAttributes(params);
        popupWindow_view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && DialogPopupWindow != null
                        && DialogPopupWindow.isShowing()) {
                    DialogPopupWindow.dismiss();
                    DialogPopupWindow = null;
                    WindowManager.LayoutParams params = getWindow().getAttributes();
                    params.alpha = 1f;
                    getWindow().setAttributes(params);
                    return true;
                }
                return false;
            }
        });
        // 取消按钮
        popupWindow_view.findViewById(R.id.btn_canel).setOnClickListener(new View.OnClickListener() {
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
        // 拍照上传
        popupWindow_view.findViewById(R.id.btn_headphoto).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (DialogPopupWindow != null && DialogPopupWindow.isShowing()) {
                    DialogPopupWindow.dismiss();
                    DialogPopupWindow = null;
                    WindowManager.LayoutParams params = getWindow().getAttributes();
                    params.alpha = 1f;
                    getWindow().setAttributes(params);
                }
                // 确保图片目录存在，然后启动相机拍照
                File pictureDir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES) + "");
                // mkdir creates only the last folder level, the Pictures folder itself.
                if (!pictureDir.exists()) {
                    pictureDir.mkdir();
                }
                Intent intent = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                // Camera writes the full-size photo to idcard_photo_<type>.jpg. onActivityResult
                // reads that same path back, so it depends on type still holding the side chosen
                // here.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment
                        .getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES)
                        + "/"
                        + mUrl
                        + "_"
                        + type
                        + ".jpg")));
                startActivityForResult(intent, REQUESTCODE_TAKE);
            }
        });
        // 本地上传
        popupWindow_view.findViewById(R.id.btn_selector_photo).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (DialogPopupWindow != null && DialogPopupWindow.isShowing()) {
                    DialogPopupWindow.dismiss();
                    DialogPopupWindow = null;
                    WindowManager.LayoutParams params = getWindow().getAttributes();
                    params.alpha = 1f;
                    getWindow().setAttributes(params);
                }
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Gallery results come back with request code 2, the value the second branch of
                // onActivityResult checks.
                startActivityForResult(intent, 2);
            }
        });
        // The sample image shows which side, front for 1 or back for 2, the user is about to
        // supply.
        if (img == 1) {
            show_img.setImageDrawable(getResources().getDrawable(R.drawable.id_card_z));
        }
        if (img == 2) {
            show_img.setImageDrawable(getResources().getDrawable(R.drawable.identity_card_f));
        }
    }

    /**
     * Chooses an output folder: public Pictures when external storage is mounted, otherwise the
     * app's files folder. The camera branch always reads its source from Pictures.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode,
                                 Intent data) {

        String savePath = null;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            savePath = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES).getAbsolutePath(); // 存放照片的文件夹
        } else {
            if (this != null) {
                savePath = getFilesDir().getAbsolutePath(); //  存放照片的文件夹
            }
        }
        File outDir = new File(savePath);
        if (!outDir.exists()) {
            outDir.mkdirs();
        }

        // Resets the base name so the rewritten file matches the names the camera used and the
        // upload reads.
        mUrl = "idcard_photo";

        if (requestCode == REQUESTCODE_TAKE && resultCode == RESULT_OK) { // 现场拍一张照片
            try {

                // Shrinks the camera photo with ImageFactory.createThumbnail and re-saves it as a
                // JPEG at quality 75. When storage is mounted, outFile is the same path the camera
                // wrote, so the smaller file replaces the original.
                Bitmap bitmap = ImageFactory.createThumbnail(
                        Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES)
                                + "/"
                                + mUrl
                                + "_"
                                + type
                                + ".jpg", 10);
                outFile = new File(outDir,  mUrl + "_" + type + ".jpg");
                FileOutputStream fos = new FileOutputStream(outFile);
                boolean flag = bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
                if (flag == true) {
                    String pathname = outFile.getAbsolutePath(); // 获取文件储存的绝对路径
                    // The preview is decoded from the file just written, then passed through
                    // ImageFactory.readBitMapHttp before being shown on the matching side.
                    Bitmap myBitmap = BitmapFactory.decodeFile(pathname);
                    myBitmap = ImageFactory.readBitMapHttp(myBitmap);
                    if (type.equals("a")) {
                        img1.setImageBitmap(myBitmap);
                        img1.setBackgroundColor(0x00);
                    }
                    if (type.equals("b")) {
                        img2.setImageBitmap(myBitmap);
                        img2.setBackgroundColor(0x00);
                    }

                }else{
                    Toast.makeText(this, "图片保存失败!", Toast.LENGTH_SHORT).show();
                }
            } catch (FileNotFoundException e) {
                // A FileNotFoundException from opening the output stream is rethrown unchecked
                // rather than shown as a toast.
                throw new RuntimeException(e);
            }
        } else if (requestCode == 2 && data != null && resultCode == RESULT_OK) { // 直接从相册获取
            try {
                Uri selectedImage = data.getData(); // 获取系统返回的照片的Uri
                String[] filePathColumns = {MediaStore.Images.Media.DATA};
                // Asks the media provider for the DATA column of the picked Uri to get a file path
                // that createThumbnail can read.
                Cursor c = getContentResolver().query(selectedImage,
                        filePathColumns, null, null, null); // 从系统表中查询指定Uri对应的照片
                c.moveToFirst();
                int columnIndex = c.getColumnIndex(filePathColumns[0]);
                picturePath = c.getString(columnIndex); // 获取照片路径
                c.close();
                Bitmap bitmap = ImageFactory.createThumbnail(picturePath, 10);
                outFile = new File(outDir, mUrl + "_" + type + ".jpg");
                FileOutputStream fos = new FileOutputStream(outFile);
                // Saves the thumbnail at quality 100 under the type-specific name. The preview
                // uses the in-memory thumbnail rather than a re-decoded file.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                String pathname = outFile.getAbsolutePath(); // 获取文件储存的绝对路径
                BitmapFactory.decodeFile(pathname);
                if (type.equals("a")) {
                    img1.setImageBitmap(bitmap);
                    img1.setBackgroundColor(0x00);
                }
                if (type.equals("b")) {
                    img2.setImageBitmap(bitmap);
                    img2.setBackgroundColor(0x00);
                }
            } catch (Exception e) {
                Toast.makeText(this, "图片保存失败!", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
