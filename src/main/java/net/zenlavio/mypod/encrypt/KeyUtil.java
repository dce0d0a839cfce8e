/*
 * Builds, stores and checks per-device unlock keys. A device identifier (the telephony id, or else
 * the Wi-Fi MAC address) is wrapped in random digits and encrypted with DesEncrypter under a
 * passphrase, and a key is valid when its decrypted text contains the current device id.
 * checkForUnlockKey is the main entry point: it checks the key saved as "unlock.key" in shared
 * preferences, upgrades keys in the older format, and requires the unlock app for keys with the
 * unlock-app prefix. If that fails, it imports a key file from Globals.UNLOCK_KEY_PATH and records
 * the result in the shared Globals.unlocked and Globals.TITLE.
 */
package net.zenlavio.mypod.encrypt;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import net.zenlavio.mypod.Globals;
import net.zenlavio.mypod.util.DiskUtil;

public class KeyUtil {
	public static final String UNLOCKAPP_KEY_PREFIX = "Unlck";
	public static final String EMAIL_KEY_PREFIX = "Email";
	public static final String PAYPAL_KEY_PREFIX = "PayPl";
	//We are padding the device number
	public static final int PAD_DEV = 5;

	/**
	 * Builds len decimal digits, each from Math.random scaled to 0-9, so genRandom(5) might give
	 * "40718"; len 0 gives an empty string.
	 */
	public static String genRandom(int len) {
		String retStr = "";
		for (int i = 0; i < len; i++) {
			retStr += (int)Math.floor(Math.random()*10);
		}
		return retStr;
	}

	/**
	 * Returns null when no device id is available. Otherwise it encrypts something like "40718" +
	 * id + "93025". Because the padding differs on every call, two keys for the same device
	 * differ, which is why validation searches for the id instead of comparing. The result carries
	 * no prefix; callers add one.
	 */
	public String createUnlockKey(Context c, String passPhrase) {
		String retval = null;
		String devId = getDeviceId(c);
		if (devId == null) return null;

		DesEncrypter desEnc = new DesEncrypter(passPhrase);
		//Insert random numbers to pad out
		String encryptStr =  genRandom(PAD_DEV) + devId + genRandom(PAD_DEV);
		//Need the encrypted version
		retval = desEnc.encrypt(encryptStr);
		return retval;
	}

	//This uses the devices real id and if that isnt available will use the wifi mac addr
	public String getDeviceId(Context c) {
		// Returns null only when telephony gives no id and the Wi-Fi connection info or its MAC
		// address is also null.
		TelephonyManager tm = (TelephonyManager) c.getSystemService(
				Context.TELEPHONY_SERVICE);
		String devId = tm.getDeviceId();

		if (devId == null) {
			WifiManager wm = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wmi = wm.getConnectionInfo();
			if (wmi != null && wmi.getMacAddress() != null)
				devId = wmi.getMacAddress();
			else {
				Log.d("MyPOD", "no mac addr:");
				return null;
			}
		}
		return devId;
	}
	
	/**
	 * Expects a key with its prefix already removed. Returns true only when decryption gives a
	 * result, the device id is known, and the decrypted text contains the id anywhere, which
	 * tolerates the random padding on both sides.
	 */
	public boolean validateUnlockKey(Context c, String unlockKey, String passPhrase) {
		String devId = getDeviceId(c);
		Log.e("MyPod", "device:" + devId);

		DesEncrypter desEnc = new DesEncrypter(passPhrase);
		String decrypted = desEnc.decrypt(unlockKey);
		return (decrypted != null && devId != null && decrypted.indexOf(devId) > -1);
	}
	
	public String getKey(Context c) {
		SharedPreferences settings = c.getSharedPreferences("com.mypod.intent.PREFERENCES", 0);
		String unlockKey = settings.getString("unlock.key", null);	
		return unlockKey;
	}
	
	/**
	 * The older format encrypted the bare device id, so this needs an exact match rather than
	 * containment; a null key or device id gives false.
	 */
	public boolean checkOld(Context c, String unlockKey, String passPhrase) {
		boolean valid = false;
		if (unlockKey != null) {
			String devId = getDeviceId(c);
			if (devId != null) {
				DesEncrypter desEnc = new DesEncrypter(passPhrase);
				String decrypted = desEnc.decrypt(unlockKey);
				valid = devId.equals(decrypted);
			}
		}
		return valid;
	}

	/**
	 * Only a match at position 0 counts; a null key throws, so callers check for null first.
	 */
	public boolean checkKeyHasPrefix(Context c, String unlockKey, String prefix) {
		//If its an unlock app unlock key this should do the trick...
		return unlockKey.indexOf(prefix) == 0;
	}


	/**
	 * Writes the unlock-app prefix plus a freshly encrypted key to path, in the form that
	 * checkForUnlockKey later imports from its key file. Returns false without writing when no
	 * device id is available.
	 */
	public boolean writeKey(String path, String passPhrase, Context c) throws IOException {
		File pathFile = new File(path);
		FileWriter out = new FileWriter(pathFile);
		String key = createUnlockKey(c, passPhrase);
		boolean successKey = false;
		if (key != null) {
			String newUnlockKey = UNLOCKAPP_KEY_PREFIX + key;
			out.write(newUnlockKey);
			out.flush();
			out.close();
			successKey = true;
		}
		return successKey;
	}






