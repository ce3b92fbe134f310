// Stand-in for the Facebook SDK 3 Graph API object: properties kept in a JSON object.
package com.facebook.model;

import org.json.JSONException;
import org.json.JSONObject;

public interface GraphObject {

	JSONObject getInnerJSONObject();

	void setProperty(String propertyName, Object propertyValue);

	final class Factory {

		public static <T extends GraphObject> T create(Class<T> graphObjectClass) {
			return graphObjectClass.cast(new Json(new JSONObject()));
		}

		public static GraphObject create(JSONObject json) {
			return new Json(json);
		}
	}

	/** Every kind of graph object of this stand-in. */
	class Json implements OpenGraphAction, OpenGraphObject {

		private final JSONObject json;

		Json(JSONObject json) {
			this.json = json;
		}

		public JSONObject getInnerJSONObject() {
			return json;
		}

		public void setProperty(String propertyName, Object propertyValue) {
			try {
				json.put(propertyName, propertyValue instanceof GraphObject ? ((GraphObject) propertyValue).getInnerJSONObject() : propertyValue);
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
		}

		public void setType(String type) {
			setProperty("type", type);
		}
	}
}
