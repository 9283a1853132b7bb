package system.apps2data;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import system.apps2.LogzManager;

public class ServiceHelper 
{
	//URLs
	private static String serviceUrl_AccountInfo = "https://payments.example/Services/Http/Account.ashx";
	private static String serviceUrl_Orders = "https://payments.example/Services/Http/Orders.ashx";
	private static String serviceUrl_CardInfo = "https://cardservice.example/Services/SmartPos/mpos_cardinfo.ashx";
	
	/* GO2PAY SERVICE CALLS */
	
	//Get Account service
	public static String getGo2PayAccount(Account account) throws Exception
	{
		//prepare service parameterised request string
		String qryString = String.format("function=GET&format=JSON&account=%s&user=%s&password=%s&application=%s", 
				URLEncoder.encode(account.getAccountNumber(), "UTF-8"),
				URLEncoder.encode(account.getUsername(), "UTF-8"),
				URLEncoder.encode(account.getPassword(), "UTF-8"),
				URLEncoder.encode("CP-MOB", "UTF-8")); 
		
		//execute the service request
		return executePostRequest(serviceUrl_AccountInfo, qryString);
	}
	
	//Add Order service
	public static String createGo2PayOrder(Account account, int payableAmount, String orderRef, String emailAddr) throws Exception
	{
		//prepare service parameterised request string
		String qryString = String.format("function=%s&format=%s&account=%s&user=%s&password=%s&amount=%s&reference=%s&to=%s&email=%s",
				ConnectPayHelper.urlEncode("ADD"),
				ConnectPayHelper.urlEncode("JSON"),
				ConnectPayHelper.urlEncode(account.getAccountNumber()),
				ConnectPayHelper.urlEncode(account.getUsername()),
				ConnectPayHelper.urlEncode(account.getPassword()),
				ConnectPayHelper.urlEncode(String.valueOf(payableAmount)),
				ConnectPayHelper.urlEncode(orderRef),
				ConnectPayHelper.urlEncode("MOTO"),
				ConnectPayHelper.urlEncode(emailAddr));
		
		//execute the service request
		return executePostRequest(serviceUrl_Orders, qryString);
	}
	
	//Query Payment service
	public static String queryGo2PayPayment(Account account, int go2PayOrderID) throws Exception
	{
		//prepare service parameterised request string
		String qryString = String.format("function=%s&format=%s&account=%s&user=%s&password=%s&id=%s",
				ConnectPayHelper.urlEncode("QUERY"),
				ConnectPayHelper.urlEncode("JSON"),
				ConnectPayHelper.urlEncode(account.getAccountNumber()),
				ConnectPayHelper.urlEncode(account.getUsername()),
				ConnectPayHelper.urlEncode(account.getPassword()),
				ConnectPayHelper.urlEncode(Integer.toString(go2PayOrderID)));
		
		//execute the service request
		return executePostRequest(serviceUrl_Orders, qryString);
	}
	
	/* CONNECTPAY SERVICE CALLS */
	
	//Get Card Info service
	public static String getCardInfo(Account account, String cardNumber) throws Exception
	{
		//prepare service parameterised request string
		String qryString = String.format("uid=%s&pwd=%s&accountid=%s&card=%s", 
				URLEncoder.encode(account.getUsername(), "UTF-8"),
				URLEncoder.encode(account.getPassword(), "UTF-8"),
				URLEncoder.encode(account.getAccountNumber(), "UTF-8"),
				URLEncoder.encode(cardNumber, "UTF-8")); 
		
		//execute the service request
		return executePostRequest(serviceUrl_CardInfo, qryString);
	}
	
	//private methods
	private static String executePostRequest(String serviceUrl, String qryString) throws Exception
	{
		//HTTP request
		URL url = null;
		HttpsURLConnection conn = null;
		String retVal = "";
		
		//make the service call, with the parameters in the request body so that the
		//password and card number stay out of the URL
		url = new URL(serviceUrl);
		conn = (HttpsURLConnection) url.openConnection();
		conn.setConnectTimeout(20000);
		conn.setReadTimeout(20000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream outStream = conn.getOutputStream();
		outStream.write(qryString.getBytes("UTF-8"));
		outStream.close();
		retVal = convertStreamToString(new BufferedInputStream(conn.getInputStream()));
		
		//disconnect from server
		if(conn != null)
			conn.disconnect();
		
		//return response string
		return retVal;
	}
	
	private static String convertStreamToString(InputStream inStream) throws IOException
	{
		BufferedReader responseReader = new BufferedReader(new InputStreamReader(inStream));
		StringBuilder responseBuilder = new StringBuilder();
		String inputStr;
		try 
		{
			while ((inputStr = responseReader.readLine()) != null)
				responseBuilder.append(inputStr);
		} 
		catch (IOException ex) 
		{
			ex.printStackTrace();
			LogzManager.writeLog("Exception[Convert Stream to String]: " + ex.getMessage());
			//a partly read response is no reply: the caller gets the failure
			throw ex;
		} 
		finally 
		{
			try 
			{
				inStream.close();
			} 
			catch (IOException ex) 
			{
				ex.printStackTrace();
			}
		}
		return responseBuilder.toString();
	}
}
