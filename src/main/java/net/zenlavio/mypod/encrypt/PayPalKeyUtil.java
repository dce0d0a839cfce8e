/*
 * Handles buying an unlock key through PayPal. getDeviceRef produces an encrypted, letters-only
 * device reference that returns as the item_number parameter of the return URI. checkPaypalReturn
 * checks the status, checks that item_number decrypts to text containing this device's id, and
 * confirms the transaction with PayPal's notify-synch lookup, keeping the details in txProps.
 * saveKeyFromPaypalReturnUri then stores a "PayPl" key and calls sendLinkUrl, which reads the
 * payer email from txProps, so it must run after checkPaypalReturn on the same instance.
 * checkKeyUrl and writeKeyFromEmailUrl handle the emailed link key.
 */
package net.zenlavio.mypod.encrypt;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Properties;

public class PayPalKeyUtil {
	/**
	 * 65 is 'A', so encodeAlphabetic maps each 4-bit value 0-15 to a letter from 'A' to 'P'.
	 */
	static byte startPos = 65;
	/**
	 * Holds the transaction details from the last lookup. checkPaypalReturn sets it and
	 * sendLinkUrl reads it; it is null before a lookup or after a failed one.
	 */
	private Properties txProps = null;

	/**
	 * Pads the id the same way createUnlockKey does, but uses the PayPal passphrase and
	 * letters-only output so the result can travel as a URL item number.
	 */
	public static String getDeviceRef(Context c) {
		TelephonyManager tm = (TelephonyManager) c.getSystemService(
				Context.TELEPHONY_SERVICE);
		String devId = tm.getDeviceId();
		DesEncrypter desEnc = new DesEncrypter("PAYPAL_PASSPHRASE_PLACEHOLDER");
		//Insert random numbers to pad out
		String encryptStr =  KeyUtil.genRandom(KeyUtil.PAD_DEV) + devId + KeyUtil.genRandom(KeyUtil.PAD_DEV);
		//Need the encrypted version
		String encryptStrAlpha = desEnc.encryptAlpha(encryptStr);
		return encryptStrAlpha;
	}

	/**
	 * Runs three checks in order, and each failure shows a Toast and returns false. The "st"
	 * parameter must contain "completed". item_number must decrypt to text containing the device
	 * id. The transaction id must be confirmed by a lookup whose payment_status is completed and
	 * whose item_number starts the URI's item_number.
	 */
	public boolean checkPaypalReturn(Context c, Uri intent) {
		boolean retval = true;
		TelephonyManager tm = (TelephonyManager) c.getSystemService(
				Context.TELEPHONY_SERVICE);
		String devId = tm.getDeviceId();

		String status = intent.getQueryParameter("st");
		//The transaction wasnt complete
		if (retval && (status == null || !(status.trim().toLowerCase().indexOf("completed") > -1))) {
			retval = false;
		}
		if (!retval) {
			Toast.makeText(c, "The transaction did not complete sucessfully.", 1000).show();
			return retval;
		}
		//check we HAVE an item_number
		//check its present in the decode device string
		String itemNumber = intent.getQueryParameter("item_number");
		String tx = intent.getQueryParameter("tx");
		if (itemNumber != null) {
			String key = itemNumber;
			DesEncrypter desEnc = new DesEncrypter("PAYPAL_PASSPHRASE_PLACEHOLDER");
			String decrypted = desEnc.decryptAlpha(key);
			if (retval && decrypted.indexOf(devId) > -1) {
				retval = true;
			} else {
				retval = false;
				//invalid key
			}
			if (!retval) {
				Toast.makeText(c, "The key is not valid.", 1000).show();
				return retval;
			}


			// A missing tx parameter counts the same as a failed lookup.
			txProps = (tx != null) ? getPayPalTransactionDetails(tx) : null;
			if (txProps != null) {
				String c_status = txProps.getProperty("payment_status");
				String c_item_number = txProps.getProperty("item_number");
				//The transaction wasnt complete
				if (retval && (c_status != null && c_status.trim().toLowerCase().indexOf("completed") > -1) && c_item_number != null && (itemNumber.indexOf(c_item_number) == 0)) {
					retval = true;
				} else {
					retval = false;
				}
			} else {
				retval = false;
			}
			if (!retval) {
				Toast.makeText(c, "The transaction id could not be verified.", 1000).show();
				return retval;
			}
		} else {
			retval = false;
			Toast.makeText(c, "The key is not valid.", 1000).show();
		}
		return retval;
	}

