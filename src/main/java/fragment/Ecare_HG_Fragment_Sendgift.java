/*
 * Shows the "send gift" tab by inflating its layout.
 */
package fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hg.eht.com.ecarehg.R;

/**
 * 礼物页签：送礼物（Ecare_HG_SendgiftActivity 的布局里声明）
 */
public class Ecare_HG_Fragment_Sendgift extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_ecare_hg_fragment_sendgift, container, false);
    }
}
