/*
 * Shows the user's coupons in a paged list, either usable ones (status 0) or expired ones (status
 * 2), and can also act as a picker that returns one coupon to the caller. Each request runs
 * SmbitThread on a background thread, which posts the page number and status to the coupon service
 * and stores the reply in the shared jsonExchange field. mHandler then merges the reply into
 * mListMap on the main thread, while handler shows a retry popup when the request fails. The
 * scroll listener, the footer buttons and both handlers share isLoading, isloadFooter and
 * pageCount to keep one page in flight and to stop at the last page.
 */
package hg.eht.com.ecarehg;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.UserClass;
import factory.serveSqliteCRUD;

import hg.eht.com.ecarehg.ParentsActivity.E_caer_Hg_ListActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.EhutongAssembly.E_TextView;
import ui.loadingDiaLogPopupwindow;
import ui.loadingTimeoutPopupwindow;

public class Ecare_HG_CouponAll_List extends E_caer_Hg_ListActivity implements AbsListView.OnScrollListener {

    /**
     * Rows behind the adapter, one map of string fields per coupon; a new list replaces it when
     * page 1 arrives, and later pages are appended to it.
     */
    ArrayList<HashMap<String, Object>> mListMap = new ArrayList<HashMap<String, Object>>();
    // listview适配器
    MyAdapter myAdapter = new MyAdapter();

    /**
     * Retry popup that handler shows after a failed request; its button runs updateListener, which
     * reloads from page 1.
     */
    loadingTimeoutPopupwindow mTimeout;
    /**
     * Reply of the latest request, written by the worker thread before it sends a message and read
     * by the handler that receives that message.
     */
    JSONExchange jsonExchange;
    ListView listView;

    private int visibleLastIndex = 0; // 最后的可视项索引
    private int visibleItemCount; // 当前窗口可见项总数
    private int pageCount = 1; // 当前加载面数
    private int pageSize = 5; // 页容量，每页加载数
    /**
     * Coupon status that is listed and sent as the request's status: 0 for usable coupons, 2 after
     * the status button is toggled.
     */
    private int listStaus = 0;
    private int mPosition;
    UserClass userClass;
    int itemPosition;

    private View loadMoreView;
    private Button loadMoreButton;
    private Button stausButton;
    private Button exchange_rule;
    private Button cancelButton;

