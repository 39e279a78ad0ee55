/*
 * Shows a titled WebView page from one of two sources. If the isLoad extra is true it loads the
 * given url directly. Otherwise it fetches the instructions URL for the string itemId, in the same
 * way as the home web screen. In the fetch branch, SmbitThread stores the reply in jsonExchange
 * and messages mHandler with 0 or -1, and the handler then loads the result URL, shows the error
 * text, or shows the timeout popup with a retry.
 */
package hg.eht.com.ecarehg;

import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import factory.JSONExchange;
import factory.JsonObjectFactory;

import hg.eht.com.ecarehg.ParentsActivity.E_caer_Hg_Activity;

import org.json.JSONObject;

import ui.loadingTimeoutPopupwindow;

public class E_care_HG_WebActivity extends E_caer_Hg_Activity{
	WebView webView;
	JSONExchange jsonExchange=new JSONExchange();
	/**
	 * Taken from the intent as a string and appended as it is to the request path.
	 */
	String itemId;
	TextView title_text;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
        	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_ecarehg_hg_web);
            findViewById(R.id.back_button).setOnClickListener(new OnClickListener() {
				public void onClick(View v){
					finish();
				}
			});
            title_text=(TextView)findViewById(R.id.title_text);
            title_text.setText(this.getIntent().getStringExtra("title"));
            webView=(WebView)findViewById(R.id.yinlian_web);
            webView.clearCache(true);    
          	webView.clearHistory();  
          	webView.getSettings().setJavaScriptEnabled(true);
          	// Keeps followed links inside this WebView and cancels any load that hits an SSL
          	// error.
          	webView.setWebViewClient(new WebViewClient()
        	{
        	    @Override
        	    public boolean shouldOverrideUrlLoading(WebView view, String url)
        	    {
        	        //设置由自己的WebView控制URL
        	    	view.loadUrl(url);        
        	            return true;
        	    }
        	    @Override
                public void onReceivedSslError(WebView view,
                        SslErrorHandler handler, SslError error) {
                    handler.cancel();
                }
        	});
          	// mHandler is installed before either branch, so it exists before the fetch thread can
          	// send to it.
          	init();
           // The direct-load branch starts no thread, so the handler receives no message and never
           // touches mTimeout.
           if(this.getIntent().getBooleanExtra("isLoad", false)){
        	   webView.loadUrl(this.getIntent().getStringExtra("url"));
           }else{
        	   itemId=this.getIntent().getStringExtra("itemId");
        	   
            	// Created only in the fetch branch, the only branch whose messages reach the
            	// handler that dismisses and shows this popup.
            	mTimeout = new loadingTimeoutPopupwindow(this, updateListener);
            	 new Thread(new SmbitThread()).start();
           }
          
        }  catch (Exception e) {
		}
    }
	  public void init(){
	        mHandler = new Handler() {
	            @Override
	            public void handleMessage(Message msg) {
	                // Dismissed on every message so that a retried failure shows the popup once
	                // again.
	                mTimeout.dismiss();
	                try {
	                    switch (msg.what) {
	                    
	                    	case -1:
	                    		mTimeout.showAsDropDown(findViewById(R.id.title_view));
	                    		break;
	                        case 0:
	                        	if(jsonExchange.ErrorCode==0){
	                        		JSONObject jsonObject = new JSONObject(jsonExchange.Message);
	                            webView.loadUrl(jsonObject.getString("result"));
	                        	}else{
	                        		Toast.makeText(getApplicationContext(),jsonExchange.ErrorMessage,Toast.LENGTH_SHORT).show();
	                        	}
	                            break;
	                    }
	                }catch (Exception e){

	                }
	                super.handleMessage(msg);
	            }
	        };
	    }
private OnClickListener updateListener = new OnClickListener()  
{		
     public void onClick(View v)  
     {  
    	 // The retry restarts the fetch only when the connection check passes, reusing the same
    	 // itemId.
    	 if(JsonObjectFactory.isHttpConnected(E_care_HG_WebActivity.this, findViewById(R.id.title_view))){
       	    new Thread(new SmbitThread()).start();
 		 }
     }
};
/**
 * Fetches the instructions URL for itemId off the main thread. It sends 0 when State is true, and
 * -1 on a false State or any exception.
 */
public class SmbitThread implements Runnable{
	@Override
	public void run() {
		Message msg=new Message();
		try
		{
			 jsonExchange=JsonObjectFactory.GET(getResources().getString(R.string.ehutong_url)+"service/serviceItem/queryInstructionsUrl/"
		+itemId);
			if(jsonExchange.State){
				msg.what=0;
			}else if(!jsonExchange.State){
				msg.what=-1;
			}
		}catch(Exception e){
			msg.what=-1;
		}
		mHandler.sendMessage(msg);
	}
}

}
