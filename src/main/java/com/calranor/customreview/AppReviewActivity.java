package com.calranor.customreview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.buongiorno.wrapper.StartActivity;

public class AppReviewActivity {

	private static AppReviewActivity _instance = null;
	
	static Activity m_activityInstance;
	
	public static AppReviewActivity instance()
    {
        if (_instance == null)
        {
            _instance = new AppReviewActivity();
        }
        return _instance;
    }
	
	private AppReviewActivity()
	{
		
	}
	
	/**
	 * This must be called before either customAskForReview method, since both use
	 * m_activityInstance directly.
	 */
	public void setActivity(Activity activityInstance)
	{
		m_activityInstance = activityInstance;
	}
	
	/**
	 * Call this method upon app startup for the App Review system to do its thing
	 * @param isAmazonStore set to TRUE if you're using the Amazon App Market
	 * @param minLaunches minimum amount of app launches before the prompt may show
	 * @param daysBeforeFirstPrompt minimum amount of days to elapse before the prompt may first show
	 * @param daysBetweenPrompts the amount of days to wait between prompts
	 * @param title - title of the dialog
	 * @param msg - message shown in the dialog
	 * @param yesButtonText - text for the yes button.  set to an empty string to use the default "Yes, rate it!"
	 * @param neutralButtonText - text for the neutral button.  set to an empty string to use the default "Remind me later"
	 * @param noButtonText - text for the no button.  set to an empty string to use the default "Don't ask again"
	 * @param appPackageName - package name of the app to open in the store
	 */
	public void customAskForReview(final boolean isAmazonStore, int minLaunches, int daysBeforeFirstPrompt, int daysBetweenPrompts, 
							 final String title, final String msg, final String yesButtonText, 
							 final String neutralButtonText, final String noButtonText, final String appPackageName)
	{
		// i. get the SharedPreferences //
		final SharedPreferences prefs = m_activityInstance.getSharedPreferences("RateTheApplication", Context.MODE_PRIVATE);
		if (prefs.getBoolean("RateTheApplicationDontShowAgain", false))
		{
			// 'Don't show again' has been checked at some point
			return;
		}
		
		SharedPreferences.Editor editor = prefs.edit();
		
		
		Long launch_count = (prefs.getLong("RateTheApplicationLaunchCount", 0) + 1);
		editor.putLong("RateTheApplicationLaunchCount", launch_count);
		
		// ii. make sure date has been set //
		Long first_launch_date = prefs.getLong("RateTheApplicationFirstLaunchDate", 0);
		// A stored 0 means the first launch date is unset, so the current time becomes the first
		// launch.
		if (first_launch_date == 0)
		{
			Log.i("AppReviewActivity", "first launch date not set in prefs. setting it now");
			first_launch_date = System.currentTimeMillis();
			editor.putLong("RateTheApplicationFirstLaunchDate", first_launch_date);
		}
		
		if (launch_count >= minLaunches)
		{
			// ii. verify that minimum time has elapsed since launch //
			Long dateTime = System.currentTimeMillis();
			// The int product daysBeforeFirstPrompt*86400 is formed before the 1000L widens it to
			// long. For example, 3 days gives 259,200 seconds, which becomes 259,200,000 ms.
			if (dateTime >= (first_launch_date + (daysBeforeFirstPrompt*86400*1000L)))
			{
				// iii. verify time has elapsed since the last prompt //
				Long last_prompt_date = prefs.getLong("RateTheApplicationLastTimeAsked", 0);
				// A last-asked value of 0 means the dialog has never been shown. In that case the
				// prompt goes ahead however many days between prompts are set.
				Long next_prompt_date = last_prompt_date + (86400*daysBetweenPrompts*1000L);
				if (dateTime >= next_prompt_date || last_prompt_date == 0)
				{
					Log.i("AppReviewActivity", "lastPromptDate is either 0 or enough time has elapsed to prompt again");
					// The ask time is stored before the user answers, so "Remind me later" needs
					// no write of its own. Any answer waits at least daysBetweenPrompts before the
					// next prompt.
					editor.putLong("RateTheApplicationLastTimeAsked", System.currentTimeMillis());
					// This overload takes appPackageName before the three button texts, which is a
					// different order from the public method.
					customAskForReview(isAmazonStore, title, msg, appPackageName, yesButtonText, neutralButtonText, noButtonText);
				}
				else
				{
					Log.i("AppReviewActivity", "--------Not Enough Time Passed?");
				}
			}
			else
			{
				Log.i("AppReviewActivity", "--------Not Enough Time");
			}
		}
		else
		{
			Log.i("AppReviewActivity", "--------Not Enough Count");
		}

		// The launch count, first launch date and last-asked time are all written only here, so
		// none of them is saved if anything above throws. An early return for "don't show again"
		// skips the count entirely.
		editor.commit();
	}
	
