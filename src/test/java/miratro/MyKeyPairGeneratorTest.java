/*
 * Checks MyKeyPairGenerator's files. A path without the trailing separator is refused, and no
 * folder is made. A path with the separator gets the missing folder created, along with two files
 * that decode as a 1024-bit RSA pair sharing one modulus: the public key in X.509 form and the
 * private key in PKCS#8 form.
 */
package miratro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.junit.Test;

public class MyKeyPairGeneratorTest {

	@Test
	public void makesMatchingPairInMissingFolderAndRenamesOldPair() throws Exception {
		File keyDir = new File(Files.createTempDirectory("keys").toFile(), "merchant");
		String sKeyPath = keyDir.getPath() + File.separator;
		assertFalse(new MyKeyPairGenerator(keyDir.getPath()).doKeypairGeneration());
		assertFalse(keyDir.exists());

		assertTrue(new MyKeyPairGenerator(sKeyPath).doKeypairGeneration());
		byte[] abytePub = Files.readAllBytes(new File(keyDir, "mypubkey.txt").toPath());
		byte[] abytePriv = Files.readAllBytes(new File(keyDir, "myprivkey.txt").toPath());
		// The files are fed straight into the key specs, so they must hold the raw encoded key
		// bytes.
		KeyFactory keyFact = KeyFactory.getInstance("RSA");
		RSAPublicKey pub = (RSAPublicKey) keyFact.generatePublic(new X509EncodedKeySpec(abytePub));
		RSAPrivateKey priv = (RSAPrivateKey) keyFact.generatePrivate(new PKCS8EncodedKeySpec(abytePriv));
		assertEquals(1024, pub.getModulus().bitLength());
		assertEquals(pub.getModulus(), priv.getModulus());

		// A second run in the same folder moves the old pair to names containing _RenamedAt_,
		// exactly one file of each with the old bytes, and writes a new public key.
		assertTrue(new MyKeyPairGenerator(sKeyPath).doKeypairGeneration());
		File[] renamedPub = keyDir.listFiles((d, n) -> n.matches("mypubkey_RenamedAt_.*\\.txt"));
		File[] renamedPriv = keyDir.listFiles((d, n) -> n.matches("myprivkey_RenamedAt_.*\\.txt"));
		assertEquals(1, renamedPub.length);
		assertEquals(1, renamedPriv.length);
		assertArrayEquals(abytePub, Files.readAllBytes(renamedPub[0].toPath()));
		assertArrayEquals(abytePriv, Files.readAllBytes(renamedPriv[0].toPath()));
		assertFalse(java.util.Arrays.equals(abytePub,
			Files.readAllBytes(new File(keyDir, "mypubkey.txt").toPath())));
	}
}
