/*
 * Wraps one serial read: the device path, a copy of only the bytes actually read, and a 12-hour
 * hh:mm:ss stamp of when it was built.
 */
package com.welraren.gps.serialgps.packet;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SerialPacket
{
	public String devicePath = "";
	public byte[] data = null;
	public String time = "";

	public SerialPacket(String devicePath, byte[] rawData, int realSize)
	{
		this.devicePath = devicePath;
		data = new byte[realSize];
		for (int i = 0; i < realSize; ++i)
		{
			data[i] = rawData[i];
		}

		SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss");
		time = sdf.format(new Date());
	}	
}
