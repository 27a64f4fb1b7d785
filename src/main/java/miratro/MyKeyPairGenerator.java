/*
 * Creates a 1024-bit RSA key pair through the IBMJCE provider and stores it as mypubkey.txt and
 * myprivkey.txt under the path given to the constructor. doKeypairGeneration drives the steps in
 * order: rename any existing pair with a timestamp, seed a SHA1PRNG, generate the keys, check or
 * create the directory, then write both files. Exceptions inside its main try are printed and make
 * it return false, while a missing random number algorithm exits the JVM.
 */
package miratro;

import com.ibm.crypto.provider.IBMJCE;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class MyKeyPairGenerator {

	/*********************************************************************
	 * Private variables
	 * ******************************************************************/
	Provider ibmjce = null;
	/**
	 * Used as a plain string prefix for each file name, so it must end with the platform
	 * separator, which ensureDirectory checks.
	 */
	private String keyPath = "";


	public MyKeyPairGenerator(String sStringPath) {
		keyPath = sStringPath;
	}


	public boolean doKeypairGeneration() {
		boolean bResult = false;

		System.out.println("Key pair generation started.");

		//invoke renameExistingKeyPair
		renameExistingKeyPair(keyPath);

		try {
			// Instantiate an IBM JCE provider and add it to the Security
			// subsystem.
			int iProviderPosition = Security.addProvider(new IBMJCE());
			System.out.println("Inserted provider at location " + iProviderPosition);

			// Get an RSA key pair generator from the IBM JCE provider
			KeyPairGenerator rsaKeygen =
				KeyPairGenerator.getInstance("RSA", "IBMJCE");

			System.out.println("Instantiated KeyPairGenerator.");

			// Create a new source of randomness (and seed it).
			rsaKeygen.initialize(1024, createSecureRandom());

			// Create a new key pair
			long lStartTime = System.currentTimeMillis();
			KeyPair rsaKeypair = rsaKeygen.generateKeyPair();
			System.out.println("KeyPair generated in : " +
				(System.currentTimeMillis() - lStartTime) + " ms");
			System.out.println("About to save new key pair ...");

			//check whether the key directory exists and create it if needed
			ensureDirectory(keyPath);

			// Both branches write the same bytes to the same names. Each file holds the key's
			// binary getEncoded form despite the .txt suffix.
			if (System.getProperty("os.name").startsWith("Win")) {
				// Save the public key
				try (FileOutputStream fs =
					new FileOutputStream(keyPath + "mypubkey.txt")) {
					fs.write(rsaKeypair.getPublic().getEncoded());
				}

				// Save the private key
				try (FileOutputStream fs = new FileOutputStream(keyPath + "myprivkey.txt")) {
					// If this write fails after the public key was written, the new public key
					// stays on disk and the method returns false.
					fs.write(rsaKeypair.getPrivate().getEncoded());
				}

			} else {
				// Save the public key
				try (FileOutputStream fs =
					new FileOutputStream(keyPath + "mypubkey.txt")) {
					fs.write(rsaKeypair.getPublic().getEncoded());
				}

				// Save the private key
				try (FileOutputStream fs =
					new FileOutputStream(keyPath + "myprivkey.txt")) {
					fs.write(rsaKeypair.getPrivate().getEncoded());
				}
			}

			System.out.println(
				"Key pair generation completed successfully.");
			System.out.println();

			bResult = true;

		} catch (InvalidParameterException e) {
			System.out.println("InvalidParameterException occurred. " +
				e.getMessage());
			e.printStackTrace();

		} catch (NoSuchAlgorithmException e) {
			System.out.println("NoSuchAlgorithmException occurred. " +
				e.getMessage());
			e.printStackTrace();

		} catch (IOException e) {
			System.out.println("IOException occurred. " + e.getMessage());
			e.printStackTrace();

		} catch (Exception e) {
			System.out.println("Exception occurred. " + e.getMessage());
			e.printStackTrace();
		}

		return bResult;
	}

	private SecureRandom createSecureRandom() {
		SecureRandom random;
		try {
			random = SecureRandom.getInstance("SHA1PRNG");

			// Force self-seeding so the seed below only supplements it
			random.nextBytes(new byte[20]);

			// Seed random number data
			String seedContent =
				"this is the random seed I used in key generating"
					+ System.currentTimeMillis();
			random.setSeed(seedContent.getBytes());

			return random;

		} catch (NoSuchAlgorithmException nsae) {
			System.out.println("No Random Number Generator Found. " +
				nsae.getMessage());
			nsae.printStackTrace();
			// The JVM ends here with status 0, so callers never receive null from a missing
			// algorithm.
			System.exit(0);

		} catch (Exception e) {
			System.out.println("Exception occurred. " + e.getMessage());
			e.printStackTrace();
			System.exit(0);
		}

		return null;
	}

	private String buildTimestamp() {
		Calendar rightNow = new GregorianCalendar();
		String sTemp = "";
		String sCurrentTime = rightNow.get(Calendar.YEAR) + "_";

		// Calendar.MONTH counts from 0, hence the +1. Single digits are padded, so the third month
		// becomes "03".
		sTemp = (rightNow.get(Calendar.MONTH) + 1) + "";
		if (sTemp.length() == 1) sTemp = "0" + sTemp;
		sCurrentTime += sTemp + "_";

		sTemp = rightNow.get(Calendar.DATE) + "";
		if (sTemp.length() == 1) sTemp = "0" + sTemp;
		sCurrentTime += sTemp + "_";

		// Calendar.HOUR is the 12-hour value from 0 to 11, so noon gives "00" and only the AM/PM
		// suffix separates it from midnight. For example, 2:05:09 in the afternoon ends in
		// _02_05_09_PM.
		sTemp = rightNow.get(Calendar.HOUR) + "";
		if (sTemp.length() == 1) sTemp = "0" + sTemp;
		sCurrentTime += sTemp + "_";

		sTemp = rightNow.get(Calendar.MINUTE) + "";
		if (sTemp.length() == 1) sTemp = "0" + sTemp;
		sCurrentTime += sTemp + "_";

		sTemp = rightNow.get(Calendar.SECOND) + "";
		if (sTemp.length() == 1) sTemp = "0" + sTemp;
		sCurrentTime += sTemp + "_" +
			((rightNow.get(Calendar.AM_PM) == Calendar.AM) ? "AM" : "PM");

		return sCurrentTime;
	}

	private void renameExistingKeyPair(String sKeyPath) {
		File mypubkey = new File(sKeyPath + "mypubkey.txt");
		File myprivkey = new File(sKeyPath + "myprivkey.txt");

		// Renaming happens only when both files exist; a lone file is left and later overwritten.
		// Both files get the same timestamp, so the renamed pair still match.
		if (mypubkey.exists() && myprivkey.exists()) {
			System.out.println("Found old key pair in specified folder.");

			System.out.println("About to rename old key pair ...");
			String sCurrentTime = buildTimestamp();
			mypubkey.renameTo(
				new File(sKeyPath + "mypubkey_RenamedAt_" +
				sCurrentTime + ".txt"));
			myprivkey.renameTo(
				new File(sKeyPath + "myprivkey_RenamedAt_" +
				sCurrentTime + ".txt"));
		}
	}

	private void ensureDirectory(String sKeyPath) {
		String sPath = "";
		int firstSlash = sKeyPath.indexOf(File.separatorChar);
		int finalSlash = sKeyPath.lastIndexOf(File.separatorChar);
		// A path with no separator, or with one only at index 0, is rejected: doKeypairGeneration
		// catches the exception and returns false.
		if (finalSlash <= 0) {
			System.out.println("Path provided to generate merchant keys invalid.");
			throw new IllegalArgumentException("Path provided to generate merchant keys invalid.");
		} else if (finalSlash + 1 != sKeyPath.length()) {
			System.out.println("Path provided to generate merchant keys invalid.");
			System.out.println("Slash is required at the end.");
			throw new IllegalArgumentException("Slash is required at the end.");
		} else if (finalSlash == 1) {
			// For a path like "k/", the only separator is at index 1, so the directory checked is
			// the bare root separator.
			sPath = File.separator;
		} else if (firstSlash == finalSlash) {
			// With a single separator as the last character, that separator is kept: "C:\" stays
			// "C:\" and "keys/" stays "keys/".
			sPath = sKeyPath.substring(0, finalSlash + 1);
		} else {
			// With several separators the trailing one is dropped, so "/opt/keys/" gives
			// "/opt/keys".
			sPath = sKeyPath.substring(0, finalSlash);
		}

		File file = new File(sPath);
		// An existing non-directory at sPath is left as it is. The later file writes then fail and
		// doKeypairGeneration returns false.
		if (file.exists()) {
			if (file.isDirectory()) {
				return;
			}

		} else {
			System.out.println("About to create the directory.");
			// mkdirs also creates missing parents. If it cannot, the key file writes fail and the
			// caller returns false.
			file.mkdirs();
		}
	}
}
