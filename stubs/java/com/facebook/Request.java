// Stand-in for the Facebook SDK 3 Graph API request: answered from an in-memory graph that the host seeds.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Request {

	private static final Map<String, JSONObject> graph = new ConcurrentHashMap<String, JSONObject>();
	private static final AtomicLong lastId = new AtomicLong();

	/** Stores an object of the graph under its path (host/test side). */
	public static void putObject(String path, JSONObject object) {
		graph.put(path, object);
	}

	/** The object stored under a path or id, or null. */
	public static JSONObject getObject(String path) {
		return graph.get(path);
	}

	/** Stores a new object made of the parameters under a new id, as a POST does, and returns the id. */
	public static String post(Bundle parameters) {
		GraphObject object = GraphObject.Factory.create(new JSONObject());
		for (String key : parameters.keySet())
			object.setProperty(key, JSONObject.wrap(parameters.get(key)));
		String id = String.valueOf(lastId.incrementAndGet());
		object.setProperty("id", id);
		graph.put(id, object.getInnerJSONObject());
		return id;
	}

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters == null ? new Bundle() : parameters;
		this.httpMethod = httpMethod;
	}

	public Response executeAndWait() {
		if (session == null || !session.getState().isOpened())
			return error(104, "An access token is required to request this resource.");
		if (httpMethod != HttpMethod.GET && !session.getPermissions().contains("publish_actions"))
			return error(200, "(#200) Requires extended permission: publish_actions");
		if (httpMethod == HttpMethod.POST)
			return answer("id", post(parameters));
		JSONObject object = httpMethod == HttpMethod.GET ? graph.get(graphPath) : graph.remove(graphPath);
		if (object == null)
			return error(803, "(#803) Some of the aliases you requested do not exist: " + graphPath);
		return httpMethod == HttpMethod.GET ? new Response(GraphObject.Factory.create(object), null) : answer("success", true);
	}

	private static Response answer(String name, Object value) {
		GraphObject object = GraphObject.Factory.create(new JSONObject());
		object.setProperty(name, value);
		return new Response(object, null);
	}

	private static Response error(int code, String message) {
		return new Response(null, new FacebookRequestError(code, message));
	}
}
