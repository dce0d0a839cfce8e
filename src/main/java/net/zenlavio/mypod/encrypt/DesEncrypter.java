/*
 * The constructor derives one key from the pass phrase, a fixed salt and an iteration count, and
 * readies one encrypting and one decrypting Cipher. Every public method goes through encryptBytes
 * or decryptBytes and differs only in how the bytes become text. Strings are turned into bytes and
 * back as UTF-8 in both directions.
 */
package net.zenlavio.mypod.encrypt;

import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import android.util.Log;

/**
 * DES encryption of short strings with a key made from a pass phrase. encrypt gives Base64 text;
 * encryptAlpha gives capital letters only (PayPalKeyUtil.encodeAlphabetic), for use in URLs. The decrypt methods
 * answer null when the text was not made with the same pass phrase.
 */
public class DesEncrypter {

	/**
	 * Salt and count are fixed, so one pass phrase always gives the same key and the same text
	 * always encrypts the same way; changing either makes text encrypted earlier fail to decrypt.
	 */
	private static final byte[] SALT = { (byte) 0xA9, (byte) 0x9B, (byte) 0xC8, (byte) 0x32,
			(byte) 0x56, (byte) 0x35, (byte) 0xE3, (byte) 0x03 };
	private static final int ITERATIONS = 19;

	private Cipher ecipher;
	private Cipher dcipher;

	public DesEncrypter(String passPhrase)
	{
		try {
			KeySpec keySpec = new PBEKeySpec(passPhrase.toCharArray(), SALT, ITERATIONS);
			SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(keySpec);
			PBEParameterSpec paramSpec = new PBEParameterSpec(SALT, ITERATIONS);
			ecipher = Cipher.getInstance(key.getAlgorithm());
			dcipher = Cipher.getInstance(key.getAlgorithm());
			ecipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
			dcipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
		} catch (Exception e) {
			// Any setup failure becomes an unchecked exception, so construction either gives two
			// ready ciphers or throws.
			throw new IllegalStateException(e);
		}
	}

	public String encrypt(String str)
	{
		return Base64.encodeBytes(encryptBytes(str));
	}

	public String decrypt(String str)
	{
		try {
			// DEFAULT decoding also accepts line breaks; bad Base64 and cipher text from another
			// pass phrase both end in the catch and give null.
			return decryptBytes(android.util.Base64.decode(str, android.util.Base64.DEFAULT));
		} catch (Exception e) {
			Log.d("MyPOD", "decrypt failed", e);
			return null;
		}
	}

	public String encryptAlpha(String str)
	{
		return PayPalKeyUtil.encodeAlphabetic(encryptBytes(str));
	}

	public String decryptAlpha(String str)
	{
		try {
			return decryptBytes(PayPalKeyUtil.decodeAlphabeticByte(str));
		} catch (Exception e) {
			Log.d("MyPOD", "decrypt failed", e);
			return null;
		}
	}

	private byte[] encryptBytes(String str)
	{
		try {
			// doFinal leaves the cipher ready for the next call, so one instance serves repeated
			// calls.
			return ecipher.doFinal(str.getBytes("UTF8"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private String decryptBytes(byte[] enc) throws Exception
	{
		// A wrong key usually shows up here as a padding exception, which the callers turn into
		// null.
		return new String(dcipher.doFinal(enc), "UTF8");
	}
}
