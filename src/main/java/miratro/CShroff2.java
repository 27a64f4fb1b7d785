/*
 * Signs and encrypts outgoing invoice text, and decrypts and checks incoming receipt text, in a
 * single hex-string format. The constructor loads this side's RSA private key and the peer's RSA
 * public key from files under sKeyPath, then makes one triple-DES session key. setPlainTextInvoice
 * signs the bytes with SHA1withRSA and re-checks that signature against this side's own public
 * key. It then encrypts text plus signature under the session key, appends the session key wrapped
 * with the peer's RSA key, and stores the result as hex. setEncryptedReceipt runs the same layout
 * backwards and verifies with the peer key. Every step shares the bFailed and iErrorCode fields,
 * which each step clears on entry, so callers test bFailed right after each call.
 */
package miratro;

import com.ibm.crypto.provider.IBMJCE;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Each instance keeps its keys and the status of its most recent call in fields, so one object's
 * results are read back through its getters after each public call.
 */
public class CShroff2
{
	/**
	 * Printed by main for -version and written to the log by every constructor call.
	 */
	public static String Version = "CShroff2 - 1.0.3";

	/**
	 * Shared failure flag: every private step sets it to false on entry and to true on any
	 * failure. The caller must therefore test it before the next step runs, or the next step's
	 * reset hides the failure.
	 */
	private boolean bFailed = false;
	/**
	 * Zero means success and every failure code is negative. Several steps set their generic code
	 * only while this is still 0, so a more specific code set earlier in the same step, such as
	 * -22, survives.
	 */
	private int iErrorCode = 0;

	private String sKeyPath = null;
	private String sLogFilePath = null; //Used to create a log file.

	/**
	 * Made once in the constructor and never replaced, so every invoice encrypted by the same
	 * instance uses this same session key.
	 */
	private SecretKey secretDESKey = null;
	private PublicKey ipgPublicKey = null;
	private PrivateKey myPrivateKey = null;

	//Both lengths are 128 bytes for 1024 bit RSA keys.
	private static final int SIGNATURE_LENGTH = 128;
	/**
	 * The RSA-wrapped session key takes exactly this many bytes at the end of a message, and
	 * extractEnvelope and extractEncryptedMessage split the message at this offset.
	 */
	private static final int KEY_LENGTH = 128;			//Size of encrypted key.

	/**
	 * Assigned only when decryptMessage reaches the verification step; setEncryptedReceipt reads
	 * it together with bFailed before storing a receipt.
	 */
	private boolean bSignatureValid = false;

	/**
	 * Keeps the last receipt that passed verification; a later failed call does not clear it.
	 */
	private String plainTextReceipt = null;
	private String encryptedInvoice = null;

	/**
	 * Static, so each constructor call replaces the logger that every instance uses.
	 */
	private static Logger logger = null;
	
	//This is the only public constructor.
	public CShroff2(String sKeyPath, String sLogFilePath)
	{
		// Security.insertProviderAt returns -1 when a provider with the same name is already
		// installed, so a second construction logs -1 and does not count as a failure.
		int iProviderPosition = -1; //Position IBMJCE is loaded at.
		
		bFailed = false;
		iErrorCode = 0;
		
		this.sLogFilePath = sLogFilePath;
		this.sKeyPath = sKeyPath;
		//Creating the log directory.
		createLogDirectory(sLogFilePath);
		logger = Log.getLogger(sLogFilePath);
		logger.fatal("----- Transaction initiated. -----");
		logger.fatal("Version :" + Version);

		try
		{
			// Position 2 puts IBMJCE just behind the first provider. Every lookup here names
			// "IBMJCE" except SecureRandom.getInstance("SHA1PRNG"), so only that lookup depends on
			// this order.
			iProviderPosition = Security.insertProviderAt(new IBMJCE(), 2);
			if (logger.isDebugEnabled()){
			logger.debug("JCE jrovider loaded at position " + iProviderPosition);}
		}
		catch(SecurityException se)
		{
			// A SecurityException here means the runtime refused the change; no key is loaded and
			// the instance keeps code -1.
			bFailed = true;
			iErrorCode = -1; //Failed to load JCE jrovider.
			logger.fatal("Failed to load JCE jrovider");
			se.printStackTrace();
		}

        /**
		 * Loads MER's Private Key and IPG's Public Key.
		 * Generates secret key (24 bytes).
		 **/
		if(bFailed == false) {
		   myPrivateKey = loadMyPrivateKey();
		}
		// These guards are required because each loader clears bFailed and iErrorCode on entry.
		// Calling the public-key loader after a failed private-key load would erase the earlier
		// error.
		if(bFailed == false) {
		   ipgPublicKey = loadIpgPublicKey();
		}
		if(bFailed == false) {
		   secretDESKey = generateSecretKey();
		}

		// After construction, bFailed and iErrorCode describe the first step that failed or report
		// success; callers can read them through getErrorCode.
		if(bFailed)
		   logger.info("CShroff2 class NOT Initialized. iErrorCode =" + iErrorCode + " : "+ getErrorMsg());
		else
		   logger.info("CShroff2 class Initialized successfully.");
	}//public CShroff2()

