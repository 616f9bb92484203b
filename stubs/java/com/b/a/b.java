// Stand-in for the card encryption library class com.b.a.b (served by no registry): encrypts a value
// with the RSA public key that WSHelper passes (base64, X.509 or bare PKCS#1), RSA/ECB/PKCS1Padding,
// and hands back the cipher text in base64.
package com.b.a;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public class b {
	private final PublicKey key;

	public b(String publicKey) {
		try {
			byte[] der = Base64.getMimeDecoder().decode(publicKey);
			KeyFactory factory = KeyFactory.getInstance("RSA");
			PublicKey k;
			try {
				k = factory.generatePublic(new X509EncodedKeySpec(der));
			}
			catch (Exception notX509) {
				// A bare PKCS#1 RSAPublicKey: SEQUENCE { INTEGER modulus, INTEGER exponent }
				int[] pos = { 0 };
				readHeader(der, pos);
				BigInteger modulus = new BigInteger(readValue(der, pos));
				BigInteger exponent = new BigInteger(readValue(der, pos));
				k = factory.generatePublic(new RSAPublicKeySpec(modulus, exponent));
			}
			key = k;
		}
		catch (Exception ex) {
			throw new IllegalArgumentException("Bad RSA public key", ex);
		}
	}

	public String a(String value) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes("UTF-8")));
		}
		catch (Exception ex) {
			throw new IllegalStateException("Encryption failed", ex);
		}
	}

	private static int readHeader(byte[] der, int[] pos) {
		pos[0]++; // tag
		int len = der[pos[0]++] & 0xff;
		if (len > 0x80) {
			int n = len - 0x80;
			len = 0;
			while (n-- > 0) len = (len << 8) | (der[pos[0]++] & 0xff);
		}
		return len;
	}

	private static byte[] readValue(byte[] der, int[] pos) {
		int len = readHeader(der, pos);
		byte[] value = java.util.Arrays.copyOfRange(der, pos[0], pos[0] + len);
		pos[0] += len;
		return value;
	}
}
