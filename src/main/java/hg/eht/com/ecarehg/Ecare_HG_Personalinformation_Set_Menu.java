/*
 * Settings menu: one click handler sends back to finish, "about" and "feedback" to their screens,
 * and logout to clearing the stored user and restarting at the home page.
 */
package hg.eht.com.ecarehg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import factory.UserClass;
import factory.serveSqliteCRUD;
import hg.eht.com.ecarehg.ParentsActivity.E_caer_Hg_Activity;

/**
 * 设置：关于我们、意见反馈、退出登录
 */
public class Ecare_HG_Personalinformation_Set_Menu extends E_caer_Hg_Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ecare_hg_personal_center_set_menu);
        // Every button registers this activity, so onClick tells them apart by view id.
        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.btn_about_we).setOnClickListener(this);
        findViewById(R.id.btn_opinion).setOnClickListener(this);
        findViewById(R.id.btn_logout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.btn_about_we:
                startActivity(new Intent(this, Ecaer_Hg_AboutWeActivity.class));
                break;
            case R.id.btn_opinion:
                startActivity(new Intent(this, Ecaer_HG_OpinionFBActivity.class));
                break;
            case R.id.btn_logout:
                //删除本地保存的用户，回到首页
                serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(getApplicationContext());
                // The user to delete is the one query() returns from serveSqliteCRUD. Its userId
                // selects the row passed to delete.
                UserClass userClass = sqliteCRUD.query();
                sqliteCRUD.delete(userClass.getUserId());
                Intent intent = new Intent(this, Ecare_HG_HomePage.class);
                // NEW_TASK with CLEAR_TASK removes every screen of the old task, so Back cannot
                // return to pages of the logged-out user.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                break;
        }
    }
}
