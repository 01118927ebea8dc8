/**
 * Device and activation settings. sendActivation() is the stand-in for the SMS purchase gateway
 * (a billing service): there is no gateway here, so it sends nothing and always answers false,
 * and the paid content stays locked.
 */
public final class AppConfig
{
	/** The device name looked up in /data/device.dat. */
	static String deviceName = "";

	/** The text of the activation page. */
	static String appTag = "";

	public static void loadConfig()
	{
		String platform = System.getProperty( "microedition.platform" );
		deviceName = platform != null ? platform : "";
		appTag = "正版激活|发送短信激活完整版。";
	}

	public static boolean isDevice( String name )
	{
		return name.equals( deviceName );
	}

	/** The billing stand-in: nothing is sent and the activation never succeeds. */
	public static boolean sendActivation()
	{
		return false;
	}
}
