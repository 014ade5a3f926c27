package zaltevo.trace;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

/**
*	Trace prints the trace lines of the components that are turned on to standard output.  When
*	class names are given, only the calls made from those classes are traced.
*/
public class Trace implements TraceConstants
{
	private static Trace		m_Trace = new Trace();

	/**
	 * Indexed by component number; a number outside TRACE_COMPONENTS throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static boolean		m_Enabled[] = new boolean[TRACE_COMPONENTS.length];
	private static Vector		m_ClassNames = new Vector();

	// Held from startGroup to endGroup, so that the lines of a group stay together.
	private static ReentrantLock	m_GroupLock = new ReentrantLock();

	private static final int	BYTES_PER_LINE = 16;

	private Trace()
	{
	}

	public static Trace getTrace()
	{
		return m_Trace;
	}

	/**
	 *	Turns tracing on for the components; classNames, comma separated, when not empty limits
	 *	trace to the calls made from those classes.
	 */
	public void enableComponents(int[] components, String classNames) throws IOException
	{
		// This only turns components on, and class names add to those given before.
		for (int i = 0; i < components.length; i++)
			m_Enabled[components[i]] = true;

		// An empty classNames adds no names, so if none were given before, all classes are traced.
		StringTokenizer tokens = new StringTokenizer(classNames, ",");
		while (tokens.hasMoreTokens())
			m_ClassNames.addElement(tokens.nextToken().trim());
	}

	public static boolean isTracing(int component)
	{
		return m_Enabled[component];
	}

	/**
	 *	True when the component is on and the caller is one of the traced classes.
	 */
	private static boolean isPrinting(int component)
	{
		if (!m_Enabled[component])
			return false;
		if (m_ClassNames.isEmpty())
			return true;

		// The stack is walked only when class names limit trace.
		StackTraceElement	stack[] = new Throwable().getStackTrace();
		int			i = 0;

		// Skips the frames of Trace itself to reach the caller.
		while (stack[i].getClassName().equals(Trace.class.getName()))
			i++;

		// an inner class traces for its outer class
		String	className = stack[i].getClassName();
		int	inner = className.indexOf('$');

		if (inner != -1)
			className = className.substring(0, inner);

		// Either the full or the simple name matches: for a caller a.b.C$1, both a.b.C and C
		// match.
		return m_ClassNames.contains(className) ||
			m_ClassNames.contains(className.substring(className.lastIndexOf('.') + 1));
	}

	private static void print(String text)
	{
		// Reentrant, so a thread inside startGroup can still print while other threads wait.
		m_GroupLock.lock();
		try
		{
			System.out.print(text);
			System.out.flush();
		}
		finally
		{
			m_GroupLock.unlock();
		}
	}

	public static void println(int component, String text)
	{
		if (isPrinting(component))
			print(text + "\n");
	}

	public static void printf(int component, String format, Object arg)
	{
		if (isPrinting(component))
		{
			String	text = String.format(format, arg);

			print(text.endsWith("\n") ? text : text + "\n");
		}
	}

	public static void printStackTrace(int component, Throwable throwable)
	{
		if (isPrinting(component))
		{
			StringWriter	text = new StringWriter();

			throwable.printStackTrace(new PrintWriter(text));
			print(text.toString());
		}
	}

	public static void startGroup(int component)
	{
		// Pair with endGroup on the same component and thread; unlocking from another thread
		// throws IllegalMonitorStateException.
		if (isTracing(component))
			m_GroupLock.lock();
	}

	public static void endGroup(int component)
	{
		if (isTracing(component))
			m_GroupLock.unlock();
	}

	public static void printBuffer(int component, String prefix, byte[] buffer)
	{
		printBuffer(component, prefix, buffer, 0, buffer.length);
	}

	/**
	 *	Prints length bytes of the buffer from offset as a hex dump, 16 bytes a line.
	 */
	public static void printBuffer(int component, String prefix, byte[] buffer, int offset, int length)
	{
		if (!isPrinting(component))
			return;

		StringBuffer	text = new StringBuffer();

		// Labels are buffer indexes: offset 20, length 20 prints a line at 0014 with 16 bytes and
		// one at 0024 with 4.
		for (int line = offset; line < offset + length; line += BYTES_PER_LINE)
		{
			text.append(prefix).append(String.format("%04x:", line));
			for (int i = line; i < Math.min(line + BYTES_PER_LINE, offset + length); i++)
				text.append(String.format(" %02x", buffer[i]));
			text.append('\n');
		}
		print(text.toString());
	}

	public static String bytesToString(byte[] bytes)
	{
		StringBuffer	text = new StringBuffer();

		// Two hex digits per byte, so {0x0a, (byte)0xff} gives 0aff.
		for (int i = 0; i < bytes.length; i++)
			text.append(String.format("%02x", bytes[i]));
		return text.toString();
	}
}
