// Stand-in for the Facebook SDK 3 Graph API request methods.
package com.facebook;

public enum HttpMethod {
	GET, POST, DELETE
}
