/*
 * Shows the signed-in user's personal centre: it loads the stored user from the local SQLite
 * helper, shows the account text and sends taps on each menu row to other screens. An avatar
 * change runs from a bottom popup to the camera or gallery, then through the system crop activity,
 * onActivityResult and setPicToView, into a multipart upload thread and finally fileHandler.
 * fileHandler stores the returned image address, posts it to the user-edit service and reloads the
 * avatar. Worker threads pass results back to the UI thread only through Handlers, using shared
 * fields such as bitmap, resultStr, jsonExchange and totalIntegral. A QR image is downloaded and
 * saved to external storage only when its cached file is missing.
 */
package hg.eht.com.ecarehg;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.FileUtil;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.NetUtil;
import factory.UserClass;
import factory.serveSqliteCRUD;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ui.ImageFactory;
import ui.MainDiaLogPopupwindow;
import ui.NetWorkUtils;
import ui.loadingTimeoutPopupwindow;

/**
 * Serves as the click listener for every menu row bound in onCreate, so onClick dispatches on the
 * clicked view's id.
 */
public class Ecare_HG_Personalinformation extends Ecare_HG_EditView implements View.OnClickListener {
    private LinearLayout btn_service_user, btn_common_problem, btn_order_management, btn_my_integral, record_bnt,
            btn_set_item, My_money, QR_Code;
    private ImageView avatarImg;
    private TextView user_phone;
    private RelativeLayout back_button;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; both the
     * take and pick results lead on to a crop request made with REQUESTCODE_CUTTING.
     */
    private static final int REQUESTCODE_TAKE = 1; // 拍照
    private static final int REQUESTCODE_PICK = 0;// 相册选图
    private static final int REQUESTCODE_CUTTING = 2;// 图片裁切
    /**
     * Avatar file name, set in initView to "<userId>_head.jpg". Being static, it is shared by
     * every instance and rewritten each time one initialises.
     */
    private static String IMAGE_FILE_NAME;
    /**
     * QR file name, "<userId>_yh.jpg" for ERtype "yh", set in onCreate and reused by mHandler when
     * saving the downloaded QR bitmap.
     */
    private static String ERIMAGE_FILE_NAME;
    // 网址
    private String imgUrl = "";

    /**
     * Avatar decoded by loadHttpImageRunnable on a worker thread, then read on the UI thread by
     * fileHandler case 1.
     */
    Bitmap bitmap = null;
    UserClass userClass;
    private String userId;
    /**
     * Path returned by FileUtil.saveFile for the cropped avatar; uploadImageRunnable reads it to
     * find the file to send.
     */
    private String urlpath;
    /**
     * Response body of the avatar upload, written by the upload thread before it signals
     * fileHandler with what 0, which then parses it.
     */
    private String resultStr = "";
    private Context mContext;
    PopupWindow DialogPopupWindow;
    loadingTimeoutPopupwindow mTimeout;

