// Stand-in for Google Cloud Messaging (push service): hands out registration ids and tells the type of a received message.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/** A new registration id for this app and sender; an empty sender is refused. */
	public String register(String senderId) throws IOException {
		if (senderId == null || senderId.isEmpty())
			throw new IOException("INVALID_SENDER");
		return senderId + ":" + context.getPackageName() + ":" + UUID.randomUUID();
	}

	/** The message_type extra of a received message, "gcm" for a plain message. */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
