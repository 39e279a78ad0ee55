/*
 * Shows the user's withdrawal records as a paged list, with pull-to-refresh and a footer row that
 * loads more. The first window focus creates the popups and starts SmbitThread, which posts
 * pageNo, pageSize and userId, stores the reply in jsonExchange and signals mHandler. On the main
 * thread mHandler parses the reply with loadData into mListMap, which MyListAdapter reads.
 * Scrolling to the footer asks for the next page, while refresh, the popup retry buttons and
 * RESULT_OK all restart at page 1 through UpdatePage. pageCount, isLoading, isloadFooter, mListMap
 * and jsonExchange are shared between the worker threads and the handler, and init must run first
 * because it creates mHandler and userClass.
 */
package hg.eht.com.ecarehg;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.FileUtil;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.UserClass;
import factory.serveSqliteCRUD;

import hg.eht.com.ecarehg.ParentsActivity.E_caer_Hg_ListActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.NoDataPopupwindow;
import ui.RefreshableView;
import ui.loadingDiaLogPopupwindow;
import ui.loadingTimeoutPopupwindow;

public class Ecare_HG_Personalinformation_TakeMyMoneyLog extends E_caer_Hg_ListActivity implements AbsListView.OnScrollListener {

    RelativeLayout back_button;
    ListView moneydetails_listview;
    /**
     * mDialog, mTimeout, mData and mHandler are not declared in this class, so they are inherited
     * fields that this class fills in.
     */
    RefreshableView refreshableView; //下拉控件
    /**
     * visibleLastIndex and visibleItemCount are refreshed by onScroll and read by
     * onScrollStateChanged and by the scroll restore in mHandler.
     */
    private int visibleLastIndex = 0; // 最后的可视项索引
    private int visibleItemCount;       // 当前窗口可见项总数
    private View loadMoreView;
    /**
     * Next page to request, counted from 1; it is sent as pageNo, and the value 1 makes loadData
     * replace the list.
     */
    private int pageCount = 1;
    /**
     * Sent as pageSize, and also used to spot the last page: a reply shorter than this turns
     * isloadFooter off.
     */
    private int pageSize = 10;
    /**
     * Once false, scrolling to the footer no longer loads; UpdatePage sets it back to true.
     */
    private boolean isloadFooter = true;
    /**
     * The adapter is attached only when the first page with data arrives.
     */
    private boolean isFirstloading = true;
    private boolean isLoading = false; // 一页正在请求时不再发起请求（回复到 mHandler 时清掉）
    private Handler handler = new Handler();
    MyListAdapter adapter;
    UserClass userClass; // 用户信息
    /**
     * Backing data for MyListAdapter, one map per record; it is replaced on page 1 and appended to
     * on later pages.
     */
    ArrayList<HashMap<String, Object>> mListMap = new ArrayList<HashMap<String, Object>>();
    ListView listView;
    /**
     * Written by SmbitThread on a worker thread and read by mHandler after the message arrives.
     */
    JSONExchange jsonExchange;
    private int mPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecare_hg_takemymoneylog);
        adapter = new MyListAdapter(this, R.layout.takemoney_item);
        refreshableView = (RefreshableView) findViewById(R.id.refreshable_view);
        loadMoreView = getLayoutInflater().inflate(R.layout.refresh_footer, null);
        setListener();
        listView = getListView();
        // The footer is added here, before setListAdapter runs in mHandler, because older Android
        // versions require footers to be added before the adapter is set.
        listView.addFooterView(loadMoreView);
        listView.setOnScrollListener(this);
        init();
    }

    /**
     * The mDialog null check makes this first load run once. The popups are made on that first
     * focus gain even without a connection, because a later refresh or footer reply needs them;
     * the first load runs only if connected.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            if (mDialog == null) {
                mDialog = new loadingDiaLogPopupwindow(Ecare_HG_Personalinformation_TakeMyMoneyLog.this);
                mTimeout = new loadingTimeoutPopupwindow(Ecare_HG_Personalinformation_TakeMyMoneyLog.this, updateListener);
                mData = new NoDataPopupwindow(Ecare_HG_Personalinformation_TakeMyMoneyLog.this, updateListener);
                if (JsonObjectFactory.isHttpConnected(Ecare_HG_Personalinformation_TakeMyMoneyLog.this,
                        findViewById(R.id.title_list))) {
                    mDialog.showAsDropDown(findViewById(R.id.title_list));
                    isLoading = true;
                    new Thread(new SmbitThread()).start();
                    return;
                }
            }
        }
    }

    /**
     * Starts a request on the next pass of the main loop, and only while more pages remain; it
     * neither checks nor sets isLoading.
     */
    private View.OnClickListener submitListener = new View.OnClickListener() {
        public void onClick(View v) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (isloadFooter) {
                        new Thread(new SmbitThread()).start();
                    }
                }
            }, 0L);
        }
    };

    /**
     * Retry action for the timeout and no-data popups. The dialog is shown even when UpdatePage
     * returns at once because a load is in flight; that pending reply dismisses it in mHandler.
     */
    private View.OnClickListener updateListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (JsonObjectFactory.isHttpConnected(Ecare_HG_Personalinformation_TakeMyMoneyLog.this,
                    findViewById(R.id.title_list))) {
                mDialog.showAsDropDown(findViewById(R.id.title_list));
                UpdatePage();
            }
        }
    };

    /**
     * Resetting pageCount to 1 makes loadData replace mListMap rather than append to it. The
     * isLoading guard drops a refresh that arrives while another page is loading.
     */
    private void UpdatePage() {
        if (isLoading) {
            return;
        }
        isLoading = true;
        pageCount = 1;
        isloadFooter = true;
        new Thread(new SmbitThread()).start();
    }


    private void init() {
        back_button = (RelativeLayout) findViewById(R.id.back_button);
        back_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        refreshableView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
            public void onRefresh() {
                UpdatePage();
            }
        }, 0);

        serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(getApplicationContext());
        // The stored user supplies the userId that SmbitThread sends.
        userClass = sqliteCRUD.query();
        mHandler = new Handler() {
            // 覆写这个方法，处理消息
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Cleared for every reply, success or failure, so that scrolling, refresh or retry
                // can start the next request.
                isLoading = false;
                mDialog.dismiss();
                mTimeout.dismiss();
                mData.dismiss();
                refreshableView.finishRefreshing();
                switch (msg.what) {
                    case 0:
                        // pageCount only advances after a loaded page. A failed request or an
                        // empty first page leaves it unchanged, so the same page is requested again.
                        if (jsonExchange.ErrorCode == 0) {
                            if (loadData()) {
                                if(isFirstloading) {
                                    setListAdapter(adapter);
                                    isFirstloading=false;
                                }
                                // This equals the first visible item from the last scroll, which
                                // keeps the view on the same rows after appending: with
                                // firstVisibleItem 5 and 6 visible, visibleLastIndex is 10 and the
                                // selection is 10 - 6 + 1 = 5.
                                listView.setSelection(visibleLastIndex - visibleItemCount + 1);
                                adapter.notifyDataSetChanged();
                                pageCount++;
                            } else {
                                // Reached on an empty first page, which empties the list, or a
                                // parse error, after which the rows read so far stay.
                                adapter.notifyDataSetChanged();
                                mData.showAsDropDown(findViewById(R.id.title_list));
                            }
                        } else {
                            // A server-side error only shows its message; the list and pageCount
                            // stay unchanged.
                            Toast.makeText(getApplicationContext(), jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 1:
                        // Reached on a failed transport or an exception in SmbitThread; the
                        // popup's button retries through updateListener.
                        mTimeout.showAsDropDown(findViewById(R.id.title_list));
                        break;
                    default:
                        break;
                }
            }
        };
    }


    private void setListener() {

    }

    /**
     * Returns true when the page added rows, and false on an empty first page or a parse error.
     * With pageSize 10, a reply of 10 rows returns true and leaves more to load, 4 rows returns
     * true and sets isloadFooter false, 0 rows on page 1 returns false, and 0 rows on page 2 sets
     * isloadFooter false and returns true.
     */
    private boolean loadData() {
        Boolean flag = false;
        try {
            if (pageCount == 1)
                mListMap = new ArrayList<HashMap<String, Object>>();
            JSONObject resultObj = new JSONObject(jsonExchange.Message);
            JSONArray resultList = new JSONArray(resultObj.get("result").toString());
            int length = resultList.length();
            for (int i = 0; i < length; i++) {
                JSONObject temp = (JSONObject) resultList.get(i);
                HashMap<String, Object> map = new HashMap<String, Object>();
                // Numbered from 1 within each page, so the numbering restarts on every page.
                map.put("promotionId", i + 1);
                map.put("money", temp.getString("money"));
                map.put("rejectReason", temp.getString("rejectReason"));
                map.put("createDate", temp.getString("createDate"));
                map.put("auditStatus", temp.getString("auditStatus"));
                mListMap.add(map);
            }
            if (resultList.length() == 0 && pageCount == 1) {
                flag = false;
            } else if (resultList.length() < pageSize) {
                isloadFooter = false;
                flag = true;
            } else {
                flag = true;
            }
        } catch (Exception e) {
            flag = false;
        }
        return flag;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.visibleItemCount = visibleItemCount;
        // Index of the last visible row, footer included: first 3 with 8 visible gives 10.
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // With 20 data rows the footer sits at position 20, so a load starts only when the footer
        // is the last visible row, scrolling has stopped, more pages remain and no request is in
        // flight.
        int itemsLastIndex = adapter.getCount() - 1;    //数据集最后一项的索引
        int lastIndex = itemsLastIndex + 1;             //加上底部的loadMoreView项
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && isloadFooter && !isLoading) {
            isLoading = true;
            new Thread(new SmbitThread()).start();
        }
    }

    /**
     * Only getCount and getItem are overridden, so ArrayAdapter's own list stays empty and the
     * rows come from mListMap; notifyDataSetChanged must follow each change to mListMap.
     */
    public class MyListAdapter extends ArrayAdapter<Object> {
        int mTextViewResourceID = 0;
        private Context mContext;

        public MyListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            mTextViewResourceID = textViewResourceId;
            mContext = context;
        }

        public int getCount() {
            return mListMap.size();
        }

        public boolean areAllItemsEnabled() {
            return false;
        }

        public Object getItem(int position) {
            return mListMap.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                // mPosition is a field of the outer activity, set on every call and used for the
                // reads below.
                mPosition = position;
                if (convertView == null) {
                    convertView = LayoutInflater.from(mContext)
                            .inflate(mTextViewResourceID, null);
                }
                // A minimum height of 120 pixels for every row.
                convertView.setMinimumHeight(120);
                TextView type_text = (TextView) convertView.findViewById(R.id.type_text);
                TextView time_text = (TextView) convertView.findViewById(R.id.time_text);
                TextView staus_text = (TextView) convertView.findViewById(R.id.staus_text);
                TextView type_money = (TextView) convertView.findViewById(R.id.type_money);
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                // createDate must carry milliseconds to parse, and it is shown only to the minute.
                Date d = sdf1.parse(mListMap.get(mPosition).get("createDate").toString());
                time_text.setText(sdf2.format(d).toString());
                type_text.setText("提现");
                // auditStatus 0, 1 or 2 picks the label and colour; any other value leaves
                // whatever text a recycled row held.
                switch (Integer.parseInt(mListMap.get(mPosition).get("auditStatus").toString())) {
                    case 0:
                        staus_text.setText("审核中");
                        staus_text.setTextColor(Color.parseColor("#0db055"));
                        break;
                    case 1:
                        staus_text.setText("成功");
                        staus_text.setTextColor(Color.parseColor("#ff232d"));
                        break;
                    case 2:
                        staus_text.setText("失败");
                        staus_text.setTextColor(Color.parseColor("#929292"));
                        break;
                }
                // The amount is shown with a minus sign because every row here is a withdrawal.
                type_money.setText("-" + FileUtil.formatPrice(mListMap.get(mPosition).get("money").toString()));
            } catch (Exception e) {
            }
            return convertView;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes the screen directly and reports the key as not handled.
            finish();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    //回调函数，第一个参数是传给下一个Activity的请求码，第二个是处理结果返回的处理码,第三个参数是一个intent
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only resultCode is checked, so any screen that returns RESULT_OK reloads from page 1.
        switch (resultCode) {
            case RESULT_OK:
                UpdatePage();
                break;
        }
    }

    public class SmbitThread implements Runnable {
        @Override
        public void run() {
            // A new Message has what 0, which is the success case in mHandler; only transport
            // failure or an exception changes it to 1.
            Message msg = new Message();
            try {
                JSONObject jsonObject = new JSONObject();
                // pageCount is read when the request is built, so it must not advance until
                // mHandler has handled the reply.
                jsonObject.put("pageNo", pageCount);
                jsonObject.put("pageSize", pageSize);
                jsonObject.put("userId", userClass.getUserId());
                jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url) + "service/userWithdrawals/list", jsonObject);
                if (jsonExchange.State) {
                    msg.what = 0;
                } else if (!jsonExchange.State) {
                    msg.what = 1;
                }
            } catch (Exception ex) {
                msg.what = 1;
            }
            mHandler.sendMessage(msg);
        }
    }
}
