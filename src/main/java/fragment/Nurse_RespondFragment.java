/*
 * Inflates the responder screen and wires its button to open the service personnel list activity.
 */
package fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hg.eht.com.ecarehg.R;

/**
 * 已有服务人员响应订单时显示，可去查看响应的服务人员
 */
public class Nurse_RespondFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_nurse_respond, container, false);
		view.findViewById(R.id.btn_look_nurse).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 响应的服务人员列表（查询用户待处理的订单）
				Intent intent = new Intent();
				// The target is named by string, so renaming that activity class will not be
				// caught at compile time and will fail when the button is tapped.
				intent.setClassName(getActivity(), "hg.eht.com.ecarehg.Ecare_HG_ServicePersonnel_List");
				startActivity(intent);
			}
		});
		return view;
	}
}