    /**
     * Holds the latest response from fThread or SmbitThread; fhandler reads its ErrorCode and
     * ErrorMessage after fThread signals what 2.
     */
    JSONExchange jsonExchange;
    private String totalIntegral;
    private String ERtype = "yh";
    private Bitmap erbitmap = null;
    /**
     * ERurlpath is the QR cache directory on external storage; erurlpath receives the saved file's
     * path from mHandler.
     */
    private String ERurlpath, erurlpath;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecare_hg_ju_jia_order_personal_center_main);
        Dialog = new MainDiaLogPopupwindow(Ecare_HG_Personalinformation.this);
        btn_service_user = (LinearLayout) this.findViewById(R.id.btn_service_user);
        btn_common_problem = (LinearLayout) this.findViewById(R.id.btn_common_problem);
        btn_order_management = (LinearLayout) this.findViewById(R.id.btn_order_management);
        btn_my_integral = (LinearLayout) this.findViewById(R.id.btn_my_integral);
        btn_set_item = (LinearLayout) this.findViewById(R.id.btn_set_item);
        My_money = (LinearLayout) this.findViewById(R.id.My_money);
        back_button = (RelativeLayout) this.findViewById(R.id.back_button);
        user_phone = (TextView) this.findViewById(R.id.user_phone);
        record_bnt = (LinearLayout) this.findViewById(R.id.record_bnt);
        QR_Code = (LinearLayout) this.findViewById(R.id.QR_Code);

        btn_service_user.setOnClickListener(this);
        btn_common_problem.setOnClickListener(this);
        btn_order_management.setOnClickListener(this);
        btn_my_integral.setOnClickListener(this);
        My_money.setOnClickListener(this);
        record_bnt.setOnClickListener(this);

        QR_Code.setOnClickListener(this);
        btn_set_item.setOnClickListener(this);
        back_button.setOnClickListener(this);
        mContext = this;
        // The QR file name is built straight from this row, so a stored user must exist before
        // this screen opens.
        serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(getApplicationContext());
        userClass = sqliteCRUD.query();
        ERIMAGE_FILE_NAME = userClass.getUserId()+"_"+ERtype+".jpg";
        ERurlpath = Environment.getExternalStorageDirectory()+"/E_head";
        initView(savedInstanceState);
    }
    /**
     * 初始化视图
     *
     * @param savedInstanceState
     */
    private void initView(Bundle savedInstanceState) {
        try {
            // The QR image is fetched only when "E_head/<userId>_yh.jpg" is not already on disk,
            // so one successful save stops later downloads.
            File file = new File(ERurlpath+"/"+ERIMAGE_FILE_NAME);
            if (!file.exists()) {
                new Thread(erloadHttpImageRunnable).start();
            }

            if (userClass != null) {
                userId = userClass.getUserId();
                user_phone.setText(userClass.getUserAccount());
            }
            IMAGE_FILE_NAME = userId + "_head.jpg";
            avatarImg = (ImageView) this.findViewById(R.id.headPhoto);
            if(userClass.getHeadImage()!=null){

            }
            // The avatar, unlike the QR image, is downloaded from the stored head-image address
            // every time the screen is initialised.
            new Thread(loadHttpImageRunnable).start();
            // Runs on the UI thread when erloadHttpImageRunnable posts a message and writes
            // erbitmap into the QR cache file.
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    erurlpath = FileUtil.saveFile(Ecare_HG_Personalinformation.this, ERurlpath, ERIMAGE_FILE_NAME, erbitmap);
                }
            };

        } catch (Exception e1) {
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                // NEW_TASK with CLEAR_TASK clears the existing task before the home page starts,
                // so this screen is not left behind it.
                Intent intent = new Intent(Ecare_HG_Personalinformation.this, Ecare_HG_HomePage.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                break;
            case R.id.btn_service_user:
                // Builds a full-width popup 160 dp tall at the bottom of the screen offering
                // cancel, take photo and pick from gallery.
                final View popupWindow_view = getLayoutInflater().inflate(R.layout.activity_popupwindow_personal_center_photo_bottom2, null,
                        false);
                DialogPopupWindow = new PopupWindow(popupWindow_view, WindowManager.LayoutParams.FILL_PARENT,
                        ImageFactory.dip2px(getApplication(), 160), true);
                DialogPopupWindow.setAnimationStyle(R.style.AnimationFadeVertical);
                DialogPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
                // The popup's root view must be focusable to receive the Back key handled by the
                // key listener below.
                popupWindow_view.setFocusable(true); // 这个很重要
                popupWindow_view.setFocusableInTouchMode(true);
                DialogPopupWindow.setFocusable(true);
                // Dims the activity window to 70% opacity while the popup shows; every dismiss
                // path below restores alpha to 1.
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.alpha = 0.7f;
                getWindow().setAttributes(params);
                // Back closes the popup and undims the window, returning true so the key is not
                // passed on; with no popup showing it returns false.
                popupWindow_view.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if ((keyCode == KeyEvent.KEYCODE_BACK) && (DialogPopupWindow != null)
                                && (DialogPopupWindow.isShowing())) {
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
                popupWindow_view.findViewById(R.id.btn_canel2).setOnClickListener(new android.view.View.OnClickListener() {
                    public void onClick(View v) {
                        // The null and isShowing checks skip the dismiss when the popup is already
                        // gone, since each path nulls DialogPopupWindow after closing it.
                        if ((DialogPopupWindow != null) && (DialogPopupWindow.isShowing())) {
                            DialogPopupWindow.dismiss();
                            DialogPopupWindow = null;
                            WindowManager.LayoutParams params = getWindow().getAttributes();
                            params.alpha = 1f;
                            getWindow().setAttributes(params);
                        }
                    }
                });
                // 拍照
                popupWindow_view.findViewById(R.id.btn_headphoto2).setOnClickListener(new android.view.View.OnClickListener() {
                    public void onClick(View v) {
                        if ((DialogPopupWindow != null) && (DialogPopupWindow.isShowing())) {
                            DialogPopupWindow.dismiss();
                            DialogPopupWindow = null;
                            WindowManager.LayoutParams params = getWindow().getAttributes();
                            params.alpha = 1f;
                            getWindow().setAttributes(params);
                        }
                        // The camera writes its photo to "<userId>_head.jpg" at the external
                        // storage root, the same path onActivityResult reads for REQUESTCODE_TAKE.
                        Intent takeIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        takeIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(new File(Environment.getExternalStorageDirectory(), IMAGE_FILE_NAME)));
                        startActivityForResult(takeIntent, REQUESTCODE_TAKE);
                    }
                });
                // 从相册中选择
                popupWindow_view.findViewById(R.id.btn_selector_photo2).setOnClickListener(new android.view.View.OnClickListener() {
                    public void onClick(View v) {
                        if ((DialogPopupWindow != null) && (DialogPopupWindow.isShowing())) {
                            DialogPopupWindow.dismiss();
                            DialogPopupWindow = null;
                            WindowManager.LayoutParams params = getWindow().getAttributes();
                            params.alpha = 1f;
                            getWindow().setAttributes(params);
                        }
                        // Gallery selection returns a content URI in the result Intent's data,
                        // which onActivityResult hands to startPhotoZoom.
                        Intent pickIntent = new Intent(Intent.ACTION_PICK, null);
                        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        startActivityForResult(pickIntent, REQUESTCODE_PICK);
                    }
                });

                break;
            case R.id.btn_order_management:
                intent = new Intent(this, Ecare_HG_Personalinformation_Order_Menu.class);
                this.startActivity(intent);
                break;
            case R.id.record_bnt:
                intent = new Intent(Ecare_HG_Personalinformation.this, Ecare_HG_ServiceObjectList.class);
                this.startActivity(intent);
                break;
            case R.id.My_money:
                intent = new Intent(Ecare_HG_Personalinformation.this, Ecare_HG_Personalinformation_MyMoney.class);
                this.startActivity(intent);
                break;
            case R.id.btn_my_integral:
                // The loading Dialog is shown before fThread starts and is dismissed by fhandler
                // when the thread reports back.
                if (NetWorkUtils.isNetworkConnected(Ecare_HG_Personalinformation.this)) {
                    Dialog.showAtLocation((View) findViewById(R.id.title_list), Gravity.TOP, 0, 0);
                    Thread thread = new Thread(new fThread());
                    thread.start();
                } else {
                    Toast.makeText(Ecare_HG_Personalinformation.this, this.getResources().getString(R.string.ehutong_wifi_error), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.QR_Code:
                intent = new Intent(getApplicationContext(), Ecaer_HG_RewardsActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_common_problem:
                intent = new Intent(this, E_care_HG_WebActivity.class);
                intent.putExtra("title", "常见问题");
                intent.putExtra("isLoad", true);
                // The FAQ page address is the server base URL from resources plus a fixed page
                // path.
                intent.putExtra("url", getResources().getString(R.string.ehutong_url) + "mobile/procotol/problem_user.html");
                startActivity(intent);
                break;
            case R.id.btn_set_item:
                intent = new Intent(this, Ecare_HG_Personalinformation_Set_Menu.class);
                this.startActivity(intent);
                break;
        }
    }

    /**
     * 返回
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is redirected to the home page with the task cleared, as the title back button
        // does; other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) { // 返回键

            Intent intent = new Intent(getApplicationContext(), Ecare_HG_HomePage.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not consulted, so each branch runs whether or not the started activity
        // finished with RESULT_OK.
        switch (requestCode) {
            case REQUESTCODE_PICK:// 直接从相册获取
                try {
                    // When the gallery returns no Intent, for example after the user backs out,
                    // data is null and the NullPointerException is caught, so no crop starts.
                    startPhotoZoom(data.getData());
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                break;
            case REQUESTCODE_TAKE:// 调用照相机
                // Rebuilds the path the camera was told to write to and sends that file to the
                // crop step.
                File temp = new File(Environment.getExternalStorageDirectory() + "/" + IMAGE_FILE_NAME);
                startPhotoZoom(Uri.fromFile(temp));
                break;
            case REQUESTCODE_CUTTING:// 取得裁剪后的图片
                // A cancelled crop may return no Intent, so setPicToView runs only when one
                // arrives.
                if (data != null) {
                    setPicToView(data);
                }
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
        // Requests a square crop (aspect 1:1) scaled to 300 x 300 pixels.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        // return-data true asks the crop activity to put the bitmap itself in the result extras
        // under "data", which setPicToView reads.
        intent.putExtra("return-data", true);
        startActivityForResult(intent, REQUESTCODE_CUTTING);
    }

    /**
     * 保存裁剪之后的图片数据
     *
     * @param picdata
     */
    private void setPicToView(Intent picdata) {
        Bundle extras = picdata.getExtras();
        if (extras != null) {
            // The cropped bitmap is saved to a local file first, because the upload thread sends a
            // file by path rather than the bitmap.
            Bitmap photo = extras.getParcelable("data");
            urlpath = FileUtil.saveFile(mContext, IMAGE_FILE_NAME, photo);
            Dialog.showAtLocation((View) findViewById(R.id.title_list), Gravity.TOP, 0, 0);
            new Thread(uploadImageRunnable).start();
        }
    }

    /**
     * Handles integral query results from fThread on the UI thread; every message, including what
     * values with no case, dismisses the loading Dialog.
     */
    final Handler fhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Dialog.dismiss();
            switch (msg.what) {
                case 2:
                    // State only says the request went through; ErrorCode decides whether the
                    // integral list opens with totalIntegral or the server's message is shown.
                    if (jsonExchange.ErrorCode == 0) {//0是成功 否则是失败
                        Intent intent = new Intent(Ecare_HG_Personalinformation.this, Ecare_HG_Integral_List.class);
                        intent.putExtra("totalIntegral", totalIntegral);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getApplication(), jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 3:
                    Toast.makeText(getApplication(), getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     *查询个人积分详情
     */
    public class fThread implements Runnable {
        @Override
        public void run() {
            try {
                Message msg = new Message();
                String id = userClass.getUserId();
                // GETs "<base>service/user/<userId>" and, when State is true, reads totalIntegral
                // from the JSON object under the "result" key of the response body.
                jsonExchange = JsonObjectFactory.GET(getResources().getString(R.string.ehutong_url) + "service/user/" + id);
                if (jsonExchange.State) {
                    // A body that is not JSON, or lacks "result" or "totalIntegral", throws
                    // JSONException and ends in the catch, which reports what 3.
                    String result = new JSONObject(jsonExchange.Message).get("result").toString();
                    JSONObject jsonObj = new JSONObject(result);//拿到返回数据
                    totalIntegral = jsonObj.get("totalIntegral").toString();
                    fhandler.sendEmptyMessage(2);
                } else if (!jsonExchange.State) {
                    fhandler.sendEmptyMessage(3);
                }
                // An extra empty message with what 0 is sent after 2 or 3; fhandler matches no
                // case for it and only dismisses the Dialog again.
                fhandler.sendMessage(msg);
            } catch (Exception e) {
                fhandler.sendEmptyMessage(3);
            }
        }
    }

    /**
     * 修改用户信息
     */
    public class SmbitThread implements Runnable {
        @Override
        public void run() {
            try {
                Message msg = new Message();
                JSONObject jsonObject = new JSONObject();
                // Sends the user id and the head image address just stored by fileHandler to the
                // edit service; neither the response nor an exception is acted on, so this step
                // gives no feedback.
                jsonObject.put("userId", userClass.getUserId());
                jsonObject.put("headImage", userClass.getHeadImage());//地址
                jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url) + "service/user/edit",
                        jsonObject);
                if (jsonExchange.State) {
                } else if (!jsonExchange.State) {
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Any message it gets dismisses the Dialog and shows the generic HTTP error toast, whatever
     * its what value.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Dialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT)
                    .show();
            super.handleMessage(msg);
        }
    };

    /**
     * 保存头像到服务器
     */
    Runnable uploadImageRunnable = new Runnable() {
        @Override
        public void run() {
            Map<String, String> params = new HashMap<String, String>();
            Map<String, String[]> morePath = new HashMap<String, String[]>();
            List<File> listFiles = new ArrayList<File>();
            try {
                // Upload endpoint is the base URL plus "service/upload/multy1".
                imgUrl = getResources().getString(R.string.ehutong_url) + "service/upload/multy1";
                URL url = new URL(imgUrl);
                Map<String, String[]> textParams = new HashMap<String, String[]>();
                Map<String, String> textArr = new HashMap<String, String>();
                File f1;
                f1 = new File(urlpath);
                // The cropped file is attached only if it exists; otherwise the request carries
                // only the text fields.
                if (f1.exists()) {
                    listFiles.add(f1);
                }
                textArr.put("uploader", userClass.getUserId());
                // Each array-valued field has one entry, matching the single file in listFiles.
                String[] type = { "9" };
                textParams.put("pictureTypes", type);
                String[] type1 = { "1.jpg" };
                textParams.put("filenames", type1);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // A connect timeout of 5000 ms fails fast into the catch, which reports what -1 so
                // fileHandler can dismiss the Dialog.
                conn.setConnectTimeout(5000);
                // 这里把doOutput设置为true就会执行成post请求
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                conn.setRequestProperty("ser-Agent", "Fiddler");
                // 设置post请求的请求头
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=--my_boundary--");
                OutputStream os = conn.getOutputStream();
                DataOutputStream ds = new DataOutputStream(os);
                // 写入所有的分路径图片
                NetUtil.writeFileParams2(listFiles, ds);
                NetUtil.writeStringArrayParams(textParams, ds);
                NetUtil.writeStringParams(textArr, ds);
                NetUtil.paramsEnd(ds);
                os.close();
                // 对返回的状态码进行判断
                int code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {// 表示从服务器获取数据成功
                    InputStream is = conn.getInputStream();
                    resultStr = NetUtil.readString(is);
                    fileHandler.sendEmptyMessage(0);
                } else {
                    fileHandler.sendEmptyMessage(-1);
                }
            } catch (Exception e) {
                // 出现异常,打印异常信息
                e.printStackTrace();
                fileHandler.sendEmptyMessage(-1);
            }
        }
    };
    /**
     * Runs on the UI thread for upload results (what -1 and 0) and for the downloaded avatar (what
     * 1); every message dismisses the loading Dialog first.
     */
    Handler fileHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Dialog.dismiss();
            switch (msg.what) {
                case -1:
                    Toast.makeText(mContext, "头像保存失败！", Toast.LENGTH_SHORT).show();
                    break;
                case 0:
                    try {
                        JSONObject jsonObject = new JSONObject(resultStr);
                        // optString gives "" for a missing key, so a response without errorCode
                        // matches nothing and ends silently with no toast.
                        if (jsonObject.optString("errorCode").equals("0")) {
                            // The result value is reduced to its first address by removing
                            // backslashes, brackets and quotes, then splitting on commas; for
                            // example ["a.jpg","b.jpg"] becomes a.jpg.
                            String touxiangObverse = jsonObject.optString("result").replace("\\", "").replace("]", "")
                                    .replace("[", "").replace("\"", "").split(",")[0];
                            serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(getApplicationContext());
                            // The user row is updated by deleting it by userId and inserting the
                            // changed UserClass again.
                            sqliteCRUD.delete(userId);
                            userClass.setHeadImage(touxiangObverse);
                            sqliteCRUD.insert(userClass);
                            // Once the new address is stored, it is posted to the edit service and
                            // the avatar is downloaded again from it, which ends in case 1.
                            Thread thread = new Thread(new SmbitThread());
                            thread.start();
                            new Thread(loadHttpImageRunnable).start();

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    // Shows the rounded avatar and writes it to a local file through FileUtil,
                    // passing urlpath in the directory position.
                    avatarImg.setImageBitmap(bitmap);
                    // 存储头像到本地路径
                    urlpath = FileUtil.saveFile(Ecare_HG_Personalinformation.this, urlpath, IMAGE_FILE_NAME, bitmap);
                    break;
            }
            // Returning false lets the Handler also run its own handleMessage, which for a plain
            // Handler does nothing.
            return false;
        }
    });

    Runnable loadHttpImageRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // A null or malformed head image address throws here and is only printed, so the
                // avatar keeps its layout image.
                URL myFileURL = new URL(userClass.getHeadImage());
                HttpURLConnection conn = (HttpURLConnection) myFileURL.openConnection();
                conn.setConnectTimeout(6000);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                InputStream is = conn.getInputStream();
                // When the stream cannot be decoded, bitmap is null and the getHeight call below
                // throws into the catch, so fileHandler is not signalled.
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // The corner radius equals the bitmap height; for a 300 x 300 image a radius
                    // of 300 makes it fully round.
                    bitmap = ImageFactory.toRoundCorner(bitmap, bitmap.getHeight());
                    fileHandler.sendEmptyMessage(1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    Runnable erloadHttpImageRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // QR image address is the QR base URL plus "upload_images/qrCode/c_<userId>.jpg".
                URL myFileURL = new URL(getResources().getString(R.string.erweima_url)+"upload_images/qrCode/c_"+ userClass.getUserId() +".jpg");
                HttpURLConnection conn = (HttpURLConnection) myFileURL.openConnection();
                conn.setConnectTimeout(6000);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                InputStream is = conn.getInputStream();
                // The stream is decoded only after a 200 response, and the save is left to
                // mHandler on the UI thread.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    erbitmap = BitmapFactory.decodeStream(is);
                    Message msg = new Message();
                    // obj is set to 0, but mHandler ignores the message's contents and always
                    // saves erbitmap.
                    msg.obj = 0;
                    mHandler.sendMessage(msg);
                } else {
                    Toast.makeText(Ecare_HG_Personalinformation.this, Ecare_HG_Personalinformation.this.getResources().getString(R.string.ehutong_http_error),
                            Toast.LENGTH_SHORT).show();
                }
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