	/**
	 * This method shows the dialog.  Use customAskForReview to have all this logic done for you.
	 * @param isAmazonStore set to TRUE if you're using the Amazon App Market
	 * @param title - title of the dialog
	 * @param msg - message shown in the dialog
	 * @param appPackageName - package name of the app to open in the store
	 * @param yesButtonText - text for the yes button.  set to an empty string to use the default "Yes, rate it!"
	 * @param neutralButtonText - text for the neutral button.  set to an empty string to use the default "Remind me later"
	 * @param noButtonText - text for the no button.  set to an empty string to use the default "Don't ask again"
	 */
	private void customAskForReview(final boolean isAmazonStore, final String title, final String msg, final String appPackageName, final String yesButtonText, final String neutralButtonText, final String noButtonText)
	{
		// v. before we show the user a dialog, make sure they haven't already said 'don't show again' //
		final SharedPreferences prefs = m_activityInstance.getSharedPreferences("RateTheApplication", Context.MODE_PRIVATE);
		if (prefs.getBoolean("RateTheApplicationDontShowAgain", false))
		{
			// 'Don't show again' has been checked at some point
			return;
		}
		
		// The Dialog and its views are built on the activity's UI thread, because the caller may
		// be on another thread. This Runnable runs later, after the prefs commit below.
		m_activityInstance.runOnUiThread(new Runnable() { 
			@Override
			public void run() {
		        final Dialog dialog = new Dialog(m_activityInstance);
		        dialog.setTitle(title);
		        
		        LinearLayout ll = new LinearLayout(m_activityInstance);
		        ll.setPadding(5, 0, 5, 0);
		        ll.setOrientation(LinearLayout.VERTICAL);
		        
		        //  Text Description
		        TextView textView = new TextView(m_activityInstance);
		        textView.setIncludeFontPadding(true);
		        textView.setText(msg);
		        textView.setWidth(500);
		        ll.addView(textView);
		        
		        //  Separator
		        View v_horizontalSeparator = new View(m_activityInstance);
		        
		        ViewGroup.LayoutParams lp_Separator = new ViewGroup.LayoutParams(10, 10);
		        v_horizontalSeparator.setLayoutParams(lp_Separator);
		        ll.addView(v_horizontalSeparator);
		        
		        //  Yes, rate
		        Button yesButton = new Button(m_activityInstance);
		        // Only an exact empty string selects the default label. A null is passed straight
		        // to setText.
		        yesButton.setText("".equals(yesButtonText) ? "Yes, rate it!" : yesButtonText);
		        yesButton.setOnClickListener(new View.OnClickListener() {
		        	@Override
		        	public void onClick(View v) {
		        		
		        		// i. Open app in market //
		        		SharedPreferences.Editor editor = prefs.edit();
		        		// "Don't show again" is committed before the store is opened. Pressing yes
		        		// therefore ends all future prompts even if no store app handles the
		        		// intent.
		        		editor.putBoolean("RateTheApplicationDontShowAgain", true);
		        		editor.commit();

		        		String marketPrefix = "market://";
		        		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		        		{
		        			// on HONEYCOMB or greater, redirect to the webpage for the app, not the market
		        			Log.i("AppReviewActivity", "we have Honeycomb so redirect to the webpage instead of the Market");
		        			marketPrefix = "https://market.android.com/";
		        		}
		        		
		        		if (isAmazonStore)
		        		{
		        			StartActivity.startActivity(m_activityInstance, new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + appPackageName)));
		        		}
		        		else
		        		{
			        		StartActivity.startActivity(m_activityInstance, new Intent(Intent.ACTION_VIEW, Uri.parse(marketPrefix + "details?id="
			        						+ appPackageName)));
		        		}
		        		
	                	ll.removeAllViewsInLayout();
	                    dialog.dismiss();
		        	}
		        });
		        ll.addView(yesButton);
		        
		        //   Remind me later (neutral)
		        Button neutralButton = new Button(m_activityInstance);
		        neutralButton.setText("".equals(neutralButtonText) ? "Remind me later" : neutralButtonText);
		        neutralButton.setOnClickListener(new View.OnClickListener() {
		        	@Override
		        	public void onClick(View v) {
	                	// This only closes the dialog. The next prompt is governed by the ask time
	                	// already stored.
	                	ll.removeAllViewsInLayout();
	                    dialog.dismiss();
		        	}
		        });
		        ll.addView(neutralButton);
		        
		        //   No thanks (never ask again)
		        Button noButton = new Button(m_activityInstance);
		        noButton.setText("".equals(noButtonText) ? "Don't ask again" : noButtonText);
		        noButton.setOnClickListener(new View.OnClickListener() {
		        	@Override
		        	public void onClick(View v) {
		        		SharedPreferences.Editor editor = prefs.edit();
		        		editor.putBoolean("RateTheApplicationDontShowAgain", true);
		        		editor.commit();
	                	ll.removeAllViewsInLayout();
		                dialog.dismiss();
		        	}
		        });
		        ll.addView(noButton);
		        
		        dialog.setContentView(ll);
		        dialog.show();
		        
		        // Set the width of the window
		        
		        DisplayMetrics displaymetrics = new DisplayMetrics();
		        m_activityInstance.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		        // The window takes 80% of the screen width, so 1080 px gives 864 px.
		        final float factor = displaymetrics.widthPixels * 0.80f;		
		        		        
		        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		        // Copying the current attributes first means only the width changes. The width is
		        // applied after show().
		        lp.copyFrom(dialog.getWindow().getAttributes());
		      
		        lp.width = (int) factor;
		        
		        dialog.getWindow().setAttributes(lp);
			}
		});
	}
}
