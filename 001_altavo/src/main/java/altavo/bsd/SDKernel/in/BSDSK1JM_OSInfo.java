package altavo.bsd.SDKernel.in;

/**
 * Detects the host OS once from the os.name property and keeps it in a single shared instance.
 */
public class BSDSK1JM_OSInfo {

	/**
	 * Indicates that the OS is Windows
	 */
	public static final int OS_WINDOWS = 0;

	/**
	 * Indicates that the OS is Linux
	 */
	public static final int OS_LINUX   = 1;

	public static final int OS_MAC 	  = 2;
	
	private static BSDSK1JM_OSInfo instance = null;

	private int osType;

	private BSDSK1JM_OSInfo() {
		this.osType = this.determineOS();
	}

	/**
	 * Singleton pattern, this method is the <b>only</b> way to obtain an instance of this class.
	 *
	 * @return  An instance of this class.
	 */
	public static BSDSK1JM_OSInfo getInstance()
	{
		// If the OS cannot be identified, the constructor throws, instance stays null and the next
		// call tries again.
		if (instance == null)
		{
			instance = new BSDSK1JM_OSInfo();
		}
		return instance;
	}

	/**
	 * Returns true when the OS is <b>NOT</b> Windows
	 *
	 * @return  True if and only if OS is Linux or Mac
	 */
	public boolean isLinuxOrMac() {
		// Mac also counts as true here.
		return (this.osType != OS_WINDOWS);
	}

	/*
	 * Determine the OS version
	 */
	private int determineOS() {

		String osName = System.getProperty("os.name").toLowerCase();

		// Checks run in this order and match substrings, so any name containing "linux" is Linux
		// and a name such as "Mac OS X" is Mac.
		if (osName.indexOf("linux") != -1) {
			return OS_LINUX;
		}

		if (osName.indexOf("windows") != -1) {
			return OS_WINDOWS;
		}

		if (osName.indexOf("mac") != -1) {
			return OS_MAC;
		}
		
		throw new IllegalArgumentException("Invalid Operating System: [" + osName + "]");
	}

	/**
	 * Returns the OS that this class has determined.
	 *
	 * @return	An integer value indicating the OS of this computer
	 */
	public int getOS() {
		return this.osType;
	}

}
