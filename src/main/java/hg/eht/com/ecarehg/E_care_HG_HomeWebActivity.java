/*
 * Asks the server for the instructions URL of the service item whose id arrives in the intent,
 * loads that URL in a WebView and offers a button to order the item. onCreate sets up the WebView,
 * reads itemId, creates the timeout popup and installs mHandler through init, then starts
 * SmbitThread. The thread GETs the URL for that id, stores the reply in jsonExchange and sends 0
 * or -1. The handler loads the returned URL, shows the server's error text, or shows the timeout
 * popup, whose retry restarts the thread when a connection is found.
 */
package hg.eht.com.ecarehg;

import android.content.Intent;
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

public class E_care_HG_HomeWebActivity extends E_caer_Hg_Activity{
	WebView webView;
	/**
	 * Written by the worker thread and read by the handler after the message arrives.
	 */
	JSONExchange jsonExchange=new JSONExchange();
	int itemId;
	   TextView title_text;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
        	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_ecarehg_hg_home_web);
           // An itemId of 1 opens the diagnosis order screen and any other id opens the general
           // order screen. Both receive itemName and itemId.
           findViewById(R.id.btn_right).setOnClickListener(new OnClickListener() {
				public void onClick(View v){
					if(itemId==1){
					   Intent intent=new Intent(E_care_HG_HomeWebActivity.this, Ecare_HG_ServiceObject_DiagnosisOrder.class);
					   intent.putExtra("itemName", getIntent().getStringExtra("itemName"));
					   intent.putExtra("itemId", itemId);
					   startActivity(intent);
					}
					else
					{
						Intent intent=new Intent(E_care_HG_HomeWebActivity.this, Ecare_HG_ServiceObject_Order.class);
						   intent.putExtra("itemName", getIntent().getStringExtra("itemName"));
						   intent.putExtra("itemId", itemId);
						   startActivity(intent);
					}
				}
			});
            findViewById(R.id.back_button).setOnClickListener(new OnClickListener() {
				public void onClick(View v){
					finish();
				}
			});
            title_text=(TextView)findViewById(R.id.title_text);
            title_text.setText(this.getIntent().getStringExtra("itemName"));
            webView=(WebView)findViewById(R.id.yinlian_web);
            // Clearing the cache and history means each opening fetches the page anew and back
            // history starts empty.
            webView.clearCache(true);    
          	webView.clearHistory();  
          	webView.getSettings().setJavaScriptEnabled(true);
          	// Returning true after loadUrl keeps followed links inside this WebView. Any SSL error
          	// cancels that load, so the page is not shown.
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
          	// When the extra is absent the id defaults to 1, which both builds the request URL and
          	// selects the diagnosis path on btn_right.
          	itemId=this.getIntent().getIntExtra("itemId", 1);
          	// Must exist before the thread starts, because the handler calls dismiss on it for
          	// every message.
          	mTimeout = new loadingTimeoutPopupwindow(this, updateListener);
          	// init has to run before the thread starts so that mHandler is set when run sends its
          	// message.
          	init();
          	 new Thread(new SmbitThread()).start();
        }  catch (Exception e) {
		}
    }
	  public void init(){
	        mHandler = new Handler() {
	            @Override
	            public void handleMessage(Message msg) {
	                // Dismissed first so that after a retry the popup is hidden and is shown again
	                // only if the new attempt fails.
	                mTimeout.dismiss();
	                try {
	                    switch (msg.what) {
	                    
	                    	case -1:
	                    		mTimeout.showAsDropDown(findViewById(R.id.title_view));
	                    		break;
	                        case 0:
	                        	// On success, Message holds a JSON object whose "result" string is
	                        	// the page URL to load.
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
/**
 * Unlike the list screen, the retry shows no loading dialog. It only restarts the fetch when the
 * connection check passes.
 */
private OnClickListener updateListener = new OnClickListener()  
{		
     public void onClick(View v)  
     {  
    	 if(JsonObjectFactory.isHttpConnected(E_care_HG_HomeWebActivity.this, findViewById(R.id.title_view))){
       	    new Thread(new SmbitThread()).start();
 		 }
     }
};

/**
 * The request path ends with itemId, so id 5 requests .../queryInstructionsUrl/5. A false State or
 * any exception gives -1.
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
