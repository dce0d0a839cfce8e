/*
 * Builds and shows an AlertDialog whose body scrolls: either an inflated layout, or, when the
 * layout id is -1, the shared help layout with its WebView loaded from a URL. A caller checks
 * checkShow() first, then calls showHelp(), which stores the URL and shows the dialog from
 * createDialog(). The optional preference key ties the two together: the dialog's extra button
 * writes false under that key, and checkShow reads it with true as the default.
 */
package co.uk.cyvator.commonlibs.helpdialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;
import android.webkit.WebView;

import net.zenlavio.mypod.errorwrap.OnEWDialogClickListener;

import org.zalneno.mypod.R;

/**
 * Shows a layout, or with layout -1 a help page from the web, in a scrollable help dialog and
 * remembers, per preference key, whether the user chose not to see it again.
 */
public class HelpDialog {

	Activity act;
	int layout;
	String pref;
	String url;
	
	private int chkId = 12343312; 

	public HelpDialog(Activity act, int layout, String pref){
		this.act = act;
		this.layout = layout;
		this.pref = pref;
	}

	public HelpDialog(Activity act, int layout, String url, String pref){
		this(act, layout, pref);
		this.url = url;
	}

	public void showHelp(){
		showHelp(url);
	}

	/**
	 * Replaces the stored URL, so a later no-argument showHelp reuses this one; the URL only
	 * matters when layout is -1.
	 */
	public void showHelp(String url){
		this.url = url;
		createDialog().show();
	}

	/** Returns true if we should show the help dialog */
	public boolean checkShow(){
		SharedPreferences prefs = act.getSharedPreferences("com.mypod.intent.PREFERENCES", 0); 
		// A missing key defaults to true, so help keeps showing until the don't-show button has
		// been pressed once.
		return prefs.getBoolean(pref, true);
	}

	public Dialog createDialog(){
		LayoutInflater inflater = LayoutInflater.from(act);
		LinearLayout lay = new LinearLayout(act);
		lay.setOrientation(LinearLayout.VERTICAL);
		
		ScrollView scroll = new ScrollView(act);
		lay.addView(scroll);
		
		View helpEntryView = inflater.inflate(layout == -1 ? R.layout.help : layout, null);
		scroll.addView(helpEntryView);
		// The WebView lookup only exists in the shared help layout, so it runs only for -1.
		if (layout == -1)
			((WebView) helpEntryView.findViewById(R.id.help_webview)).loadUrl(url);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(act)
			     .setIcon(R.drawable.butt_help_off_32)
			     .setTitle("Help")
			     .setView(lay);
		// Without a key there is nowhere to store the choice, so the button is left out.
		if (pref != null)
			     builder.setPositiveButton("Dont show again", new OnEWDialogClickListener(act) {
			         public void doClick(DialogInterface dialog, int whichButton) {
						SharedPreferences prefs = HelpDialog.this.act.getSharedPreferences("com.mypod.intent.PREFERENCES", 0); 
						SharedPreferences.Editor edit = prefs.edit();
						edit.putBoolean(HelpDialog.this.pref, false);
						// commit writes synchronously, so a checkShow call right after sees false.
						edit.commit();

						Toast.makeText(HelpDialog.this.act, "The help is available by pressing the menu button", 500).show();
			         }
			     });
		Dialog dialog = builder.setNegativeButton("Hide", new OnEWDialogClickListener(act) {
			         public void doClick(DialogInterface dialog, int whichButton) {
			         }
			     })
			     .create();
		
		return dialog;
	}
	
}
