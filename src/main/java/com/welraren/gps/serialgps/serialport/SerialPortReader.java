/*
 * Reads raw bytes from a serial device on a background thread and hands each non-empty read to the
 * subclass's onPacketReceived as a SerialPacket. open builds the port from the current path and
 * baud rate, then starts the thread. close asks the thread to stop and closes the port. Path and
 * baud rate can change only while the opened flag is false. Callbacks run on the read thread, not
 * on the caller's thread.
 */
package com.welraren.gps.serialgps.serialport;

import android_serialport_api.SerialPort;

import com.welraren.gps.serialgps.packet.SerialPacket;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public abstract class SerialPortReader
{
	private ReadThread readThread;
	private String devicePath = "/dev/ttymxc0";
	private int baudRate = 9600;
	private SerialPort port;
	private InputStream input;
	private boolean opened = false;
	
	public SerialPortReader()
	{
		this("/dev/ttymxc0", 9600);
	}
	
	public SerialPortReader(String devicePath, int baudRate)
	{
		this.devicePath = devicePath;
		this.baudRate = baudRate;
	}
	
	public void open() throws IOException
	{
		// If construction throws, no thread starts and opened stays false.
		port = new SerialPort(new File(devicePath), baudRate, 0);
		input = port.getInputStream();
		
		readThread = new ReadThread();
		readThread.start();
		
		opened = true;
	}
	
	public void close()
	{
		if(readThread != null)
		{
			// This only clears the flag, so the thread leaves its loop at the next check, after
			// its current read and sleep.
			readThread.stopReading();
			readThread = null;
		}

		if(port != null)
		{
			port.close();
			port = null;		
		}	
		
		opened = false;
	}
	
	public boolean setBaudRate(int newBaudRate)
	{
		if(opened)
			return false;
		
		baudRate = newBaudRate;
		return true;
	}	
	
	public boolean setBaudRate(String newBaudRate)
	{
		// Non-numeric text throws NumberFormatException before the open check runs.
		return setBaudRate(Integer.parseInt(newBaudRate));
	}
	
	public String getDevicePath()
	{
		return this.devicePath;
	}

	public boolean setDevicePath(String devicePath)
	{
		if(opened)
			return false;
		
		this.devicePath = devicePath;
		return true;
	}
	
	public boolean isOpen()
	{
		return opened;
	}
	
	protected abstract void onPacketReceived(SerialPacket packet);
	
	private class ReadThread extends Thread
	{
		public boolean running = true;
		
		@Override
		public void run()
		{
			super.run();
			// main loop
			while (!isInterrupted() && running && input != null)
			{
				// read data
				int size;
				try
				{
					byte[] buffer = new byte[1024];

					// A fresh buffer for each read lets the packet copy only the first size bytes.
					// A zero or negative size produces no packet.
					size = input.read(buffer);
					if (size > 0)
					{
						SerialPacket packet = new SerialPacket(devicePath, buffer, size);
						onPacketReceived(packet);
					}
					
					try
					{
						Thread.sleep(50);
					}
					catch(InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				catch (Throwable e)
				{
					// Any failure in a read or in the callback ends the thread for good, and
					// opened stays true until close is called.
					e.printStackTrace();
					return;
				}
			}			
		}
		
		public void stopReading()
		{
			this.running = false;
		}
	}	
}
