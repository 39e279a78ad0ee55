/*
 * Supplies the rows of a vertical status list, pairing each title in list with the content string
 * at the same index in contentlist. Each row gets a marker icon and top and bottom connector
 * lines, chosen by whether it is the first, last or a middle row, so the rows join into one
 * continuous line.
 */
package fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hg.eht.com.ecarehg.R;

import java.util.ArrayList;

 public class MyAdapter extends BaseAdapter{
	 private ArrayList<String> list;
	 private ArrayList<String> contentlist;
    private Context context;
    /**
     * Both lists are kept by reference, and contentlist needs at least as many entries as list
     * because getCount counts only list.
     */
    public MyAdapter(Context context,ArrayList<String> list,ArrayList<String> contentlist) {
        super();
        this.list =list;
        this.contentlist = contentlist;
        this.context = context;
    };
   
    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        

        // A new row view is inflated on every call and convertView is not reused. Any exception
        // while building or binding is caught, and convertView is returned as it stands at that
        // point.
        try{
                ViewHolder holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.fragment_ecare_hg_order_staus_item, null);
                holder.title = (TextView)convertView.findViewById(R.id.title_text);
                holder.content = (TextView)convertView.findViewById(R.id.content_text);
                holder.imageView = (ImageView)convertView.findViewById(R.id.staus_head);
                holder.rel_top = (RelativeLayout)convertView.findViewById(R.id.topline);
                holder.rel_bottom = (RelativeLayout)convertView.findViewById(R.id.bottomline);
                convertView.setTag(holder);
                // Position 0 is checked before the last-row branch, so a one-item list gets the
                // top style. With three items, row 0 hides its top line, row 2 hides its bottom
                // line and row 1 shows both.
                if(position == 0){
                	holder.imageView.setBackgroundResource(R.drawable.order_item_top_icon);
                	holder.rel_top.setVisibility(View.GONE);
                	holder.rel_bottom.setVisibility(View.VISIBLE);
                }else if(position == getCount()-1){
                	holder.imageView.setBackgroundResource(R.drawable.order_item_center_icon);
                	holder.rel_bottom.setVisibility(View.GONE);
                }else{
                	holder.imageView.setBackgroundResource(R.drawable.order_item_top_icon);
                	holder.rel_top.setVisibility(View.VISIBLE);
                	holder.rel_bottom.setVisibility(View.VISIBLE);
                }

                holder.title.setText(list.get(position).toString());
                holder.content.setText(contentlist.get(position).toString());
        }catch(Exception e){
        	
        }
    
        return convertView;
    }
    class ViewHolder{
    	private TextView title;
        private TextView content;
        private ImageView imageView;
        private RelativeLayout rel_top;
        private RelativeLayout rel_bottom;
    }



}
