/*
 * Writes messages to the Windows event log through a native method from the SMEventLog library;
 * calls from every instance serialize on the class lock.
 */
package zaltevo.logger.windows;

import zaltevo.shared.SystemLogger;

public class WindowsEventLogger implements SystemLogger
{
	
	public static final int LOG_INFO = 6;
	
	public static final int LOG_ERR = 3;
	
	static
	{
		System.loadLibrary("SMEventLog");
	}
	
	public WindowsEventLogger()
	{
	}
	
	public void log(String messageText, int logLevel)
	{
		writeEvent(messageText, logLevel);
	}

	private static synchronized native void writeEvent(String messageText, int logDestination);
		
	

}