	/**
	 * Builds the notify-synch request from the identity token and tx, fetches it, and parses the
	 * body with Properties.load as key=value lines. Returns null when the fetch or the parse
	 * fails.
	 */
	private Properties getPayPalTransactionDetails(String tx) {
		String decodeInfo = "https://www.paypal.com/cgi-bin/webscr?cmd=_notify-synch&at=" 
			+ "PAYPAL_IDENTITY_TOKEN_PLACEHOLDER" + "&tx=" + tx;
		StringBuffer s = readURL(Uri.parse(decodeInfo));
		if (s == null) {
			return null;
		}
		Properties p = new Properties();
		try {
			p.load(new StringBufferInputStream(s.toString()));
		} catch (IOException e) {
			e.printStackTrace();
			p = null;
		}
		return p; 
	}

	/**
	 * Decrypts item_number again and stores a key only when it contains the device id. It does not
	 * check the status again, so it relies on checkPaypalReturn having passed.
	 */
	public void saveKeyFromPaypalReturnUri(Context c, Intent intent) {
		TelephonyManager tm = (TelephonyManager) c.getSystemService(
				Context.TELEPHONY_SERVICE);
		String devId = tm.getDeviceId();

		String itemNumber = intent.getData().getQueryParameter("item_number");
		if (itemNumber != null) {
			String key = itemNumber;
			DesEncrypter desEnc = new DesEncrypter("PAYPAL_PASSPHRASE_PLACEHOLDER");
			String decrypted = desEnc.decryptAlpha(key);

			// Restore preferences
			SharedPreferences settings = c.getSharedPreferences("com.mypod.intent.PREFERENCES", 0);
			KeyUtil ku = new KeyUtil();
			if (decrypted.indexOf(devId) > -1) {
				// The "PayPl" prefix differs from the unlock-app prefix, so checkForUnlockKey will
				// not require the unlock app for this key.
				String unlockKey = KeyUtil.PAYPAL_KEY_PREFIX + ku.createUnlockKey(c, "UNLOCK_PASSPHRASE_PLACEHOLDER");
				//valid key
				SharedPreferences.Editor ed = settings.edit();
				ed.putString("unlock.key", unlockKey);
				ed.commit();
				//send an email to... and with the tx details in the email
				sendLinkUrl(c, intent.getData());
			}
		}
	}




	/**
	 * Builds and calls a server URL that emails a key link. The link key encrypts "Email" +
	 * padding + device id under the link passphrase, which is what lets checkKeyUrl recognise it.
	 */
	public void sendLinkUrl(Context c, Uri intent) {
		String transaction = intent.getQueryParameter("tx");
		String st = intent.getQueryParameter("st");
		String amt = intent.getQueryParameter("amt");
		String cc = intent.getQueryParameter("cc");
		intent.getQueryParameter("item_number");
		String email = "";
		if (txProps != null) {
			email = URLDecoder.decode(txProps.getProperty("payer_email"));
		}

		TelephonyManager tm = (TelephonyManager) c.getSystemService(
				Context.TELEPHONY_SERVICE);
		String devId = tm.getDeviceId();
		DesEncrypter desEnc = new DesEncrypter("LINK_PASSPHRASE_PLACEHOLDER");
		//Insert random numbers to pad out
		String encryptStr =  KeyUtil.EMAIL_KEY_PREFIX + KeyUtil.genRandom(KeyUtil.PAD_DEV) + devId + KeyUtil.genRandom(KeyUtil.PAD_DEV);
		//Need the encrypted version
		String encryptStrAlpha = desEnc.encryptAlpha(encryptStr);

		String linkKey = encryptStrAlpha;
		String keyUrl = "http://www.unlock-site.example/key.php?" 
			+ "key=" + linkKey;

		String url = "http://www.unlock-site.example/sendEmail.php?";
		// String concatenation turns any missing parameter into the text "null" inside the
		// signature.
		String sigStr = transaction + st + amt + email + cc;
		// The key and link are added only for a completed status, and only then does the key enter
		// the signature.
		if (st != null && st.trim().toLowerCase().indexOf("completed") > -1) {
			url = url + "key=" + linkKey;
			url = url + "&link=" + URLEncoder.encode(keyUrl);
			sigStr = sigStr + linkKey;
		}
		//build a simple signature on the server side
		//bad flipping so sort of works as well as we 
		//can in java - its not perfect
		int sigInt = 0;
		// Adds and subtracts characters alternately, so "AB" gives 65 - 66 = -1.
		int flipper = 1;
		for (int i = 0; i < sigStr.length(); i++) {
			sigInt += (((int)sigStr.charAt(i) ) * flipper);
			flipper *= -1;
		}
		url = url + "&tn=" + transaction + "&st=" + st;
		url = url + "&amt=" + amt + "&cc=" + cc;
		url = url + "&email=" + URLEncoder.encode(email);
		url = url + "&sig=" + sigInt;
		//and call the url
		readURL(Uri.parse(url));
	}




