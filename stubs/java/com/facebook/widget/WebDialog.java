// Stand-in for the Facebook SDK 3 web dialogs (feed, app requests): the page's Send and Cancel buttons give the user's answer.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookServiceException;
import com.facebook.Request;
import com.facebook.Session;

public class WebDialog extends Dialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class BuilderBase<T extends BuilderBase<?>> {
		private final Context context;
		private final String action;
		private final Bundle params;
		private OnCompleteListener listener;

		BuilderBase(Context context, String action, Bundle params) {
			this.context = context;
			this.action = action;
			this.params = params;
		}

		@SuppressWarnings("unchecked")
		public T setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return (T) this;
		}

		public WebDialog build() {
			return new WebDialog(context, action, params, listener);
		}
	}

	public static class FeedDialogBuilder extends BuilderBase<FeedDialogBuilder> {
		/**
		 * The session is neither checked nor used; the SDK's builder throws for a session that is
		 * not open and takes the access token from it.
		 */
		public FeedDialogBuilder(Context context, Session session, Bundle params) {
			super(context, "feed", params);
		}
	}

	public static class RequestsDialogBuilder extends BuilderBase<RequestsDialogBuilder> {
		/**
		 * The session is ignored here too.
		 */
		public RequestsDialogBuilder(Context context, Session session, Bundle params) {
			super(context, "apprequests", params);
		}
	}

	private final String action;
	private final Bundle params;
	private OnCompleteListener listener;

	private WebDialog(Context context, String action, Bundle params, OnCompleteListener listener) {
		super(context);
		this.action = action;
		this.params = params;
		this.listener = listener;
		setTitle(params.getString("title", action));
		LinearLayout page = new LinearLayout(context);
		page.setOrientation(LinearLayout.VERTICAL);
		TextView message = new TextView(context);
		message.setText(params.getString("message", params.getString("name", "")));
		page.addView(message);
		page.addView(button(context, android.R.id.button1, "Send"));
		page.addView(button(context, android.R.id.button2, "Cancel"));
		setContentView(page);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				complete(null, new FacebookOperationCanceledException("User canceled the dialog."));
			}
		});
	}

	private Button button(Context context, final int id, String text) {
		Button button = new Button(context);
		button.setId(id);
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (id == android.R.id.button1)
					send();
				else if (action.equals("feed"))
					complete(new Bundle(), null);
				else
					complete(null, new FacebookServiceException(new FacebookRequestError(4201, "User canceled the Dialog flow"), "User canceled the Dialog flow"));
			}
		});
		return button;
	}

	/** The parameters the dialog was built with (host/test side). */
	public Bundle getParams() {
		return params;
	}

	/** The page cannot load without a network: the listener gets the error. */
	@Override
	public void show() {
		super.show();
		NetworkInfo network = ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (network == null || !network.isConnected())
			complete(null, new FacebookException("net::ERR_INTERNET_DISCONNECTED"));
	}

	/** The post or request is stored in the graph; its id comes back as "post_id" or "request". */
	private void send() {
		Bundle values = new Bundle();
		String id = Request.post(params);
		values.putString(action.equals("feed") ? "post_id" : "request", id);
		complete(values, null);
	}

	private void complete(Bundle values, FacebookException error) {
		OnCompleteListener answer = listener;
		listener = null;
		dismiss();
		if (answer != null)
			answer.onComplete(values, error);
	}
}
