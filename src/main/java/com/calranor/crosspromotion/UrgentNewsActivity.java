/*
 * Shows an urgent-news screen built from the locally stored urgentNews.json. onCreate reads that
 * file from the package folder on external storage and hands its text to parseAndProcessJson,
 * which loads the image named by "imageUrlDlg", scales it to fit the screen and centres it. It
 * then lays transparent buttons over hotspots in that image. onClick opens a button's tagged URL,
 * or closes the screen when the button has no tag. mStrDirPath is shared state and must be set
 * before parsing, because the image path is built from it.
 */
package com.calranor.crosspromotion;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class UrgentNewsActivity extends Activity implements View.OnClickListener{

	private static final String TAG = "UrgentNewsActivity";
	/**
	 * Folder holding both the JSON file and the downloaded images; set in onCreate.
	 */
	String mStrDirPath;
	String mStrFileName;
	ImageView mImageURL;
	ImageView mImageURLDlg;
	FrameLayout mFrameLayout;
	protected DataTrackeringListener dataTrackingListener;
	


	public void setDataTrackingListener(DataTrackeringListener datatrackingListener){
		dataTrackingListener = datatrackingListener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Dereferences getInstance() directly, so UrgentNews.createInstance must already have run
		// in this process.
		setDataTrackingListener(UrgentNews.getInstance().getDataTrackingListener());
		
		FrameLayout.LayoutParams rLayout = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);	
		rLayout.gravity = Gravity.CENTER;			
		mImageURLDlg =new ImageView(this);
		mImageURLDlg.setLayoutParams(rLayout);

		mImageURL =new ImageView(this);
		mImageURL.setLayoutParams(rLayout);
		
		// rLayout now holds fill-parent parameters, and these same parameters are passed to
		// setContentView at the end of onCreate.
		rLayout = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);	
		rLayout.gravity = Gravity.CENTER;
		mFrameLayout =new FrameLayout(this);
		mFrameLayout.setLayoutParams(rLayout);
		
		//getting the intent values
		String packageName = getIntent().getStringExtra("packageName");
				
		//reading json file
    	mStrDirPath = Environment.getExternalStorageDirectory().toString() + "/Android/data/" + packageName;
    	mStrFileName="urgentNews.json";
    	File jsonFile = new File(mStrDirPath,mStrFileName);

		StringBuilder sb = new StringBuilder();
		String line;
		try{
			if (jsonFile.exists())
	        {
	        	BufferedReader br = new BufferedReader(new FileReader(jsonFile));
			
                while ((line = br.readLine()) != null) 
                    sb.append(line);
                br.close();
                
                String jsonLine = new String(sb);
		        Log.d(TAG, jsonLine);
		            
				//parsing json file for image and animation functions
				if(!parseAndProcessJson(jsonLine))
				{
					Log.d(TAG," !parseAndProcessJson");
					// finish() does not return from onCreate, so the frame is still set as the
					// content view below.
					finish();
				}
			}
			else{
				Log.d(TAG," !file.exists()");
				finish();
			}
	    	}catch (IOException e) {
			Log.d(TAG,"Exception "+e.getMessage());
			}
		setContentView(mFrameLayout,rLayout);
	}

	boolean parseAndProcessJson(String jsonStr)
	{
		JSONObject dataObj;
		try
		{
			JSONArray dataArray = new JSONArray(jsonStr);
			dataObj = dataArray.getJSONObject(0);
    	}
		catch(Exception e)
		{
			Log.d(TAG,"parseAndProcessJson "+e.getMessage());
			return false;
		}
	    try{
	    	String strFileImageURL = dataObj.getString("imageUrl");
	    	String strImageName = strFileImageURL.substring(strFileImageURL.lastIndexOf('/')+1);	    	
	    }
	    catch(Exception e){
			Log.d(TAG,"parseAndProcessJson "+e.getMessage());
	    }
	    
	    Bitmap mbmpURLDlg = null;
    	String strFileImageURL;
    	String strImageName;
		try{ 
	    	strFileImageURL = dataObj.getString("imageUrlDlg");
	    	strImageName = strFileImageURL.substring(strFileImageURL.lastIndexOf('/')+1);
	    }
	    catch(Exception e){
			Log.d(TAG,"parseAndProcessJson "+e.getMessage());
	    	return false;
	    }
		
	   	// The image is looked up locally by its last URL segment only; for example "a/b/promo.png"
	   	// becomes mStrDirPath + "/promo.png".
	   	strFileImageURL = mStrDirPath+"/";
	   	strFileImageURL += strImageName;
    	mbmpURLDlg = LoadImage(strFileImageURL);

	   	if(mbmpURLDlg != null){
        	float fScaleF = 0;
	    	int nWinX,nWinY;
			Display display = getWindowManager().getDefaultDisplay(); 
			nWinX=display.getWidth();  // deprecated
			nWinY=display.getHeight();
			float fRawX,fRawY;
			fRawX=mbmpURLDlg.getWidth();
			fRawY=mbmpURLDlg.getHeight();


			// Scales the image so its width (portrait) or height (landscape) fills 90% of the
			// window. For example, with a 480x800 window and a 400px-wide image, the factor is
			// (480-48)/400 = 1.08. nWinX/10 uses integer division.
			if(nWinX<nWinY) //Portrait Mode
				fScaleF=(nWinX-(nWinX/10))/fRawX;
			else fScaleF=(nWinY-(nWinY/10))/fRawY;

			int nNewW= (int) (fRawX*fScaleF);
			int nNewH= (int) (fRawY*fScaleF);

        	Bitmap mbmpURLDlgScale;
        	try{
        		mbmpURLDlgScale=Bitmap.createScaledBitmap(mbmpURLDlg,nNewW,nNewH, false);
    		}catch(Exception e){
				Log.d(TAG,"Bitmap not created "+e.getMessage());
    			return false;
    		}
                
    		mImageURLDlg.setImageBitmap(mbmpURLDlgScale);

    		mFrameLayout.addView(mImageURLDlg);
	   	
	    
		    try{ 
		    	// Keys x1, y1, width1, height1 up to "buttons" give each hotspot in unscaled image
		    	// pixels; a missing key aborts parsing with false.
		    	int numButtons = dataObj.getInt("buttons");
		    	int imgWidth=mbmpURLDlgScale.getWidth();
		    	int imgHeight=mbmpURLDlgScale.getHeight();
		    	
		    	for(int i=1; i<=numButtons; i++)
		    	{	    			
		    		int x = dataObj.getInt("x"+i);
		    		int y = dataObj.getInt("y"+i);
		    		int btWidth = dataObj.getInt("width"+i);
		    		int btHeight = dataObj.getInt("height"+i);
		    		
		    		Button bt = new Button(this);
		    		bt.setBackgroundColor(Color.TRANSPARENT);
		    		
		    		bt.setWidth((int)(btWidth*fScaleF));
		    		bt.setHeight((int)(btHeight*fScaleF));

		    		FrameLayout.LayoutParams rLayout = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);	
		    		rLayout.gravity = Gravity.TOP | Gravity.LEFT;
		    		// Offsets by the top-left corner of the centred image, then adds the scaled
		    		// hotspot position. For example, 480/2 - 432/2 + 100*1.08 = 132.
		    		rLayout.leftMargin=(int)((nWinX/2)-(imgWidth/2)+x*fScaleF);
		    		rLayout.topMargin=(int)((nWinY/2)-(imgHeight/2)+y*fScaleF);


		    		// The last button gets no "targetUrl", so its tag stays null and onClick
		    		// treats it as the close button.
		    		if(i != numButtons)
		    		{
		    			String targetUrl = dataObj.getString("targetUrl"+i);
			    		bt.setTag(targetUrl);
		    		}
		    		
		    		mFrameLayout.addView(bt,rLayout);
		    		Log.d(TAG,"Button Added "+i+ "leftMargin "+ rLayout.leftMargin+ "topMargin "+rLayout.topMargin);
		    		
		    		bt.setOnClickListener(this);	    		
		    	}
		    }
		    catch(Exception e){
				Log.d(TAG,"parseAndProcessJson "+e.getMessage());
		    	return false;
		    }
		    
			return true;
	    }

		// Reached when the dialog image could not be decoded, so onCreate finishes the activity.
		return false;
	}

	@Override
	public void onClick(View v) {
		
		// A null tag means close; any other tag is the URL string set in parseAndProcessJson.
		Object obj = v.getTag();
		if(obj == null)
		{
			//closing the news
			if(dataTrackingListener != null)
				dataTrackingListener.onLogEvent("CrossPromotion : UrgentNews Closed");
			finish();
		}
		else
		{
			String url = (String)obj;
			
			//logging the url opened
			if(dataTrackingListener != null)
			{
				HashMap<String,String> param = new HashMap<String,String>();
				param.put("URL",url);
				dataTrackingListener.onLogEvent("CrossPromotion : UrgentNews continued to URL",param);				
			}
			// Hands the URL to whatever app handles ACTION_VIEW for it, then closes this screen.
			Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(webIntent);
			finish();
		}		
	}
	     
	
	/**
	 * Returns null when the file is missing or cannot be decoded; the caller then returns false.
	 */
	private Bitmap LoadImage(String imageFile){
    	 
    	Bitmap bitmap=null;
    	try{ 
    	bitmap=BitmapFactory.decodeFile(imageFile);
    	}
    	catch(Exception e){
    		Log.d(TAG,"LoadImage Could not load "+imageFile+"Execption: "+e.getMessage());
    		}

        if(bitmap == null){
        	Log.e(TAG, "LoadImage NULL");
	    	}
	    return bitmap;	
		}

 } //end of main class