	/**
	 * Valid only when the decrypted "key" parameter contains this device's id and starts with the
	 * "Email" prefix that sendLinkUrl placed before the padding.
	 */
	public static boolean checkKeyUrl(Context c, Uri intent) {
		TelephonyManager tm = (TelephonyManager) c.getSystemService(
				Context.TELEPHONY_SERVICE);
		String devId = tm.getDeviceId();
		DesEncrypter desEnc = new DesEncrypter("LINK_PASSPHRASE_PLACEHOLDER");

		String keyEncryptAlpha = intent.getQueryParameter("key");
		String keyDecode = desEnc.decryptAlpha(keyEncryptAlpha);
		if (keyDecode != null && keyDecode.indexOf(devId) > -1 && keyDecode.indexOf(KeyUtil.EMAIL_KEY_PREFIX) == 0) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Does no checking of its own; checkKeyUrl is the test that decides whether this should be
	 * called.
	 */
	public static void writeKeyFromEmailUrl(Context c) {
		KeyUtil ku = new KeyUtil();
		String unlockKey = KeyUtil.EMAIL_KEY_PREFIX + ku.createUnlockKey(c, "UNLOCK_PASSPHRASE_PLACEHOLDER");
		SharedPreferences settings = c.getSharedPreferences("com.mypod.intent.PREFERENCES", 0);
		SharedPreferences.Editor ed = settings.edit();
		ed.putString("unlock.key", unlockKey);
		ed.commit();
	}

	/**
	 * Returns the whole response body, decoding each chunk as UTF-8. Returns null after an
	 * IOException or OutOfMemoryError; the finally block closes the stream on every path.
	 */
	public static StringBuffer readURL(Uri uri) {
		InputStream is = null;
		try {
			URL url = new URL(uri.toString());
			is = url.openStream();
			StringBuffer sb =  new StringBuffer();

			byte[] cbuf = new byte[1000];
			int q = 0;
			while ((q = is.read(cbuf, 0, 1000)) > -1) {
				sb.append(new String(cbuf, 0, q, "utf-8"));
			}
			is.close();
			return sb;
		} catch (UnsupportedEncodingException e1) {
			// ignore
		} catch (IOException e) {
			Log.e("MyPOD", "ioexception", e);
		} catch (OutOfMemoryError e) {
			System.gc();
			Log.e("MyPOD", "OutOfMemoryError");
		}
		finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Log.e("MyPOD", "ioexception", e);
				}
				is = null;
			}
		}
		return null;
	}

	/**
	 * Each byte becomes two letters, high nibble first, so 0x3C gives 'D' (65+3) and 'M' (65+12),
	 * and the output is twice the input length.
	 */
	public static String encodeAlphabetic(byte[] buf) {
		String s = null;
		byte[] outBuf = new byte[buf.length * 2];
		for (int i = 0; i < buf.length; i++) {

			outBuf[i*2] = (byte)(startPos + (byte)(buf[i] >> 4 & 15));
			outBuf[i*2 + 1] = (byte)(startPos + (byte)(buf[i] & 15));
		}
		try {
			s = new String(outBuf, 0, buf.length * 2, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * Reverses encodeAlphabetic by reading letters in pairs, so "DM" gives (3<<4)|12 = 0x3C.
	 */
	public static byte[] decodeAlphabeticByte(String s) {
		byte[] bs = null;
		try {
			byte[] buf = s.getBytes("utf-8");
			bs = new byte[buf.length / 2];
			for (int i = 0; i < buf.length; i = i+2) {
				int o = (((((int)buf[i] - startPos) << 4) & 240) | ((int)buf[i + 1] - startPos & 15));
				bs[i/2] = (byte)o;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return bs;
	}

	/**
	 * Decodes the letters to bytes and reads those bytes as UTF-8 text.
	 */
	public static String decodeAlphabetic(String s) {
		try {
			byte[] outBuf = decodeAlphabeticByte(s);
			return new String(outBuf, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}


}