	/**
	 * Returns null with code -2 when the algorithm or provider is missing; the random source
	 * drives key generation.
	 */
	private SecretKey generateSecretKey()
	{
		bFailed = false;
		iErrorCode = 0;
		SecretKey tempSecretDESKey = null;

		try
		{
			SecureRandom random = SecureRandom.getInstance("SHA1PRNG");

			// Listing the installed providers is diagnostic only and runs only when debug logging
			// is on.
			if(logger.isDebugEnabled())
			{
				
				Provider[] installedProviders = Security.getProviders();

				if(installedProviders != null)
				{
					logger.debug("Number of security providers =" + installedProviders.length);
					for(int i=0; i<installedProviders.length; i++)
					{
						Provider aProvider = installedProviders[i];

						logger.debug("Security Provider " + i + " : " + 
									aProvider.getName() + ", Ver " +
									aProvider.getVersion());

						logger.debug("\tInfo    : " + aProvider.getInfo());
					}
				}
				else
				{
					logger.debug("No Security Providers found.");
				}
			}

			// decryptSecretKey rejects any unwrapped key that is not 24 bytes long, so a peer
			// using this same format expects the generated key's encoding to be 24 bytes.
			KeyGenerator keygen = KeyGenerator.getInstance("DESede", "IBMJCE");
			// No key size is given, so the provider's default DESede size applies.
			keygen.init(random);
			tempSecretDESKey = keygen.generateKey();

			if(logger.isDebugEnabled()){
			logger.debug("Passed stage 1.0");}
		}
		catch (NoSuchAlgorithmException e)
		{
			bFailed = true;
			tempSecretDESKey = null;
			logger.error("NoSuchAlgorithmException occurred. "+ e.getMessage());
			e.printStackTrace();
		}
		catch (NoSuchProviderException e)
		{
			bFailed = true;
			tempSecretDESKey = null;
			logger.error("NoSuchProviderException occurred. " +e.getMessage());
			e.printStackTrace();
		}

		if(bFailed)
		{
			iErrorCode = -2; //Stage 1.0 failed.
			logger.info("Stage 1.0 failed.");
		}
		else
		   logger.info("Passed stage 1.0");
		   
		return tempSecretDESKey;
	}//generateSecretKey()

	//Gets MER's Private Key from the file.
	private PrivateKey loadMyPrivateKey()
	{
		bFailed = false;
		iErrorCode = 0;
		PrivateKey tempMERPrivateKey = null;
		RandomAccessFile rf = null;
		byte[] bakey = null;

		//Reading MER's private key as a byte array from a file.
		try
		{
			// sKeyPath is joined to the file name with no separator added, so it must already end
			// with one. The file must hold the binary DER PKCS#8 encoding that PKCS8EncodedKeySpec
			// takes, not Base64 text.
			rf = new RandomAccessFile(sKeyPath + "myprivkey.txt", "r");
			// The buffer is sized to the whole file, and the cast means files must stay under 2
			// GB.
			bakey = new byte[(int) rf.length()];
			rf.read(bakey);
			rf.close();

			if(logger.isDebugEnabled())
			logger.debug("Found My Private Key. ");
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is a subclass of IOException, so it must be caught first; both
			// paths end as code -3.
			bFailed = true;
			tempMERPrivateKey = null;
			logger.fatal("FileNotFoundException occurred. " +e.getMessage());
			logger.fatal("Key Path =" + sKeyPath + "myprivkey.txt");
		}
		catch (IOException e)
		{
			bFailed = true;
			tempMERPrivateKey = null;
			logger.fatal("IOException occurred. " + e.getMessage());
			logger.fatal("Key Path =" + sKeyPath + "myprivkey.txt");
		}

		if(bFailed)
		{
			iErrorCode = -3; //My Private Key file could not be read.
		}
		else
		{
			//Generating MER's private key instance from the byte array.
			try
			{
				// Parsing starts only after the bytes were read; a bad encoding gives -22, and a
				// missing algorithm or provider gives -4.
				KeyFactory keyFact = KeyFactory.getInstance("RSA", "IBMJCE");
				tempMERPrivateKey = keyFact.generatePrivate(new PKCS8EncodedKeySpec(bakey));

				if(logger.isDebugEnabled())
				logger.debug("My Private Key Loaded Successfully.");
			}
			catch (NoSuchAlgorithmException e)
			{
				bFailed = true;
				tempMERPrivateKey = null;
				logger.error("NoSuchAlgorithmException occurred. "+e.getMessage());
				e.printStackTrace();
			}
			catch (NoSuchProviderException e)
			{
				bFailed = true;
				tempMERPrivateKey = null;
				logger.error("NoSuchProviderException occurred. "+e.getMessage());
				e.printStackTrace();
			}
			catch (InvalidKeySpecException e)
			{
				bFailed = true;
				tempMERPrivateKey = null;
				iErrorCode = -22;	//InvalidKeySpecException occurred.
				logger.error("InvalidKeySpecException occurred. "+e.getMessage());
				e.printStackTrace();
			}
			
			// Keeps -22 from the InvalidKeySpecException branch and gives -4 only to the algorithm
			// and provider failures.
			if(bFailed && iErrorCode == 0){
			iErrorCode = -4; }//My Private Key NOT loaded.
		}
		if(bFailed)
		    logger.info("My private key NOT loaded.");
		else
		    logger.info("My Private Key Loaded Successfully.");

		return tempMERPrivateKey;
	}//loadMyPrivateKey()

	//Gets Payment Server's Public Key from the file.
	private PublicKey loadIpgPublicKey()
	{
		bFailed = false;
		iErrorCode = 0;
		PublicKey tempIPGPublicKey = null;
		RandomAccessFile rf = null;
		byte[] bakey = null;

		//Reading IPS's Public key as a byte array from a file.
		try
		{
			// The file must hold the binary DER X.509 SubjectPublicKeyInfo form that
			// X509EncodedKeySpec parses. Read failures give -5, a bad encoding gives -21, and
			// other failures give -6.
			rf = new RandomAccessFile(sKeyPath + "ipgpubkey.txt", "r");
			bakey = new byte[(int) rf.length()];
			rf.read(bakey);
			rf.close();
			if(logger.isDebugEnabled()){
			logger.debug("Found IPG Public Key. ");}
		}
		catch (FileNotFoundException e)
		{
			bFailed = true;
			tempIPGPublicKey = null;
			logger.fatal("FileNotFoundException occurred. "+e.getMessage());
			logger.fatal("Key Path =" + sKeyPath + "ipgpubkey.txt");
			e.printStackTrace();
		}
		catch (IOException e)
		{
			bFailed = true;
			tempIPGPublicKey = null;
			logger.fatal("IOException occurred. "+e.getMessage());
			logger.fatal("Key Path =" + sKeyPath + "ipgpubkey.txt");
			e.printStackTrace();
		}

		if(bFailed)
		{
			iErrorCode = -5;//IPG Public key file could not be read.
		}
		else
		{
			//Generating IPS's Public key instance from the byte array.
			try
			{
				KeyFactory keyFact = KeyFactory.getInstance("RSA", "IBMJCE");
				tempIPGPublicKey = keyFact.generatePublic(new X509EncodedKeySpec(bakey));
				if(logger.isDebugEnabled()){
				logger.debug("IPG Public Key Loaded Successfully.");}
			}
			catch (NoSuchAlgorithmException e)
			{
				bFailed = true;
				tempIPGPublicKey = null;
				logger.error("NoSuchAlgorithmException occurred. "+e.getMessage());
				e.printStackTrace();
			}
			catch (NoSuchProviderException e)
			{
				bFailed = true;
				tempIPGPublicKey = null;
				logger.error("NoSuchProviderException occurred. "+e.getMessage());
				e.printStackTrace();
			}
			catch (InvalidKeySpecException e)
			{
				bFailed = true;
				tempIPGPublicKey = null;
				iErrorCode = -21; //InvalidKeySpecException occurred.
				logger.error("InvalidKeySpecException occurred. "+e.getMessage());
				e.printStackTrace();
			}
			
			if(bFailed && iErrorCode == 0){
			iErrorCode = -6; } //IPG Public key NOT loaded.
		}
		if(bFailed)
		    logger.info("IPG Public key NOT loaded.");
		else
		    logger.info("IPG Public Key Loaded Successfully.");

		return tempIPGPublicKey;
	}//loadIpgPublicKey()

