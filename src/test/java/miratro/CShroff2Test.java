/*
 * Tests CShroff2 as both ends of the exchange, each end built from a key folder made once in a
 * temporary directory. Public keys are copied between the folders so that merchant and gateway
 * each know the other, and a third folder can seal for the merchant under its own signature.
 * Helpers seal text with one folder's keys and open the hex with another's. Failures are checked
 * by code and by the exact message in the Error.properties resource beside CShroff2.
 */
package miratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The merchant's CShroff2 against a second CShroff2 over the gateway's key folder, as in
 * ../shared/PROJECT.md. The logger is made once per JVM, so every test logs to LOG_PATH.
 */
public class CShroff2Test {

	private static final String LOG_PATH = new File("target", "test-logs").getAbsolutePath() + File.separator;

	private static String sWork;
	private static String sMerchantKeys;
	private static String sGatewayKeys;
	private static String sOtherKeys;	//Another merchant, that also signs as if it were the gateway.
	private static Properties errorFile = new Properties();

	@BeforeClass
	public static void makeKeys() throws Exception {
		sWork = Files.createTempDirectory("cshroff2").toString() + File.separator;
		sMerchantKeys = makePair("merchant");
		sGatewayKeys = makePair("gateway");
		sOtherKeys = makePair("other");
		// Merchant and gateway each get the other's public key. Other gets the merchant's key, so
		// it can seal for the merchant, while the merchant's ipgpubkey.txt stays the gateway's.
		copy(sGatewayKeys, sMerchantKeys);
		copy(sMerchantKeys, sGatewayKeys);
		copy(sMerchantKeys, sOtherKeys);
		errorFile.load(CShroff2.class.getResourceAsStream("Error.properties"));
	}

	private static String makePair(String sName) {
		String sKeyPath = sWork + sName + File.separator;
		assertTrue(new MyKeyPairGenerator(sKeyPath).doKeypairGeneration());
		return sKeyPath;
	}

	//The public key of sFrom becomes the ipgpubkey.txt of sTo.
	private static void copy(String sFrom, String sTo) throws Exception {
		Files.copy(Paths.get(sFrom + "mypubkey.txt"), Paths.get(sTo + "ipgpubkey.txt"),
			StandardCopyOption.REPLACE_EXISTING);
	}

	private static String seal(String sKeyPath, String sText) {
		CShroff2 sender = new CShroff2(sKeyPath, LOG_PATH);
		assertEquals(0, sender.setPlainTextInvoice(sText));
		return sender.getEncryptedInvoice();
	}

	private static CShroff2 open(String sKeyPath, String sHex) {
		CShroff2 receiver = new CShroff2(sKeyPath, LOG_PATH);
		receiver.setEncryptedReceipt(sHex);
		return receiver;
	}

	private void assertError(int iCode, CShroff2 c) {
		assertEquals(iCode, c.getErrorCode());
		assertFalse(c.getErrorMsg().isEmpty());
		// The message must equal the Error.properties entry whose key is the code as text, for
		// example "-18".
		assertEquals(errorFile.getProperty(iCode + ""), c.getErrorMsg());
	}

	@Test
	public void gatewayOpensMerchantsInvoice() {
		String sInvoice = "<req><mer_id>M001</mer_id><amount>1500</amount></req>";
		String sHex = seal(sMerchantKeys, sInvoice);
		assertTrue(sHex.matches("-?[0-9a-f]+"));

		CShroff2 gateway = open(sGatewayKeys, sHex);
		assertEquals(0, gateway.getErrorCode());
		assertEquals(sInvoice, gateway.getPlainTextReceipt());
	}

	@Test
	public void merchantOpensGatewaysReceiptOnlyWhenSignedAndSealedForIt() {
		String sReceipt = "<res><mer_id>M001</mer_id><status>APPROVED</status></res>";
		String sHex = seal(sGatewayKeys, sReceipt);

		CShroff2 merchant = open(sMerchantKeys, sHex);
		assertEquals(0, merchant.getErrorCode());
		assertEquals(sReceipt, merchant.getPlainTextReceipt());

		//Sealed for the merchant but signed by a key that is not the gateway's.
		CShroff2 forged = open(sMerchantKeys, seal(sOtherKeys, sReceipt));
		// Signed with other's key rather than the gateway's, this text is refused with -17, and no
		// receipt is kept.
		assertError(-17, forged);
		assertNull(forged.getPlainTextReceipt());

		//The gateway's receipt given to a merchant it was not sealed for.
		CShroff2 other = open(sOtherKeys, sHex);
		// Other's private key is not the one this receipt was sealed for; the test accepts either
		// -12 or -20.
		assertTrue(other.getErrorCode() == -12 || other.getErrorCode() == -20);
		assertNull(other.getPlainTextReceipt());
	}

