/*
 * Lets a signed-in user view and edit their profile: sex, age, avatar, identity-verification
 * status and bank-card binding status. initView loads the cached user from serveSqliteCRUD and
 * fills the views. It then starts two background status queries, whose replies reach mHandler2 and
 * mHandler3 on the main thread, and wires the click handlers. The avatar flow goes from camera or
 * gallery to the system crop screen, then setPicToView, uploadImageRunnable and fileHandler, which
 * stores the returned URL in the local database and reloads the image through
 * loadHttpImageRunnable. Worker threads and main-thread handlers share the fields dialog, bitmap,
 * resultStr, urlpath and the status codes.
 */
package hg.eht.com.ecarehg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import factory.FileUtil;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.LoadingProgress;
import factory.NetUtil;
import factory.UserClass;
import factory.serveSqliteCRUD;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import model.InfoStatus;
import model.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ui.ImageFactory;
import ui.ImageFactory.ClickAnimation;

//个人中心编辑
public class Ecare_HG_Personalinformation_Edit extends Ecare_HG_EditView{
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; pick and
	 * take both lead to a crop request, and the crop result carries the final bitmap.
	 */
	private static final int REQUESTCODE_PICK = 0;
	private static final int REQUESTCODE_TAKE = 1;
	private static final int REQUESTCODE_CUTTING = 2;
	/**
	 * Set in initView to the user id plus "_head.jpg", so user "42" gets "42_head.jpg"; the camera
	 * output file, the local cache path and the saved crop all use this name.
	 */
	private static String IMAGE_FILE_NAME;
	/**
	 * The avatar source popup; it is set to null whenever it is dismissed, so every dismiss path
	 * checks it for null first.
	 */
	PopupWindow DialogPopupWindow;
	LinearLayout name_approve,band_card;
	//保存的实名认证字符串
	TextView approve_text,cardstatus_text;
	/**
	 * Expiry text for the identity check, filled by mHandler2 and passed to the success page.
	 */
	String expirationTime;
	/**
	 * Response of the last profile save, written by saveThread.
	 */
	JSONExchange jsonExchange;
	EditText age_text;
	TextView men,women,phone_text,sex_text;
	LinearLayout btn_sex;
	/** 头像*/
	private ImageView avatarImg;
	/** 当前用户的头像图片地址 */
	private String urlpath;
	/** 等待进度框*/
	private LoadingProgress dialog;
	/** 当前登陆的对象 */
	UserClass userClass;
	private Context mContext;
	private String imgUrl="";
	/**
	 * Decoded avatar handed from loadHttpImageRunnable on a worker thread to fileHandler case 1 on
	 * the main thread.
	 */
	Bitmap bitmap = null;
	/**
	 * Raw upload reply body, written by uploadImageRunnable before it signals fileHandler, which
	 * parses it.
	 */
	private String resultStr = "";
	/**
	 * Identity check state: -1 not verified, 0 under review, 1 approved, 2 rejected; set by
	 * mHandler2 and read by the name_approve click handler.
	 */
	int id_staus=-1;
	/**
	 * 0 unbound, 1 bound; set by mHandler3 and used by the band_card click handler to choose
	 * between the bind page and the card status page.
	 */
	int bindercard_status=0;
	/**
	 * 1 male, 0 female, -1 unknown; saveThread sends it only when it is not -1.
	 */
	int sex=-1;

