/*
 * Stand-in for IBM's JCE provider, which ships only inside IBM's JDK and is served by no registry.
 * It is a java.security.Provider named "IBMJCE" that registers just the services miratro asks for
 * and hands each on to the Bouncy Castle provider (org.bouncycastle:bcprov-jdk18on).
 * No cryptography is written here.
 */
package com.ibm.crypto.provider;

import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class IBMJCE extends Provider
{
	//Type, name asked for under "IBMJCE", and Bouncy Castle's service that does the work.
	private static final String[][] SERVICES = {
		{"KeyPairGenerator", "RSA", "RSA"},
		{"KeyFactory", "RSA", "RSA"},
		{"Signature", "SHA1withRSA", "SHA1withRSA"},
		{"KeyGenerator", "DESede", "DESede"},
		{"Cipher", "DESede", "DESede"},			//ECB, PKCS5 padding.
		{"Cipher", "RSA", "RSA/PKCS1"}			//PKCS#1 v1.5 padding.
	};

	private static final Provider BC = new BouncyCastleProvider();

	public IBMJCE()
	{
		super("IBMJCE", 1.0, "Stand-in for IBM's JCE provider, handing on to Bouncy Castle");
		for (int i = 0; i < SERVICES.length; i++) {
			put(SERVICES[i][0] + "." + SERVICES[i][1],
				BC.getService(SERVICES[i][0], SERVICES[i][2]).getClassName());
		}
	}//IBMJCE()
}
