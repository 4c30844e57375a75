/*
 * Builds a device ID from the MAC address of the interface that holds the local host address. The
 * address is written as '-'-separated hex, hashed with SHA-256 and hex-encoded, then prefixed with
 * the version identifier "01". If there is no such interface, or it has no hardware address, the
 * method throws instead.
 */
package altavo.bje.RmaClient.in;

import altavo.bje.RmaClient.utils.BJES02JM_Utils;

import java.net.InetAddress;
import java.net.NetworkInterface;

public class BJES02JM_IDCalculatorV1 
	implements BJES02JM_IDCalculator {

	@Override
	public String getID() throws Exception{
		InetAddress address = InetAddress.getLocalHost();
		NetworkInterface networkInt = NetworkInterface.getByInetAddress(address);
		if (networkInt != null){
			byte[] mac = networkInt.getHardwareAddress();
			if (mac != null){
				String macAddress = BJES02JM_Utils.convertBytesToStringHexa(mac, Character.valueOf('-'));
				byte[] sha256 = BJES02JM_CryptoHelper.getInstance().calcSHA256(macAddress.getBytes());
				String sha256AsString = BJES02JM_Utils.convertBytesToStringHexa(sha256, null);
				return getVersionIdentifier() + sha256AsString;
			}
		}
		throw new Exception("MAC address null!");
	}

	@Override
	public String getVersionIdentifier() {
		return "01";
	}

}
