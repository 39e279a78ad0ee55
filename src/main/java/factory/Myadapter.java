/*
 * A list adapter that shows each Chatinfo's name and id in a row, with a join button. A click
 * opens a LoadingProgress dialog and starts two threads. A countdown thread posts a timeout to
 * handler after about 100 seconds. A request thread sends the join request to the server and posts
 * the reply's errorCode to mHandler. Both threads and both handlers share dialog, chatID, recLen
 * and isTimer, so chatID and recLen must be set before the threads start. Whichever message
 * arrives first closes the dialog.
 */
package factory;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import hg.eht.com.ecarehg.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Myadapter extends BaseAdapter {
	private List<Chatinfo> listObj = new ArrayList<Chatinfo>();// 创建集合对象
	Context ct;// 上下文
	private LayoutInflater inflater;// 布局加载对象
	Consulting consult;// 自定义咨询实体类
	private int length = 0;

	public Myadapter(Context context, List<Chatinfo> listObj) {
		this.listObj = listObj;
		this.ct = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return listObj.size();
	}

	@Override
	public Object getItem(int position) {
		return listObj.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		try {
			// View-holder pattern: a new row stores its Consulting holder in the tag, and a
			// recycled row takes the holder back from the tag. The consult field is overwritten on
			// every call.
			if (convertView == null) {
				consult = new Consulting();
				convertView = inflater.inflate(R.layout.reference_item, null);
				consult
						.setConsulting_name((TextView) convertView
								.findViewById(R.id.consulting_name));
				consult.setCharID((TextView) convertView
						.findViewById(R.id.char_id));
				consult.setConsulting_join((Button) convertView
						.findViewById(R.id.consulting_join));
				convertView.setTag(consult);
			} else {
				consult = (Consulting) convertView.getTag();
			}
			consult.getConsulting_name().setText(
					listObj.get(position).getName());
			consult.getCharID().setText(listObj.get(position).getId());
			// The listener is replaced on every bind, so a recycled row joins the room for its
			// current position.
			consult.getConsulting_join().setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							dialog = new LoadingProgress(ct,
									R.style.LoadingProgressStyle);
							dialog.show();
							recLen = 0;
							chatID = listObj.get(position).getId();
							new Thread(new MyThread()).start();// 启动倒计时线程
							new Thread(new SmbitThread()).start();// 启动申请聊天室线程

							Toast.makeText(ct,
									listObj.get(position).getId() + "", Toast.LENGTH_SHORT)
									.show();
						}
					});
		} catch (Exception e) {
		}
		return convertView;
	}

	private LoadingProgress dialog;
	private String chatID;//聊天室id;
	private int recLen = 0;
	private Boolean isTimer = false;
	/**
	 * Created without a Looper argument, it handles messages on the thread that built the adapter.
	 * It closes the dialog and shows the server's errorCode as a toast.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			dialog.dismiss();
			isTimer = false;
				if(msg.obj.equals("0"))
			{}
			Toast.makeText(ct, msg.obj + "", Toast.LENGTH_SHORT).show();
		};
	};
	/**
	 * 发送加入聊天室申请到服务器端
	 */

	public class SmbitThread implements Runnable {
		@Override
		public void run() {
			Boolean flag = false;
			// When a request fails, the loop ends only if recLen is 0 and isTimer is false. While
			// the countdown runs, failed requests are retried at once. An exception ends the loop
			// and posts the same timeout message that the countdown sends.
			while (!flag) {
				try {
					serveSqliteCRUD saDB = new serveSqliteCRUD(ct);
					UserClass users = saDB.query();
					// The URL is the ehutong_url resource, then "service/chatroom/apply/", then
					// the clicked chatID, then fromUserId set to the stored user's id.
					jsonExchange = JsonObjectFactory
							.GET(ct.getResources().getString(R.string.ehutong_url)
									+ "service/chatroom/apply/"
									+ chatID + "?fromUserId="
									+ users.getUserId());

					if (jsonExchange.State) {
						flag = true;
						JSONObject replyObj = new JSONObject(
								jsonExchange.Message);
						String errorid = replyObj.get("errorCode").toString();
						Message msg = new Message();
						msg.obj = errorid;
						mHandler.sendMessage(msg);
					} else if (!jsonExchange.State && recLen == 0 && !isTimer)
					{
						flag = true;
					}
				} catch (Exception e) {
					flag = true;
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				}

			}
		}
	}

	private JSONExchange jsonExchange;

	/** 倒计时线程 */
	public class MyThread implements Runnable {
		@Override
		public void run() {
			isTimer = true;
			// Ten sleeps of 10000 ms each give about 100 seconds. An interrupted sleep does not
			// count toward recLen.
			while (recLen < 10) {
				try {
					Thread.sleep(10000); // 线程暂停10秒，单位毫秒
					recLen++;
				} catch (Exception e) {
				}
			}
			if (recLen >= 10) {
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		}
	}

	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// 消息
			switch (msg.what) {
			case 1:
				// The isShowing check means a timeout that comes after mHandler has closed the
				// dialog shows no toast and changes nothing.
				if (dialog.isShowing()) {
					Toast.makeText(ct, "请求失败", Toast.LENGTH_SHORT).show();
					dialog.dismiss();
					recLen = 0;
					isTimer = false;
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
}
