/*
 * Shows a paged history of promotion rewards for the stored user, fetched from the server pageSize
 * rows at a time. Each fetch runs SmbitThread off the UI thread, which posts the current pageCount
 * and hands a Message to mHandler. mHandler then calls loadData to parse the reply into mListMap
 * and refreshes MyListAdapter, which reads mListMap directly. Pull-to-refresh, the footer button,
 * scrolling onto the footer and a RESULT_OK return can all start a fetch, and each path checks or
 * sets isLoading so only one request runs at a time. isloadFooter turns false once an empty or
 * short page marks the end of the data.
 */
package hg.eht.com.ecarehg;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import factory.FileUtil;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.LoadingProgress;
import factory.UserClass;
import factory.serveSqliteCRUD;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.RefreshableView;

public class Ecaer_HG_RePriceHTActivity extends ListActivity implements
        AbsListView.OnScrollListener {
    /**
     * Adapter position of the last row on screen, set by onScroll; it counts the footer view, so
     * it equals the item count when the footer is showing.
     */
    private int visibleLastIndex = 0;// 最后的可视项索引
    private int visibleItemCount; // 当前窗口可见项总数
    private View loadMoreView;
    private Button loadMoreButton;
    /**
     * One-based page to request next; UpdatePage resets it to 1, and it advances only after a
     * non-empty page is loaded.
     */
    private int pageCount = 1;// 页面索引
    private int pageSize = 5;// 页面大小
    /**
     * Row being bound, written by getView just before it reads that row from mListMap.
     */
    private int mPosition;
    /**
     * isloadFooter stays true while more pages may exist; isFirstloading makes mHandler attach the
     * adapter only on the first successful load.
     */
    private boolean isloadFooter = true, isFirstloading = true;
    /**
     * Set before each worker thread starts and cleared by mHandler on the UI thread.
     */
    private boolean isLoading = false;// 有一页正在请求
    /**
     * Latest server reply, written by the worker thread and read by mHandler once the Message
     * arrives.
     */
    JSONExchange jsonExchange;
    LinearLayout no_data;
    ImageView back;
    private LoadingProgress dialog;
    RefreshableView refreshableView;
    UserClass userClass;
    MyListAdapter adapter;
    ListView listView;
    private Handler handler = new Handler();
    /**
     * Backing rows for MyListAdapter; loadData replaces the list on page one and appends to it on
     * later pages.
     */
    ArrayList<HashMap<String, Object>> mListMap = new ArrayList<HashMap<String, Object>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecaer__hg__re_price_ht);

        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        no_data = (LinearLayout) findViewById(R.id.no_data);
        // Hidden until loadData sees an empty page; INVISIBLE keeps its layout space.
        no_data.setVisibility(View.INVISIBLE);
        adapter = new MyListAdapter(this, R.layout.htpeoplreward_item);
        refreshableView = (RefreshableView) findViewById(R.id.refreshable_view);
        loadMoreView = getLayoutInflater().inflate(R.layout.refresh_footer,
                null);
        loadMoreButton = (Button) loadMoreView
                .findViewById(R.id.loadMoreButton);
        // 第四步：监听加载更多事件
        setListener();
        // 第五步：将布局添加到ListView视图的底部
        listView = getListView();
        // The footer is added here, before mHandler calls setListAdapter, because older ListView
        // versions accept footers only before an adapter is set.
        listView.addFooterView(loadMoreView);
        // 第六步：为ListView添加滚动监听事件
        listView.setOnScrollListener(this);
        init();
    }

    private void UpdatePage() {
        // A refresh during a page request is dropped; that request's reply ends the pull.
        if (isLoading) {
            return;
        }
        // Restarting at page one makes loadData replace mListMap rather than append, and re-allows
        // further pages.
        pageCount = 1;
        isloadFooter = true;
        isLoading = true;
        new Thread(new SmbitThread()).start();
    }

    private void init() {
        refreshableView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
            @Override
            public void onRefresh() {
                UpdatePage();
            }
        }, 0);
        // The stored user supplies the invitation code that every request sends as recommendCode.
        serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(getApplicationContext());
        userClass = sqliteCRUD.query();
        dialog = new LoadingProgress(this, R.style.LoadingProgressStyle);
        // The dialog stays up until mHandler handles the first reply.
        dialog.show();
        isLoading = true;
        new Thread(new SmbitThread()).start();
    }

    // 处理点击“点击加载更多”后的执行事件
    private View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadMoreButton.setText("加载中...");
            // Posted with no delay, so the check runs on a later pass of the UI loop; when
            // isloadFooter is false the button is disabled instead of fetching.
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (isloadFooter) {
                        // The label is reset at once; the request itself starts only when no other
                        // page is in flight.
                        loadMoreButton.setText("点击加载更多...");
                        if (!isLoading) {
                            isLoading = true;
                            new Thread(new SmbitThread()).start();
                        }
                    } else {
                        loadMoreButton.setText("没有更多详情了");
                        loadMoreButton.setEnabled(false);
                    }
                }
            }, 0);
        }
    };

    // 第三步：为“加载更多”按钮添加监听事件
    private void setListener() {
        loadMoreButton.setOnClickListener(submitListener);
    }

    // 加载数据
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs on the UI thread for every reply, success or not, so the in-flight flag, the
            // dialog and the pull-to-refresh header are cleared first.
            isLoading = false;
            dialog.dismiss();
            refreshableView.finishRefreshing();
            // A page-one reply follows init or UpdatePage, so the footer button is re-enabled
            // after any earlier end-of-list state.
            if (pageCount == 1) {
                loadMoreButton.setEnabled(true);
                loadMoreButton.setText("点击加载更多...");
            }
            switch (msg.what) {
                case 0:
                    if (jsonExchange.ErrorCode == 0) {
                        // loadData returns true only for a non-empty page that parsed, and it
                        // clears isloadFooter itself when the page is short.
                        if (loadData()) {
                            if (isFirstloading) {
                                setListAdapter(adapter);
                                isFirstloading = false;
                            }
                            // Keeps the earlier view in place: with visibleLastIndex 9 and 5 rows
                            // visible, selection goes to position 5.
                            listView.setSelection(visibleLastIndex
                                    - visibleItemCount + 1);// 设置选中项
                            adapter.notifyDataSetChanged();
                            // A short page was the last one, so the end label shows now rather
                            // than after another request.
                            if (!isloadFooter) {
                                loadMoreButton.setText("没有更多详情了");
                                loadMoreButton.setEnabled(false);
                                Toast.makeText(getApplicationContext(),
                                        "没有更多详情了", Toast.LENGTH_SHORT).show();
                            }
                            // Advanced only after rows were added, so an empty or failed reply
                            // leaves the same page to be asked for again.
                            pageCount++;
                        } else {
                            // An empty page or a parse failure marks the end, so neither the
                            // button nor scrolling requests again until UpdatePage resets it.
                            isloadFooter = false;
                            loadMoreButton.setText("没有更多内容了");
                            loadMoreButton.setEnabled(false);
                            // Page one replaced the list even when it came back empty.
                            adapter.notifyDataSetChanged();
                            Toast.makeText(getApplicationContext(),
                                    "没有更多详情了", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Server-reported error: pageCount and isloadFooter are unchanged, so the
                        // same page can be requested again.
                        Toast.makeText(getApplicationContext(),
                                jsonExchange.ErrorMessage, Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
                // SmbitThread sends what 1 for a reply whose State is false and for any exception
                // while building or sending the request.
                case 1:
                    Toast.makeText(getApplicationContext(), "请求服务器超时",
                            Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    public class SmbitThread implements Runnable {

        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public void run() {
            Message msg = new Message();
            try {
                JSONObject jsonObject = new JSONObject();
                // pageCount is read on the worker thread at send time; mHandler changes it only
                // after this request's reply.
                jsonObject.put("pageNo", pageCount);
                jsonObject.put("pageSize", pageSize);
                jsonObject.put("recommendCode", userClass.getInvitationCode());
                // 发送Http请求
                jsonExchange = JsonObjectFactory.HttpPostData(getResources()
                        .getString(R.string.ehutong_url)
                        + "service/PromotionReward/historyList", jsonObject);
                if (jsonExchange.State == true) {
                    msg.what = 0;
                } else if (jsonExchange.State == false) {
                    msg.what = 1;
                }
            } catch (Exception e) {
                msg.what = 1;
            }
            // The Message is sent even after an exception, so mHandler always clears isLoading and
            // the dialog.
            mHandler.sendMessage(msg);
        }
    }

    // 加载服务数据
    @SuppressWarnings({"rawtypes", "unchecked"})
    private boolean loadData() {
        Boolean flag = false;
        try {
            if (pageCount == 1) {
                // Page one starts a fresh list; the adapter reads mListMap through getCount and
                // getItem, so it sees the new list without being told.
                mListMap = new ArrayList<HashMap<String, Object>>();
            }
            JSONObject resultObj = new JSONObject(jsonExchange.Message);// json
            // The result field is read and reparsed as an array; a missing field or bad JSON
            // throws, and the method returns false.
            JSONArray resultList = new JSONArray(resultObj.get("result")
                    .toString());// json格式数组
            int length = resultList.length();
            // no_data follows the size of the latest page only.
            if (length == 0) {
                no_data.setVisibility(View.VISIBLE);
            } else {
                no_data.setVisibility(View.INVISIBLE);
            }
            for (int i = 0; i < length; i++) {
                JSONObject temp = (JSONObject) resultList.get(i);
                HashMap<String, Object> map = new HashMap<String, Object>();
                // getString throws when a field is absent, which skips the page's remaining rows
                // and returns false; rows already added stay in mListMap.
                map.put("promotionName", temp.getString("promotionName"));
                map.put("recommendRole", temp.getString("recommendRole"));
                map.put("activationDate", temp.getString("activationDate"));
                map.put("status", temp.getString("status"));
                map.put("rewardMoney", temp.getString("rewardMoney"));
                mListMap.add(map);
            }
            // With pageSize 5: 0 rows returns false, 3 rows returns true and ends paging, 5 rows
            // returns true and keeps paging.
            if (resultList.length() == 0) {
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

    // 第六步：为ListView添加滚动监听事件
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        this.visibleItemCount = visibleItemCount;
        // For example, first visible 4 with 6 rows visible gives last index 9; the footer counts
        // as a row here.
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        int itemsLastIndex = adapter.getCount() - 1; // 数据集最后一项的索引
        // The footer sits one past the last data row, so reaching this index means the footer is
        // on screen.
        int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项
        // Checked only when scrolling comes to rest with the footer as the last visible row.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && visibleLastIndex == lastIndex) {
            // 滚动到底部时自动加载下一页
            if (isloadFooter && !isLoading) {
                // 加载数据
                isLoading = true;
                new Thread(new SmbitThread()).start();
            } else if (!isloadFooter) {
                loadMoreButton.setText("没有更多详情了");
                loadMoreButton.setEnabled(false);
            }
        }
    }

    // ListView适配器

    public class MyListAdapter extends ArrayAdapter<Object> {
        /**
         * Row layout inflated for new rows; getCount and getItem are overridden to use mListMap
         * instead of the ArrayAdapter's own list.
         */
        int mTextViewResourceID = 0;
        private Context mContext;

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

        public Object getItem(int position) {
            return mListMap.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift when the list is rebuilt.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                mPosition = position;
                // Recycled rows are reused as they are; the state text is set only for status
                // codes 1 to 5.
                if (convertView == null) {
                    convertView = LayoutInflater.from(mContext).inflate(
                            mTextViewResourceID, null);
                }
                // 重新设置高度，这里直接写死了空间高度，为钭设备分辨率适配可以用dimens来设置高度
                convertView.setMinimumHeight(120);
                TextView name = (TextView) convertView.findViewById(R.id.name);
                TextView roll = (TextView) convertView.findViewById(R.id.roll);
                TextView state = (TextView) convertView
                        .findViewById(R.id.state);
                TextView reward = (TextView) convertView
                        .findViewById(R.id.reward);
                TextView time = (TextView) convertView.findViewById(R.id.time);


                // A JSON null comes back from getString as the text null, so both checks lead to
                // the unknown label.
                if (mListMap.get(mPosition).get("promotionName") == null || mListMap.get(mPosition).get("promotionName").equals("null")) {
                    name.setText("未知");
                } else {
                    name.setText(mListMap.get(mPosition).get("promotionName").toString());
                }

                // recommendRole 1 shows one label; any other value shows the other.
                if (mListMap.get(mPosition).get("recommendRole")
                        .toString().equals("1")) {
                    roll.setText("用户");
                } else {
                    roll.setText("服务");
                }
                if (mListMap.get(mPosition).get("status").toString().equals("1")) {
                    state.setText("未激活");
                } else if (mListMap.get(mPosition).get("status").toString()
                        .equals("2")) {
                    state.setText("已激活");
                } else if (mListMap.get(mPosition).get("status").toString()
                        .equals("3")) {
                    state.setText("未审核");
                } else if (mListMap.get(mPosition).get("status").toString()
                        .equals("4")) {
                    state.setText("已审核");
                } else if (mListMap.get(mPosition).get("status").toString()
                        .equals("5")) {
                    state.setText("未通过");
                }
                // The amount text goes through FileUtil.formatPrice and gets a currency sign in
                // front.
                reward.setText("¥ "+FileUtil.formatPrice(mListMap.get(mPosition).get("rewardMoney").toString()));
                if (mListMap.get(mPosition).get("activationDate") == null || mListMap.get(mPosition).get("activationDate").equals("null")) {
                    time.setText("未知");
                } else {
                    // Parses a timestamp with milliseconds and shows only its year, month and day;
                    // a value without the millisecond part fails to parse and leaves the time text
                    // as it was.
                    SimpleDateFormat sdf1 = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss.SSS");
                    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
                    Date d = sdf1.parse(mListMap.get(mPosition).get("activationDate").toString().toString());
                    time.setText(sdf2.format(d).toString());
                }
                return convertView;
            } catch (Exception ex) {
                return convertView;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back finishes this screen directly.
            finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK reloads from page one; other results leave the list as it is.
        switch (resultCode) {
            case RESULT_OK: {
                UpdatePage();
                break;
            }
        }
    }
}
