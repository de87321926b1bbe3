/*
 * Parses a raw advertisement record into an IBeacon, returning null when the record is too short
 * or its fixed header bytes differ.
 */
package com.obberel.libwindpix.beacon;

import java.util.Arrays;

public class IBeacon extends Beacon
{
	public static final int ADV_UUID_LENGTH = 16;
	public static final int ADV_PREFIX_LENGTH = 9;

	public static Beacon parseHEX(byte[] Data)
	{
		return IBeacon.parseAdvertisement(Data);
	}

	// Advertisement layout: 9 byte prefix, 16 byte UUID, 2 byte major, 2 byte minor, 1 byte power
	public static IBeacon parseAdvertisement(byte[] data)
	{
		// 9 + 16 + 5 = 30 bytes are needed.
		if (data == null || data.length < ADV_PREFIX_LENGTH + ADV_UUID_LENGTH + 5)
			return null;
		// The bytes at offsets 0, 1, 4 and 7 must hold exactly these values.
		if (data[0] != 0x02 || data[1] != 0x01 || data[4] != (byte) 0xff || data[7] != 0x02)
			return null;

		IBeacon Res = new IBeacon();
		Res.UUID = byteArrayToHex(Arrays.copyOfRange(data, ADV_PREFIX_LENGTH, ADV_PREFIX_LENGTH+ADV_UUID_LENGTH));
		// Bytes 0x01 and 0x02 give 258; the masks stop sign extension.
		Res.Major = (data[ADV_PREFIX_LENGTH+ADV_UUID_LENGTH] << 8) & 0xff00 | (data[ADV_PREFIX_LENGTH+ADV_UUID_LENGTH + 1]) & 0xff;
		Res.Minor = (data[ADV_PREFIX_LENGTH+ADV_UUID_LENGTH + 2] << 8) & 0xff00 | (data[ADV_PREFIX_LENGTH+ADV_UUID_LENGTH + 3]) & 0xff;
		// Power stays signed, so byte 0xC5 reads as -59.
		Res.Power = data[ADV_PREFIX_LENGTH+ADV_UUID_LENGTH + 4];
		return Res;
	}
}
