// Stand-in for the Tapjoy SDK's earned points notifier interface.
package com.tapjoy;

public interface TapjoyEarnedPointsNotifier {
	void earnedTapPoints(int amount);
}
