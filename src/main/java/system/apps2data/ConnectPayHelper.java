/*
 * Static helpers for surcharge amounts, email checks, and URL encoding and decoding of query
 * strings.
 */
package system.apps2data;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

public class ConnectPayHelper 
{
	public static int getSurchargeAmount(int payableAmount, double surchargePercent)
	{
		//local variables
		Double dPayable = (double)payableAmount;
		// The percent is divided by 100 and the product rounded to the nearest unit, e.g. 1999 at
		// 2.5 gives 49.975 and so 50.
		Double dSurchargeAmount = dPayable * (surchargePercent / 100);
		return (int)Math.round(dSurchargeAmount);
	}
	
	public static boolean isValidEmailAddress(String email) 
	{
		// Null or blank input is rejected before the pattern runs.
		if(email != null && email.trim().length() > 0)
			return Pattern.compile("^[a-zA-Z0-9.!#$%&'*+\\/=?^_`{|}~-]+@[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?(?:\\.[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*$").matcher(email).matches();
		else
			return false;
	}
	
	public static String urlEncode(String textValue) throws UnsupportedEncodingException
	{
		// Null becomes an empty string instead of throwing.
		return (textValue != null ? URLEncoder.encode(textValue, "UTF-8") : "");
	}
	
	public static HashMap<String, String> parseEncodedQueryString(String query, boolean isFirstKeyLowerCase) throws UnsupportedEncodingException
	{
		//local variables
	    HashMap<String, String> retMap = new HashMap<String, String>();
		
		//parse the query string values
		for (String param : query.split("&"))
		{
			//split into key & value
		    String pair[] = param.split("=");
		    
		    //get the decoded key
		    String key = URLDecoder.decode(pair[0], "UTF-8");
			if(isFirstKeyLowerCase)
				key = key.toLowerCase(Locale.UK);
		    
			//get the decoded value
			String value = "";
		    // A parameter with no "=" or with more than one gets an empty value; a repeated key
		    // keeps its last value.
		    if (pair.length == 2)
		    	value = URLDecoder.decode(pair[1], "UTF-8");
		    
		    //insert the record into the dictionary
	        retMap.put(key, value);
		}
	    
	    //return parsed dictionary values
	    return retMap;
	}
}
