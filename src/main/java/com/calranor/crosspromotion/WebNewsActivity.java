package com.calranor.crosspromotion;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Shows the page from the "URL" extra in a WebView below a bar that holds a Close button and a
 * title.
 */
public class WebNewsActivity extends Activity implements View.OnClickListener{

	private static final String TAG = "WebNewsActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//getting the intent values
		String url = getIntent().getStringExtra("URL");
		
		//creation of button 
		RelativeLayout.LayoutParams rLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);		
		rLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);		
		
		Button bt = new Button(this);
		bt.setLayoutParams(rLayout);
		bt.setText("Close");
		
		bt.setOnClickListener(this);  //defined below

		rLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);	
		rLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
		rLayout.addRule(RelativeLayout.CENTER_VERTICAL);
		
		//creating of textview
		TextView t = new TextView(this);
		t.setLayoutParams(rLayout);
		t.setText("Get More Games !");
			
		//creating of Horizontal layout
		LinearLayout.LayoutParams hLayout = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		RelativeLayout rl = new RelativeLayout(this);
		rl.setLayoutParams(hLayout);
        rl.addView(bt);//add button 
        rl.addView(t); //add textview
                
    	//creating of web view
		LinearLayout.LayoutParams eParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		WebView web = new WebView(this);
		web.setLayoutParams(eParam);
        
        //creating vertical layout
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
        LinearLayout lLayout = new LinearLayout(this);
        lLayout.setLayoutParams(p);
        lLayout.setOrientation(LinearLayout.VERTICAL);       
        
        //added horizontal layout 
        lLayout.addView(rl);
        //added web view
        lLayout.addView(web);
        //set the content view , the whole layout set with vertical layout of horizontal and web view.
        addContentView(lLayout, p);
        
        try
        {
            web.getSettings().setJavaScriptEnabled(true);
            web.loadUrl(url);
            
            /*store links are opened by an external app,
             * all other links stay in this WebView
             */
            web.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) 
                {
                	// Returning true in both branches means the WebView never navigates by itself.
                	// Store links go to another app, and all other links are loaded here
                	// explicitly.
                	if (url.startsWith("market://") || url.startsWith("https://play.google.com/store/apps/") 
                			|| url.startsWith("http://www.amazon.com/")) 
                	{
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } 
                	else 
                	{
                        view.loadUrl(url);
                    }
                    return true;
                }
            });
        }
        catch(Exception e)
        {
            Log.e(TAG,e.getMessage());
        }
    } //end of oncreate
	
	
	//Call back for button click
	@Override
	public void onClick(View v) {
		// Only the Close button has this listener, so any click closes the page.
		finish();
	}
	
} //end of class
