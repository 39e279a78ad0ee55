/*
 * Shows the signed-in user's service-object records in a swipeable list, fetched from the server
 * and kept in mListMap, which the adapter reads directly. Network calls run on plain threads
 * (SmbitThread loads the list, DeleteThread removes one record), write the shared jsonExchange and
 * post a Message whose what code is 0 for delete done, 1 for failure and 2 for list loaded. The
 * handler built in init() handles that code on the UI thread. onCreate must load userClass and
 * build the handler before any thread runs, and the popups the handler dismisses are only created
 * on the first window focus. Tapping a row returns its fields to the caller with result code 1;
 * the add and edit buttons open the edit screen, and a RESULT_OK from it reloads the list.
 */
package hg.eht.com.ecarehg;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.UserClass;
import factory.serveSqliteCRUD;

import hg.eht.com.ecarehg.ParentsActivity.E_caer_Hg_Activity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.ImageFactory;
import ui.NoDataPopupwindow;
import ui.SwipeDismissListView;
import ui.loadingDiaLogPopupwindow;
import ui.loadingTimeoutPopupwindow;

public class Ecare_HG_ServiceObjectList extends E_caer_Hg_Activity implements android.view.View.OnClickListener{

    /**
     * One map per record, filled by UpadteJsonToList with the same keys for every row; the adapter
     * takes its count and its row contents from here, not from its own array.
     */
    ArrayList<HashMap<String, Object>> mListMap = new ArrayList<HashMap<String, Object>>();
    private SwipeDismissListView mListView = null;
    MyListAdapter myAdapter = null;
    LinearLayout no_data_view;
    /**
     * Holds the last HTTP response; the worker threads replace it and the handler reads ErrorCode,
     * ErrorMessage and Message from it after their message arrives.
     */
    JSONExchange jsonExchange = new JSONExchange();
    /**
     * Swiped row position, written by the dismiss callback; DeleteThread reads it to build the
     * remove URL and handler case 0 removes that row.
     */
    int mDismissPosition;
    /**
     * Local user record read from SQLite in onCreate; its user id forms the list URL, so it must
     * be set before the first SmbitThread runs.
     */
    UserClass userClass;

