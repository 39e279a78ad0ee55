/*
 * Shows the signed-in user's cash-flow records as a paged list that grows as the user scrolls and
 * reloads on pull-to-refresh. A background SmbitThread posts the current pageCount and pageSize to
 * the userCashflow/list service and signals mHandler on the main thread; the handler parses the
 * reply through loadData into mListMap, which MyListAdapter reads directly. isLoading lets only
 * one request run at a time, isloadFooter stops scroll loads after the last page, and pageCount
 * moves forward only after a page with rows. The first request starts on the first window focus
 * gain, after onCreate has set up mHandler and userClass.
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

/**
 * Plays the role of the list's scroll listener, so it can tell when the footer row has come into
 * view and fetch the next page.
 */
public class Ecare_HG_Personalinformation_MyMoneyDetails extends E_caer_Hg_ListActivity implements AbsListView.OnScrollListener {
    UserClass userClass;

    JSONExchange jsonExchange;

    ListView listView;
    private int visibleLastIndex = 0;   //最后的可视项索引
    private int pageCount = 1; //当前页码
    private int pageSize = 10; //每页显示数量
    /**
     * Cleared by loadData when a page comes back shorter than pageSize, and set again only by
     * UpdatePage; while false, scrolling to the footer starts no request.
     */
    private boolean isloadFooter = true;
    /**
     * Makes the list adapter get attached only once, on the first successful non-empty reply.
     */
    private boolean isFirstloading = true;
    // 一页正在请求时不再发起请求（回复到 mHandler 时清掉）
    private boolean isLoading = false;
    MyListAdapter adapter;
    private View loadMoreView;

