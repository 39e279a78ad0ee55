/*
 * Shows an order's status history as a list of title-and-description rows, built from the
 * comma-separated codes in the order JSON. init runs in onCreate and turns each code into one or
 * two rows. Those rows are appended in code order to two parallel lists, and the adapter pairs the
 * lists by position.
 */
package fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hg.eht.com.ecarehg.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class Ecare_HG_Fragment_Order_Staus extends ListFragment {

    private MyAdapter adapter;

    /**
     * Parsed from the json argument; only orderStr and orderId are read from it.
     */
    JSONObject jsonObject;

    /**
     * Kept in step with contentlist by init, so the same index gives a row's title and its
     * description.
     */
    private ArrayList<String> titlelist = new ArrayList<String>();
    private ArrayList<String> contentlist = new ArrayList<String>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must hold the ListView that ListFragment finds by android.R.id.list.
        return inflater.inflate(R.layout.fragment_ecare_hg_fragment_order_staus, null);
    }


    private void init() {
        try {
            Bundle bundle = getArguments();
            jsonObject = new JSONObject(bundle.getString("json"));
            // Only the whole string is trimmed. "1,2,5" gives three codes, but "1, 2" leaves " 2",
            // which parseInt rejects; the exception is caught and no adapter is set.
            String codes[] = jsonObject.getString("orderStr").trim().split(",");
            for (int i = 0; i < codes.length; i++) {
                // Code 1 adds two rows, one for submission and one for awaiting payment, and each
                // other listed code adds one row. Unlisted codes such as 0 add none. For example
                // "1,2,3" yields four rows, and a repeated code repeats its rows.
                switch (Integer.parseInt("" + codes[i])) {
                    case 1:
                        titlelist.add("订单提交成功");
                        contentlist.add("单号:" + jsonObject.getString("orderId") + "，等待服务人员确认");
                        titlelist.add("待付款");
                        contentlist.add("请在提交订单后15分钟内完成支付");
                        break;
                    case 2:
                        titlelist.add("已支付");
                        contentlist.add("等待服务人员提供服务");
                        break;
                    case 3:
                        titlelist.add("服务中");
                        contentlist.add("服务人员正在服务");
                        break;
                    case 5:
                        titlelist.add("待评价");
                        contentlist.add("订单完成，请在我的订单中进行评价");
                        break;
                    case 7:
                        titlelist.add("交易完成");
                        contentlist.add("订单完成，期待下次为您服务");
                        break;
                    case 4:
                        titlelist.add("退款中");
                        contentlist.add("退款申请成功，等待服务人员确认");
                        break;
                    case 6:
                        titlelist.add("退款成功");
                        contentlist.add("退款已成功，将会由系统原路退回");
                        break;
                    case -1:
                        titlelist.add("已取消");
                        contentlist.add("取消成功，订单关闭");
                        break;
                    case -2:
                        titlelist.add("订单取消");
                        contentlist.add("订单已经被服务人员取消");
                        break;
                    case -3:
                        titlelist.add("等待审核");
                        contentlist.add("等待服务人员同意退款");
                        break;
                    case -4:
                        titlelist.add("申请退款失败");
                        contentlist.add("服务人员拒绝退款");
                        break;
                    case -5:
                        titlelist.add("客服介入");
                        contentlist.add("客服已经介入处理");
                        break;
                    case -6:
                        titlelist.add("客服介入完成");
                        contentlist.add("等待退款");
                        break;
                }
            }


            // Set in onCreate before the view exists; ListFragment keeps the adapter and attaches
            // it once its list is created.
            adapter = new MyAdapter(getActivity(), titlelist, contentlist);
            setListAdapter(adapter);
        } catch (Exception e) {

        }
    }

    /**
     * getCount follows the title list, so getView relies on the description list having at least
     * as many entries, which init's paired adds provide.
     */
    public class MyAdapter extends BaseAdapter {

        private ArrayList<String> list;

        private ArrayList<String> contentlist;

        private Context context;

        public MyAdapter(Context context, ArrayList<String> list, ArrayList<String> contentlist) {
            this.list = list;
            this.context = context;
            this.contentlist = contentlist;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.ehutong_hg_orderstaus, null);
            }
            try {
                // The views are looked up on every call, including for recycled views, since no
                // holder is stored on the row.
                TextView tv_title = (TextView) view.findViewById(R.id.content_title);
                TextView tv_content = (TextView) view.findViewById(R.id.content_content);
                tv_title.setText(list.get(position));
                tv_content.setText(contentlist.get(position));
            } catch (Exception e) {
            }
            return view;
        }


    }
}