	/**
	 * Reads this side's own public key from mypubkey.txt each time it is called. signMessage uses
	 * it only to check a new signature. Codes: -10 read failure, -23 bad encoding, -11 otherwise.
	 */
	private PublicKey loadMyPublicKey()
	{
		bFailed = false;
		iErrorCode = 0;
		PublicKey tempMERPublicKey = null;
		RandomAccessFile rf = null;
		byte[] bakey = null;

		//Reading MER's Public Key as a byte array from a file.
		try
		{
			rf = new RandomAccessFile(sKeyPath + "mypubkey.txt", "r");
			bakey = new byte[(int) rf.length()];
			rf.read(bakey);
			rf.close();
			
			if(logger.isDebugEnabled()){
			logger.debug("Found My Public Key. ");}
		}
		catch (FileNotFoundException e)
		{
			bFailed = true;
			tempMERPublicKey = null;
			logger.fatal("FileNotFoundException occurred. "+e.getMessage());
			logger.fatal("Key Path =" + sKeyPath + "mypubkey.txt");
			e.printStackTrace();
		}
		catch (IOException e)
		{
			bFailed = true;
			tempMERPublicKey = null;
			logger.fatal("IOException occurred. "+e.getMessage());
			logger.fatal("Key Path =" + sKeyPath + "mypubkey.txt");
			e.printStackTrace();
		}

		if(bFailed)
		{
			iErrorCode = -10;//My Public key file could not be read.
		}
		else
		{
			//Generating MER's public key instance from the byte array.
			try
			{
				KeyFactory keyFact = KeyFactory.getInstance("RSA", "IBMJCE");
				tempMERPublicKey = keyFact.generatePublic(new X509EncodedKeySpec(bakey));
				if(logger.isDebugEnabled()){
				logger.debug("My Public Key Loaded Successfully.");}
			}
			catch (NoSuchAlgorithmException e)
			{
				bFailed = true;
				tempMERPublicKey = null;
				logger.error("NoSuchAlgorithmException occurred. "+e.getMessage());
				e.printStackTrace();
			}
			catch (NoSuchProviderException e)
			{
				bFailed = true;
				tempMERPublicKey = null;
				logger.error("NoSuchProviderException occurred. "+e.getMessage());
				e.printStackTrace();
			}
			catch (InvalidKeySpecException e)
			{
				bFailed = true;
				tempMERPublicKey = null;
				iErrorCode = -23; //InvalidKeySpecException occurred.
				logger.error("InvalidKeySpecException occurred. "+e.getMessage());
				e.printStackTrace();
			}
			
			if(bFailed && iErrorCode == 0) { iErrorCode = -11; }//My Public Key NOT loaded.
		}
		
		if(bFailed)
		    logger.info("My Public key NOT loaded.");
		else
		    logger.info("My Public Key Loaded Successfully.");

		return tempMERPublicKey;
	}//loadMyPublicKey()

	//Method for merchant server to encrypt the request message.
	private byte[] encryptMessage(byte[] abytePlainText){

		bFailed = false;
		iErrorCode = 0;

		byte[] abyteSignature = null;
		byte[] abyteTripleDESEncryptedMessage = null;
		byte[] abyteDigitalEnvelop = null;
		byte[] abyteCipherTextMessage = null;

		//Digital signature algorithm.
		abyteSignature = signMessage(abytePlainText, myPrivateKey);

		//Tripledes encryption of the concatenated plaintext & signature.
		if(bFailed == false) {
		   // signMessage clears bFailed itself on entry, so this guard is the first point where a
		   // signing failure stops the pipeline.
		   abyteTripleDESEncryptedMessage = encryptWithSecretKey(abytePlainText, abyteSignature);
		}
		//Digital envelop creation by encrypting secret key with IPS's public key.
		if(bFailed == false) {
		   // The envelope goes last so the receiver can find it at a fixed offset from the end,
		   // whatever the message length.
		   abyteDigitalEnvelop = encryptSecretKey(secretDESKey);

		   //Concatenation of encrypted concatenated message & digital envolop (encrypted secret key).
		   abyteCipherTextMessage = concatenate(abyteTripleDESEncryptedMessage,
										   abyteDigitalEnvelop);
		}
		
		if(bFailed){
			logger.info("Failed to encrypt message.");
		} else {
		    logger.info("Message encrypted successfully.");
		}
		return abyteCipherTextMessage;
	}//encryptMessage()

