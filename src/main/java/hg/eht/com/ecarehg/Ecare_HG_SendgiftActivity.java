/*
 * Screen with two fragments declared in its layout, switched by a bottom radio group. onCreate
 * looks both up by id, hides both and shows the first. Each later radio change hides both again
 * and shows the fragment that matches the checked button.
 */
package hg.eht.com.ecarehg;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class Ecare_HG_SendgiftActivity extends FragmentActivity {

    private RadioGroup bottomRg;
    private RadioButton Mygift,sendgift;
    /**
     * Index 0 holds the fragment at R.id.fragement_search, shown for Mygift; index 1 holds the one
     * at R.id.fragement_setting, shown for sendgift.
     */
    private Fragment[] mFragments;
    private android.support.v4.app.FragmentManager fragmentManager;
    private android.support.v4.app.FragmentTransaction fragmentTransaction;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ecare__hg__sendgift);
        mFragments = new Fragment[2];
        fragmentManager = getSupportFragmentManager();
        mFragments[0] = fragmentManager.findFragmentById(R.id.fragement_search);
        mFragments[1] = fragmentManager.findFragmentById(R.id.fragement_setting);
        // Hiding both before showing one leaves exactly one fragment visible, whatever state they
        // start in.
        fragmentTransaction = fragmentManager.beginTransaction().hide(mFragments[0]).hide(mFragments[1]);
        //默认显示第一个Fragment
        fragmentTransaction.show(mFragments[0]).commit();
        setFragmentIndicator();
    }

    // 设置指示器
    private void setFragmentIndicator() {
        bottomRg = (RadioGroup) findViewById(R.id.bottomRg);
        Mygift = (RadioButton) findViewById(R.id.Mygift);
        sendgift=(RadioButton)findViewById(R.id.sendgift);
        bottomRg
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // A fresh transaction is begun on each change because a transaction that
                        // has been committed cannot be committed again.
                        fragmentTransaction = fragmentManager.beginTransaction()
                                .hide(mFragments[0]).hide(mFragments[1]);
                        // A checked id other than the two buttons leaves this transaction
                        // uncommitted, so the visible fragment stays as it is.
                        switch (checkedId) {
                            case R.id.Mygift:
                                fragmentTransaction.show(mFragments[0]).commit();
                                break;
                            case R.id.sendgift:
                                fragmentTransaction.show(mFragments[1]).commit();
                                break;
                        }
                    }
                });

    }
}