	@Test
	public void bothSidesAtOnceEachSealWithOwnKeys() {
		String sText = "<req><mer_id>M001</mer_id><amount>1500</amount><cur>LKR</cur></req>";	//67 bytes.
		CShroff2 merchant = new CShroff2(sMerchantKeys, LOG_PATH);
		CShroff2 gateway = new CShroff2(sGatewayKeys, LOG_PATH);
		assertEquals(0, merchant.setPlainTextInvoice(sText));
		assertEquals(0, gateway.setEncryptedReceipt(merchant.getEncryptedInvoice()));
		assertEquals(0, gateway.setPlainTextInvoice(sText));
		assertEquals(0, merchant.setEncryptedReceipt(gateway.getEncryptedInvoice()));
		assertEquals(sText, merchant.getPlainTextReceipt());

		//The second 3DES block of the same text: 67 + 128 bytes give 200 of 3DES, then the 128-byte key.
		byte[] abyteInvoice = new BigInteger(merchant.getEncryptedInvoice(), 16).toByteArray();
		byte[] abyteReceipt = new BigInteger(gateway.getEncryptedInvoice(), 16).toByteArray();
		assertFalse("the gateway sealed its receipt with the merchant's 3DES key", Arrays.equals(
			Arrays.copyOfRange(abyteInvoice, abyteInvoice.length - 320, abyteInvoice.length - 312),
			Arrays.copyOfRange(abyteReceipt, abyteReceipt.length - 320, abyteReceipt.length - 312)));
	}

	@Test
	public void missingOrBadKeysLeaveErrorCodeWithItsMessage() throws Exception {
		String sKeyPath = sWork + "badkeys" + File.separator;
		Files.createDirectories(Paths.get(sKeyPath));
		// Each step changes one file in the same folder. With no keys the code is -3, with a
		// private key alone -5, with an unreadable ipgpubkey.txt -21, and then with an unreadable
		// private key -22.
		assertError(-3, new CShroff2(sKeyPath, LOG_PATH));

		Files.copy(Paths.get(sMerchantKeys + "myprivkey.txt"), Paths.get(sKeyPath + "myprivkey.txt"));
		assertError(-5, new CShroff2(sKeyPath, LOG_PATH));

		Files.write(Paths.get(sKeyPath + "ipgpubkey.txt"), "not a key".getBytes());
		assertError(-21, new CShroff2(sKeyPath, LOG_PATH));

		Files.write(Paths.get(sKeyPath + "myprivkey.txt"), "not a key".getBytes());
		assertError(-22, new CShroff2(sKeyPath, LOG_PATH));

		try {
			// Without the trailing separator on the log path, the constructor throws
			// IllegalArgumentException instead of returning with an error code.
			new CShroff2(sMerchantKeys, LOG_PATH + "nolastseparator");
			fail("a log path without the last separator was taken");
		} catch (IllegalArgumentException e) {
			//The host JVM goes on.
		}
	}

	@Test
	public void blankOrBadInputLeavesErrorCodeWithItsMessage() {
		CShroff2 merchant = new CShroff2(sMerchantKeys, LOG_PATH);
		assertEquals(-18, merchant.setPlainTextInvoice(""));
		assertError(-18, merchant);
		assertEquals(-15, merchant.setEncryptedReceipt(""));
		assertError(-15, merchant);
		assertEquals(-16, merchant.setEncryptedReceipt("not hex"));
		assertError(-16, merchant);
		// "1f" parses as hex but gives only one byte, so it is refused with -24 rather than the
		// -16 given for non-hex text.
		assertEquals(-24, merchant.setEncryptedReceipt("1f"));
		assertError(-24, merchant);
	}

	@Test
	public void logMasksCardFields() throws Exception {
		seal(sMerchantKeys, "<order><id>LOG-1</id><cvc>123</cvc><exp_year>2029</exp_year></order>");

		// The log file name is read from the LOG_FILENAME entry of the same Error.properties.
		String sLog = new String(Files.readAllBytes(Paths.get(LOG_PATH + errorFile.getProperty("LOG_FILENAME"))));
		assertTrue(sLog.contains("Plain Text Invoice =<order><id>LOG-1</id><cvc>XXX</cvc><exp_year>XXXX</exp_year></order>"));
		assertFalse(sLog.contains("<cvc>123</cvc>"));
		assertFalse(sLog.contains("<exp_year>2029</exp_year>"));
	}

	@Test
	public void invoiceWhoseHexDropsLeadingByteStillOpens() {
		String sInvoice = "<req><mer_id>M001</mer_id><amount>42</amount></req>";
		// This is the expected byte count of a sealed text. PKCS5 padding always adds 1 to 8
		// bytes, so for this 51-character invoice (51 + 128) / 8 = 22, plus one block gives 23 * 8
		// = 184, and adding 128 gives 312.
		int iSentLength = ((sInvoice.length() + 128) / 8 + 1) * 8 + 128;
		String sHex = null;
		// A seal whose first byte is zero decodes to fewer bytes through BigInteger. Up to 5000
		// seals are tried to find one, and the gateway must still open it.
		for (int i = 0; i < 5000 && sHex == null; i++) {
			String sTry = seal(sMerchantKeys, sInvoice);
			if (new BigInteger(sTry, 16).toByteArray().length < iSentLength) sHex = sTry;
		}
		assertTrue("no invoice lost a leading byte", sHex != null);

		CShroff2 gateway = open(sGatewayKeys, sHex);
		assertEquals(0, gateway.getErrorCode());
		assertEquals(sInvoice, gateway.getPlainTextReceipt());
	}
}