	//Digital Signature Is Generated By Encrypting Message Digest With MER's Private/Secret Key.
	private byte[] signMessage(byte[] abytePlainTextMessage, PrivateKey thePrivateKey)
	{
		// The self-check below verifies with mypubkey.txt, so a private key file that does not
		// match that public key gives -19 before anything is encrypted.
		bFailed = false;
		iErrorCode = 0;
		Signature sha1WithRSA = null;
		byte[] returnThis = null;

		try
		{
			//Generation of signature.
			sha1WithRSA = Signature.getInstance("SHA1withRSA", "IBMJCE");
			// The signature length equals the RSA modulus size in bytes; the message layout
			// assumes 128.
			sha1WithRSA.initSign(thePrivateKey);
			sha1WithRSA.update(abytePlainTextMessage);
			byte[] sha1WithRSA_Signature = sha1WithRSA.sign();
			if(logger.isDebugEnabled()) {
			logger.debug("Passed stage 2.0");}

			//Verifying signature.
			PublicKey theMERPublicKey = loadMyPublicKey();

			// When loadMyPublicKey fails it leaves its own code (-10, -11 or -23) and returnThis
			// stays null; the end of this method keeps that code because -7 is set only while the
			// code is 0.
			if (bFailed == false) {
				// initVerify resets the same Signature object for checking, so the identical bytes
				// must be fed again before verify.
				sha1WithRSA.initVerify(theMERPublicKey);
				sha1WithRSA.update(abytePlainTextMessage);
				boolean bSignatureVerified = sha1WithRSA.verify(sha1WithRSA_Signature);
				if (bSignatureVerified) {
					returnThis = sha1WithRSA_Signature;
					if (logger.isDebugEnabled()) {
						logger.debug("Passed stage 2.1");
					}
				} else {
					bFailed = true;
					returnThis = null;
					iErrorCode = -19; //Signature verification FAILED.
					if (logger.isDebugEnabled()) {
						logger.debug("Stage 2.1 failed");
					}
				}
			}
		}
		catch (NoSuchAlgorithmException e)
		{
			bFailed = true;
			returnThis = null;
			logger.error("NoSuchAlgorithmException occurred. "+e.getMessage());
			e.printStackTrace();
		}
		catch (NoSuchProviderException e)
		{
			bFailed = true;
			returnThis = null;
			logger.error("NoSuchProviderException occurred. "+e.getMessage());
			e.printStackTrace();
		}
		catch (InvalidKeyException e)
		{
			bFailed = true;
			returnThis = null;
			logger.error("InvalidKeyException occurred. "+e.getMessage());
			e.printStackTrace();
		}
		catch (SignatureException e)
		{
			bFailed = true;
			returnThis = null;
			logger.error("SignatureException occurred. "+e.getMessage());
			e.printStackTrace();
		}
		
		if(bFailed)
		{
			if(iErrorCode == 0){
			   iErrorCode = -7; } //Stage 2.0 failed.
			logger.info("Stage 2.0 failed.");
		}
		else { logger.info("Passed stage 2.0"); }
		
		return returnThis;
	}//signMessage

	private byte[] encryptWithSecretKey(byte[] abyteMessage, byte[] abyteSignature)
	{
		bFailed = false;
		iErrorCode = 0;

		// abyteSignature needs at least SIGNATURE_LENGTH bytes and only the first 128 are copied.
		// For a 5-byte message the merged array is 133 bytes: indices 0 to 4 hold the message and
		// 5 to 132 the signature.
		int iMessageLength = abyteMessage.length;

		byte[] abyteMergedMessage = new byte[iMessageLength + SIGNATURE_LENGTH];

		int i = 0;
		for (i=0; i<iMessageLength; i++) { abyteMergedMessage[i] = abyteMessage[i]; }
		for (i=iMessageLength; i<(iMessageLength+SIGNATURE_LENGTH); i++) {
			abyteMergedMessage[i] = abyteSignature[i-iMessageLength];
		}

		byte[] ciphertext = null;
		Cipher cipher = null;

		try
		{
			cipher = Cipher.getInstance("DESede", "IBMJCE");
			// Encrypts with the instance's single session key, the same key that encryptSecretKey
			// wraps, so both halves of one message always match.
			cipher.init(Cipher.ENCRYPT_MODE, secretDESKey);
			ciphertext = cipher.doFinal(abyteMergedMessage);
			if(logger.isDebugEnabled()) {
			logger.debug("Passed stage 3.0");}
		}
		catch (NoSuchProviderException e)
		{
			bFailed = true;
			ciphertext = null;
			logger.error("NoSuchProviderException occurred. "+e.getMessage());
			e.printStackTrace();
		}
		catch (InvalidKeyException e)
		{
			bFailed = true;
			ciphertext = null;
			logger.error("InvalidKeyException occurred. "+e.getMessage());
			e.printStackTrace();
		}
		catch (BadPaddingException e)
		{
			bFailed = true;
			ciphertext = null;
			logger.error("BadPaddingException occurred. "+e.getMessage());
			e.printStackTrace();
		}
		catch (NoSuchAlgorithmException e)
		{
			bFailed = true;
			ciphertext = null;
			logger.error("NoSuchAlgorithmException occurred. "+e.getMessage());
			e.printStackTrace();
		}
		catch (IllegalBlockSizeException e)
		{
			bFailed = true;
			ciphertext = null;
			logger.error("IllegalBlockSizeException occurred. "+e.getMessage());
			e.printStackTrace();
		}
		catch (NoSuchPaddingException e)
		{
			bFailed = true;
			ciphertext = null;
			logger.error("NoSuchPaddingException occurred. "+e.getMessage());
			e.printStackTrace();
		}
		
		if(bFailed)
		{
			// Every exception in this step maps to the single code -8.
			iErrorCode = -8; //Stage 3.0 failed.
			logger.info("Stage 3.0 failed.");
		}
		else{ logger.info("Passed stage 3.0"); }

		return ciphertext;
	}//encryptWithSecretKey()

