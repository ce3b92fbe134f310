/*
 * Parses store price strings into a numeric amount and a currency text: findPrice normalises
 * separators to one decimal dot before extracting the number, and findCurrency keeps everything
 * that is not a digit, separator or space.
 */
package ubisoft.mobile.mobileSDK.Iab;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IabUtils {
	/**
	 * Matches optional leading digits, at most one separator, then at least one digit.
	 */
	static final Pattern pricePattern = Pattern.compile("([0-9]*[\\.,]?[0-9]+)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE) ;
	/*only one dot in the amount*/
	public static double    findPrice(String priceString) {
		priceString = priceString.replaceAll("\\s","");
		// Removes a non-digit run ending in a dot, so "Rs.12" becomes "12".
		priceString = priceString.replaceAll("[^0-9]+\\.", "") ;
		// a separator followed by a group of three digits separates thousands
		priceString = priceString.replaceAll("(?<=[1-9]|\\d\\d)[.,](?=\\d{3}(\\D|$))", "") ;
		priceString = priceString.replaceAll(",", ".") ;
		// Keeps only the last dot, so "1.2.3" becomes "12.3".
		while (priceString.indexOf(".") != priceString.lastIndexOf(".")) {
			priceString = priceString.substring(0, priceString.indexOf(".")) + 
					priceString.substring(priceString.indexOf(".") + 1) ;
		}
		Matcher m = IabUtils.pricePattern.matcher(priceString);
		if (m.find()) {
		   return Double.parseDouble(m.group().replaceAll(",", ".")) ;
		}
		// No digits at all, as in "Free", gives NaN.
		return Double.NaN ;
	}
	public static String findCurrency(String priceString) {
		return(priceString.replaceAll("[0-9,. ]", "").trim()) ;
	}
}
