package system.apps2data;

public class AppConfig 
{
	//Return URL - loaded when payment is complete, appended to the Go2Pay payment link
	public static final String GO2PAY_RETURN_URL = "http://exit.to.app/";
}
