package zaltevo.logger;

import zaltevo.trace.Trace;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class LoggerResource
{
	private static ResourceBundle m_Resource = null;	
	private static LoggerResource m_LoggerClass = null;

	private static final String RESOURCE_CLASS = "LoggerStrings";
	private static final String RESOURCE_DIR = "zaltevo/logger/";
	

	/**
	 *	Constructor for this class
	 */
	protected LoggerResource()
	{
	}

	public static char getChar(String key)
	{
		char	ret = '\u0000';

		if (m_Resource == null)
			m_Resource = getResourceBundle(RESOURCE_CLASS);

		try
		{
			String	str = m_Resource.getString(key);

			if (str.length() > 0)
				ret = str.charAt(0);
		}
		catch (MissingResourceException mre)
		{
			if (Trace.isTracing(Trace.ALL_ERRORS))
				Trace.printf(Trace.ALL_ERRORS, "Missing resource exception for key = \"%s\"\n", key);
			Trace.printStackTrace(Trace.ALL_ERRORS, mre);
		}

		return ret;
	}

	/**
	 *	Gets a resource bundle using the specified base name, the default locale, and the caller's class
	 *	loader.
	 */
	public static ResourceBundle getResourceBundle(String resourceClass)
	{
	ResourceBundle	 	localResource = null;
	Locale			curLocale;
	String			language;
	String			country;
	String			variant;
	String			localeResourceFile = null;
	String			absResourceFile = null;
	int			dot;
	
		curLocale = Locale.getDefault();

		language = curLocale.getLanguage();
		country = curLocale.getCountry();
		variant = curLocale.getVariant();

		localeResourceFile = resourceClass;

		m_LoggerClass = new LoggerResource();

		//
		// Build the resource file name using the default locale
		//
		if (language.length() > 0)
		{
			localeResourceFile = localeResourceFile + "_" + language;
			if (country.length() > 0)
			{		
				localeResourceFile = localeResourceFile + "_" + country;
				if (variant.length() > 0)
					localeResourceFile = localeResourceFile + "_" + variant;
			}
		}

		while (true)
		{
			absResourceFile = localeResourceFile + ".class";

			Trace.println(Trace.LOGGER_ERRORS, "getResourceBundle: Trying to find resource file " + absResourceFile);
			if (m_LoggerClass.getClass().getResource(absResourceFile) != null)
			{
				Trace.println(Trace.LOGGER_ERRORS, "getResourceBundle: Found resource file " + absResourceFile + ". Getting resource bundle.");
				break;
			}
			if (Trace.isTracing(Trace.ALL_ERRORS))
				Trace.println(Trace.ALL_ERRORS, "getResourceBundle: Resource file " + absResourceFile + " was not found");

			dot = absResourceFile.lastIndexOf("_");
			if (dot != -1)
				absResourceFile = absResourceFile.substring(0, dot);

			if ((absResourceFile.compareTo(resourceClass) != 0) && (dot != -1))
				localeResourceFile = absResourceFile.substring(0, dot);
			else
			{
				if (Trace.isTracing(Trace.ALL_ERRORS))
					Trace.println(Trace.ALL_ERRORS, "getResourceBundle: Unable to find any locale specific resource files. Loading the default.");
				break;
			}
		}


		//
		// Get rid of the class suffix.
		//
		dot = absResourceFile.lastIndexOf(".class");
		if (dot != -1)
			absResourceFile = absResourceFile.substring(0, dot);

		//
		// Load the resource bundle
		//
		absResourceFile = RESOURCE_DIR + absResourceFile;

		Trace.println(Trace.LOGGER_ERRORS, "getResourceBundle: Loading resource bundle " + absResourceFile);	

		// The resource bundle is loaded with an empty locale (locales="") so that the
		// file name resolved above is used as is.
		
		try
		{
			localResource = ResourceBundle.getBundle(absResourceFile, new Locale("", "", ""));
		}
		catch(MissingResourceException mre)
		{
			localResource = null;
			if (Trace.isTracing(Trace.ALL_ERRORS))
				Trace.println(Trace.ALL_ERRORS, "getResourceBundle: Unable to load resource file " + absResourceFile);
			Trace.printStackTrace(Trace.ALL_ERRORS, mre);
		}

		return(localResource);
	}


	/**
	 * Gets the string from the message catalog.
	 *
	 * @param		key - The key identifying the desired string.
	 * @return  The string corresponding to key.
	 */
	public static String getString(String key)
	{
	String	str;

		if (m_Resource == null)
			m_Resource = getResourceBundle(RESOURCE_CLASS);

		try
		{
			str = m_Resource.getString(key);
		}
		catch (MissingResourceException mre)
		{
			str = "";
			if (Trace.isTracing(Trace.ALL_ERRORS))
				Trace.printf(Trace.ALL_ERRORS, "Missing resource exception for key = \"%s\"\n", key);
		
			Trace.printStackTrace(Trace.ALL_ERRORS, mre);
		}
		return str;

	}

}
