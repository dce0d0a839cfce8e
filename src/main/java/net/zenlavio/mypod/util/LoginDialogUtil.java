/*
 * Builds an Android login dialog whose user and password fields are prefilled from the
 * "com.mypod.intent.PREFERENCES" shared preferences. The positive button saves the user name to
 * "guser" and the password to "gpass" through encrypt, then calls LoginListener.onLogin; the
 * negative button calls onCancel. decryptPassword must undo encrypt, because every read of "gpass"
 * goes through it. prepLoginDialog refills a dialog built by getLoginDialog.
 */
package net.zenlavio.mypod.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import net.zenlavio.mypod.encrypt.DesEncrypter;
import net.zenlavio.mypod.encrypt.KeyUtil;
import net.zenlavio.mypod.errorwrap.OnEWDialogClickListener;

import org.zalneno.mypod.R;

public class LoginDialogUtil {

	Context c;
	SharedPreferences prefs;
	
	LoginListener loginListener;
	

	/**
	 * getLoginDialog uses the id only to label the positive button: DIALOG_LOGIN gives "Login",
	 * any other id gives "Save".
	 */
	public static final int DIALOG_LOGIN = 3465437;
	public static final int DIALOG_LOGIN_SAVE = 3465438;

	/**
	 * Sets the checked state of the save checkbox, which getLoginDialog then hides.
	 */
	boolean save = false;

	public LoginDialogUtil(Context c, LoginListener loginListener, boolean save) {
		this.c = c;
		// Mode 0 is Context.MODE_PRIVATE.
		prefs = c.getSharedPreferences("com.mypod.intent.PREFERENCES", 0);
		this.loginListener = loginListener;
	}

	public Dialog getLoginDialog(int id) {
		LayoutInflater factory = LayoutInflater.from(c);
		final View textEntryView = factory.inflate(R.layout.login_dialog, null);

		TextView userText = (TextView) textEntryView.findViewById(R.id.ld_gread_user_input);
		userText.setText(prefs.getString("guser", ""));

		TextView passText = (TextView) textEntryView.findViewById(R.id.ld_gread_pass_input);

		try {
			String pwPref = prefs.getString("gpass", "");
			if (!"".equals(pwPref)) {
				String ps = decryptPassword(pwPref);
				passText.setText(ps);
			} else
				passText.setText("");
		} catch (Exception e) {
			// If decryption fails, the field is left empty rather than failing to build the
			// dialog.
			passText.setText("");
		}

		CheckBox saveChk = (CheckBox) textEntryView.findViewById(R.id.ld_save_login);
		saveChk.setChecked(save);
		saveChk.setVisibility(View.GONE);

		AlertDialog dialog = new AlertDialog.Builder(c)
			.setIcon(R.drawable.butt_key_off_32)
			.setTitle("Google login details ...")
			.setView(textEntryView)
			.setPositiveButton(id == DIALOG_LOGIN ? "Login" : "Save",
					new OnEWDialogClickListener(c) {
				public void doClick(DialogInterface dialog, int whichButton) {
					EditText userEdit = (EditText) textEntryView
							.findViewById(R.id.ld_gread_user_input);
					EditText passEdit = (EditText) textEntryView
							.findViewById(R.id.ld_gread_pass_input);

					// The credentials are committed before onLogin runs, so the listener reads the
					// new values; commit writes synchronously.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("guser", userEdit.getText().toString());
					editor.putString("gpass", encrypt(passEdit.getText()
							.toString()));
					editor.commit();
					
					// The listener is optional, and null means nothing is notified.
					if (loginListener!=null) {
						loginListener.onLogin();
					}
					
					
				}
			}).setNegativeButton(R.string.cancel, new OnEWDialogClickListener(c) {

				@Override
				public void doClick(DialogInterface dialog, int whichButton) {
					if (loginListener!=null) {
						loginListener.onCancel();
					}					
				}
			}).create();

		

		return dialog;
	}

	/**
	 * Test whether login details been set.
	 * @return
	 */
	public boolean checkPrefsSet() {
		// True only when both guser and gpass are non-empty; gpass is checked in its stored,
		// encrypted form.
		return !"".equals(prefs.getString("guser", "")) ? (!"".equals(prefs.getString("gpass", ""))
					? true
					: false)
				: false;
	}
	
	
	/**
	 * Refills the login dialog fields from the stored preferences.
	 * @param dialog
	 */
	public void prepLoginDialog(Dialog dialog) {
		// Looks up the same view ids as the login_dialog layout, so the dialog must come from
		// getLoginDialog.
		EditText uTxt = (EditText) dialog.findViewById(R.id.ld_gread_user_input);
		EditText pTxt = (EditText) dialog.findViewById(R.id.ld_gread_pass_input);
		CheckBox saveChk = (CheckBox) dialog.findViewById(R.id.ld_save_login);

		String un = prefs.getString("guser", "");
		uTxt.setText(un);

		try {
			String pwPref = prefs.getString("gpass", "");
			if (!"".equals(pwPref)) {
				String ps = decryptPassword(pwPref);
				pTxt.setText(ps);
			} else
				pTxt.setText("");
		} catch (Exception e) {
			pTxt.setText("");
		}
		saveChk.setChecked(false);
	}

	

	/**
	 * Obfuscates the password by padding it with random characters and
	 * encrypting it with a fixed key; this is not secure encryption.
	 * @param pass
	 * @return
	 */
	public String encrypt(String pass) {

		// decryptPassword builds its DesEncrypter from this same key string, so the two must stay
		// equal.
		DesEncrypter desEnc = new DesEncrypter("PLACEHOLDER_DES_KEY");

		// Wraps the password in genRandom(5) padding on both sides; decryptPassword strips it by
		// the same count.
		String encryptStr = KeyUtil.genRandom(5) + pass
				+ KeyUtil.genRandom(5);
		String encrypt = desEnc.encrypt(encryptStr);

		return encrypt;

	}

	/**
	 * Decrypts a stored password and strips the random padding.
	 * @param encrypt
	 * @return
	 */
	public String decryptPassword(String encrypt) {

		DesEncrypter desEnc = new DesEncrypter("PLACEHOLDER_DES_KEY");

		String decrypt = desEnc.decrypt(encrypt);
		String pass = "";
		// clip off random chars
		if (decrypt.length() > 5) {
			// Drops 5 characters from each end; decrypted "abcdeSECRETvwxyz" (16 characters) gives
			// substring(5, 11), which is "SECRET".
			pass = decrypt.substring(5, decrypt.length() - 5);
		}

		return pass;
	}

	public Context getC() {
		return c;
	}

	public void setC(Context c) {
		this.c = c;
	}

	public SharedPreferences getPrefs() {
		return prefs;
	}

	public void setPrefs(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	public LoginListener getLoginListener() {
		return loginListener;
	}

	public void setLoginListener(LoginListener loginListener) {
		this.loginListener = loginListener;
	}

	/* methods that can be overidden.
	 */
	public static class LoginListener {

		public void onLogin() {}
		public void onCancel() {}
	}

	
	
}
