/*
 * Empty subclass of WXCallbackActivity; all behaviour comes from that base class.
 */
package hg.eht.com.ecarehg.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity{
		
}
