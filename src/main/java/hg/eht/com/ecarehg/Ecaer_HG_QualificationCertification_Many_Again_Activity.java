/*
 * Resubmits a user's identity verification. On creation a background request fetches the current
 * verification record, and its authId is kept. The user then enters a name and an ID number, picks
 * a sex, and supplies front and back card photos through a popup offering the camera or the
 * gallery, each cropped to a 300x300 square. Submitting uploads both photos as one multipart POST,
 * then sends the form with the returned photo addresses on a second thread. Worker threads and
 * main-thread handlers pass results through shared fields such as resultStr, jsonExchange and
 * dialog, so each handler must only run after its request has written them.
 */
package hg.eht.com.ecarehg;

import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import factory.FileUtil;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.LoadingProgress;
import factory.NetUtil;
import factory.StringUtils;
import factory.SystemDateUtils;
import factory.UserClass;
import factory.serveSqliteCRUD;

import java.io.DataOutputStream;
import java.io.File;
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

/**
 * Each network call runs on a plain Thread and reports back through one of the Handler fields
 * below, which create and update views on the main thread.
 */
public class Ecaer_HG_QualificationCertification_Many_Again_Activity extends Ecare_HG_TimeBaseActivity implements View.OnClickListener {

    private RelativeLayout back_button;
    private Button submit_bnt; // 提交
    private LinearLayout identity_card_f;
    private LinearLayout identity_card_z;
    private PopupWindow DialogPopupWindow;
    private ImageView show_img;
    private ImageView img1, img2; // 正反面照
    /**
     * Holds "z" for the front photo or "f" for the back, set in onClick before the popup opens;
     * the camera file name, the saved crop name and the choice between img1 and img2 all depend on
     * it.
     */
    private String type; // 点击哪隔字母放入
    /**
     * Built as type + "_head.jpg", for example "z_head.jpg"; the camera branch and the
     * REQUESTCODE_TAKE branch must see the same value, so it is set just before the camera starts.
     */
    private static String IMAGE_FILE_NAME;
    /**
     * Request codes routed in onActivityResult: picking and taking both lead on to a crop, whose
     * result comes back as REQUESTCODE_CUTTING.
     */
    private static final int REQUESTCODE_PICK = 0;
    private static final int REQUESTCODE_TAKE = 1;
    private static final int REQUESTCODE_CUTTING = 2;
    private EditText dentity_card_text; // 身份证
    private EditText name_text; // 姓名
    private RadioButton male, female; // 男、女
    private RadioGroup radio;
    /**
     * 1 for male, which is the default, and 0 for female; sent unchanged as "sex" and stored
     * locally after success.
     */
    private int sex = 1;
    /**
     * Written by uploadImageRunnable only on HTTP 200 and parsed by fileHandler; on a failed
     * request it still holds its earlier content.
     */
    private String resultStr = ""; // 上传图片接口返回的内容
    private String imgUrl = "";
    serveSqliteCRUD sqliteCRUD;
    private UserClass userClass;
    /**
     * Filled from the upload reply by fileHandler and read by saveThread, so saveThread must start
     * only after both are set.
     */
    private String idCardObverse, idCardReverse; // 正面照反面照地址
    /**
     * uploadImageRunnable overwrites both with fixed paths under E_head before building the
     * upload, so earlier values are not used for the upload.
     */
    private String urlpath, urlpath1;
    /**
     * Replaced by a new dialog for each request; whichever handler finishes a request dismisses
     * the current one.
     */
    private LoadingProgress dialog;
    /**
     * Shared by the status request and the submit request; the handlers read State, ErrorCode,
     * ErrorMessage and Message from whichever call wrote it last.
     */
    private JSONExchange jsonExchange;
    /**
     * Set by mHandler2 from the status reply; stays null if that request or its parsing fails, and
     * JSONObject.put with a null value leaves the key out.
     */
    String authId;
    /**
     * Passed to the success screen as the "type" extra; nothing in this class changes it from 0.
     */
    int userAuth=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecare_hg_qualification_many_certification_again);
        App.getInstances().addActivity(this);
        // The local user must be loaded before init, because init starts SmbitThread, which reads
        // userClass.getUserId().
        sqliteCRUD = new serveSqliteCRUD(getApplicationContext());
        userClass = sqliteCRUD.query();
        init();
        urlpath = Environment.getExternalStorageDirectory() + "/E_head/" + IMAGE_FILE_NAME;
        // img1 and img2 are looked up after init; checkButton reads them, but only from listeners
        // and results that arrive after onCreate returns.
        img1 = (ImageView) findViewById(R.id.img1);
        img2 = (ImageView) findViewById(R.id.img2);
        if (savedInstanceState != null) {
            type = savedInstanceState.getString("type"); // 选图、拍照或裁剪期间页面被回收重建时取回正反面
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera, gallery and crop screens can cause this activity to be recreated, and
        // without type the returned photo could not be matched to a side.
        outState.putString("type", type);
    }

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


        // The status check starts as the screen opens and holds a loading dialog until mHandler2
        // or handler2 dismisses it.
        dialog = new LoadingProgress(this,R.style.LoadingProgressStyle,"检测状态中...");
        dialog.show();
        new Thread(new SmbitThread()).start();
        // Only the two known button ids change sex; any other id keeps the last value.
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

        // Every edit to the name or the ID number re-runs checkButton, so the submit button
        // follows the input.
        name_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        dentity_card_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The button can only be clicked once checkButton has enabled it, so the upload starts
        // with a valid ID, a name and both previews filled.
        submit_bnt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog = new LoadingProgress(Ecaer_HG_QualificationCertification_Many_Again_Activity.this,R.style.LoadingProgressStyle);
                dialog.show();
                new Thread(uploadImageRunnable).start();
            }
        });

    }

    /**
     * 检查提交按钮
     */
    private void checkButton() {
        // IDCardValidate returning null is treated as a valid number. The button is enabled only
        // when the ID is valid, the name is non-empty and both previews have a drawable; for
        // example, a valid ID and name with only the front photo set keeps it disabled.
        String info = StringUtils.IDCardValidate(dentity_card_text.getText().toString());
        if (info == null && (name_text.getText().toString().length() > 0) && img1.getDrawable() != null && img2.getDrawable() != null) {
            submit_bnt.setBackgroundResource(R.drawable.e_button_style);
            submit_bnt.setEnabled(true);
        } else {
            submit_bnt.setBackgroundResource(R.drawable.e_button_disable_style);
            submit_bnt.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {

        // The front area opens the popup with sample image 1 and the back area with sample image
        // 2; type is set first so later callbacks know the side.
        switch (v.getId()) {
            case R.id.back_button:
                this.finish();
                break;
            case R.id.identity_card_z:
                type = "z";
                takeimage(v, 1);
                break;
            case R.id.identity_card_f:
                type = "f";
                takeimage(v, 2);
                break;
            case R.id.btn_confirm:
                finish();
            default:
                break;
        }
    }

    /**
     * 弹出拍摄窗口
     *
     * @param v
     * @param img
     */
    public void takeimage(View v, int img) {
        // A fresh popup view and PopupWindow are created on each call; show_img displays a sample
        // card for the chosen side.
        View popupWindow_view = getLayoutInflater().inflate(R.layout.activity_popupwindow_personal_center_photo_bottom, null, false);
        show_img = (ImageView) popupWindow_view.findViewById(R.id.show_img);
        // 创建PopupWindow实例
        DialogPopupWindow = new PopupWindow(popupWindow_view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
        // 设置动画效果
        DialogPopupWindow.setAnimationStyle(R.style.AnimationFadeVertical);

        // 显示窗口
        DialogPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
        // 设置参数
        popupWindow_view.setFocusable(true); // 这个很重要
        popupWindow_view.setFocusableInTouchMode(true);
        DialogPopupWindow.setFocusable(true);
        // Dims the activity window to 0.7 while the popup shows; every dismiss path below restores
        // alpha to 1 and clears DialogPopupWindow.
        android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.7f;
        getWindow().setAttributes(params);
        // 监听物理返回键
        popupWindow_view.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Consumes the back key only while the popup is showing; otherwise it returns
                // false so normal handling continues.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && DialogPopupWindow != null && DialogPopupWindow.isShowing()) {
                    DialogPopupWindow.dismiss();
                    DialogPopupWindow = null;
                    android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
                    params.alpha = 1f;
                    getWindow().setAttributes(params);
                    return true;
                }
                return false;
            }
        });

        // 取消
        popupWindow_view.findViewById(R.id.btn_canel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (DialogPopupWindow != null && DialogPopupWindow.isShowing()) {
                    DialogPopupWindow.dismiss();
                    DialogPopupWindow = null;
                    android.view.WindowManager.LayoutParams params = Ecaer_HG_QualificationCertification_Many_Again_Activity.this
                            .getWindow().getAttributes();
                    params.alpha = 1f;
                    Ecaer_HG_QualificationCertification_Many_Again_Activity.this.getWindow()
                            .setAttributes(params);
                }
            }
        });

        // 手机拍照
        popupWindow_view.findViewById(R.id.btn_headphoto).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (DialogPopupWindow != null && DialogPopupWindow.isShowing()) {
                    DialogPopupWindow.dismiss();
                    DialogPopupWindow = null;
                    android.view.WindowManager.LayoutParams params = Ecaer_HG_QualificationCertification_Many_Again_Activity.this
                            .getWindow().getAttributes();
                    params.alpha = 1f;
                    Ecaer_HG_QualificationCertification_Many_Again_Activity.this.getWindow()
                            .setAttributes(params);
                }
                // The camera writes its full-size image to the root of external storage under
                // IMAGE_FILE_NAME, and the REQUESTCODE_TAKE branch reads the same path back.
                Intent takeIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                IMAGE_FILE_NAME = type + "_head.jpg";
                takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                        IMAGE_FILE_NAME)));
                startActivityForResult(takeIntent, REQUESTCODE_TAKE);
            }
        });

        // 从相册中选择图片
        popupWindow_view.findViewById(R.id.btn_selector_photo).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (DialogPopupWindow != null && DialogPopupWindow.isShowing()) {
                    DialogPopupWindow.dismiss();
                    DialogPopupWindow = null;
                    android.view.WindowManager.LayoutParams params = Ecaer_HG_QualificationCertification_Many_Again_Activity.this
                            .getWindow().getAttributes();
                    params.alpha = 1f;
                    Ecaer_HG_QualificationCertification_Many_Again_Activity.this.getWindow()
                            .setAttributes(params);
                }
                // The gallery result carries a content Uri in the returned Intent, which
                // REQUESTCODE_PICK passes on to the crop.
                Intent pickIntent = new Intent(Intent.ACTION_PICK, null);
                pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(pickIntent, REQUESTCODE_PICK);

            }
        });

        // Picks the sample image shown in the popup: 1 for the front, 2 for the back.
        if (img == 1) {
            show_img.setImageDrawable(getResources().getDrawable(R.drawable.id_card_z));
        }
        if (img == 2) {
            show_img.setImageDrawable(getResources().getDrawable(R.drawable.identity_card_f));
        }
    }


    /**
     * 保存裁剪后的图片并显示圆角预览
     *
     * @param picdata
     */
    private void setPicToView(Intent picdata) {
        // The crop was started with return-data true, so the cropped bitmap arrives in the "data"
        // extra rather than as a file.
        Bundle extras = picdata.getExtras();

        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");
            IMAGE_FILE_NAME = type + "_head.jpg"; // 头像
            // Saves the crop under the side's name, for example "f_head.jpg", and keeps the
            // returned path in urlpath.
            urlpath = FileUtil.saveFile(this, IMAGE_FILE_NAME, photo);

            // 圆角头像
            photo = ImageFactory.toRoundCorner(photo, photo.getHeight());
            // type decides which preview receives the bitmap; with any other value neither preview
            // changes.
            if (type.equals("z")) {
                img1.setImageBitmap(photo);
            }
            if (type.equals("f")) {
                img2.setImageBitmap(photo);
            }
        }

    }

    /**
     * 接受拍照的图片或者相册中选择的图片
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Each branch calls checkButton after its work so the submit button follows the preview
        // state.
        switch (requestCode) {
            // 如果直接从相册获取
            case REQUESTCODE_PICK:
                // When the returned Intent is null, as happens when the user backs out of the
                // gallery, the NullPointerException is caught and no crop starts.
                try {
                    startPhotoZoom(data.getData());
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                checkButton();
                break;

            // 手机拍照
            case REQUESTCODE_TAKE:
                // Rebuilds the camera's output path from the same IMAGE_FILE_NAME set before the
                // camera was launched.
                File temp = new File(Environment.getExternalStorageDirectory() + "/" + IMAGE_FILE_NAME);
                startPhotoZoom(Uri.fromFile(temp));
                checkButton();
                break;

            case REQUESTCODE_CUTTING:
                // 取得裁剪后的图片
                if (data != null) {
                    setPicToView(data);
                }
                checkButton();
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 裁剪图片方法实现
     *
     * @param uri
     */
    public void startPhotoZoom(Uri uri) {

        // Sends the image to the crop activity with a 1:1 ratio and a 300x300 output; its result
        // returns as REQUESTCODE_CUTTING and setPicToView reads it.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");

        // aspectX aspectY 是宽高的比例 截取的图片越小越快
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("return-data", true);

        startActivityForResult(intent, REQUESTCODE_CUTTING);
    }


    // 上传图片线程
    Runnable uploadImageRunnable = new Runnable() {
        @Override
        public void run() {
            // textParams holds single-value fields and textParams2 holds array fields; each goes
            // through its own NetUtil writer.
            Map<String, String> textParams = new HashMap<String, String>();
            Map<String, String[]> textParams2 = new HashMap<String, String[]>();
            List<File> files = new ArrayList<File>();
            // These fixed names match the names built from type, z for the front and f for the
            // back, so the list order is front then back.
            urlpath = Environment.getExternalStorageDirectory() + "/E_head/z_head.jpg";
            urlpath1 = Environment.getExternalStorageDirectory() + "/E_head/f_head.jpg";
            File file1 = new File(urlpath);
            File file2 = new File(urlpath1);
            // Both files are added only when both exist; if either is missing, the request is sent
            // with no files.
            if (file1.exists() && file2.exists()) {
                files.add(file1);
                files.add(file2); // 添加图片
            }
            HttpURLConnection conn = null;
            DataOutputStream outStream = null;
            try {
                imgUrl = getResources().getString(R.string.ehutong_url) + "service/upload/multy1";
                URL url = new URL(imgUrl);
                // One pictureType entry per uploaded file, two in total.
                textParams2.put("pictureType", new String[]{"1", "1"}); // 正面反面照  1
                textParams.put("uploader", userClass.getUserId());
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setUseCaches(false); // Post方式不能设置缓存

                conn.setRequestProperty("ser-Agent", "Fiddler");
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=--my_boundary--");

                OutputStream os = conn.getOutputStream();
                outStream = new DataOutputStream(os);

                // The body is written as files, then array fields, then single fields, and
                // paramsEnd closes it before the response code is read.
                NetUtil.writeFileParams2(files, outStream);
                NetUtil.writeStringArrayParams(textParams2, outStream);

                NetUtil.writeStringParams(textParams, outStream);
                NetUtil.paramsEnd(outStream);
                os.close();

                int resultCode = conn.getResponseCode();
                if (resultCode == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();
                    resultStr = NetUtil.readString(is);
                } else {
                    Toast.makeText(getApplicationContext(), "请求失败....", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // On any exception the dialog is dismissed here, but the message below is still
                // sent, so fileHandler runs after every upload attempt.
                dialog.dismiss();
                e.printStackTrace();
            }

            fileHandler.sendEmptyMessage(0);
        }
    };

    Handler fileHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            // Only what 0 is handled; returning false lets the Handler's own handleMessage run as
            // well.
            switch (msg.what) {
                case 0:
                    try {
                        JSONObject jsonObject = new JSONObject(resultStr);
                        if (jsonObject.optString("errorCode").equals("0")) {
                            String photoUrls[];
                            // Strips backslashes, brackets and quotes from "result" and splits on
                            // commas; for example ["a.jpg","b.jpg"] becomes a.jpg,b.jpg and then
                            // [a.jpg, b.jpg]. Index 0 is the front and 1 the back, matching the
                            // upload order.
                            photoUrls = jsonObject.optString("result").replace("\\", "").replace("]", "").replace("[", "").replace("\"", "").split(",");
                            idCardObverse = photoUrls[0]; // 正面照地址
                            idCardReverse = photoUrls[1]; // 反面照地址
                            // 提交证件信息到服务器
                            new Thread(saveThread).start();
                        } else {
                            // The dialog stays open on success because saveThread keeps using it
                            // until mHandler or handler dismisses it.
                            dialog.dismiss();
                            Toast.makeText(getApplicationContext(), jsonObject.optString("errorMessage"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        dialog.dismiss();
                        Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
            return false;
        }
    });

    /**
     * 保存证件照片
     */
    Runnable saveThread = new Runnable() {

        @Override
        public void run() {
            try {

                JSONObject jsonObject = new JSONObject();
                // Sends the authId from the status check, so the form must be submitted after that
                // check succeeded.
                jsonObject.put("authId", authId);
                jsonObject.put("realName", name_text.getText().toString());
                // The birth date comes from ID characters 6 to 13; for an ID whose characters 6 to
                // 13 are 19900307, birthdate becomes 1990-03-07. The checkButton validation is
                // what makes these substrings safe.
                jsonObject.put("birthdate", dentity_card_text.getText().toString().substring(6, 10) + "-" + dentity_card_text.getText().toString().substring(10, 12) + "-" + dentity_card_text.getText().toString().substring(12, 14));
                jsonObject.put("sex", sex);
                jsonObject.put("idCard", dentity_card_text.getText().toString());
                jsonObject.put("idCardObverse", idCardObverse);
                jsonObject.put("idCardReverse", idCardReverse);
                jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url) + "service/userAuth/afreshAuth", jsonObject);
                if (jsonExchange.State) {
                    if (jsonExchange.ErrorCode == 0) {
                        Message msg = new Message();
                        // Success is signalled through arg2 on mHandler, a refusal by a message
                        // without it, which shows the server's ErrorMessage. Failures without a
                        // reply use what = 1 on handler, which shows the same error toast whatever
                        // the value.
                        msg.arg2 = 1;
                        mHandler.sendMessage(msg);
                    } else {
                        mHandler.sendMessage(new Message());
                    }
                } else {
                    if (!jsonExchange.State) {
                        Message msg = new Message();
                        msg.what = 1;
                        handler.sendMessage(msg);
                    }
                }
            } catch (Exception e) {
                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);
            }


        }
    };
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every reply from the submit request dismisses the dialog; arg2 decides between
            // success and showing the server's message.
            dialog.dismiss();
            if (msg.arg2 == 1) {
                // Updates the local user row by user id with the submitted name, sex and an age
                // worked out from the ID's birth date, so local data matches what was sent.
                serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(Ecaer_HG_QualificationCertification_Many_Again_Activity.this);

                userClass.setRealName(name_text.getText().toString());
                userClass.setSex(sex);
                Date birthday = SystemDateUtils.stringToDate(dentity_card_text.getText().toString().substring(6, 10) + "-" + dentity_card_text.getText().toString().substring(10, 12) + "-" + dentity_card_text.getText().toString().substring(12, 14));
                int age = SystemDateUtils.getAgeByBirthday(birthday);
                userClass.setAge(age);
                sqliteCRUD.updaterz(userClass, userClass.getUserId());
                Intent intent =new  Intent(Ecaer_HG_QualificationCertification_Many_Again_Activity.this, Ecaer_HG_BinderCardSuccessActivity.class);
                intent.putExtra("type",userAuth);
                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(), jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Handles submit requests that got no reply or threw; msg.what is not checked.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            dialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT).show();
            super.handleMessage(msg);
        }
    };

    /**
     * Fetches the user's current verification record by user id with an empty JSON body; a reply
     * goes to mHandler2 and a failure to handler2.
     */
    public class SmbitThread implements Runnable {

        @Override
        public void run() {
            try {

                JSONObject jsonObject = new JSONObject();
                jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url) + "service/userAuth/getAuth1/" + userClass.getUserId(), jsonObject);
                if (jsonExchange.State) {
                    Message msg = new Message();
                    mHandler2.sendMessage(msg);
                } else {
                    if (!jsonExchange.State) {
                        Message msg = new Message();
                        handler2.sendMessage(msg);
                    }
                }
            } catch (Exception e) {
                Message msg = new Message();
                handler2.sendMessage(msg);
            }


        }
    }

    Handler mHandler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                dialog.dismiss();
                // Message holds the whole reply; "result" is read through toString and parsed
                // again, so it works whether it arrives as a nested object or as a JSON string.
                if (jsonExchange.ErrorCode == 0) {
                    JSONObject jsonObj = new JSONObject(jsonExchange.Message);
                    JSONObject jsonObject = new JSONObject(jsonObj.get("result").toString());
                    authId = jsonObject.get("authId").toString();
                } else {
                    Toast.makeText(getApplicationContext(), jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    /**
     * Handles a status check that got no reply or threw: it closes the opening dialog and shows a
     * network-failure toast.
     */
    final Handler handler2 = new Handler() {
        public void handleMessage(Message msg) {
            dialog.dismiss();
            Toast.makeText(getApplicationContext(), "网络不通，请检查您的网络", Toast.LENGTH_SHORT).show();
            super.handleMessage(msg);
        }
    };

}
