/*
 * Holds a parsed beacon's identifiers, Power and Rssi, and derives a dashed UUID, the hex key used
 * to match regions, and a rounded distance estimate.
 */
package com.obberel.libwindpix.beacon;

public class Beacon
{
	public String UUID;
	public int Major, Minor;
	public int Power;
	public int Rssi = 0;


	public static Beacon parseHEX(byte[] Data)
	{
		return IBeacon.parseAdvertisement(Data);
	}

	public String GetPrettyUUID()
	{
		return UUID.substring(0, 8) + "-" +
				UUID.substring(8, 12) + "-" +
				UUID.substring(12, 16) + "-" +
				UUID.substring(16, 20) + "-" +
				UUID.substring(20, 32);
	}

	public String GetEntireUUID()
	{
		return UUID + IntToHex(Major) +  IntToHex(Minor);
	}

	public float GetDistance()
	{
		double Result;
		if (Rssi == 0)
		{
			Result = -1.0f;
		}
		else
		{
			// Rssi -70 over Power -59 gives 1.186, so the second formula yields about 3.46.
			double ratio = Rssi * 1.0 / Power;
			if (ratio < 1.0)
				Result = Math.pow(ratio, 10.0);
			else
				Result = 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
		}
		Result = (Math.round(100.0 * Result)) / 100.0F;
		return (float) Result;
	}





	public static String byteArrayToHex(byte[] a) {
		StringBuilder sb = new StringBuilder(a.length * 2);
		for(byte b: a)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}






	public String IntToHex(int Value)
	{
		// OR with 0x10000 forces five hex digits for 0..65535, then the first is dropped, so 26
		// gives 1001a and then 001a.
		return Integer.toHexString(0x10000 | Value).substring(1);
	}

}
