/*
 * Runs an AgentServer with console output sent to the Windows event log, and stops it on request.
 * main redirects stdout and stderr, then builds the one SMagent kept in m_Agent. The constructor
 * gives AgentServer a WindowsEventLogger and starts the server on its own thread only when
 * AgentServer.m_Controllers is true. The static shutdown forwards to shutdownAgent, which sets
 * AgentServer.m_STOP, opens a local socket, waits, then clears the references.
 */
package zaltevo.launcher.windows;

import zaltevo.logger.windows.EventLogOutputStream;
import zaltevo.logger.windows.WindowsEventLogger;
import zaltevo.versioned.agent.AgentServer;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;

public class SMagent
{
	private static final int	NO_CONTROLLERS		= 100;

	private AgentServer m_AgentServer = null;
	private Thread m_AgentServerThread = null;
	private static WindowsEventLogger	m_NTServiceLogger;
	private static SMagent m_Agent;

	public SMagent(String[] args)
	{
		m_NTServiceLogger = new WindowsEventLogger();
		AgentServer.setLogger(m_NTServiceLogger);

		m_AgentServer = new AgentServer(args);

		// When m_Controllers is false no thread is created, so shutdownAgent later finds
		// m_AgentServerThread null and skips the whole stop sequence.
		if (AgentServer.m_Controllers)
		{
			m_AgentServerThread = new Thread(m_AgentServer);
			m_AgentServerThread.start();

		}
	}

	public static void main(String args[])
	{
		// Redirect stdout and stderr to the Windows NT event viewer.
		System.setOut(new PrintStream(new EventLogOutputStream(WindowsEventLogger.LOG_INFO), true));
		System.setErr(new PrintStream(new EventLogOutputStream(WindowsEventLogger.LOG_ERR), true));

		try
		{
			// If the constructor throws, m_Agent stays null, so a later shutdown call does
			// nothing.
			m_Agent = new SMagent(args);
		}
		catch (Exception e)
		{
			e.printStackTrace(System.out);
			System.out.flush();
		}
	}

	public static void shutdown()
	{
		if (m_Agent != null)
		{
			m_Agent.shutdownAgent();
		}
	}

	private void shutdownAgent()
	{
		Socket socket = null;

		try
		{
			if (m_AgentServerThread != null)
			{
				if (m_AgentServerThread.isAlive())
				{
					try
					{
						AgentServer.m_STOP = true;

						// Connect locally to wake the server so it notices the stop flag.
						InetAddress addr = InetAddress.getByName("127.0.0.1");
						socket = new Socket(addr, 2463);
					}
					catch (IOException ex)
					{
						m_NTServiceLogger.log(ex.toString(), WindowsEventLogger.LOG_ERR);
					}

					// Waits a fixed two seconds for the server thread to act on the stop flag
					// before the references below are cleared.
					Thread.sleep(2000);
				}
			}
		}
		catch (Exception e)
		{
			m_NTServiceLogger.log(e.toString(), WindowsEventLogger.LOG_ERR);
		}

		m_AgentServerThread = null;
		m_AgentServer = null;

		try
		{
			if (socket != null)
				socket.close();
		}
		catch (IOException ioe)
		{
			m_NTServiceLogger.log(ioe.toString(), WindowsEventLogger.LOG_ERR);
		}

		return;
	}
}
