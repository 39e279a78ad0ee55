/*
 * Lists a fixed set of bank names and returns the tapped one to the calling activity.
 * BankListViewAdapter renders the same array the activity indexes, so a list position maps
 * straight to bankNames[position] in the click handler. The back button closes the screen without
 * a result.
 */
package hg.eht.com.ecarehg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Ecaer_HG_SelectBankActivity extends Activity {
	// 银行的名字
	String[] bankNames = new String[] { "中国工商银行", "中国银行", "中国建设银行", "交通银行",
			"招商银行", "中国邮政储蓄银行", "中国农业银行", "广发银行", "中信银行", "浦发银行" };
	RelativeLayout back_button;
	BankListViewAdapter bankListViewAdapter;
	ListView listview_bank;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_ecare_hg_selectbank);
		back_button = (RelativeLayout) findViewById(R.id.back_button);
		// 创建适配器
		bankListViewAdapter = new BankListViewAdapter(
				getApplicationContext(), bankNames);
		listview_bank = (ListView) findViewById(R.id.listview_bank);
		listview_bank.setAdapter(bankListViewAdapter);
		listview_bank.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent_Bank = new Intent(
						Ecaer_HG_SelectBankActivity.this,
						Ecaer_HG_BinderCardActivity.class);
				// The bank name travels under the "bank" key; the intent's target class plays no
				// role, since setResult only hands the extras to the caller's onActivityResult.
				intent_Bank.putExtra("bank", bankNames[position]);
				setResult(Activity.RESULT_OK, intent_Bank);
				finish();
			}
		});
		back_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finishing without setResult gives the caller RESULT_CANCELED.
				finish();
			}
		});
	}

	public class BankListViewAdapter extends BaseAdapter {
		// 用来存储银行的名字
		String[] bankNames = new String[] {};
		Context context;

		public BankListViewAdapter(Context context, String[] bankNames) {
			this.context = context;
			// Keeps the caller's array reference, so getCount and getView see the same entries as
			// the activity.
			this.bankNames = bankNames;
		}

		@Override
		public int getCount() {
			return bankNames.length;
		}

		@Override
		public Object getItem(int position) {
			return bankNames[position];
		}

		@Override
		public long getItemId(int position) {
			// Position doubles as the id because the array is fixed and has no other key.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the list offers one and inflates a new row only
			// otherwise.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.activity_ecare_hg_selectbankitem, null);
			}
			// 存储银行名字的模块
			TextView bank_name = (TextView) convertView
					.findViewById(R.id.bank_name);
			bank_name.setText(bankNames[position]);
			return convertView;
		}
	}
}
