// Stand-in for Google Cloud Messaging (GoogleCloudMessaging; not served by any registry): a plain
// stand-in. Registration hands back a newly generated id; the message type is read from the
// intent's "message_type" extra ("gcm" when absent). No network.
package com.google.android.gms.c;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public final class a {
	private static a instance;

	private a() {
	}

	/** The one instance for the app. */
	public static synchronized a a(Context context) {
		if (instance == null) {
			instance = new a();
		}
		return instance;
	}

	/** Type of a received message: "gcm", "send_error" or "deleted_messages". */
	public String a(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? "gcm" : type;
	}

	/** Registers for push messages from the senders and returns the registration id. */
	public String a(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("no sender id");
		}
		// Returns a random UUID without any server call, unlike GoogleCloudMessaging, which gets
		// the id from the GCM service.
		return UUID.randomUUID().toString();
	}
}