    private Handler handler = new Handler();
    private int mPosition;
    private int visibleItemCount;
    /**
     * Backing data for MyListAdapter; loadData swaps in a new list for page 1 and appends to it
     * for later pages.
     */
    ArrayList<HashMap<String, Object>> mListMap = new ArrayList<>();
    ListView moneydetails_listview;
    RelativeLayout back_button;
    RefreshableView refreshableView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecare_hg_mymoneydetails);
        adapter = new MyListAdapter(this, R.layout.details_item);
        refreshableView = (RefreshableView) findViewById(R.id.refreshable_view);
        // The footer row is added before the adapter is attached in the handler, which older
        // Android versions require for addFooterView.
        loadMoreView = getLayoutInflater().inflate(R.layout.refresh_footer, null);
        setListener();
        listView = getListView();
        listView.addFooterView(loadMoreView);
        listView.setOnScrollListener(this);
        init();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // mDialog is still null only until the first focus gain, so later focus changes do not
        // start the load again. The popups are made then even without a connection, because a
        // later pull-to-refresh reply needs them; the first load runs only if connected.
        if (hasFocus && mDialog == null) {
            mDialog = new loadingDiaLogPopupwindow(Ecare_HG_Personalinformation_MyMoneyDetails.this);
            mTimeout = new loadingTimeoutPopupwindow(Ecare_HG_Personalinformation_MyMoneyDetails.this, updateListener);
            mData = new NoDataPopupwindow(Ecare_HG_Personalinformation_MyMoneyDetails.this, updateListener);
            if (JsonObjectFactory.isHttpConnected(Ecare_HG_Personalinformation_MyMoneyDetails.this, findViewById(R.id.title_list))) {
                mDialog.showAsDropDown(findViewById(R.id.title_list));
                isLoading = true;
                new Thread(new SmbitThread()).start();
            }
        }
    }

    /**
     * Restarts paging from page 1 so loadData replaces the list instead of appending, and turns
     * footer loading back on; it does nothing while a request is in flight.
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
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        refreshableView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
            @Override
            public void onRefresh() {
                UpdatePage();
            }
        }, 0);
        serveSqliteCRUD sql = new serveSqliteCRUD(getApplicationContext());
        userClass = sql.query();
        // Runs on the main thread for each SmbitThread result: what 0 means the HTTP call worked
        // and ErrorCode then decides between data and the server's message; what 1 means transport
        // failure or an exception, and shows the timeout popup.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Clearing the flag here, before any branch, lets the next scroll, refresh or
                // retry go ahead whatever the outcome.
                isLoading = false;
                mDialog.dismiss();
                mTimeout.dismiss();
                mData.dismiss();
                refreshableView.finishRefreshing();
                switch (msg.what) {
                    case 0:
                        if (jsonExchange.ErrorCode == 0) {
                            if (loadData()) {
                                if (isFirstloading) {
                                    setListAdapter(adapter);
                                    isFirstloading = false;
                                }
                                // Restores the earlier first visible row: onScroll left
                                // visibleLastIndex = first + count - 1, so first 3 and count 8
                                // give 10 - 8 + 1 = 3.
                                listView.setSelection(visibleLastIndex - visibleItemCount + 1);
                                adapter.notifyDataSetChanged();
                                // Advancing only here means a timeout, a server error or a parse
                                // failure asks for the same page again next time.
                                pageCount++;
                            } else {
                                // An empty first page empties the list
                                adapter.notifyDataSetChanged();
                                mData.showAsDropDown(findViewById(R.id.title_list));
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 1:
                        mTimeout.showAsDropDown(findViewById(R.id.title_list));
                        break;

                }
            }
        };
    }

    private void setListener() {

    }

    /**
     * Reads the "result" array of the reply into maps keyed by the six fields the adapter shows;
     * any missing field or malformed JSON throws and ends in false, so the reply counts as having
     * no data.
     */
    private boolean loadData() {
        try {
            // Page 1 starts a new list, so a refresh drops the rows of earlier pages.
            if (pageCount == 1) {
                mListMap = new ArrayList<>();
            }
            JSONObject resultObj = new JSONObject(jsonExchange.Message);
            JSONArray resultList = new JSONArray(resultObj.get("result").toString());
            int Len = resultList.length();
            for (int i = 0; i < Len; i++) {
                JSONObject temp = (JSONObject) resultList.get(i);
                HashMap<String, Object> map = new HashMap<>();
                map.put("cashType", temp.getString("cashType"));
                map.put("money", temp.getString("money"));
                map.put("amount", temp.getString("amount"));
                map.put("sourceType", temp.getString("sourceType"));
                map.put("remark", temp.getString("remark"));
                map.put("createDate", temp.getString("createDate"));
                mListMap.add(map);
            }
            // An empty first page returns false and shows the no-data popup. A short page marks
            // the last one: with pageSize 10, 7 rows stop further footer loads. A full last page
            // leads to one more request, which comes back empty and stops them too.
            if (resultList.length() == 0 && pageCount == 1) {
                return false;
            } else if (resultList.length() < pageSize) {
                isloadFooter = false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Records where the visible window ends; onScrollStateChanged and the handler read these
     * values later.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.visibleItemCount = visibleItemCount;
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The footer sits right after the last data row, so its position equals the adapter count:
        // with 10 rows at 0 to 9, the footer is at 10 and the next page loads once 10 is the last
        // visible index while idle.
        int itemsLastIndex = adapter.getCount() - 1;
        int lastIndex = itemsLastIndex + 1;
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && visibleLastIndex == lastIndex
                && isloadFooter && !isLoading) {
            isLoading = true;
            new Thread(new SmbitThread()).start();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * Any child screen that returns RESULT_OK reloads from page 1, whatever the request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case RESULT_OK:
                UpdatePage();
                break;
            default:
                break;
        }
    }

    /**
     * Shared by the timeout and no-data popups as their retry action; it reloads from page 1 only
     * when a connection is present.
     */
    private View.OnClickListener updateListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (JsonObjectFactory.isHttpConnected(Ecare_HG_Personalinformation_MyMoneyDetails.this, findViewById(R.id.title_list))) {
                mDialog.showAsDropDown(findViewById(R.id.title_list));
                UpdatePage();
            }
        }
    };

    private View.OnClickListener submitListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isloadFooter) {
                        new Thread(new SmbitThread()).start();
                    }
                }
            }, 0);

        }
    };


    /**
     * Reads mListMap for its count and items instead of the ArrayAdapter's own storage, so the
     * handler's notifyDataSetChanged is enough to show new rows.
     */
    public class MyListAdapter extends ArrayAdapter<Object> {
        private Context mContext;
        int mTextViewResourceID = 0;

        public MyListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            mTextViewResourceID = textViewResourceId;
            mContext = context;
        }


        @Override
        public int getCount() {
            return mListMap.size();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public Object getItem(int position) {
            return mListMap.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Any failure while filling a row, such as an unparsable date or sourceType, is caught and
         * leaves the rest of that row's fields as they were.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                mPosition = position;
                if (convertView == null) {
                    convertView = LayoutInflater.from(mContext).inflate(mTextViewResourceID, null);
                }
                convertView.setMinimumHeight(120);
                TextView type_text = (TextView) convertView.findViewById(R.id.type_text);
                TextView time_text = (TextView) convertView.findViewById(R.id.time_text);
                TextView money_text = (TextView) convertView.findViewById(R.id.money_text);
                TextView type_money = (TextView) convertView.findViewById(R.id.type_money);
                // The server's createDate, with milliseconds, is shown to the minute, without
                // seconds or milliseconds.
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                Date d = sdf1.parse(mListMap.get(mPosition).get("createDate").toString());
                time_text.setText(sdf2.format(d).toString());

                money_text.setText(FileUtil.formatPrice(mListMap.get(mPosition).get("amount").toString()));
                // sourceType 1 to 4 are credits shown with "+" in one color, and 5 is a debit
                // shown with "-" in another; other values set neither the label nor the signed
                // amount.
                switch (Integer.parseInt(mListMap.get(mPosition).get("sourceType").toString())) {
                    case 1:
                        type_text.setText("注册奖励");
                        type_money.setTextColor(Color.parseColor("#fb7b61"));
                        type_money.setText("+" + FileUtil.formatPrice(mListMap.get(mPosition).get("money").toString()));
                        break;
                    case 2:
                        type_text.setText("做单奖励");
                        type_money.setTextColor(Color.parseColor("#fb7b61"));
                        type_money.setText("+" + FileUtil.formatPrice(mListMap.get(mPosition).get("money").toString()));
                        break;
                    case 3:
                        type_text.setText("退款至余额");
                        type_money.setTextColor(Color.parseColor("#fb7b61"));
                        type_money.setText("+" + FileUtil.formatPrice(mListMap.get(mPosition).get("money").toString()));
                        break;
                    case 4:
                        type_text.setText("订单收入");
                        type_money.setTextColor(Color.parseColor("#fb7b61"));
                        type_money.setText("+" + FileUtil.formatPrice(mListMap.get(mPosition).get("money").toString()));
                        break;
                    case 5:
                        type_text.setText("提现");
                        type_money.setTextColor(Color.parseColor("#0db055"));
                        type_money.setText("-" + FileUtil.formatPrice(mListMap.get(mPosition).get("money").toString()));
                        break;
                }
            } catch (Exception ex) {

            }
            return convertView;
        }
    }


    /**
     * Reads pageCount at the moment it runs, so the page asked for is whichever page the handler
     * has moved on to. The reply goes into the shared jsonExchange field, which the handler reads
     * once the message arrives.
     */
    public class SmbitThread implements Runnable {
        @Override
        public void run() {
            Message msg = new Message();
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("pageNo", pageCount);
                jsonObject.put("pageSize", pageSize);
                jsonObject.put("userId", userClass.getUserId());
                jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url) + "service/userCashflow/list", jsonObject);
                // State reports whether the HTTP exchange itself succeeded; the server's own
                // result is checked by ErrorCode in the handler.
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