    //刷新List
    private android.view.View.OnClickListener updateListener = new android.view.View.OnClickListener() {

        // Retry action given to the timeout and no-data popups; it reloads only when the
        // connectivity check against the title view passes.
        @Override
        public void onClick(View v) {
            if (JsonObjectFactory.isHttpConnected(Ecare_HG_ServiceObjectList.this,
                    findViewById(R.id.title_list)))
                new Thread(new SmbitThread()).start();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.color.background_gary);
        // Android requires window features to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ecare_hg_serviceobject_head);

        mListView = (SwipeDismissListView) findViewById(R.id.list_view);
        no_data_view = (LinearLayout) findViewById(R.id.no_data_view);
        // The layout id passed here is the row layout; getView inflates it for each new row.
        myAdapter = new MyListAdapter(this, R.layout.activity_ecare_hg_serviceobject_item);
        mListView.setAdapter(myAdapter);
        mListView.setDivider(new ColorDrawable(Color.parseColor("#ecebf0")));
        // 10 dp gap between cards, converted to pixels for the current screen density.
        mListView.setDividerHeight(ImageFactory.dip2px(getApplicationContext(), 10));
        findViewById(R.id.btn_agreement).setOnClickListener(this);

        findViewById(R.id.back_button).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        // A swipe only records the position and starts the delete request; the row leaves mListMap
        // in handler case 0, and only after the server reports success.
        mListView.setOnDismissCallback(new SwipeDismissListView.OnDismissCallback() {
            @Override
            public void onDismiss(int dismissPosition) {
                try {
                    mDismissPosition = dismissPosition;
                    new Thread(new DeleteThread()).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Each value is sent as a string, and setResult(1) hands the chosen record back to the
        // activity that opened this list.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("name", mListMap.get(position).get("fullName").toString());
                intent.putExtra("address", mListMap.get(position).get("address").toString());
                intent.putExtra("houseNumber", mListMap.get(position).get("houseNumber").toString());
                intent.putExtra("phoneNumber", mListMap.get(position).get("phoneNumber").toString());
                intent.putExtra("locationX", mListMap.get(position).get("locationX").toString());
                intent.putExtra("locationY", mListMap.get(position).get("locationY").toString());
                intent.putExtra("incapableStatus", mListMap.get(position).get("incapableStatus").toString());
                intent.putExtra("sex", mListMap.get(position).get("sex").toString());
                intent.putExtra("age",mListMap.get(position).get("age").toString());
                setResult(1, intent);
                finish();
            }
        });

        serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(getApplicationContext());
        userClass = sqliteCRUD.query();


        init();
    }

    public void init() {

        // Built on the UI thread, so worker threads can post to it and its handleMessage runs
        // where views may be touched.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                // All three popups are closed whatever the outcome, so the loading popup never
                // stays up after a reply.
                mDialog.dismiss();
                mTimeout.dismiss();
                mData.dismiss();

                switch (msg.what) {
                    // Delete finished: when ErrorCode is 0, the row is dropped locally and the
                    // list is then reloaded, so positions match the server again.
                    case 0:
                        if (jsonExchange.ErrorCode == 0) {
                            try {
                                myAdapter.remove(myAdapter.getItem(mDismissPosition));
                                mListMap.remove(mDismissPosition);
                                new Thread(new SmbitThread()).start();
                                Toast.makeText(getApplicationContext(), "删除服务对象成功", Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {

                            }
                        } else
                            ImageFactory.myToastErrorHTTP(
                                    getApplicationContext(),
                                    jsonExchange.ErrorMessage);
                        break;
                    // Any network failure or thrown exception from either thread ends here and
                    // shows the timeout popup with its retry button.
                    case 1:
                        mTimeout.showAsDropDown(findViewById(R.id.title_list));
                        break;
                    // List loaded: an empty result shows both the inline no-data view and the
                    // no-data popup; otherwise the adapter redraws from the new mListMap.
                    case 2:
                        if (jsonExchange.ErrorCode == 0) {
                            UpadteJsonToList();
                            if (mListMap.size() == 0) {
                                no_data_view.setVisibility(View.VISIBLE);
                                mData.showAsDropDown(findViewById(R.id.title_list));
                            } else {
                                no_data_view.setVisibility(View.GONE);
                                myAdapter.notifyDataSetChanged();
                            }
                        } else
                            ImageFactory.myToastErrorHTTP(
                                    getApplicationContext(),
                                    jsonExchange.ErrorMessage);
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // mDialog is null only until the first successful pass, so the popups and the first load
        // happen once. If the connectivity check fails, mDialog stays null and the next focus gain
        // tries again.
        if (hasFocus && mDialog == null)
            if (JsonObjectFactory.isHttpConnected(this, findViewById(R.id.title_list))) {

                mTimeout = new loadingTimeoutPopupwindow(Ecare_HG_ServiceObjectList.this, updateListener);
                mData = new NoDataPopupwindow(Ecare_HG_ServiceObjectList.this, updateListener);
                mDialog = new loadingDiaLogPopupwindow(Ecare_HG_ServiceObjectList.this);

                mDialog.showAsDropDown(findViewById(R.id.title_list));
                new Thread(new SmbitThread()).start();
            }


    }

    @Override
    public void onClick(View v) {

// The click runs through the shared tap animation first; only the add button's id is handled.
ImageFactory.animateClickView(v, new ImageFactory.ClickAnimation() {
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_agreement:
                Intent intent = new Intent(Ecare_HG_ServiceObjectList.this, Ecare_HG_ServiceObjectEdit.class);
                // Add mode passes "true" and copies area and location from the intent that started
                // this list, so the new record starts at the caller's position.
                intent.putExtra("isAdd", "true");
                intent.putExtra("area", getIntent().getStringExtra("area"));
                intent.putExtra("locationX", getIntent().getStringExtra("locationX"));
                intent.putExtra("locationY", getIntent().getStringExtra("locationY"));
                startActivityForResult(intent, 0);
                break;
        }
    }
});

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the request code 0 calls from this screen start the edit screen for a result, and
        // requestCode is ignored here. Any RESULT_OK reloads the list from the server.
        switch (resultCode) {
            case RESULT_OK:
                new Thread(new SmbitThread()).start();
                break;
        }
    }


    /**
     * Fetches the list for userClass's user id with a GET. State true maps to what 2 and false to
     * what 1, and an exception also gives 1.
     */
    public class SmbitThread implements Runnable {

        @Override
        public void run() {
            Message msg = new Message();
            try {
                // Runs off the UI thread and swaps jsonExchange, which the handler reads only
                // after the message is sent.
                jsonExchange = JsonObjectFactory.GET(getResources().getString(
                                R.string.ehutong_url)
                                + "service/userArchives/list/"
                                + userClass.getUserId()
                );

                if (jsonExchange.State)
                    msg.what = 2;
                else if (jsonExchange.State == false)
                    msg.what = 1;


            } catch (Exception e) {
                msg.what = 1;
            }
            mHandler.sendMessage(msg);
        }

    }

    /**
     * Sends a POST with an empty JSON object to the remove URL for the archivesId of the swiped
     * row. The result codes are 0 for State true and 1 for false or an exception.
     */
    public class DeleteThread implements Runnable {

        @Override
        public void run() {
            Message msg = new Message();
            try {

                JSONObject jsonObject = new JSONObject();

                jsonExchange = JsonObjectFactory.HttpPostData(getResources()
                                .getString(R.string.ehutong_url)
                                + "service/userArchives/remove/"
                                + mListMap.get(mDismissPosition).get("archivesId").toString(),
                        jsonObject
                );
                if (jsonExchange.State)
                    msg.what = 0;
                else if (jsonExchange.State == false)
                    msg.what = 1;


            } catch (Exception e) {
                msg.what = 1;
            }
            mHandler.sendMessage(msg);
        }

    }


    //解析JSON到List
    private void UpadteJsonToList() {
        // A new list is assigned before parsing, so rows parsed before an exception stay and the
        // rest are lost. For example, if the third element lacks "phoneNumber", getString throws
        // and only two rows remain.
        try {
            mListMap = new ArrayList<HashMap<String, Object>>();
            JSONObject resultObj = new JSONObject(jsonExchange.Message);
            JSONArray resultList = new JSONArray(resultObj.get("result").toString());
            for (int i = 0; i < resultList.length(); i++) {
                JSONObject temp = (JSONObject) resultList.get(i);
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("fullName", temp.getString("fullName"));
                // Stored as an Integer, while the other fields are strings; callers use toString()
                // on every value.
                map.put("archivesId", Integer.parseInt(temp.getString("archivesId")));
                map.put("sex", temp.getString("sex"));
                // Age, address and houseNumber treat the literal text "null" or an empty value as
                // "". For example, {"age":"null"} becomes "", and the row then shows just the age
                // suffix.
                if (temp.getString("age").equals("null") || temp.getString("age").length() <= 0)
                    map.put("age", "");
                else
                    map.put("age", temp.getString("age"));

                if (temp.getString("address").equals("null") || temp.getString("address").length() <= 0)
                    map.put("address", "");
                else
                    map.put("address", temp.getString("address"));

                if (temp.getString("houseNumber").equals("null") || temp.getString("houseNumber").length() <= 0)
                    map.put("houseNumber", "");
                else
                    map.put("houseNumber", temp.getString("houseNumber"));

                map.put("locationX", temp.getString("locationX"));
                map.put("locationY", temp.getString("locationY"));
                map.put("phoneNumber", temp.getString("phoneNumber"));
                map.put("incapableStatus", temp.getString("incapableStatus"));
                mListMap.add(map);
            }
        } catch (Exception ex) {

        }

    }


    /**
     * Overrides count, item and id so the adapter's own store is not used. getItem and getItemId
     * both return the position itself.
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

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the ListView ask isEnabled for each position instead of
            // treating every row as enabled.
            return false;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }


        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            // Reuses a recycled row when one is given; otherwise it inflates the row layout
            // without a parent.
            if (convertView == null)
                convertView = LayoutInflater.from(mContext).inflate(
                        mTextViewResourceID, null);

            RelativeLayout btn_edit = (RelativeLayout) convertView.findViewById(R.id.btn_edit);
            // The listener captures this call's position and is set again each time the view is
            // bound. Edit mode sends "false" plus the archivesId, and the incapable status goes
            // under the "ability" key.
            btn_edit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(Ecare_HG_ServiceObjectList.this, Ecare_HG_ServiceObjectEdit.class);
                    intent.putExtra("isAdd", "false");
                    intent.putExtra("archivesId", mListMap.get(position).get("archivesId").toString());
                    intent.putExtra("name", mListMap.get(position).get("fullName").toString());
                    intent.putExtra("sex", mListMap.get(position).get("sex").toString());
                    intent.putExtra("age", mListMap.get(position).get("age").toString());
                    intent.putExtra("ability", mListMap.get(position).get("incapableStatus").toString());
                    intent.putExtra("address", mListMap.get(position).get("address").toString());
                    intent.putExtra("houseNumber", mListMap.get(position).get("houseNumber").toString());
                    intent.putExtra("phoneNumber", mListMap.get(position).get("phoneNumber").toString());
                    intent.putExtra("locationX", mListMap.get(position).get("locationX").toString());
                    intent.putExtra("locationY", mListMap.get(position).get("locationY").toString());
                    startActivityForResult(intent, 0);
                }
            });

            TextView tv_title = (TextView) convertView.findViewById(R.id.object_title);
            // sex "0" appends the ladies' title and "1" the men's title; any other number leaves
            // the text unchanged, and a non-numeric value throws NumberFormatException.
            switch (Integer.parseInt(mListMap.get(position).get("sex").toString())) {
                case 0:
                    tv_title.setText(mListMap.get(position).get("fullName").toString() + "　女士");
                    break;
                case 1:
                    tv_title.setText(mListMap.get(position).get("fullName").toString() + "　男士");
                    break;
            }

            TextView tv_age = (TextView) convertView.findViewById(R.id.object_age_value);
            tv_age.setText(mListMap.get(position).get("age").toString() + "岁");

            TextView tv_ability = (TextView) convertView.findViewById(R.id.object_ability_value);
            // Status codes 0, 1 and 2 map to the three self-care labels; other numbers leave the
            // previous text in place.
            switch (Integer.parseInt(mListMap.get(position).get("incapableStatus").toString())) {
                case 0:
                    tv_ability.setText("全自理");
                    break;
                case 1:
                    tv_ability.setText("半自理");
                    break;
                case 2:
                    tv_ability.setText("不能自理");
                    break;
            }

            TextView tv_address = (TextView) convertView.findViewById(R.id.object_address_value);
            tv_address.setText(mListMap.get(position).get("address").toString());

            // Keeps every card at least 80 dp tall, converted to pixels.
            convertView.setMinimumHeight(ImageFactory.dip2px(Ecare_HG_ServiceObjectList.this.getApplicationContext(), 80));
            // Drawing any row hides the inline no-data view, so it clears once a non-empty list is
            // bound.
            no_data_view.setVisibility(View.GONE);
            return convertView;
        }

    }


}
