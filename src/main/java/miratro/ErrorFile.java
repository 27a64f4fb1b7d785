/*
 * Supplies configuration and message strings from the classpath resource Error.properties, held in
 * one static Properties object that all callers share. Loading is lazy: getMsg and getProperties
 * construct a throwaway instance on first use, and its constructor fills the static field that
 * later calls reuse.
 */
package miratro;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**************************************************************************
 * Handles the error messages
 *************************************************************************/
class ErrorFile {

	/**********************************************************************
	 * File handler
	 **********************************************************************/
	private static Properties properties = null;

	/**********************************************************************
	 * Default constructor
	 **********************************************************************/
	private ErrorFile() {
		// The resource name is resolved relative to this class's package, so the file must sit
		// beside the class on the classpath. Try-with-resources closes the stream.
		try (InputStream isErrorFile = this.getClass().getResourceAsStream("Error.properties")) {
			// Assigned before load, so if load throws, properties stays non-null and no later call
			// reloads the file.
			properties = new Properties();
			properties.load(isErrorFile);

		} catch (IllegalArgumentException iae) {
			iae.printStackTrace();

		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**********************************************************************
	 * fetch message
	 * @param	sErrorCode - key for message
	 * @return	message corresponding to the message code
	 **********************************************************************/
	public static String getMsg(String sErrorCode) {
		if (properties == null) new ErrorFile();
		String value = properties.getProperty(sErrorCode);
		// A missing key yields an empty string rather than null.
		if (value == null) value = "";
		return value;
	}

	/**********************************************************************
	 * Returns properties object for the file
	 * @return	properties object
	 **********************************************************************/
	public static Properties getProperties() {
		if (properties == null) new ErrorFile();
		return properties;
	}
}
