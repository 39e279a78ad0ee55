package hg.eht.com.ecarehg;

import hg.eht.com.ecarehg.ParentsActivity.E_caer_Hg_Activity;

/**
 * 实名认证页面的基类，弹窗字段（Dialog等）来自E_caer_Hg_Activity
 */
public class Ecare_HG_TimeBaseActivity extends E_caer_Hg_Activity {
}