	private byte[] encryptSecretKey(SecretKey theSecretDESKey)
	{
		bFailed = false;
		iErrorCode = 0;
		byte[] ciphertext = null;
		Cipher cipher = null;
		// getEncoded gives the raw key bytes, and these bytes are what the peer's RSA key wraps.
		byte[] abyteTripleDESKey = theSecretDESKey.getEncoded();
		try
		{
			// Uses the provider's default mode and padding for "RSA". The output is as long as the
			// peer key's modulus, 128 bytes for a 1024-bit key, which is the length KEY_LENGTH
			// assumes.
			cipher = Cipher.getInstance("RSA", "IBMJCE");
			cipher.init(Cipher.ENCRYPT_MODE, ipgPublicKey);
			ciphertext = cipher.doFinal(abyteTripleDESKey);
			
			if(logger.isDebugEnabled()){
			logger.debug("Passed stage 4.0");}
		}
		catch (NoSuchAlgorithmException e)
		{
			bFailed = true;
			ciphertext = null;
			
			logger.error("NoSuchAlgorithmException occurred. "+e.getMessage());
			e.printStackTrace();
		}
		catch (NoSuchProviderException e)
		{
			bFailed = true;
			ciphertext = null;
			
			logger.error("NoSuchProviderException occurred. "+e.getMessage());
			e.printStackTrace();
		}
		catch (NoSuchPaddingException e)
		{
			bFailed = true;
			ciphertext = null;
			
			logger.error("NoSuchPaddingException occurred. "+e.getMessage());
			e.printStackTrace();
		}
		catch (InvalidKeyException e)
		{
			bFailed = true;
			ciphertext = null;
			
			logger.error("InvalidKeyException occurred. "+e.getMessage());
			e.printStackTrace();
		}
		catch (BadPaddingException e)
		{
			bFailed = true;
			ciphertext = null;
			
			logger.error("BadPaddingException occurred. "+e.getMessage());
			e.printStackTrace();
		}
		catch (IllegalBlockSizeException e)
		{
			bFailed = true;
			ciphertext = null;
			
			logger.error("IllegalBlockSizeException occurred. "+e.getMessage());
			e.printStackTrace();
		}
		
		if(bFailed)
		{
			iErrorCode = -9; //Stage 4.0 failed.
			logger.info("Stage 4.0 failed.");
		}
		else {
		    logger.info("Passed stage 4.0"); 
        }


		return ciphertext;
	}//encryptSecretKey()

	/**
	 * Neither argument may be null. The result length is the sum of both lengths, with the first
	 * array's bytes first; setEncryptedReceipt also uses this to put one byte in front.
	 */
	private byte[] concatenate(byte[] firstBunch, byte[] secondBunch)
	{
		int iFirstLength = firstBunch.length;
		byte[] returnThis = new byte[firstBunch.length+secondBunch.length];

		for(int i=0; i<iFirstLength; i++) { returnThis[i] = firstBunch[i]; }
		for(int i=iFirstLength; i<iFirstLength+secondBunch.length; i++) {
			returnThis[i] = secondBunch[i-iFirstLength];
		}

		return returnThis;
	}//concatenate()

	//Decrypts the received message and verifies its signature.
	private byte[] decryptMessage(byte[] abyteCipherText) {
		// Runs the invoice layout backwards: split off the envelope, unwrap the session key,
		// decrypt, split off the signature, verify. The extracted plain text is returned even when
		// verification fails, so callers must check bFailed and bSignatureValid.
		bFailed = false;
		iErrorCode = 0;

		byte[] abyteEnvelope = null;
		byte[] abyteEncryptedMessage = null;
		byte[] abyteDecryptedMessageWithSignature = null;
		byte[] abytePlainTextMessageExtracted = null;
		byte[] abyteSignatureExtracted = null;
		// Keeping the unwrapped key in a local means a receipt never replaces secretDESKey, which
		// later invoices from this instance still use.
		SecretKey receivedDESKey = null;	//The sender's key, kept apart from this side's own.

		//Envelop extraction.
		abyteEnvelope = extractEnvelope(abyteCipherText);
		//Encrypted Message extraction.
		if(bFailed == false) {
		   // extractEnvelope has already rejected any input of 128 bytes or fewer, so this step
		   // only runs once the slice length is positive.
		   abyteEncryptedMessage = extractEncryptedMessage(abyteCipherText);
		}

		//Secret key decryption.
		if(bFailed == false) {
		   receivedDESKey = decryptSecretKey(abyteEnvelope);
		}

		if(bFailed == false) {
		   //Decryption of encrypted message.
		   abyteDecryptedMessageWithSignature = decryptWithSecretKey(abyteEncryptedMessage, receivedDESKey);
		}

		if(bFailed == false) {
        //Decrypted plain text and signature extraction.
		   abytePlainTextMessageExtracted = extractPlainText(abyteDecryptedMessageWithSignature);
		   // Neither extractor touches bFailed, so both run in one guarded block. Each one assumes
		   // the decrypted block has at least 128 bytes.
		   abyteSignatureExtracted = extractSignature(abyteDecryptedMessageWithSignature);
		}

		if(bFailed == false) {
			//Verifying digital signature.
			bSignatureValid = verifySignature(abytePlainTextMessageExtracted,
										  abyteSignatureExtracted);
		}

		if(bFailed){
			logger.info("Failed to decrypt message.");
		} else {
		    logger.info("Message decrypted successfully.");
        }
		return abytePlainTextMessageExtracted;

	}//decryptMessage()

	/**
	 * Copies the last KEY_LENGTH bytes. For a 360-byte message startPoint is 232 and bytes 232 to
	 * 359 are copied. A message of 128 bytes or fewer gives -24 and returns a zero-filled array.
	 */
	private byte[] extractEnvelope(byte[] abyteReceivedMessage)
	{
		bFailed = false;
		iErrorCode = 0;

		byte[] returnThis = new byte[KEY_LENGTH];
		int iReceivedMessageLength = abyteReceivedMessage.length;

		int startPoint = iReceivedMessageLength - KEY_LENGTH;

		if(startPoint > 0)
		{
		for(int i=startPoint; i<iReceivedMessageLength; i++) {
			returnThis[i-startPoint] = abyteReceivedMessage[i];
		}
		}
		else
		{
			bFailed = true;

			iErrorCode = -24; //Message's length is not valid.
		}
		return returnThis;
		
	}//extractEnvelope

