package zaltevo.shared;

/**
*	A SystemLogger sends messages to the logging facility of the operating system.
*/
public interface SystemLogger
{
	/**
	 * How logLevel maps to a level of the system facility is left to each implementation.
	 */
	public void log(String messageText, int logLevel);
}