	/**
	 * Drops the first PAD_DEV characters, the prefix written by writeKey, before validating.
	 */
	public boolean readKey(String path, String passPhrase, Context c) throws IOException {
		boolean successKey = false;
		//If read the file as an options key

		String unlockKey = readFile(path);
		if (unlockKey != null)
			successKey = validateUnlockKey(c, unlockKey.substring(PAD_DEV), passPhrase);

		return successKey;
	}

	/**
	 * Reads the whole file in chunks of 1000 characters until read returns -1. An empty file gives
	 * "", and a missing file throws FileNotFoundException.
	 */
	private String readFile(String path) throws FileNotFoundException,
			IOException {
		File pathFile = new File(path);
		FileReader in = new FileReader(pathFile);
		String unlockKey = "";
		char[] cbuf = new char[1000];
		int q = 0;
		while ((q = in.read(cbuf, 0, 1000)) > -1) {
			unlockKey += new String(cbuf, 0, q);
		}
		in.close();
		return unlockKey;
	}
	
	/**
	 * True only when the unlock app's package is installed; NameNotFoundException is taken to mean
	 * it is absent.
	 */
	public boolean checkUnlockApp(Context c) {
		PackageManager pm = c.getPackageManager();
		PackageInfo p = null;
		try {
			p = pm.getPackageInfo("org.zalneno.mypodunlockpaid", 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (p != null) return true; else return false;
	}

	public void checkForUnlockKey(Context c) {
		checkForUnlockKey(c, false);
	}

	public void checkForUnlockKey(Context c, boolean forceCheck) {
		// Does nothing when already unlocked unless forceCheck is set.
		if (!Globals.unlocked || forceCheck) {
			boolean successKey = false;
			try {
				// Restore preferences
				SharedPreferences settings = c.getSharedPreferences("com.mypod.intent.PREFERENCES", 0);

				String unlockKey = settings.getString("unlock.key", null);	
				if(unlockKey != null) {
					//options key
					successKey = validateUnlockKey(c, unlockKey.substring(PAD_DEV), "UNLOCK_PASSPHRASE_PLACEHOLDER");
					// The new-style check failed, so try the older format that encrypted only the
					// device id, using the full stored string.
					if (!successKey) {
						//check if encrypted with the id
						if(checkOld(c, unlockKey, "UNLOCK_PASSPHRASE_PLACEHOLDER")) {
							//Convert to new style
							unlockKey = UNLOCKAPP_KEY_PREFIX + createUnlockKey(c, "UNLOCK_PASSPHRASE_PLACEHOLDER");
							// Rewrites the stored key in the current prefixed format so later
							// checks pass the new-style validation directly.
							SharedPreferences.Editor ed = settings.edit();
							ed.putString("unlock.key", unlockKey);
							ed.commit();
							//We are now unlocked
							successKey = true;
						} else {
							Toast.makeText(c, "The installed key is not vaild for this device.", 1000).show();
						}
					}

					// Keys with the unlock-app prefix count only while that app is installed; keys
					// prefixed "PayPl" or "Email" skip this step.
					if (successKey && checkKeyHasPrefix(c, unlockKey, UNLOCKAPP_KEY_PREFIX)) {
						//We need to check for the unlock app
						successKey = checkUnlockApp(c);
						if (!successKey)
							Toast.makeText(c, "This unlock key needs the unlock app to work - please reinstall MyPODUnlock if you have removed it.", 1000).show();
					}
				}
				if (!successKey) {
					//check the other file
					File f = new File(Globals.UNLOCK_KEY_PATH);
					if (f.exists()) {
						//first read the options key
						String unlockKey2 = readFile(Globals.UNLOCK_KEY_PATH);
						// The file must be longer than the prefix before substring can be used.
						// Shorter content is treated as unreadable: the file is deleted and the
						// free space is reported.
						if (unlockKey2 != null && unlockKey2.length() > PAD_DEV) {
							successKey = validateUnlockKey(c, unlockKey2.substring(PAD_DEV), "UNLOCK_PASSPHRASE_PLACEHOLDER");
							// On success the file content, prefix included, moves into preferences
							// and the file is deleted, so the import happens only once.
							if (successKey) {
								//save to prefs and remove the unlock key file
								SharedPreferences.Editor ed = settings.edit();
								ed.putString("unlock.key", unlockKey2);
								ed.commit();
								f.delete();
							}
						} else {
							f.delete();
							long spacefree = DiskUtil.getFreeSpace();
							Toast.makeText(c, "There was a problem reading the unlock key" +
								" (possibly because you dont have enough space on your sdcard (" + spacefree + " bytes))" +
								" - try deleting something off your sdcard and re-running the unlock process.", 1000).show();
						}
					} else {
						if (!successKey && unlockKey != null 
								&& checkKeyHasPrefix(c, unlockKey, UNLOCKAPP_KEY_PREFIX))
							Toast.makeText(c, "This unlock key needs the unlock app to work - please reinstall MyPODUnlock if you have removed it.", 1000).show();
					}
				}

			} catch (IOException e) {
			}
			// An IOException while reading the key file is swallowed before successKey changes, so
			// the result then stays false.
			Globals.unlocked = successKey;
			if (successKey) {
				Globals.TITLE = "MyPOD";
			} else {
				Globals.TITLE = "MyPOD Free";
			}
		}
	}

}