	private String userId;
	/** 展示图像 */
	private ImageView showImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecare_hg_ju_jia_order_personal_center_edit);
		mContext = this;
		initView(savedInstanceState);
	}

	/**初始化*/
	@SuppressLint("CutPasteId")
	private void initView(Bundle savedInstanceState) {
		// Any exception during setup lands in the empty catch at the end, so every step after the
		// failing line leaves its views unwired.
		try {
		// The user row cached at login; its id, sex, age, account and head image drive everything
		// below.
		serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(
				getApplicationContext());
		userClass = sqliteCRUD.query();
			// Both status queries share one dialog, and whichever reply is handled first dismisses
			// it.
			if(userClass.getUserId()!=null){
				//查询用户的身份数据
				dialog = new LoadingProgress(Ecare_HG_Personalinformation_Edit.this,
						R.style.LoadingProgressStyle,"检测状态中...");
		          dialog.show();
		        Thread t = new Thread(new SmbitThread());
		        t.start();
		          Thread t2 = new Thread(new SmbitThread2());
		          t2.start();
			}
		  //认证
		    approve_text = (TextView) this.findViewById(R.id.approve_text);
		    //绑定银行卡状态
		    cardstatus_text = (TextView) this.findViewById(R.id.cardstatus_text);
		    userId = userClass.getUserId();
		    sex=userClass.getSex();
			sex_text=(TextView) this.findViewById(R.id.sex_text);
			// Any other stored value is treated as unknown. For example, a stored 5 becomes -1,
			// which shows the female label but leaves sex out of the save request.
			if(sex!=1&&sex!=0){
				sex=-1;
			}
			if(sex==1){
				sex_text.setText("男");
			}else{
				sex_text.setText("女");
			}
			IMAGE_FILE_NAME = userId + "_head.jpg";
			avatarImg = (ImageView) this.findViewById(R.id.headPhoto);
			// With no remote head image, the cached crop under /E_head/ on external storage is
			// shown if it exists, otherwise the bundled default; both are rounded with a radius
			// equal to the bitmap height.
			if(userClass.getHeadImage()== null){
				//默认头像
				Bitmap bitmap=null;
				urlpath = Environment.getExternalStorageDirectory() + "/E_head/"+IMAGE_FILE_NAME;
				  File file=new File(urlpath);
				  if(file.exists()){
				  bitmap=BitmapFactory.decodeFile(urlpath);
				  }else{
					  bitmap = BitmapFactory.decodeResource(
					    		mContext.getResources(),
					    		R.drawable.usertouxiang);
				  }
				  bitmap=ImageFactory.toRoundCorner(bitmap,bitmap.getHeight());
				  avatarImg.setImageBitmap(bitmap);
			}else{
				 // The same download is started again further down, without this condition.
				 Thread loadHttpImageThread = new Thread(loadHttpImageRunnable);
				 loadHttpImageThread.start();
			}
			//绑定银行卡
			band_card = (LinearLayout) findViewById(R.id.band_card);
			band_card.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Read at click time, so it reflects the latest reply handled by mHandler3;
					// before that reply it is 0 and opens the bind page.
					switch (bindercard_status) {
					case 0:
						Intent intent=new Intent(Ecare_HG_Personalinformation_Edit.this,Ecaer_HG_BinderCardActivity.class);
						startActivity(intent);
						break;
                     case 1:
						Intent intent2=new Intent(Ecare_HG_Personalinformation_Edit.this,Ecaer_HG_QueryCardStatusActivity.class);
						startActivity(intent2);
						break;
					default:
						break;
					}
					
				}
			});
		    
		    //限制设置认证状态
		    switch (id_staus) {
			// The replies that update id_staus and bindercard_status are handled on the main
			// thread only after this method returns. These two switches therefore always show the
			// initial -1 and 0 labels, and mHandler2 and mHandler3 replace them later.
			case -1:
				approve_text.setText("未认证");
				break;
			case 0:
				approve_text.setText("审核中");

				break;
			case 1:
				approve_text.setText("审核通过");
				break;
			case 2:
				approve_text.setText("驳回审核");	
				approve_text.setTextColor(Color.RED);
				break;
			default:
				break;
		}
		    
		    switch (bindercard_status) {
			case 0:
				cardstatus_text.setText("未绑定");
				break;
		    case 1:
		    	cardstatus_text.setText("已绑定");
				break;	
			default:
				break;
			}
		    
		    
		    
		    
		  //认证
		    name_approve = (LinearLayout) findViewById(R.id.name_approve);
		    name_approve.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Status 0 only shows a toast. Status 1 also passes expirationTime, which is
					// still null if mHandler2 has not yet handled a type 1 entry.
					switch (id_staus) {
					case -1:
						//去实名认证页面
						Intent intent=new Intent(Ecare_HG_Personalinformation_Edit.this,Ecaer_HG_QualificationCertification_Many_Activity.class);
						startActivity(intent);
						break;
					case 0:
						Toast.makeText(getApplicationContext(), "正在审核中，请您耐心等待审核结果",Toast.LENGTH_SHORT).show();
						break;
					case 1:
						//审核成功页面
						Intent intent2=new Intent(Ecare_HG_Personalinformation_Edit.this,Ecaer_HG_Qualification_SuccessActivity.class);
						intent2.putExtra("expirationTime", expirationTime);
						startActivity(intent2);
						break;
					case 2:
					//审核失败页面
						Intent intent3=new Intent(Ecare_HG_Personalinformation_Edit.this,Ecaer_HG_Qualification_FailActivity.class);
						startActivity(intent3);
						break;
					default:
						break;
					}
				}
			});
		    
	
		btn_sex = (LinearLayout) findViewById(R.id.btn_sex);
		age_text=(EditText) this.findViewById(R.id.age_text);
		// Only a positive cached age is shown, so 0 leaves the field empty.
		if(userClass.getAge()>0){
			age_text.setText(""+userClass.getAge());
		}
		
		btn_sex.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showPopupWindow(v);
			}
		} );
			phone_text = (TextView) this.findViewById(R.id.phone_text);
			phone_text.setText(userClass.getUserAccount());
			showImage = (ImageView) this.findViewById(R.id.headPhoto);
			if (userClass.getHeadImage() != null) {
				
			}
			// 身份认证
			findViewById(R.id.btn_id).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							Toast.makeText(getApplicationContext(),
									"功能即将开放", Toast.LENGTH_SHORT).show();
						}
					});
			// 返回个人信息页面
			findViewById(R.id.back_button).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(
									getApplicationContext(),
									Ecare_HG_Personalinformation.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
						}
					});
			// 保存按钮：保存性别年龄，成功后返回个人信息页面（mHandler）
			findViewById(R.id.btn_save).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The save starts only from the animation callback; saveThread reads
							// sex and age_text at the moment it runs.
							ImageFactory.animateClickView(v,
									new ClickAnimation() {
										@Override
										public void onClick(View v) {
											dialog = new LoadingProgress(Ecare_HG_Personalinformation_Edit.this,
													R.style.LoadingProgressStyle);
											dialog.show();
											new Thread(new saveThread()).start();
										}
									});
						}
					});
			// 加载头像
			Thread loadHttpImageThread = new Thread(loadHttpImageRunnable);
			loadHttpImageThread.start();
			// 个人头像
			findViewById(R.id.btn_service_user).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							final View popupWindow_view = getLayoutInflater()
									.inflate(
											R.layout.activity_popupwindow_personal_center_photo_bottom,
											null, false);
							// The sheet is full width and 160 dp tall, converted to pixels for the
							// current screen density.
							DialogPopupWindow = new PopupWindow(
									popupWindow_view,
									ViewGroup.LayoutParams.MATCH_PARENT,
									ImageFactory.dip2px(getApplication(), 160),
									true);
							DialogPopupWindow
									.setAnimationStyle(R.style.AnimationFadeVertical);
							DialogPopupWindow
									.showAtLocation(v, Gravity.BOTTOM, 0, 0);
							popupWindow_view.setFocusable(true);
							popupWindow_view.setFocusableInTouchMode(true);
							DialogPopupWindow.setFocusable(true);
							// Dims the activity to 70% while the sheet is open; the back key,
							// cancel, camera and gallery handlers each restore alpha 1.0.
							WindowManager.LayoutParams params = getWindow()
									.getAttributes();
							params.alpha = 0.7f;
							getWindow().setAttributes(params);
							// 返回取消
							popupWindow_view.setOnKeyListener(new OnKeyListener() {
								@Override
								public boolean onKey(View v, int keyCode,
										KeyEvent event) {
									if (keyCode == KeyEvent.KEYCODE_BACK
											&& DialogPopupWindow != null
											&& DialogPopupWindow.isShowing()) {
										DialogPopupWindow.dismiss();
										DialogPopupWindow = null;
										WindowManager.LayoutParams params = getWindow()
												.getAttributes();
										params.alpha = 1.0f;
										getWindow().setAttributes(params);
										return true;
									}
									return false;
								}
							});
							// 取消
							popupWindow_view.findViewById(R.id.btn_canel)
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											if (DialogPopupWindow != null
													&& DialogPopupWindow
															.isShowing()) {
												DialogPopupWindow.dismiss();
												DialogPopupWindow = null;
												WindowManager.LayoutParams params = getWindow()
														.getAttributes();
												params.alpha = 1.0f;
												getWindow()
														.setAttributes(params);
											}
										}
									});
							popupWindow_view.findViewById(R.id.btn_headphoto)
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											if (DialogPopupWindow != null
													&& DialogPopupWindow
															.isShowing()) {
												DialogPopupWindow.dismiss();
												DialogPopupWindow = null;
												WindowManager.LayoutParams params = getWindow()
														.getAttributes();
												params.alpha = 1.0f;
												getWindow()
														.setAttributes(params);
											}
											Intent takeIntent = new Intent(
													MediaStore.ACTION_IMAGE_CAPTURE);
											// The camera writes its full-size photo to
											// IMAGE_FILE_NAME in the root of external storage, and
											// onActivityResult reads that file back for cropping.
											takeIntent.putExtra(
													MediaStore.EXTRA_OUTPUT,
													Uri.fromFile(new File(
															Environment
																	.getExternalStorageDirectory(),
															IMAGE_FILE_NAME)));
											startActivityForResult(
													takeIntent,
													REQUESTCODE_TAKE);
										}
									});
							popupWindow_view
									.findViewById(R.id.btn_selector_photo)
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											if (DialogPopupWindow != null
													&& DialogPopupWindow
															.isShowing()) {
												DialogPopupWindow.dismiss();
												DialogPopupWindow = null;
												WindowManager.LayoutParams params = getWindow()
														.getAttributes();
												params.alpha = 1.0f;
												getWindow()
														.setAttributes(params);
											}
											// Gallery pick limited to images; the chosen item's
											// URI comes back in the result intent.
											Intent pickIntent = new Intent(
													Intent.ACTION_PICK, null);
											pickIntent
													.setDataAndType(
															MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
															"image/*");
											startActivityForResult(pickIntent,
													REQUESTCODE_PICK);
										}
									});
						}
					});
		} catch (Exception e) {
		}
	}

	// 系统返回事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always opens the personal information page in a fresh task, clearing this activity
		// and its back stack, and reports the key as unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(
					getApplicationContext(),
					Ecare_HG_Personalinformation.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are routed by request code only; resultCode is not read, so each case also runs
		// for cancelled requests.
		switch (requestCode) {
		case REQUESTCODE_CUTTING:
			// 读取更新头像，上传新头像，更新服务器数据库
			if (data != null) {
				setPicToView(data);
			}
			break;
		case REQUESTCODE_PICK:
			try {
				// A cancelled pick has null data, so getData throws; the catch only prints the
				// exception, and no crop starts.
				startPhotoZoom(data.getData());
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			break;
		case REQUESTCODE_TAKE:
			File temp = new File(Environment.getExternalStorageDirectory()
					+ "/" + IMAGE_FILE_NAME);
			startPhotoZoom(Uri.fromFile(temp));
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void startPhotoZoom(Uri uri) {
		// 调用系统中自带的图片剪裁
		Intent intent = new Intent("com.android.camera.action.CROP");
		// Asks for a square crop scaled to 300 by 300 pixels; return-data asks the crop screen to
		// send the bitmap back in the result extras under "data".
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUESTCODE_CUTTING);
	}

	// 保存剪裁后的图片并上传
	private void setPicToView(Intent picdata) {
		// The cropped bitmap is saved locally first, because uploadImageRunnable uploads the file
		// at urlpath rather than the bitmap.
		Bundle bundle = picdata.getExtras();
		if (bundle != null) {
			Bitmap photo = bundle.getParcelable("data");
			urlpath = FileUtil.saveFile(mContext, IMAGE_FILE_NAME, photo);
			dialog = new LoadingProgress(Ecare_HG_Personalinformation_Edit.this,
					R.style.LoadingProgressStyle);
			dialog.show();
			Thread uploadImageThread = new Thread(uploadImageRunnable);
			uploadImageThread.start();
		}
	}

	/** 保存服务人员信息 */
	public class saveThread implements Runnable {
		/**
		 * Builds the edit request from userId, sex unless it is -1, and a positive age. A
		 * non-numeric age makes parseInt throw, which ends in handler's network error toast.
		 */
		public void run() {

			try {

				// 获取客户端的数据
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("userId", userId);
				if(sex!=-1){
					jsonObject.put("sex", sex);
				}

				if (age_text.getText().toString().trim().length() > 0) {
					if(Integer.parseInt(age_text.getText().toString().trim())>0){
						// Age is sent as trimmed text, so " 35 " becomes "35"; getInt below
						// converts that string back to 35 for the local cache.
						jsonObject.put("age", age_text.getText().toString()
								.trim());
					}
				}

				// 返回数据
				jsonExchange = JsonObjectFactory.HttpPostData(getResources()
						.getString(R.string.ehutong_url) + "service/user/edit",
						jsonObject);
				// State tells whether the request went through; ErrorCode 0 means the server
				// accepted the edit.
				if (jsonExchange.State) {
					if (jsonExchange.ErrorCode == 0) {
						// 将用户信息缓存到数据库
						serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(
								getApplicationContext());
						// Updates the cached row by deleting and re-inserting it, copying only
						// keys present in the request object; that object never carries nickName,
						// so the nickName branch is skipped.
						UserClass userClass = sqliteCRUD.query();
						userClass.setUserId(userId);
						if (!jsonObject.isNull("nickName")) {
							userClass.setNickName(jsonObject
									.getString("nickName"));
						}

						if (!jsonObject.isNull("sex")) {
							userClass.setSex(jsonObject.getInt("sex"));
						}

						if (!jsonObject.isNull("age")) {
							userClass.setAge(jsonObject.getInt("age"));
						}

						sqliteCRUD.delete(userId);
						sqliteCRUD.insert(userClass);
					}
					// arg2 1 marks a profile save for mHandler. arg1 carries the server error
					// code, and only 0 leads to the success toast and the page change.
					Message msg = new Message();
					msg.arg1 = jsonExchange.ErrorCode;
					msg.arg2 = 1;
					mHandler.sendMessage(msg);
				} else if (!jsonExchange.State) {
					Message msg = new Message();
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
		}
	}

	@SuppressLint("HandlerLeak")
	Handler mHandler2 =new Handler(){
		// Handles the identity check reply. Message is parsed as JSON whose "result" is an array
		// of entries, and only entries with typeId 1 update approve_text, id_staus and
		// expirationTime.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			JSONExchange jsonExchange = (JSONExchange) msg.obj;
			try {
				dialog.dismiss();
				if (jsonExchange.ErrorCode == 0) {
				JSONObject jsonObj =new JSONObject(jsonExchange.Message);
				JSONArray resultArray = new JSONArray(jsonObj.get("result").toString()); 
				 for (int i = 0; i < resultArray.length(); i++) {
					JSONObject temp=(JSONObject) resultArray.get(i);
					InfoStatus ifs=new InfoStatus();
					// get throws on a missing key, so one incomplete entry ends the loop through
					// the catch below, and later entries are skipped.
					ifs.id=temp.get("id").toString();
							ifs.typeId=temp.get("typeId").toString();
						ifs.typeName=temp.get("typeName").toString();
						ifs.auditStatus=temp.get("auditStatus").toString();
						ifs.expirationTime=temp.get("expirationTime").toString();
						ifs.rejectReason=temp.get("rejectReason").toString();
						switch(Integer.parseInt(ifs.typeId)){
						case 1:
							// Status -1 only resets the label, and id_staus keeps its previous
							// value; status 2 also turns the label red.
							switch (Integer.parseInt(ifs.auditStatus)) {
							case -1:
								approve_text.setText("未认证");
								break;
							case 0:
								approve_text.setText("审核中");
								id_staus=0;
								break;
								
							case 1:
								approve_text.setText("审核通过");
								id_staus=1;
								break;
							case 2:
								approve_text.setText("驳回审核");	
								approve_text.setTextColor(Color.RED);
								id_staus=2;
								break;
							default:
								break;
							
							}
							
							if(ifs.expirationTime==null){
								expirationTime="暂无过期时间";
							}else{
								expirationTime=ifs.expirationTime.toString();

							}
							
							
							
							break;
						
						}
				}
				}else{
					// A non-zero error code shows the server's own message and leaves the labels
					// unchanged.
					Toast.makeText(getApplicationContext(), jsonExchange.ErrorMessage,Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	
	@SuppressLint("HandlerLeak")
	Handler mHandler3 =new Handler(){
		// Handles the user record reply: "result" is a JSON object whose bindingBank value, 0 or
		// 1, sets bindercard_status and the card label; any other value leaves both as they were.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			JSONExchange jsonExchange = (JSONExchange) msg.obj;
			try {
				dialog.dismiss();
				if (jsonExchange.ErrorCode == 0) {
				JSONObject jsonObj =new JSONObject(jsonExchange.Message);
				JSONObject jsonObject =new JSONObject(jsonObj.get("result").toString()); 
				UserInfo userInfo=new UserInfo();
				
				userInfo.bindingBank=jsonObject.get("bindingBank").toString();
				switch(Integer.parseInt(userInfo.bindingBank)){
				case 0:
					bindercard_status=0;
					cardstatus_text.setText("未绑定");
					break;
				case 1:
					bindercard_status=1;
					cardstatus_text.setText("已绑定");
					break;
				default:
					break;
				 
				}
				
				}else{
					Toast.makeText(getApplicationContext(), jsonExchange.ErrorMessage,Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/** 查询实名认证状态 */
	public class SmbitThread implements Runnable {
	/**
	 * Posts paramedicId and roleType 1 to the audit status endpoint. A reply with State true goes
	 * to mHandler2 with the exchange in msg.obj, while a failed request or any exception goes to
	 * handler2.
	 */
	public void run() {
	
	try {
		 JSONObject jsonObject = new JSONObject();
		 jsonObject.put("paramedicId", userClass.getUserId());
		 jsonObject.put("roleType", "1");
		 // 两个查询同时进行：各自的回复随消息交给自己的 Handler
		 JSONExchange jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url) + "service/audit/checkAuditStatus",jsonObject);
	if (jsonExchange.State) {
		 Message msg = new Message();
		 msg.obj = jsonExchange;
		 mHandler2.sendMessage(msg);
	
	} else if (!jsonExchange.State) {
		 Message msg = new Message();
		 handler2.sendMessage(msg);
	}
	} catch (Exception e) {
	 Message msg = new Message();
	 handler2.sendMessage(msg);
	}
	}
	}

	
	
	
	
	/** 查询银行卡绑定状态 */
	public class SmbitThread2 implements Runnable {
		public void run() {
		
		try {
			 // Fetches the user record by id with GET, routing success and failure like
			 // SmbitThread but to mHandler3 and handler3.
			 JSONExchange jsonExchange = JsonObjectFactory.GET(
					 getResources().getString(R.string.ehutong_url) + "service/user/" + userClass.getUserId());
		if (jsonExchange.State) {
			 Message msg = new Message();
			 msg.obj = jsonExchange;
			 mHandler3.sendMessage(msg);
		
		} else if (!jsonExchange.State) {
			 Message msg = new Message();
			 handler3.sendMessage(msg);
		}
		} catch (Exception e) {
		 Message msg = new Message();
		 handler3.sendMessage(msg);
		}
		}
		}

	/** 保存服务人员信息 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		// Handles the reply of a save, with arg2 selecting the kind. For 1, a profile save, arg1 0
		// returns to the information page in a fresh task; for 2, an avatar save, arg1 0 closes
		// the photo sheet.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			dialog.dismiss();
				if (msg.arg2 == 1) {
				if (msg.arg1 == 0) {
				Toast.makeText(getApplicationContext(), "保存成功", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(getApplicationContext(),Ecare_HG_Personalinformation.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				
			}
				} else if (msg.arg2==2){
				if (msg.arg1 == 0) {
					DialogPopupWindow.dismiss();
					DialogPopupWindow = null;
					Toast.makeText(getApplicationContext(), "头像保存成功",
							Toast.LENGTH_SHORT).show();
				}
				
			}
		}
	};

	/** 当前HttpThread中把数据传给Handler */
	final Handler handler = new Handler() {
		// Shared failure path for saveThread: closes the dialog and shows the app's network error
		// text.
		public void handleMessage(Message msg) {
			dialog.dismiss();
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.ehutong_http_error),
					Toast.LENGTH_SHORT).show();
			super.handleMessage(msg);
		}
	};

	/** 当前HttpThread中把数据传给Handler */
	final Handler handler2 = new Handler() {
		// Failure path for the identity status query; the bank card query has its own copy in
		// handler3.
		public void handleMessage(Message msg) {
			dialog.dismiss();
			Toast.makeText(getApplicationContext(),
					"失败",
					Toast.LENGTH_SHORT).show();
			super.handleMessage(msg);
		}
	};
	
	
	/** 当前HttpThread中把数据传给Handler */
	final Handler handler3 = new Handler() {
		public void handleMessage(Message msg) {
			dialog.dismiss();
			Toast.makeText(getApplicationContext(),
					"失败",
					Toast.LENGTH_SHORT).show();
			super.handleMessage(msg);
		}
	};
	
	
	// 上传头像图片
	Runnable uploadImageRunnable = new Runnable() {
		@Override
		public void run() {
			// Sends the file at urlpath as a multipart POST with the user id in the query string;
			// NetUtil writes the body using the boundary named in the Content-Type header.
			Map<String, String> textparams = new HashMap<String, String>();
			Map<String, File> fileparams = new HashMap<String, File>();
			try {
				imgUrl = getResources().getString(R.string.ehutong_url)
						+ "service/user/uploadTouxiang?userId=" + userId;
				URL url = new URL(imgUrl);

				// 创建请求参数
				textparams = new HashMap<String, String>();

				// 创建上传的文件
				fileparams = new HashMap<String, File>();
				File file = new File(urlpath);
				fileparams.put("file", file);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				// Waits at most 5 seconds to connect.
				conn.setConnectTimeout(5 * 1000);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setUseCaches(false);
				conn.setRequestProperty("ser-Agent", "Fiddler");
				conn.setRequestProperty("Content-Type",
						"multipart/form-data; boundary=--my_boundary--");
				OutputStream os = conn.getOutputStream();
				DataOutputStream ds = new DataOutputStream(os);
				NetUtil.writeFileParams(fileparams, ds);
				NetUtil.paramsEnd(ds);
				os.close();
				// Only HTTP 200 counts. The body is stored in resultStr before the signal is sent,
				// so fileHandler reads the complete reply.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream is = conn.getInputStream();
					resultStr = NetUtil.readString(is);
					fileHandler.sendEmptyMessage(0);
				} else
					showUploadFailed();
			} catch (Exception e) {
				showUploadFailed();
			}
		}

		// Toast 只能在主线程显示
		private void showUploadFailed() {
			// Posted to the main thread because this runnable runs on a worker thread, and the
			// dialog and toast must be touched from the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.dismiss();
					Toast.makeText(mContext, "头像保存失败！", Toast.LENGTH_SHORT).show();
				}
			});
		}
	};
	// 处理上传结果并显示头像
	Handler fileHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// what 0 means an upload reply is waiting in resultStr; what 1 means a downloaded
			// avatar is waiting in bitmap.
			switch (msg.what) {
			case 0:
				dialog.dismiss();
				try {
					JSONObject jsonObject = new JSONObject(resultStr);
					// errorCode is compared as text, so both a number 0 and the string "0" pass;
					// result holds the stored image URL.
					if (jsonObject.optString("errorCode").equals("0")) {
						String imageUrl = jsonObject.optString("result");
						// 将用户信息缓存到数据库
						serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(
								getApplicationContext());
						// Re-reads the cached row, replaces it with the new head image URL, then
						// reloads the avatar; this order matters because loadHttpImageRunnable
						// reads the URL from userClass.
						userClass = sqliteCRUD.query();
						sqliteCRUD.delete(userId);
						userClass.setHeadImage(imageUrl);
						sqliteCRUD.insert(userClass);
						Toast.makeText(getApplicationContext(), "头像保存成功",
								Toast.LENGTH_SHORT).show();
						// 加载头像
						Thread loadHttpImageThread = new Thread(
								loadHttpImageRunnable);
						loadHttpImageThread.start();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 1:
				// The bitmap is already rounded; FileUtil.saveFile receives the current urlpath,
				// and its return value replaces it.
				avatarImg.setImageBitmap(bitmap);
				urlpath = FileUtil.saveFile(Ecare_HG_Personalinformation_Edit.this, urlpath,
						IMAGE_FILE_NAME, bitmap);
				break;
			}
			// Returning false lets the Handler also run its own handleMessage, which does nothing
			// here.
			return false;
		}
	});

	// 加载头像
	Runnable loadHttpImageRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				// Downloads the URL cached in userClass; any failure, including a missing URL, is
				// caught and printed and leaves the current avatar.
				URL myFileURL = new URL(userClass.getHeadImage());
				HttpURLConnection conn = (HttpURLConnection) myFileURL
						.openConnection();
				conn.setConnectTimeout(6000);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				InputStream is = conn.getInputStream();
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
				// The stream is decoded before the status code is checked; with a non-200
				// response, or a null decode that throws on getHeight, no message is sent.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					bitmap = ImageFactory.toRoundCorner(bitmap,
							bitmap.getHeight());
					fileHandler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	
	/** 显示性别 */
	@SuppressLint("InlinedApi")
	private void showPopupWindow(View view) {
		// Bottom sheet for choosing sex. It dims the activity to 70%, and each exit path (back
		// key, cancel, either choice) restores alpha 1.
		View contentView = LayoutInflater.from(this).inflate(R.layout.sex,
				null);
		final PopupWindow popupWindow = new PopupWindow(contentView,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setTouchable(true);
		contentView.setFocusableInTouchMode(true);
		contentView.setFocusable(true);
		popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
		contentView.setOnKeyListener(new View.OnKeyListener() {
			@SuppressLint({ "NewApi", "InlinedApi" })
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Returns false even after handling back, leaving the key event unconsumed.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					WindowManager.LayoutParams params = Ecare_HG_Personalinformation_Edit.this
							.getWindow().getAttributes();
					params.alpha = 1f;
					Ecare_HG_Personalinformation_Edit.this.getWindow().setAttributes(params);
					popupWindow.dismiss();
				}
				return false;
			}
		});

		// 取消
		Button btn_timecanel = (Button) contentView
				.findViewById(R.id.btn_timecanel);
		btn_timecanel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				WindowManager.LayoutParams params = Ecare_HG_Personalinformation_Edit.this
						.getWindow().getAttributes();
				params.alpha = 1f;
				Ecare_HG_Personalinformation_Edit.this.getWindow().setAttributes(params);
				popupWindow.dismiss();
			}

		});
		WindowManager.LayoutParams params = Ecare_HG_Personalinformation_Edit.this
				.getWindow().getAttributes();
		params.alpha = 0.7f;
		Ecare_HG_Personalinformation_Edit.this.getWindow().setAttributes(params);

		
		
		men=(TextView) contentView.findViewById(R.id.men);
		women=(TextView) contentView.findViewById(R.id.women);
		men.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sex_text.setText(men.getText().toString());
				// The choice only changes the in-memory sex and the label; it reaches the server
				// and the cache only when the save button runs saveThread.
				sex=1;
				WindowManager.LayoutParams params = Ecare_HG_Personalinformation_Edit.this
						.getWindow().getAttributes();
				params.alpha = 1f;
				Ecare_HG_Personalinformation_Edit.this.getWindow().setAttributes(params);
				popupWindow.dismiss();
			}
		});
		
		women.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sex_text.setText(women.getText().toString());
				sex=0;
				WindowManager.LayoutParams params = Ecare_HG_Personalinformation_Edit.this
						.getWindow().getAttributes();
				params.alpha = 1f;
				Ecare_HG_Personalinformation_Edit.this.getWindow().setAttributes(params);
				popupWindow.dismiss();
			}
		});
		
		
		
		// Returning false leaves every touch to the popup's normal handling.
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		popupWindow.showAsDropDown(view);
}
}
