/*
 * Builds the program's log4j logger once per JVM. It installs log4j's basic console configuration,
 * then takes the logger named "miratro.CShroff2" and gives it a level and a size-rolling file
 * appender, with every setting read from ErrorFile keys. getLogger keeps the singleton, so only
 * the first call's sLogFilePath is ever used.
 */
package miratro;

import java.io.IOException;
import java.util.Enumeration;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

/**************************************************************************
 * Log object
 *************************************************************************/
class Log {
	/**********************************************************************
	 * Singleton object of the class
	 **********************************************************************/
	private static Log instance = null;

	/**********************************************************************
	 * Logger object
	 **********************************************************************/
	private static Logger logger = null;

	/**********************************************************************
	 * Default constructor
	 **********************************************************************/
	private Log(String sLogFilePath) {
		// BasicConfigurator sets up a rudimentary configuration suitable for
		// quick demonstration or a small application.
		BasicConfigurator.configure();

		// Now set the logger
		logger = Logger.getRootLogger();
		// Prints each root appender to standard output; after BasicConfigurator this includes the
		// console appender it added.
		Enumeration e = logger.getAllAppenders();
		while (e.hasMoreElements()) {
			System.out.println(e.nextElement());
		}

		// Create a new appender for the log file
		logger = Logger.getLogger("miratro.CShroff2");
		// Level.toLevel falls back to DEBUG when LOG_LEVEL is empty or not a level name.
		logger.setLevel(Level.toLevel(ErrorFile.getMsg("LOG_LEVEL")));

		PatternLayout patternLayout =
			new PatternLayout(ErrorFile.getMsg("LOG_PATTERN"));
		System.out.println("logger.getAppender =" +
			logger.getAppender("FILE_APPENDER"));
		// log4j loggers are shared by name, so this check stops a second file appender from being
		// attached to the same logger.
		if (logger.getAppender("FILE_APPENDER") == null) {
			try {
				RollingFileAppender appender =
					new RollingFileAppender(patternLayout, sLogFilePath +
					ErrorFile.getMsg("LOG_FILENAME"), true);
				appender.setMaxFileSize(
					ErrorFile.getMsg("LOG_MAXFILESIZE"));
				String sBackupIndex =
					ErrorFile.getMsg("LOG_BACKUPINDEX");
				// An empty or non-numeric LOG_BACKUPINDEX makes parseInt throw
				// NumberFormatException. The IOException catch below does not handle it, so it
				// leaves the constructor and instance stays null.
				appender.setMaxBackupIndex(Integer.parseInt(sBackupIndex));
				appender.setName("FILE_APPENDER");
				logger.addAppender(appender);

			} catch (IOException ioe) {
				System.out.println(
					"Cannot create the log file : " +
					sLogFilePath +
					ErrorFile.getMsg("LOG_FILENAME"));
				ioe.printStackTrace();
			}
		}
	}

	/**********************************************************************
	 * Gets log object
	 * @return	Logger object
	 **********************************************************************/
	public static Logger getLogger(String sLogFilePath) {
		if (instance == null) instance = new Log(sLogFilePath);
		return logger;
	}
}
