// Stand-in for the Facebook SDK 3 Open Graph object.
package com.facebook.model;

import org.json.JSONObject;

public interface OpenGraphObject extends GraphObject {

	final class Factory {

		/** An object of the given type, created along with the action that posts it. */
		public static OpenGraphObject createForPost(String type) {
			GraphObject.Json object = new GraphObject.Json(new JSONObject());
			object.setType(type);
			object.setProperty("fbsdk:create_object", true);
			return object;
		}
	}
}
