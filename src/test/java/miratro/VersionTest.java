/*
 * Runs CShroff2's main in a child java process and checks its output. -version must print the
 * version string, and an unknown option such as -help must print an unrecognized-option line with
 * usage.
 */
package miratro;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;

//main() always calls System.exit, so it runs in a separate java process.
public class VersionTest {

	private static String runMain(String sOption) throws Exception {
		Process p = new ProcessBuilder(
			System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
			"-cp", System.getProperty("java.class.path"), "miratro.CShroff2", sOption)
			.redirectErrorStream(true).start();
		InputStream in = p.getInputStream();
		// Reading all output before waitFor keeps the child from blocking on a full pipe. The \A
		// delimiter takes the whole stream as one token.
		String sOut = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		p.waitFor();
		return sOut;
	}

	@Test
	public void versionOptionPrintsVersionAndOtherOptionPrintsUsage() throws Exception {
		assertTrue(runMain("-version").contains("CShroff2 - 1.0.3"));

		String sOut = runMain("-help");
		assertTrue(sOut.contains("Unrecognized option: -help"));
		assertTrue(sOut.contains("Usage to see the version: miratro.CShroff2 -version"));
	}
}
