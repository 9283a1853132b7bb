/*
 * Converts between integer minor units and decimal strings using the device's default locale.
 */
package system.apps2data;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

public class Extensions 
{
	public static String toMoney(int amount)
	{
		// For example 1250 gives "12.50", or "12,50" where the locale uses a decimal comma.
		return String.format(Locale.getDefault(), "%.2f", ((double)amount / 100));
	}
	
	public static int toMoneyInt(String amount)
	{
		try
		{
			// Any failure, including null input, returns 0.
			return toMoneyInt(parseDoubleWithCurrentLocale(amount));
		}
		catch(Exception ex)
		{
			return 0;
		}
	}
	
	private static int toMoneyInt(double amount)
	{
		BigDecimal bigDecAmount = BigDecimal.valueOf(amount);
		bigDecAmount = bigDecAmount.multiply(new BigDecimal("100"));
		// intValue drops any fraction, so 12.345 gives 1234.
		return bigDecAmount.intValue();
	}
	
	public static double parseDoubleWithCurrentLocale(String number)
	{
		number = number.trim();
		try 
		{
			ParsePosition position = new ParsePosition(0);
			NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
			Number result = format.parse(number, position);
			
			// Rejects partial parses, e.g. "12.5abc" returns 0.0 because parsing stops before the
			// end of the string.
			if(result == null || position.getIndex() != number.length() )
				throw new Exception();
			
			return result.doubleValue();
		}
		catch(Exception e)
		{
			return 0.0D;
		}
	}
}