	/**
	 * Copies everything before the envelope. For a 360-byte message endPoint is 232, giving bytes
	 * 0 to 231; when endPoint is 0 the code is -25.
	 */
	private byte[] extractEncryptedMessage(byte[] abyteReceivedMessage)
	{
		bFailed = false;
		iErrorCode = 0;
		int iReceivedMessageLength = abyteReceivedMessage.length;
		int endPoint = iReceivedMessageLength - KEY_LENGTH; //128

		byte[] returnThis = new byte[endPoint];

		if(endPoint > 0){
			for(int i=0; i<endPoint; i++) {
			    returnThis[i] = abyteReceivedMessage[i];
			}
		}
		else
		{
			bFailed = true;
			iErrorCode = -25; //Message's length is not valid.
		}

		return returnThis;
	}//extractEncryptedMessage()

	/**
	 * Unwraps the session key with this side's private key. The result must be 24 bytes, three
	 * 8-byte DES keys, or the step gives -20; exceptions give -12.
	 */
	private SecretKey decryptSecretKey(byte[] abyteEnvelope)
	{
		bFailed = false;
		iErrorCode = 0;
		Cipher cipher = null;
		byte[] abyteTripleDESKey = null;
		SecretKey tempTripleDESKey = null;

		try
		{
			cipher = Cipher.getInstance("RSA", "IBMJCE");
			cipher.init(Cipher.DECRYPT_MODE, myPrivateKey);
			abyteTripleDESKey = cipher.doFinal(abyteEnvelope);

			if(abyteTripleDESKey.length != 24)
			{
				bFailed = true;
				tempTripleDESKey = null;
				iErrorCode = -20; //Stage 5.0 failed-Incorrect 3 DES secret key.
				
				if(logger.isDebugEnabled()){
				logger.debug("Stage 5.0 failed.");}
			}
			else
			{
				// SecretKeySpec wraps the 24 bytes directly as a DESede key, without checking DES
				// parity bits.
				tempTripleDESKey = new SecretKeySpec(abyteTripleDESKey, "DESede");
				if(logger.isDebugEnabled()){
				logger.debug("Passed stage 5.0");}
			}
		}
		catch (NoSuchAlgorithmException e)
		{
			bFailed = true;
			tempTripleDESKey = null;
			logger.error("NoSuchAlgorithmException occurred. "+e.getMessage());
			e.printStackTrace();
		}
		catch (NoSuchProviderException e)
		{
			bFailed = true;
			tempTripleDESKey = null;
			logger.error("NoSuchProviderException occurred. "+e.getMessage());
			e.printStackTrace();
		}
		catch (NoSuchPaddingException e)
		{
			bFailed = true;
			tempTripleDESKey = null;
			logger.error("NoSuchPaddingException occurred. "+e.getMessage());
			e.printStackTrace();
		}
		catch (InvalidKeyException e)
		{
			bFailed = true;
			tempTripleDESKey = null;
			logger.error("InvalidKeyException occurred. "+e.getMessage());
			e.printStackTrace();
		}
		catch (BadPaddingException e)
		{
			bFailed = true;
			tempTripleDESKey = null;
			logger.error("BadPaddingException occurred. "+e.getMessage());
			e.printStackTrace();
		}
		catch (IllegalBlockSizeException e)
		{
			bFailed = true;
			tempTripleDESKey = null;
			logger.error("IllegalBlockSizeException occurred. "+e.getMessage());
			e.printStackTrace();
		}
		
		if(bFailed)
		{
			if(iErrorCode == 0){
			iErrorCode = -12; }//Stage 5.0 failed.
			logger.info("Stage 5.0 failed.");
		}
		else {
			logger.info("Passed stage 5.0");}

		return tempTripleDESKey;
	}//decryptSecretKey()

	/**
	 * Decrypts with the key unwrapped from the received envelope, not the instance's own key.
	 * Every failure gives -13, and what comes back still carries the 128-byte signature at its
	 * end.
	 */
	private byte[] decryptWithSecretKey(byte[] abyteEncryptedMessageExtracted, SecretKey theSecretDESkey)
	{
		bFailed = false;
		iErrorCode = 0;

		byte[] plainText = null;
		Cipher cipher = null;

		try
		{
			cipher = Cipher.getInstance("DESede", "IBMJCE");
			cipher.init(Cipher.DECRYPT_MODE, theSecretDESkey);
			plainText = cipher.doFinal(abyteEncryptedMessageExtracted);
			if(logger.isDebugEnabled()){
			logger.debug("Passed stage 6.0");}

		}

		catch (NoSuchAlgorithmException e)
		{
			bFailed = true;
			plainText = null;
			logger.error("NoSuchAlgorithmException occurred. "+e.getMessage());
			e.printStackTrace();
		}
		catch (NoSuchProviderException e)
		{
			bFailed = true;
			plainText = null;
			logger.error("NoSuchProviderException occurred. "+e.getMessage());
			e.printStackTrace();
		}
		catch (NoSuchPaddingException e)
		{
			bFailed = true;
			plainText = null;
			logger.error("NoSuchPaddingException occurred. "+e.getMessage());
			e.printStackTrace();
		}
		catch (InvalidKeyException e)
		{
			bFailed = true;
			plainText = null;
			logger.error("InvalidKeyException occurred. "+e.getMessage());
			e.printStackTrace();
		}
		catch (BadPaddingException e)
		{
			bFailed = true;
			plainText = null;
			logger.error("BadPaddingException occurred. "+e.getMessage());
			e.printStackTrace();
		}
		catch (IllegalBlockSizeException e)
		{
			bFailed = true;
			plainText = null;
			logger.error("IllegalBlockSizeException occurred. "+e.getMessage());
			e.printStackTrace();
		}
		
		if(bFailed)
		{
			iErrorCode = -13;//Stage 6.0 failed.
			logger.info("Stage 6.0 failed.");}
		else {
			logger.info("Passed stage 6.0");}
			
		return plainText;
	}//decryptWithSecretKey()

	/**
	 * Returns all but the last SIGNATURE_LENGTH bytes; for a 228-byte block that is bytes 0 to 99.
	 */
	private byte[] extractPlainText(byte[] decryptedMessageWithSignature)
	{
		int decryptedMessageWithSignatureLength = decryptedMessageWithSignature.length;
		byte[] returnThis = new byte[decryptedMessageWithSignatureLength-SIGNATURE_LENGTH];

		for(int i=0; i<(decryptedMessageWithSignatureLength-SIGNATURE_LENGTH); i++) {
			returnThis[i] = decryptedMessageWithSignature[i];
		}

		return returnThis;
	}//extractPlainText

