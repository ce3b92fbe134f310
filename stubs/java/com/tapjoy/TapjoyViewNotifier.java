// Stand-in for the Tapjoy SDK's view notifier interface (view type 0 offer wall, 1 full screen ad).
package com.tapjoy;

public interface TapjoyViewNotifier {
	void viewDidClose(int viewType);
	void viewDidOpen(int viewType);
	void viewWillClose(int viewType);
	void viewWillOpen(int viewType);
}