    /**
     * Order amount passed in by the caller. Above zero the screen is a picker: the cancel bar
     * shows, rows can be chosen, and requests carry the item, city and amount filters.
     */
    private int meetAmount = 0;
    /**
     * 是否可以加载更多
     */
    private boolean isloadFooter = true;
    private boolean isLoading = false;// 有一页正在请求
    /**
     * 更新结果
     */
    private boolean isloadUp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, so this call comes straight
        // after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ecare_hg_coupon_all_head);
        // init looks up views in the inflated layout, so it must run after setContentView.
        init();
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isloadUp is set once an exchange succeeded; result code 1 then tells the caller
                // that the coupon set changed.
                if (isloadUp) setResult(1);
                finish();
            }
        });

        // SmbitThread reads userClass for the phone number; the first request starts from
        // onWindowFocusChanged, after onCreate has set it.
        serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(this);
        userClass = sqliteCRUD.query();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Swaps in a plain Handler whose handleMessage does nothing, so failure messages sent
        // through this field after destruction show no popup.
        handler = new Handler();

    }

    @Override
    public void onBackPressed() {
        // Gives the same result signal as the on-screen back button, so a system back also reports
        // an exchanged coupon.
        if (isloadUp) setResult(1);
        super.onBackPressed();
    }

    /**
     * Loading popup, built on first window focus and dismissed by both handlers, so it must exist
     * before any reply arrives.
     */
    loadingDiaLogPopupwindow mDialog = null;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The null check makes the first focus load once. The popups are made even without a
        // connection, since a later load-more reply closes them; the footer button then loads.
        if (hasFocus && mDialog == null) {
            mDialog = new loadingDiaLogPopupwindow(this);
            mTimeout = new loadingTimeoutPopupwindow(this, updateListener);
            if (JsonObjectFactory.isHttpConnected(this, findViewById(R.id.title_list))) {
                mDialog.showAsDropDown(findViewById(R.id.title_list));
                UpdatePage();
            }
        }
    }

    /**
     * 打开这一界面首先执行的方法
     */
    public void init() {
        try {
            // The footer is inflated without a parent and added to the list below; it holds the
            // load-more and status-toggle buttons.
            loadMoreView = getLayoutInflater().inflate(R.layout.refresh_coupon_footer, null);
            loadMoreButton = (Button) loadMoreView.findViewById(R.id.loadMoreButton);
            stausButton = (Button) loadMoreView.findViewById(R.id.stausButton);

            // 兑换规则
            findViewById(R.id.btn_explain).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Ecare_HG_CouponAll_List.this, E_care_HG_WebActivity.class);
                    intent.putExtra("title", "兑换规则");
                    intent.putExtra("isLoad", true);
                    intent.putExtra("url", getResources().getString(R.string.ehutong_url) + "mobile/procotol/procotol_couprule.html");
                    startActivity(intent);
                }
            });

            // 兑换优惠卷
            findViewById(R.id.btn_exchange).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Ecare_HG_CouponAll_List.this, E_caer_Hg_Exchange_couponActivity.class);
                    // onActivityResult checks only the result code, so request code 5 is not used
                    // to tell replies apart.
                    startActivityForResult(intent, 5);
                }
            });


            cancelButton = (Button) findViewById(R.id.btn_cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    // "0" (and type "-1") tells the caller that no coupon is applied.
                    intent.putExtra("discountAmount", "0");
                    intent.putExtra("couponType", "-1");
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });

            setListener();
            listView = getListView();
            // The footer sits after the data rows at position mListMap.size();
            // onScrollStateChanged compares against that position.
            listView.addFooterView(loadMoreView); // 设置列表底部视图
            listView.setOnScrollListener(this); // 添加滑动事件监听器
            listView.setDivider(new ColorDrawable(getResources().getColor(R.color.background_gary)));
            listView.setDividerHeight(20);//这里定义分割线的高度
            setListAdapter(myAdapter);
            meetAmount = getIntent().getIntExtra("meetAmount", 0);
            if (meetAmount > 0) {
                findViewById(R.id.btn_cancel_view).setVisibility(View.VISIBLE);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // Only usable coupons (listStaus 0) can be picked, and taps in the expired
                        // list do nothing. Row i indexes mListMap directly because the list has no
                        // header view.
                        if (listStaus == 0) {
                            Intent intent = new Intent();
                            intent.putExtra("id", mListMap.get(i).get("id").toString());
                            intent.putExtra("discountAmount", mListMap.get(i).get("discountAmount").toString());
                            intent.putExtra("couponType", mListMap.get(i).get("couponType").toString());
                            intent.putExtra("discountRate", mListMap.get(i).get("discountRate").toString());
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                });
            }


            // Runs on the main thread for each reply whose HTTP state succeeded. A non-zero
            // ErrorCode only shows its message and leaves the list as it was.
            mHandler = new Handler() {
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Cleared first, so scrolling or the footer button can request again once this
                    // reply is handled.
                    isLoading = false;
                    mDialog.dismiss();
                    mTimeout.dismiss();
                    if (jsonExchange.ErrorCode == 0) {

                        if (UpadteJsonToList()) {
                            myAdapter.notifyDataSetChanged();
                            // Restores the top row seen before the update. onScroll set
                            // visibleLastIndex to first + count - 1, so with rows 3 to 6 visible
                            // (count 4) this selects 6 - 4 + 1 = 3.
                            listView.setSelection(visibleLastIndex - visibleItemCount + 1); // 设置选中项
                            if (!isloadFooter) {
                                if (listStaus == 0) {
                                    loadMoreButton.setText("没有更多优惠劵");
                                    loadMoreButton.setEnabled(false);
                                    stausButton.setVisibility(View.VISIBLE);
                                    stausButton.setText("查看失效优惠劵＞");
                                } else {
                                    loadMoreButton.setText("没有更多失效优惠劵");
                                    loadMoreButton.setEnabled(false);
                                    stausButton.setVisibility(View.VISIBLE);
                                    stausButton.setText("查看可用优惠劵＞");
                                }
                            } else {
                                // pageCount only advances after a full page, so the next request
                                // asks for the following page. After a short page it stays put,
                                // because no further loads are allowed.
                                pageCount++;
                                loadMoreButton.setText("点击加载更多");
                                loadMoreButton.setEnabled(true);
                                stausButton.setVisibility(View.INVISIBLE);
                            }

                        } else {
                            // Reached on an empty page or a parse failure; the footer switches to
                            // its end state and offers the other status list.
                            isloadFooter = false; // 没有更多数据
                            if (listStaus == 0) {
                                loadMoreButton.setText("没有更多优惠劵");
                                loadMoreButton.setEnabled(false);
                                stausButton.setVisibility(View.VISIBLE);
                                stausButton.setText("查看失效优惠劵＞");
                            } else {
                                loadMoreButton.setText("没有更多失效优惠劵");
                                loadMoreButton.setEnabled(false);
                                stausButton.setVisibility(View.VISIBLE);
                                stausButton.setText("查看可用优惠劵＞");
                            }
                            // On page 1 the list was replaced before parsing, so the adapter must
                            // be told to drop the previous rows; later pages leave the existing
                            // rows untouched.
                            if (pageCount == 1) {
                                myAdapter.notifyDataSetChanged();
                            }
                        }

                    } else {
                        Toast.makeText(Ecare_HG_CouponAll_List.this, jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
                    }
                }

            };

        } catch (Exception ex) {
        }

    }

    private View.OnClickListener updateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Retry from the timeout popup, which restarts from page 1 only when a connection is
            // found.
            if (JsonObjectFactory.isHttpConnected(Ecare_HG_CouponAll_List.this, findViewById(R.id.title_list))) {
                mDialog.showAsDropDown(findViewById(R.id.title_list));
                UpdatePage();
            }
        }
    };

    private void UpdatePage() {
        // Resets paging so the reply replaces mListMap instead of appending to it. Setting
        // isLoading here makes scroll-triggered loads wait for this reply.
        isloadFooter = true;
        pageCount = 1;
        isLoading = true;
        new Thread(new SmbitThread()).start();

    }

    /**
     * 给button设置点击监听
     */
    private void setListener() {
        loadMoreButton.setOnClickListener(submitListener);
        stausButton.setOnClickListener(stausListener);
    }

    // 为button监听加载更多
    private View.OnClickListener submitListener = new View.OnClickListener() {

        public void onClick(View v) {
            loadMoreButton.setText("加载中...");
            // After 500 ms on handler (the main thread) the flags are checked again, so a reply
            // that arrives during the delay decides whether another page is fetched.
            handler.postDelayed(new Runnable() {
                public void run() {
                    // A request starts only when more pages may exist and none is in flight; if
                    // one is in flight nothing happens here, and its reply resets the button text.
                    if (isloadFooter && !isLoading) {
                        stausButton.setVisibility(View.GONE);
                        isLoading = true;
                        new Thread(new SmbitThread()).start();
                    } else if (!isloadFooter) {
                        if (listStaus == 0) {
                            loadMoreButton.setText("没有更多优惠劵");
                            loadMoreButton.setEnabled(false);
                            stausButton.setVisibility(View.VISIBLE);
                            stausButton.setText("查看失效优惠劵＞");
                        } else {
                            loadMoreButton.setText("没有更多失效优惠劵");
                            loadMoreButton.setEnabled(false);
                            stausButton.setVisibility(View.VISIBLE);
                            stausButton.setText("查看可用优惠劵＞");
                        }
                    }
                }

            }, 500);
        }
    };

    /**
     * 为button监听状态点击事件
     */
    private View.OnClickListener stausListener = new View.OnClickListener() {

        public void onClick(View v) {
            if (listStaus == 0) {
                // Toggles between usable (0) and expired (2), then reloads page 1 of the other
                // list.
                listStaus = 2;
            } else {
                listStaus = 0;
            }
            UpdatePage();
        }

    };


    /**
     * 滑动时执行的方法
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Stored for mHandler, which uses it to restore the scroll position after new rows arrive.
        this.visibleItemCount = visibleItemCount;
        // Example: rows 3 to 6 visible gives 3 + 4 - 1 = 6.
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;

    }

    /**
     * 滑动状态改变时执行的方法
     */
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // With 5 coupons loaded, itemsLastIndex is 4 and lastIndex is 5, the footer's position. A
        // load starts only when scrolling stops with the footer as the last visible row.
        int itemsLastIndex = myAdapter.getCount() - 1; // 数据集最后一项的索引
        int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项

        // Both the footer button and this scroll path start a request while isloadFooter is true
        // and no page is on its way.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex) {
            // The loading text is only set while more pages may exist; otherwise the delayed check
            // below writes the end-of-list text.
            if (isloadFooter) loadMoreButton.setText("加载中...");
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (isloadFooter && !isLoading) {
                        stausButton.setVisibility(View.INVISIBLE);
                        isLoading = true;
                        new Thread(new SmbitThread()).start();
                    } else if (!isloadFooter) {
                        if (listStaus == 0) {
                            loadMoreButton.setText("没有更多优惠劵");
                            loadMoreButton.setEnabled(false);
                            stausButton.setVisibility(View.VISIBLE);
                            stausButton.setText("查看失效优惠劵＞");
                        } else {
                            loadMoreButton.setText("没有更多失效优惠劵");
                            loadMoreButton.setEnabled(false);
                            stausButton.setVisibility(View.VISIBLE);
                            stausButton.setText("查看可用优惠劵＞");
                        }
                    }
                }
            }, 500);
        }
    }

    // 自定义适配器
    class MyAdapter extends BaseAdapter {

        /**
         * mPosition is only stored and read through these two methods.
         */
        public void setPosition(int position) {
            mPosition = position;
        }

        public int getPosition() {
            return mPosition;
        }

        public int getCount() {
            return mListMap.size();
        }

        public Object getItem(int position) {
            return mListMap.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses convertView when one is given, then fills every field again, since a reused row
         * still carries the last coupon's images and text.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                if (convertView == null) {
                    convertView = LayoutInflater.from(Ecare_HG_CouponAll_List.this).inflate(R.layout.activity_ecare_hg_coupon_all_item, null);
                }

                ImageView coupon_bg = (ImageView) convertView.findViewById(R.id.coupon_bg);
                ImageView icon_view = (ImageView) convertView.findViewById(R.id.icon_view);
                // Status 0 uses the usable artwork and 2 the expired one; any other status keeps
                // whatever images the reused row had.
                if (Integer.parseInt(mListMap.get(position).get("status").toString()) == 0) {
                    coupon_bg.setImageResource(R.drawable.coupon_bg);
                    icon_view.setImageResource(R.drawable.coupon_tag_icon);
                } else if (Integer.parseInt(mListMap.get(position).get("status").toString()) == 2) {
                    coupon_bg.setImageResource(R.drawable.coupon_cancel_bg);
                    icon_view.setImageResource(R.drawable.coupon_cancel_tag_icon);
                }

                E_TextView type_text = (E_TextView) convertView.findViewById(R.id.type_text);
                E_TextView time_text = (E_TextView) convertView.findViewById(R.id.time_text);
                E_TextView money_text = (E_TextView) convertView.findViewById(R.id.money_text);
                E_TextView other_text = (E_TextView) convertView.findViewById(R.id.other_text);
                E_TextView explain_text = (E_TextView) convertView.findViewById(R.id.explain_text);

                type_text.setText(mListMap.get(position).get("couponName").toString());
                time_text.setText("有效期：" + mListMap.get(position).get("useStartDate").toString() + "至" + mListMap.get(position).get("useOverDate").toString());
                // Amounts are divided by 100 with integer division, so 1550 shows as 15.
                money_text.setText((Integer.parseInt(mListMap.get(position).get("discountAmount").toString()) / 100) + "");
                other_text.setText("满" + (Integer.parseInt(mListMap.get(position).get("meetAmount").toString()) / 100) + "元可用");
                explain_text.setText("限" + mListMap.get(position).get("useRangeName").toString() + "类项目使用，限" + mListMap.get(position).get("useAreaName").toString() + "使用");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return convertView;
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked. RESULT_OK switches back to usable coupons, reloads from
        // page 1, and marks isloadUp so that leaving the screen reports result 1.
        switch (resultCode) {
            case RESULT_OK:
                listStaus = 0;
                isloadUp = true;
                UpdatePage();
                break;
        }
    }

    /**
     * 更新列表
     *
     * @return 结果，false为数据读取完成
     */
    private boolean UpadteJsonToList() {
        boolean flag;
        try {
            // A first page starts a fresh list; mHandler then calls notifyDataSetChanged so the
            // adapter shows it.
            if (pageCount == 1) {
                mListMap = new ArrayList<HashMap<String, Object>>();

            }
            JSONObject resultObj = new JSONObject(jsonExchange.Message);
            // The result field is read as a string and parsed again as an array; a missing field
            // or a non-array throws, and the method returns false.
            final JSONArray resultList = new JSONArray(resultObj.get("result").toString());
            for (int i = 0; i < resultList.length(); i++) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                // Every field is read with getString, so a coupon missing any of these keys throws
                // and ends the loop, while rows added before it stay in the list.
                JSONObject temp = (JSONObject) resultList.get(i);
                map.put("id", temp.getString("id"));
                map.put("couponName", temp.getString("couponName"));
                map.put("useRange", temp.getString("useRange"));
                map.put("useRangeName", temp.getString("useRangeName"));
                map.put("useArea", temp.getString("useArea"));
                map.put("useAreaName", temp.getString("useAreaName"));
                map.put("discountAmount", temp.getString("discountAmount"));
                map.put("couponType", temp.getString("couponType"));
                map.put("discountRate", temp.getString("discountRate"));
                map.put("meetAmount", temp.getString("meetAmount"));
                map.put("status", temp.getString("status"));
                map.put("useStartDate", temp.getString("useStartDate"));
                map.put("useOverDate", temp.getString("useOverDate"));
                mListMap.add(map);

            }
            // With pageSize 5, 0 rows end paging and return false, 1 to 4 rows return true but end
            // paging, and 5 rows keep paging on. A full last page therefore needs one more, empty
            // request before paging stops.
            if (resultList.length() == 0) {
                flag = false;
                isloadFooter = false;
            } else if (resultList.length() < pageSize) {
                flag = true;
                isloadFooter = false;
            } else {
                flag = true;
                isloadFooter = true;
            }
        } catch (Exception ex) {
            // isloadFooter keeps its previous value on a parse failure; mHandler's false branch
            // then clears it.
            flag = false;
        }
        return flag;
    }


    /**
     * 异常及其他需要提示的信息的提交
     */
    Handler handler = new Handler() {
        // Handles both a failed HTTP state and any exception in SmbitThread: it clears isLoading,
        // closes the popups and shows the timeout popup, whose button retries. The 500 ms
        // load-more checks also run on this handler.
        public void handleMessage(Message msg) {
            isLoading = false;
            mDialog.dismiss();
            mTimeout.dismiss();
            mTimeout.showAsDropDown(findViewById(R.id.title_list));
            super.handleMessage(msg);
        }

    };

    /**
     * Builds and sends one request off the main thread. listStaus, pageCount and jsonExchange are
     * shared with the main thread, and the scroll and footer paths only start a request while
     * isLoading is false.
     */
    public class SmbitThread implements Runnable {

        @Override
        public void run() {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("phoneNumber", userClass.getUserAccount());
                jsonObject.put("status", listStaus);
                jsonObject.put("pageSize", pageSize);
                jsonObject.put("pageNo", pageCount);
                // Picker mode narrows the query to the item id and city code from the launching
                // intent, plus the order amount.
                if (meetAmount > 0) {
                    jsonObject.put("useRange", getIntent().getStringExtra("itemId"));
                    jsonObject.put("useArea", getIntent().getStringExtra("cityCode"));
                    jsonObject.put("meetAmount", meetAmount);
                }

                jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url) + "service/userCoupon/myCoupon", jsonObject);
                // State reports whether the HTTP exchange worked. Service-level errors arrive as
                // ErrorCode in a successful state and are handled in mHandler.
                if (jsonExchange.State) {

                    mHandler.sendEmptyMessage(0);
                } else if (!jsonExchange.State) {
                    handler.sendEmptyMessage(1);
                }
            } catch (Exception ex) {
                handler.sendEmptyMessage(1);

            }

        }

    }


}
