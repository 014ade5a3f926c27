package zaltevo.logger.windows;

import java.io.IOException;
import java.io.OutputStream;

/**
*	An EventLogOutputStream is an object that sends all output that is directed to it to the windows
*	system event viewer.
*/
public class EventLogOutputStream extends OutputStream
{
	private static final int	WRITE_BUFFER_SIZE_INCREMENT		= 1024;

	byte	m_WriteBuffer[] = new byte[WRITE_BUFFER_SIZE_INCREMENT];
	int	m_BufferPosition = 0;
	
	WindowsEventLogger m_EventLogger;
	int	m_LogDestination;
	
	public EventLogOutputStream(int logDestination)
	{
		m_LogDestination = logDestination;
		m_EventLogger = new WindowsEventLogger();		
	}
	
	/**
	 * Each flush sends the buffered bytes as one event log entry, decoded with the platform
	 * charset; an empty buffer logs nothing.
	 */
	public void flush() throws IOException
	{
		String	messageText;
		if (m_BufferPosition == 0)
			return;
		messageText = new String(m_WriteBuffer, 0, m_BufferPosition);
		m_EventLogger.log(messageText, m_LogDestination);
		m_BufferPosition = 0;
		m_WriteBuffer = new byte[WRITE_BUFFER_SIZE_INCREMENT];
	}

	public void write(int b) throws IOException
	{
		byte newBuffer[] = null;
		int	bufferSize = m_WriteBuffer.length;
		// Grows by 1024 bytes when full, e.g. the 1025th byte makes it 2048; flush shrinks it back
		// to 1024.
		if (m_BufferPosition >= bufferSize)
		{
			// We need to increase the buffer size
			newBuffer = new byte[bufferSize + WRITE_BUFFER_SIZE_INCREMENT];
			System.arraycopy(m_WriteBuffer, 0, newBuffer, 0, bufferSize);
			m_WriteBuffer = newBuffer;
		}
		
		m_WriteBuffer[m_BufferPosition] = (byte)b;
		m_BufferPosition++;
	}	
}
