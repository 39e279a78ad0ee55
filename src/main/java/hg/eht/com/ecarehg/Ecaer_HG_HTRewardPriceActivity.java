/*
 * Lists the user's promotion reward records from the server, one page at a time. Each load runs
 * SmbitThread on a background thread, which posts pageCount, pageSize and the stored invitation
 * code and reports to mHandler: what 0 when the reply state is true, 1 otherwise. The handler runs
 * on the main thread, parses the reply through loadData into mListMap, and advances pageCount once
 * rows arrive. Loads start from init, the footer button, scrolling to the footer, pull-to-refresh
 * and a RESULT_OK return; the last two restart at page one. Each start sets isLoading and the
 * handler clears it, and every start after init's checks it first, so only one page request runs
 * at a time.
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

/**
 * 红糖收益
 *
 */
public class Ecaer_HG_HTRewardPriceActivity  extends ListActivity implements
        AbsListView.OnScrollListener
{
    MyListAdapter adapter;
    ListView listView;
    RefreshableView refreshableView;
    // 滑动的位置
    private int visibleLastIndex = 0;
    /**
     * Item count reported by the last onScroll, used with visibleLastIndex to put the list back at
     * its top row after new data arrives.
     */
    private int visibleItemCount;
    /**
     * One-based number of the page the next request asks for; it rises only after a page with
     * rows, and refresh sets it back to 1.
     */
    private int pageCount = 1;
    /**
     * Rows asked for per page; a reply with fewer rows than this is taken as the last page.
     */
    private int pageSize = 5;
     ImageView back;
    // 是否允许加载
    private boolean isloadFooter = true;
    private boolean isFirstloading = true;// 是否第一次加载
    private boolean isLoading = false;// 有一页正在请求
    LinearLayout no_data;

    private View loadMoreView;
    private Button loadMoreButton;
    /**
     * Used only to post the footer click's work with no delay.
     */
    private Handler handler = new Handler();
    private LoadingProgress dialog;
    /**
     * Reply of the latest request, written by the worker thread and read by mHandler after the
     * thread's message arrives.
     */
    JSONExchange jsonExchange;
    UserClass userClass;
    /**
     * Row position of the getView call in progress, read back by that same call.
     */
    private int mPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecaer__hg__htreward_price);
        back= (ImageView)findViewById(R.id.back);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        no_data=(LinearLayout)findViewById(R.id.no_data);
        no_data.setVisibility(View.INVISIBLE);
        adapter = new MyListAdapter(this,  R.layout.htreward_item);
        refreshableView = (RefreshableView) findViewById(R.id.refreshable_view);
        // loadMoreView就是一个普通的layout，只是用来在下拉到最后显示的。这里写在了底部
        loadMoreView = getLayoutInflater().inflate(R.layout.refresh_footer,null);
        // 寻找到重新加载控件loadMoreButton
        loadMoreButton = (Button) loadMoreView
                .findViewById(R.id.loadMoreButton);
        setListener();
        listView = getListView();
        // 设置底部视图
                 listView.addFooterView(loadMoreView);
        listView.setOnScrollListener(this);
        init();

    }

    /**
     * 更新
     */
    private void UpdatePage() {
        // A refresh during a page request is dropped; that request's reply ends the pull.
        if (isLoading) {
            return;
        }
        // Clearing the end-of-data state lets the footer load again; page 1 makes loadData replace
        // the list rather than append to it.
        isloadFooter = true;
        pageCount = 1;
        isLoading = true;
        new Thread(new SmbitThread()).start();

    }



    private void init() {
        refreshableView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {

            @Override
            public void onRefresh()
            {
                UpdatePage();

            }
        }, 0);
        // The user record must be read before the first request starts, since SmbitThread reads
        // its invitation code.
        serveSqliteCRUD serveSqliteCRUD=new serveSqliteCRUD(getApplicationContext());
        userClass=serveSqliteCRUD.query();
        // The dialog is shown only for this first load, but the handler dismisses it on every
        // reply.
        dialog = new LoadingProgress(this, R.style.LoadingProgressStyle);
        dialog.show();
        isLoading = true;
        new Thread(new SmbitThread()).start();

    }

    private void setListener() {
        loadMoreButton.setOnClickListener(submitListener);
    }

    // 加载更多
    private View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadMoreButton.setText("加载中...");
            // The runnable runs on the main thread after this click returns; it restores the label
            // and starts the next page only if more remain and none is loading, and otherwise
            // disables the button.
            handler.postDelayed(new Runnable() {
                     @Override
                public void run() {
                    if (isloadFooter) {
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

    /**
     * Created on the main thread, so the worker's results are handled there; every reply, success
     * or failure, first clears the loading state, the dialog and the pull-to-refresh indicator.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isLoading = false;
            dialog.dismiss();
            refreshableView.finishRefreshing();
            // pageCount still holds the page just requested, so this is true for the first load
            // and for each refresh, which re-enables a footer disabled on an earlier last page.
            if (pageCount == 1) {
                loadMoreButton.setEnabled(true);
                loadMoreButton.setText("点击加载更多...");
            }
            switch (msg.what) {
                case 0:
                    if (jsonExchange.ErrorCode == 0) {
                        if (loadData())// 加载更多数据
                        {
                            if (isFirstloading) {
                                // The adapter is attached once, on the first page that has rows.
                                setListAdapter(adapter);
                                isFirstloading = false;
                            }
                            // This is the index of the first visible row; for example, rows 3 to 7
                            // on screen give 7 - 5 + 1 = 3, so the view stays where it was.
                            listView.setSelection(visibleLastIndex
                                    - visibleItemCount + 1); // 设置选中项
                            adapter.notifyDataSetChanged();
                            if (!isloadFooter) {
                                loadMoreButton.setText("没有更多详情了");
                                loadMoreButton.setEnabled(false);
                                Toast.makeText(getApplicationContext(), "没有更多详情了",
                                        Toast.LENGTH_SHORT).show();// 提示没有更多内容
                            }
                            // Advanced only when rows came back, so a failed request asks for the
                            // same page next time.
                            pageCount++;
                        } else {
                            // An empty page or a parse failure ends paging until the next refresh
                            // resets isloadFooter.
                            isloadFooter = false;
                            loadMoreButton.setText("没有更多内容了");
                            loadMoreButton.setEnabled(false);
                            // Page one replaced the list even when it came back empty.
                            adapter.notifyDataSetChanged();
                            Toast.makeText(getApplicationContext(), "没有更多详情了",
                                    Toast.LENGTH_SHORT).show();// 提示没有更多内容
                        }
                    } else {
                        Toast.makeText(getApplicationContext(),
                                jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 1:
                    Toast.makeText(getApplicationContext(),
                            "请求服务器超时", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;

            }
        }
    };
    // 向服务器发送数据回去数据
    public class SmbitThread implements Runnable {
        @Override
        public void run() {
            // Exactly one message is sent per run, so the handler always clears isLoading.
            Message msg = new Message();
            try {
                JSONObject jsonObject = new JSONObject();
                // Page number and size go to the server as strings.
                jsonObject.put("pageNo", ""+pageCount);
                jsonObject.put("pageSize",""+pageSize);
                jsonObject.put("invitationCode", userClass.getInvitationCode());
                jsonExchange = JsonObjectFactory.HttpPostData(
                        getResources().getString(R.string.ehutong_url) + "service/PromotionReward/queryHistoryOrderReward",
                        jsonObject);

                if (jsonExchange.State) {
                    msg.what = 0;
                } else if (!jsonExchange.State) {
                    msg.what = 1;
                }
            } catch (Exception e) {
                // Any exception while building, sending or reading the request is reported as a
                // timeout, through the same message path.
                msg.what = 1;
            }
            mHandler.sendMessage(msg);
        }
    }

    /**
     * 解析服务器返回的 result 列表，返回是否取到了数据
     */
    private boolean loadData() {
        boolean flag = false;
        try {
            // Page 1 starts a fresh list, so a refresh replaces the old rows; later pages append.
            if (pageCount == 1)
            mListMap = new ArrayList<HashMap<String, Object>>();
            JSONObject rootObj = new JSONObject(jsonExchange.Message);
            JSONArray jsonArray = new JSONArray(rootObj
                    .get("result").toString());
            int jsonArraylength=  jsonArray.length();
          // The empty-state view follows the row count of this reply only.
          if (jsonArraylength==0)
          {
              no_data.setVisibility(View.VISIBLE);
          }
          else
          {
              no_data.setVisibility(View.INVISIBLE);
          }

            for (int i = 0; i < jsonArraylength; i++) {
                JSONObject jObject = (JSONObject) jsonArray.get(i);
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("promotionName", jObject.getString("promotionName"));
                map.put("createDate", jObject.getString("createDate"));
                map.put("rewardMoney", jObject.getString("rewardMoney"));
                // The server's orderIncome is stored under orderMoney, the key getView reads.
                map.put("orderMoney", jObject.getString("orderIncome"));
                mListMap.add(map);
            }

            if (jsonArray.length()==0)//返回长度为空
            {
                flag=false;
            }
            else {
                // For example, with pageSize 5 a reply of 3 rows is shown but marks the end, so
                // the footer then reads no more.
                if (jsonArray.length()<pageSize)//判断当前长度是否小于请求最初长度
                {
                    isloadFooter=false;
                    flag=true;
                }
                else
                {
                    flag=true;
                }

            }

        } catch (Exception e) {
            // A parse error counts as an empty page, though any rows added before it stay in the
            // list.
            flag = false;
        }
        return flag;
    }

    // 列表数据
    ArrayList<HashMap<String, Object>> mListMap = new ArrayList<HashMap<String, Object>>();

    /**
     * The ArrayAdapter's own array stays empty; the row count and the row contents come from
     * mListMap.
     */
    public class MyListAdapter extends ArrayAdapter<Object> {
        int mTextViewResourceID = 0;// 用于转换的布局ID
        private Context mContext;

        public MyListAdapter(Context c, int textViewResourceID) {
            super(c, textViewResourceID);
            mTextViewResourceID = textViewResourceID;
            mContext = c;
        }

        public int getCount() {
            return mListMap.size();
        }


        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Returns the position index, not the row map.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            try {
                mPosition= position;
                // Recycled row views are reused; a new one is inflated with no parent.
                if (convertView == null)
                    convertView = LayoutInflater.from(mContext).inflate(
                            mTextViewResourceID, null);
                convertView.setMinimumHeight(120);
                TextView name = (TextView) convertView.findViewById(R.id.name);
                TextView money= (TextView) convertView.findViewById(R.id.money);
                TextView reward= (TextView) convertView.findViewById(R.id.reward);
                TextView time= (TextView) convertView.findViewById(R.id.time);

                // Each field falls back when the key is absent or holds the text "null", which is
                // how getString returns a JSON null.
                if (mListMap.get(mPosition).get("promotionName")!=null)
                {
                    if (!mListMap.get(mPosition).get("promotionName").equals("null"))
                    {
                        name.setText(mListMap.get(mPosition).get("promotionName").toString());//促销团名称
                    }
                    else
                    {
                        name.setText("未知");
                    }
                }
                else
                {
                    name.setText("未知");
                }
                if (mListMap.get(mPosition).get("orderMoney")!=null)
                {
                    if (!mListMap.get(mPosition).get("orderMoney").equals("null"))
                    {
                        money.setText("¥ "+ FileUtil.formatPrice(mListMap.get(mPosition).get("orderMoney").toString()));
                    }
                    else
                    {
                        money.setText("¥ 0");
                    }
                }
                else
                {
                    money.setText("¥ 0");
                }
                if (mListMap.get(mPosition).get("rewardMoney")!=null)
                {
                    if (!mListMap.get(mPosition).get("rewardMoney").equals("null"))
                    {
                        reward.setText("¥ "+FileUtil.formatPrice(mListMap.get(mPosition).get("rewardMoney").toString()));//奖励金额
                    }
                    else
                    {
                        reward.setText("¥ 0");
                    }
                }
                else
                {
                    reward.setText("¥ 0");
                }
                if (mListMap.get(mPosition).get("createDate")!=null)
                {
                    if (!mListMap.get(mPosition).get("createDate").equals("null"))
                    {
                        // Dates must carry milliseconds to parse; only the year-month-day part is
                        // shown.
                        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
                        Date d = sdf1.parse(mListMap.get(mPosition).get("createDate").toString());
                        time.setText(sdf2.format(d).toString());
                    }
                    else
                    {
                        time.setText("未知");
                    }
                }
                else
                {
                    time.setText("未知");
                }



            } catch (Exception e) {
            }
            // If any step threw, the exception was swallowed and the row keeps whatever text
            // earlier steps or the recycled view left in it.
            return convertView;
        }
    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        this.visibleItemCount = visibleItemCount;
        // For example, first visible 3 with 5 on screen gives last index 7.
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        int itemsLastIndex = adapter.getCount() - 1; // 数据集最后一项的索引
        // The footer is one row past the data, so its index equals the data count; with 10 rows
        // the footer is at index 10.
        int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && visibleLastIndex == lastIndex) {
            // Reaching the footer while idle loads the next page, or marks the button as done when
            // no pages remain.
            if(isloadFooter && !isLoading){
                isLoading = true;
                new Thread(new SmbitThread()).start();
            }else if(!isloadFooter)
            {
                loadMoreButton.setText("没有更多详情了");
                loadMoreButton.setEnabled(false);
            }

        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back just finishes this screen and returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) { // 监控/拦截/屏蔽返回键
            finish();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The switch checks only resultCode, so any screen that returns RESULT_OK triggers the
        // reload.
        switch (resultCode)
        {
            // A returning screen that succeeded causes a reload from page 1.
            case RESULT_OK:
                UpdatePage();
                break;
        }
    }

}
