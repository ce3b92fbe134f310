// Stand-in for the Facebook SDK 3 Open Graph action.
package com.facebook.model;

public interface OpenGraphAction extends GraphObject {

	void setType(String type);
}