	/**
	 * Returns the last SIGNATURE_LENGTH bytes; for a 228-byte block startPoint is 100 and bytes
	 * 100 to 227 are copied.
	 */
	private byte[] extractSignature(byte[] decryptedMessageWithSignature)
	{
		byte[] returnThis = new byte[SIGNATURE_LENGTH];
		int decryptedMessageWithSignatureLength = decryptedMessageWithSignature.length;
		int startPoint = decryptedMessageWithSignatureLength - SIGNATURE_LENGTH;

		for(int i=startPoint; i<decryptedMessageWithSignatureLength; i++) {
			returnThis[i-startPoint] = decryptedMessageWithSignature[i];
		}

		return returnThis;
	}//extractSignature()

	/**
	 * Checks the signature with the peer's public key, so only a receipt signed by the matching
	 * private key passes. A mismatch gives -17; exceptions such as a malformed signature give -14.
	 */
	private boolean verifySignature(byte[] abytePlainTextMessageExtracted, byte[] abyteSignatureExtracted)
	{
		bFailed = false;
		iErrorCode = 0;

		boolean returnThis = false;
		Signature sha1WithRSA = null;

		try
		{
			sha1WithRSA = Signature.getInstance("SHA1withRSA", "IBMJCE");
			sha1WithRSA.initVerify(ipgPublicKey);
			sha1WithRSA.update(abytePlainTextMessageExtracted);

			if(sha1WithRSA.verify(abyteSignatureExtracted))
			{
				returnThis = true;
				if(logger.isDebugEnabled()){
				logger.debug("Passed stage 7.0");}
			}
			else
			{
				bFailed = true;
				iErrorCode = -17; //Signature verification FAILED.
				if(logger.isDebugEnabled()){
				logger.debug("Stage 7.0 failed.");}
			}
		}
		catch (NoSuchAlgorithmException e)
		{
			bFailed = true;
			returnThis = false;
			logger.error("NoSuchAlgorithmException occurred. "+e.getMessage());
			e.printStackTrace();
		}
		catch (NoSuchProviderException e)
		{
			bFailed = true;
			returnThis = false;
			logger.error("NoSuchProviderException occurred. "+e.getMessage());
			e.printStackTrace();
		}
		catch (InvalidKeyException e)
		{
			bFailed = true;
			returnThis = false;
			logger.error("InvalidKeyException occurred. "+e.getMessage());
			e.printStackTrace();
		}
		catch (SignatureException e)
		{
			bFailed = true;
			returnThis = false;
			logger.error("SignatureException occurred. "+e.getMessage());
			e.printStackTrace();
		}
		
		if(bFailed)
		{
			if(iErrorCode ==0){
			iErrorCode = -14; } //Stage 7.0 failed.
			logger.info("Stage 7.0 failed.");
			
		}
		else {
			logger.info("Passed stage 7.0");
		}

		return returnThis;
	}//verifySignature()

	//Store plain text Invoice as encrypted invoice and at the same time log the masked Invoice.
	public int setPlainTextInvoice(String sInvoice)	{
		bFailed = false;
		iErrorCode = 0;

		// Card fields are masked before logging. maskField returns null unchanged, so this line
		// runs safely before the null check below.
		logger.fatal("Plain Text Invoice =" + maskCardFields(sInvoice));
				
		if(sInvoice == null || sInvoice.length()<1) {
			iErrorCode = -18; //Plain Text Invoice is null or blank.
			bFailed = true;
			logger.error("Plain Text Invoice is null or blank.");
		}

		if(bFailed == false) {
			// getBytes uses the platform default charset, the same charset new String uses for
			// receipts in setEncryptedReceipt.
			byte[] theInvoice = encryptMessage(sInvoice.getBytes());
			if(bFailed == false) {
			   // BigInteger reads the bytes as signed two's complement: a first byte of 0x80 or
			   // more gives a '-' in the hex, and leading 0x00 bytes disappear.
			   // setEncryptedReceipt restores those dropped bytes on the way back.
			   BigInteger bigIntInvoice = new BigInteger(theInvoice);
			   encryptedInvoice = bigIntInvoice.toString(16);
			   logger.fatal("Encrypted Invoice =" + encryptedInvoice);
			}
		}

		if(bFailed)
			logger.info("iErrorCode =" + iErrorCode + " : "+ getErrorMsg());
		
			// Returns 0 on success or the negative code of the step that failed.
			return iErrorCode;
	}//setPlainTextInvoice()
	
	//Method to resolve an encrypted receipt.
	//Decrypted receipt is stored within plainTextReceipt variable if its signature is valid.
	public int setEncryptedReceipt(String sReceipt)	{
		bFailed = false;
		iErrorCode = 0;
		// The encrypted receipt is logged as received, before any check.
		logger.fatal("Encrypted Receipt =" + sReceipt);

		if(sReceipt == null || sReceipt.length()<1) {
			iErrorCode = -15; //Encrypted Receipt is null or blank.
			bFailed = true;
			logger.error("Encrypted Receipt is null or blank.");
		}

		if(bFailed == false) {

			byte[] thePlainReceipt = null;
			BigInteger bigIntReceipt = null;
			
			try {
                  // Radix 16 takes an optional leading '-', which is the form getEncryptedInvoice
                  // produces for values whose first byte is 0x80 or more.
                  bigIntReceipt = new BigInteger(sReceipt, 16);
			   }
			catch(NumberFormatException nfe) {
			   iErrorCode = -16; //Invalid cipher text.
			   bFailed = true;
			   logger.error("NoSuchAlgorithmException occurred. "+nfe.getMessage());
			   logger.error("Encrypted Receipt ="+sReceipt);
			   nfe.printStackTrace();
			}
				
			if(bFailed == false) {
               // toByteArray gives the shortest two's-complement form, so leading 0x00 or 0xFF
               // bytes may be missing.
               byte[] abyteReceipt = bigIntReceipt.toByteArray();
               //The hex form drops leading sign bytes: put them back up to whole 8-byte blocks.
               while(abyteReceipt.length % 8 != 0) {
                  // A full message is a whole number of 8-byte blocks (ciphertext blocks plus the
                  // 128-byte envelope), so sign bytes are added in front until the length divides
                  // by 8. A 360-byte message that began 00 00 comes back as 358 bytes and gets two
                  // 0x00 bytes.
                  abyteReceipt = concatenate(new byte[] {(byte) (bigIntReceipt.signum() < 0 ? -1 : 0)}, abyteReceipt);
               }
               thePlainReceipt = decryptMessage(abyteReceipt);
               //Decryption of encrypted receipt.
            }			
			// Stores the receipt only when decryption succeeded and the signature checked out;
			// otherwise the earlier value stays.
			if(bFailed == false && bSignatureValid) {
               plainTextReceipt = new String(thePlainReceipt);
               logger.fatal("Plain Text Receipt =" + plainTextReceipt);
            }
		   }
		   
		if(bFailed){
			logger.info("iErrorCode =" + iErrorCode + " : "+ getErrorMsg());}
			
			return iErrorCode;
	}//setEncryptedReceipt()

