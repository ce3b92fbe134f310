/*
 * Shows a single image "info badge" popup whose ad is chosen by weight from a JSON list downloaded
 * by a background DownloadManager thread. createInstance builds the single instance, setters
 * configure it, and startComponent schedules periodic fetches on a Timer. downloadingCompleted
 * saves the returned ad ids in SharedPreferences, and the next fetch sends them back.
 * showInfoBadge works only once a download thread has finished; it reads the stored JSON and has
 * parseAndProcessJson scale the picked image, place the popup by alignment and lay transparent
 * link buttons over it. hideInfoBadge optionally plays the reverse animation, then dismisses the
 * popup.
 */
package com.calranor.crosspromotion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.buongiorno.wrapper.StartActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoBadge extends NewsManagerBase implements AnimationSource,
		View.OnClickListener {

	private static final String TAG = "InfoBadge";
	/**
	 * SharedPreferences file and keys where downloadingCompleted writes the comma-separated ad ids
	 * and the success flag; fetchNewsFromServer reads the ids back.
	 */
	private static final String PREFS_NAME = "InfoBadgePrefFile";
	private static final String PREFS_ID_ADS_ID = "InfoBadge_adsID";
	private static final String PREFS_ID_IS_SUCCESS = "InfoBadge_isSuccess";
	/**
	 * The single instance, replaced by each createInstance call.
	 */
	private static InfoBadge mObjInfoBadge;
	/**
	 * Chosen from mAlignment in parseAndProcessJson and used both for the image's layout params
	 * and for showAtLocation; an unknown alignment keeps the previous value, initially CENTER.
	 */
	int mGravity;
	FrameLayout frameLayout;
	PopupWindow mPopUp;
	/**
	 * External-storage directory where the downloaded JSON and the ad images are expected, built
	 * from the package name.
	 */
	String mStrDirPath;
	String mStrFileName;
	DownloadManager mDmThread;
	private String mURL;
	/**
	 * True from the moment the popup is shown until removeInfoBadge runs; it stops showInfoBadge
	 * from stacking a second popup.
	 */
	private boolean mIsInfoBadgeShown;
	/**
	 * Size of the scaled bitmap, reused for the popup size and the animation offsets.
	 */
	int mInfoBadgeImgWidth;
	int mInfoBadgeImgHeight;
	CustomAnimator mAnimator;
	Activity mCurrentActivity;
	/**
	 * Alignment code used by parseAndProcessJson and, through getAlignment, by the animator;
	 * values outside 0–4 keep the default top-left layout params.
	 */
	private int mAlignment;
	/**
	 * Must be set before a badge with alignment 0–4 is shown, because it is dereferenced there.
	 */
	private Point mMargin;

	// Popup Coordinate
	Point mPosition;
	/**
	 * Seconds between fetches; startComponent multiplies it by 1000 for the Timer's milliseconds.
	 */
	private long mUpdateInterval;

	/**
	 * Sets the URL from where to download the JSON file.
	 * 
	 * @param strUrl
	 */
	public void setURL(String strUrl) {
		mURL = strUrl;
	}

	/**
	 * Sets the alignment of the info badge.
	 * 
	 * @param alignment
	 */
	public void setAlignment(int alignment) {
		mAlignment = alignment;
	}

	/**
	 * Sets the margin of the info badge in pixels.
	 * 
	 * @param margin
	 */
	public void setMargin(Point margin) {
		mMargin = margin;
	}

	/**
	 * Sets the position of the info badge in pixels.
	 * 
	 * @param position
	 */
	public void setPosition(Point position) {
		mPosition = position;
	}

	/**
	 * Sets time duration after which the display content will be updated. The
	 * value of 0 will not update the content.
	 * 
	 * @param updateInterval
	 */
	public void setMinimumUpdateIntervalSeconds(long updateInterval) {
		mUpdateInterval = updateInterval;
	}

	public CustomAnimator getAnimator() {
		return mAnimator;
	}

	public void setAnimator(CustomAnimator animator) {
		mAnimator = animator;
	}

	/**
	 * Private so that instances come only from createInstance; the directory resolves to the
	 * external storage root plus /Android/data/ plus the package name.
	 */
	private InfoBadge(final Context context, final String packageName) {
		super(context, packageName);

		mStrDirPath = (Environment.getExternalStorageDirectory().toString())
				+ "/Android/data/" + packageName;
		mStrFileName = "infoBadge.json";
		mAlignment = 0;
		mIsInfoBadgeShown = false;
		mInfoBadgeImgWidth = 0;
		mInfoBadgeImgHeight = 0;
		mGravity = Gravity.CENTER;
	}

	/**
	 * Always builds a fresh instance, so settings made on an earlier instance are not carried
	 * over.
	 */
	public static void createInstance(final Context context,
			final String packageName) {

		if (mObjInfoBadge != null) {
			mObjInfoBadge = null;
		}
		mObjInfoBadge = new InfoBadge(context, packageName);
	}

	@Override
	void fetchNewsFromServer() {

		// Only one download runs at a time: while the previous DownloadManager thread is alive,
		// this call does nothing.
		if ((null != mDmThread) && (mDmThread.isAlive())) {
			return;
		}

		Log.d(TAG, "fetchNewsFromServer started");

		SharedPreferences settings;
		settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The ids saved by the last downloadingCompleted are passed along; "-1" is sent when none
		// have been stored yet.
		String strIds = settings.getString(PREFS_ID_ADS_ID, "-1");
		mDmThread = new DownloadManager(mURL, packageName, mStrFileName, this,
				strIds);

		mDmThread.setInfoBadgeDownloader(true);
		mDmThread.start();
	}

	/**
	 * Logs an error and returns null until createInstance has run.
	 */
	public static InfoBadge getInstance() {
		if (mObjInfoBadge == null) {
			Log.e(TAG, "Info Badge Instance is not created. : ");
		}

		return mObjInfoBadge;
	}

	public void startComponent() {

		// Only if memory status is OK then go ahead..
		if (!isMemoryCriteriaSatisfied(context)) {
			return;
		}

		if (mObjInfoBadge != null) {

			// context must be an Activity here, or the cast throws ClassCastException.
			Activity activity = (Activity) context;
			final long updateInterval = mUpdateInterval;


			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A fetch runs at once (delay 0) and then every updateInterval*1000 ms on the
					// Timer thread; 60 gives a fetch every 60000 ms. With 0 nothing is scheduled,
					// so mDmThread stays null and showInfoBadge returns without showing.
					if (updateInterval != 0) {
						Timer timer = new Timer();
						TimerTask newTask = new TimerTask() {
							@Override
							public void run() {
								fetchNewsFromServer();
							}
						};

						timer.schedule(newTask, 0, updateInterval * 1000);
					}
				}
			});

		}
	}

	public void showInfoBadge(Activity currentActivity) {

		if (mIsInfoBadgeShown) {
			return;
		}

		// Download manager thread check
		if ((mDmThread != null) && (!mDmThread.isAlive())) {

			// Stored for parseAndProcessJson's display metrics and popup, and for hideInfoBadge,
			// which must not run before this is set.
			mCurrentActivity = currentActivity;
			currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					frameLayout = new FrameLayout(mCurrentActivity);
					String strFile = mStrDirPath + "/" + mStrFileName;
					File jsonFile = new File(mStrDirPath, mStrFileName);
					BufferedReader reader = null;
					String str = null;
					StringBuilder sb = new StringBuilder();
					try {
						// Lines are joined without separators, which does not matter for JSON; a
						// missing file leaves the badge hidden without any log.
						if (jsonFile.exists()) {
							reader = new BufferedReader(
									new FileReader(strFile));
							while ((str = reader.readLine()) != null) {
								sb.append(str);

							}
							reader.close();

							parseAndProcessJson(sb.toString());
						}
					} catch (IOException e) {
						Log.d(TAG, "InfoBadge json not read " + e.getMessage());
					}
				}
			});

		}
	}

	/**
	 * Expects a JSON array of items, each with an integer "probability" and an "adImage" path; the
	 * picked item may also hold the button fields. Called on the UI thread from showInfoBadge.
	 */
	void parseAndProcessJson(String strJson) {

		try {
			JSONObject jsonObj = null;

			// get array from json array
			JSONArray listItemArray = new JSONArray(strJson);

			int nProbSum = 0;
			for (int i = 0; i < listItemArray.length(); i++) {

				jsonObj = listItemArray.getJSONObject(i);

				int nProbability = jsonObj.getInt("probability");
				nProbSum += nProbability;

			}

			// A zero total would make the modulo below divide by zero; an empty array also ends
			// here.
			if (nProbSum == 0) {
				return;
			}

			Random rand = new Random();

			// Weighted pick: with probabilities 2, 3 and 5 the sum is 10 and nRandom falls in 0–9.
			// Values 0–1 pick the first item, 2–4 the second and 5–9 the third. For example, 4
			// fails the limit 2 and passes the limit 5, which picks the second item.
			int nRandom = Math.abs(rand.nextInt()) % nProbSum;
			int nNextLimit = 0;

			// pick an ad weighted by its probability
			String strAdImage = null;
			for (int i = 0; i < listItemArray.length(); i++) {
				jsonObj = listItemArray.getJSONObject(i);

				int nProbability = jsonObj.getInt("probability");

				nNextLimit += nProbability;

				if (nRandom < nNextLimit) {
					strAdImage = jsonObj.getString("adImage");
					break;
				}
			}


			// Only the last path segment is kept and looked up in mStrDirPath, so
			// "ads/promo/ad1.png" becomes mStrDirPath + "/ad1.png"; a missing or undecodable file
			// leaves the badge hidden.
			int nStartOfImageFile = strAdImage.lastIndexOf('/');
			String strImageFileName = strAdImage.substring(nStartOfImageFile +1 );
			strAdImage = mStrDirPath + "/" + strImageFileName;
			
			ImageView imgView = new ImageView(context);
			Bitmap bitmap = LoadImage(strAdImage);
			if (bitmap == null) {
				return;
			}
			
			Display displayMetrics = mCurrentActivity.getWindowManager()
					.getDefaultDisplay();

			int dsWidth = displayMetrics.getWidth();
			int dsHeight = displayMetrics.getHeight();


			float imgWidth = bitmap.getWidth();
			float imgHeight = bitmap.getHeight();

			float ratio;

			// The image fills four fifths of the shorter screen side. Portrait 1080x1920 with a
			// 400x200 image gives (1080-216)/400 = 2.16, so 864x432. Landscape 1920x1080 with a
			// 300-high image scales by 864/300 = 2.88.
			if (dsWidth < dsHeight) {
				// then portrait mode.
				ratio = (dsWidth - (dsWidth / 5)) / imgWidth;
			} else {
				// We are in Landscape mode
				ratio = (dsHeight - (dsHeight / 5)) / imgHeight;
			}

			
			int newImgWidth = (int) (imgWidth * ratio);
			int newImgHeight = (int) (imgHeight * ratio);
			
			try
			{
				bitmap = Bitmap.createScaledBitmap(bitmap, newImgWidth,newImgHeight, false);
			}
			catch (Exception ex)
			{
				Log.d(TAG, "Bitmap not created "+ex.getMessage());
				return;
			}
			
			// Sizes are taken from the scaled bitmap, so the popup and the animation offsets match
			// what is drawn.
			mInfoBadgeImgWidth = bitmap.getWidth();
			mInfoBadgeImgHeight = bitmap.getHeight();


			imgView.setImageBitmap(bitmap);

			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP
							| Gravity.LEFT);


			// Alignment: 0 center, 1 top, 2 left, 3 bottom, 4 right
			switch (mAlignment) {
			case 0:
				mGravity = Gravity.CENTER;
				flp = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT, mGravity);
				flp.bottomMargin = mMargin.y;
				flp.leftMargin = mMargin.x;
				break;
			case 1:
				mGravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
				flp = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT, mGravity);
				flp.topMargin = mMargin.y;
				flp.leftMargin = mMargin.x;
				break;
			case 2:
				mGravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
				flp = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT, mGravity);
				flp.bottomMargin = mMargin.y;
				flp.leftMargin = mMargin.x;
				break;
			case 3:
				mGravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				flp = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT, mGravity);
				flp.bottomMargin = mMargin.y;
				flp.leftMargin = mMargin.x;
				break;

			case 4:
				mGravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
				flp = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT, mGravity);
				flp.bottomMargin = mMargin.y;
				flp.rightMargin = mMargin.x;
				break;

			default:
				break;
			}
			
			
			
			frameLayout.setLayoutParams(flp);

			if (dataTrackingListener != null) {
				dataTrackingListener
						.onLogEvent("CrossPromotion : InfoBadge shown");
			}
			
			
			// The animator is optional; without one the badge appears with no motion.
			if(mAnimator!=null)
			{
				mAnimator.startAnimationForSource(this, imgView, mMargin,
						mInfoBadgeImgWidth, mInfoBadgeImgHeight);
			}
						
			mPopUp = new PopupWindow(mCurrentActivity);

			mPopUp.setWidth(mInfoBadgeImgWidth);
			mPopUp.setHeight(mInfoBadgeImgHeight);

			mPopUp.setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT);
			mPopUp.setBackgroundDrawable(null);

			// The image is added first so it is child 0, which hideInfoBadge casts back to
			// ImageView; the buttons are added later, on top of it.
			frameLayout.addView(imgView, flp);

			mPopUp.setContentView(frameLayout);

			// mPosition must be set beforehand; its x and y are offsets applied relative to
			// mGravity.
			mPopUp.showAtLocation(frameLayout, mGravity, mPosition.x,
					mPosition.y);
			mIsInfoBadgeShown = true;

			mPopUp.update();
			
			// jsonObj still holds the item picked by the weighted loop, because that loop breaks
			// on the match.
			addButtonsOnFrameLayout(frameLayout, jsonObj);

		} catch (final JSONException e) {

			e.printStackTrace();
		}

	}

	/**
	 * Reads "buttons" as a count n and then, for i from 1 to n, the keys xi, yi, widthi and
	 * heighti plus an optional urli (x1, y1, width1, height1, url1 for the first). Each
	 * transparent button is placed by top-left pixel margins over the image. A missing key or bad
	 * value stops the loop, and the buttons already added stay.
	 */
	private void addButtonsOnFrameLayout(FrameLayout frameLayout, JSONObject jsonObj)
	{
		if(jsonObj==null)
		{
			return;
		}
		
		try {
			int numberOfButton = jsonObj.getInt("buttons");
			
			for (int i = 1; i <= numberOfButton; i++) {
				int btX = jsonObj.getInt("x" + i);
				int btY = jsonObj.getInt("y" + i);
				int btW = jsonObj.getInt("width" + i);
				int btH = jsonObj.getInt("height" + i);
				
				Button btn = new Button(context);
				
				btn.setBackgroundColor(Color.TRANSPARENT);
				
				if(jsonObj.has("url" + i))
				{
					// The URL is kept as the view tag for onClick; a button without one only logs
					// a close event.
					btn.setTag(jsonObj.getString("url" + i));
				}
				btn.setWidth(btW);
				btn.setHeight(btH);

				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				
				params.gravity = Gravity.TOP | Gravity.LEFT;
				params.leftMargin = btX;
				params.topMargin = btY;
								
				frameLayout.addView(btn, params);
				
				btn.setOnClickListener(this);
				
			}	
		} catch (Exception e) {
			System.out.println("Exception while adding InfoBadge Buttons: "+
					e.toString());
		}
	}

	/**
	 * A button without a URL tag logs the close event and returns without hiding the badge.
	 * Otherwise the URL is logged as an attribute and opened as an ACTION_VIEW intent.
	 */
	@Override
	public void onClick(View v) {
		
		Object tag = v.getTag();
		
		if(tag == null)
		{
			if (dataTrackingListener != null) {
				dataTrackingListener
						.onLogEvent("CrossPromotion : InfoBadge Closed");
			}
			return;
		}
		
		String strUrl = (String)tag;
		
		if (dataTrackingListener != null) {
			HashMap<String, String> attributes = new HashMap<String, String>();
			attributes.put("URL", strUrl);
			dataTrackingListener.onLogEvent(
					"CrossPromotion : InfoBadge continued to URL",
					attributes);
		}

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
		StartActivity.startActivity(context, intent);
	}

	/**
	 * Returns null when the file is missing, cannot be decoded or decoding throws; the caller
	 * treats null as nothing to show.
	 */
	private Bitmap LoadImage(String strFilePath) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(strFilePath);

		} catch (Exception e) {
		}
		return bitmap;
	}

	/**
	 * Needs showInfoBadge to have set mCurrentActivity. With an animator, the reverse animation
	 * plays and removal waits for the animator's duration; without one, removal is immediate.
	 * Nothing happens when no view has been added.
	 */
	public void hideInfoBadge() {

		mCurrentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if ((frameLayout != null) && (frameLayout.getChildCount() > 0)) {
					ImageView imgView = (ImageView)frameLayout.getChildAt(0);
										
					if(mAnimator!=null)
					{
						mAnimator.startReverseAnimationForSource(InfoBadge.this, imgView, mMargin,
								mInfoBadgeImgWidth, mInfoBadgeImgHeight);

						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								removeInfoBadge();
							}
						}, mAnimator.getDuration());
						
						return;
					}
					
					removeInfoBadge();
				}// if ends
			}

		});// Run on ui thread

	}

	/**
	 * Clears mIsInfoBadgeShown so that showInfoBadge can display a badge again.
	 */
	private void removeInfoBadge()
	{
		frameLayout.removeAllViewsInLayout();
		mPopUp.dismiss();
		mIsInfoBadgeShown = false;
	}

	/**
	 * Joins the ids with commas, so [12, 34] becomes "12,34" and an empty vector becomes "". It
	 * saves the result with the success flag for the next fetch to send.
	 */
	@Override
	void downloadingCompleted(boolean isSuccessful, Vector<Integer> vrAdsId) {

		int nCount = vrAdsId.size();

		String strAdsId = "";
		for (int i = 0; i < nCount; i++) {
			if (i != 0) {
				strAdsId += ",";
			}
			// 9848,678,5678
			Integer id = vrAdsId.elementAt(i);
			strAdsId += id.intValue();
		}

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PREFS_ID_IS_SUCCESS, isSuccessful);
		editor.putString(PREFS_ID_ADS_ID, strAdsId);
		editor.commit();
	}

	/**
	 * Read by the animator to choose the slide direction.
	 */
	@Override
	public int getAlignment() {
		return mAlignment;
	}

	/**
	 * Required by AnimationSource; does nothing here.
	 */
	@Override
	public void animationDidFinishReversed(boolean finished) {
		
	}

}
