/*
 * Runs one invoice-and-receipt round trip between two CShroff2 objects that share a log folder but
 * each read their own key folder under the work folder given as the only argument. Fresh key pairs
 * are made first, and each side's public key is copied in as the other's ipgpubkey.txt, so the
 * merchant seals for the gateway and the gateway seals for the merchant. The sealed hex passes as
 * a plain string: the receiving side takes it through setEncryptedReceipt and reads it back with
 * getPlainTextReceipt. After each step the side's error code and message are printed.
 */
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import miratro.CShroff2;
import miratro.MyKeyPairGenerator;

/**************************************************************************
 * The merchant's web application, and a second CShroff2 over the gateway's
 * own key folder playing the gateway: an invoice goes one way, a receipt
 * the other.
 * Usage: java -cp "target/classes:target/dependency/*" example/PaymentExample.java WORK_FOLDER
 *************************************************************************/
public class PaymentExample {

	public static void main(String[] args) throws Exception {
		// Each folder path ends with the separator, because MyKeyPairGenerator refuses a path
		// without it and CShroff2 throws IllegalArgumentException for such a log path.
		String sWork = new File(args[0]).getAbsolutePath() + File.separator;
		String sMerchantKeys = sWork + "merchant" + File.separator;
		String sGatewayKeys = sWork + "gateway" + File.separator;
		String sLogs = sWork + "logs" + File.separator;

		//Both key pairs; each side's public key is the other's ipgpubkey.txt.
		new MyKeyPairGenerator(sMerchantKeys).doKeypairGeneration();
		new MyKeyPairGenerator(sGatewayKeys).doKeypairGeneration();
		copy(sMerchantKeys + "mypubkey.txt", sGatewayKeys + "ipgpubkey.txt");
		copy(sGatewayKeys + "mypubkey.txt", sMerchantKeys + "ipgpubkey.txt");

		CShroff2 merchant = new CShroff2(sMerchantKeys, sLogs);
		show("merchant start", merchant);
		merchant.setPlainTextInvoice("<req><mer_id>M001</mer_id><amount>1500</amount>"
			+ "<cvc>123</cvc><exp_year>2029</exp_year></req>");
		show("merchant setPlainTextInvoice", merchant);
		String sInvoice = merchant.getEncryptedInvoice();
		System.out.println("Encrypted invoice: " + sInvoice);

		CShroff2 gateway = new CShroff2(sGatewayKeys, sLogs);
		gateway.setEncryptedReceipt(sInvoice);
		show("gateway opens the invoice", gateway);
		System.out.println("Invoice at the gateway: " + gateway.getPlainTextReceipt());
		gateway.setPlainTextInvoice("<res><mer_id>M001</mer_id><status>APPROVED</status></res>");
		show("gateway seals the receipt", gateway);
		String sReceipt = gateway.getEncryptedInvoice();

		// The merchant object that sealed the invoice is reused to open the receipt.
		merchant.setEncryptedReceipt(sReceipt);
		show("merchant setEncryptedReceipt", merchant);
		System.out.println("Receipt at the merchant: " + merchant.getPlainTextReceipt());
		System.out.println("Log file: " + sLogs);
	}

	private static void copy(String sFrom, String sTo) throws Exception {
		Files.copy(Paths.get(sFrom), Paths.get(sTo), StandardCopyOption.REPLACE_EXISTING);
	}

	private static void show(String sStep, CShroff2 side) {
		System.out.println(sStep + ": code " + side.getErrorCode() + " " + side.getErrorMsg());
	}
}