	//Method to return the plain text receipt if response is successful.
	public String getPlainTextReceipt()	{
		// Null until a receipt passes verification; after that it holds the most recent one that
		// passed.
		return plainTextReceipt;
	}//getPlainTextReceipt()
	
	public String getEncryptedInvoice()	{
		// Null until an invoice has been encrypted; the hex is lowercase and may begin with '-'.
		return encryptedInvoice;
	}//getEncryptedInvoice()

	public String getErrorMsg(){
		// The lookup key is the code as a decimal string, for example "-19".
		return ErrorFile.getMsg(iErrorCode+"");
	}

	public int getErrorCode(){
		return iErrorCode;
	}
	
	/**
	 * The path needs a separator after index 0 and must end with one; otherwise this throws
	 * IllegalArgumentException. With '/', "/var/log/app/" gives "/var/log/app", "logs/" is kept
	 * whole, and a path whose last separator is at index 1 resolves to the bare separator.
	 */
	private void createLogDirectory(String sLogFilePath) {
        String sPath = "";
        int firstSlash = sLogFilePath.indexOf(File.separatorChar);
        int finalSlash = sLogFilePath.lastIndexOf(File.separatorChar);
        if(finalSlash <= 0)
        {
            System.out.println("Path provided to generate log files invalid.");
            throw new IllegalArgumentException("Path provided to generate log files invalid.");
        }
        else if(finalSlash+1 != sLogFilePath.length()) 
        {
            System.out.println("Path provided to generate log files invalid.");
            System.out.println("Slash is required at the end.");
            throw new IllegalArgumentException("Slash is required at the end.");
        }
        else
        {
            if(finalSlash == 1)
                sPath = File.separator;
            else
            {
                if(firstSlash == finalSlash)
                    sPath = sLogFilePath.substring(0, finalSlash+1);
                else
                    sPath = sLogFilePath.substring(0, finalSlash);
            }
        }       
                  
        File file = new File(sPath);
        if (file.exists()) {
   		   //Nothing to create.
   		}
        else
        {
		    System.out.println("About to create the directory to hold log files.");
            // mkdirs also creates any missing parent directories; an existing directory is left
            // alone.
            file.mkdirs();
        } 
        
    }//createLogDirectory()
    
    /**
     * Replaces the text between the first opening tag and the first closing tag of sTag with the
     * same number of X characters. In "<a><cvc>123</cvc></a>" iStart is 3, the value runs from 8
     * to 11, and "123" becomes "XXX". The message is returned unchanged when the opening tag is
     * missing or starts at index 0, or the closing tag does not come after it.
     */
    private String maskField(String sReqMsg, String sTag) {
        String sMaskedReqMsg = "";
        String sFieldValue = "";
        int iEnd = 0;
        int iStart = 0;
        if(sReqMsg != null && sReqMsg.length() > 0) {
        	iStart = sReqMsg.indexOf("<"+sTag+">");
        	iEnd = sReqMsg.indexOf("</"+sTag+">");
        	if ((iStart <= 0)||(iEnd <= iStart)) {
        		sMaskedReqMsg = sReqMsg;
        	} else {
        	   // The value starts after "<", the tag name and ">", which is the tag length plus 2
        	   // characters from iStart.
        	   sFieldValue = sReqMsg.substring(iStart+sTag.length()+2, iEnd);
        	   String sMaskedValue = "";
        	   while (sMaskedValue.length() < sFieldValue.length()) {
        	   	  sMaskedValue += "X";
        	   }
               sMaskedReqMsg =
        		      sReqMsg.substring(0,iStart+sTag.length()+2) 
          		      +sMaskedValue
    		          +sReqMsg.substring(iEnd,sReqMsg.length());
        	   return sMaskedReqMsg;         
        	}
        } else {
        	sMaskedReqMsg =  sReqMsg;
        }
        
        return   sMaskedReqMsg; 
    	
	} //maskField()
	
	private String maskCardFields(String sReqMsg) {
    	// Only the first cvc and the first exp_year element are masked; all other fields are
    	// logged as they are.
    	sReqMsg = maskField(sReqMsg,"cvc");
    	sReqMsg = maskField(sReqMsg,"exp_year");
		return sReqMsg;
	}

	/**
	 * The only option handled is -version. An argument without a leading '-' prints nothing.
	 */
	public static void main(String[] args) {
		String sVersion = "";
		try
        {
			// Missing or empty arguments throw here or in substring; the empty catch below
			// swallows them.
			sVersion = args[0];
			if (sVersion.substring(0,1).equals("-")) {
   			    if (sVersion.equals("-version")) {
					System.out.println(Version);
   				} else {				
					System.out.println("Unrecognized option: "+sVersion);
					System.out.println("Usage to see the version: miratro.CShroff2 -version");
   				}	
		    } 
		}
		catch (Exception e)
		{
			
		}
	    // The exit status is 0 in every case, including an unrecognized option.
	    System.exit(0);
	}

}//class CShroff2
