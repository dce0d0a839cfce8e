package net.zenlavio.mypod.view;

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

import net.zenlavio.mypod.errorwrap.OnEWDialogClickListener;

import org.zalneno.mypod.R;

/**
 * Shows a layout in a scrollable help dialog and remembers, per preference key, whether the user
 * chose not to see it again.
 */
public class HelpDialog {

	Activity act;
	int layout;
	String pref;
	
	private int chkId = 12343312; 

	public HelpDialog(Activity act, int layout, String pref){
		this.act = act;
		this.layout = layout;
		this.pref = pref;
	}

	/** Returns true if we should show the help dialog */
	public boolean checkShow(){
		// Defaults to true, so a key that was never written shows the help. Only "Dont show again"
		// stores false. The file name must match the one used in the button handler.
		SharedPreferences prefs = act.getSharedPreferences("com.mypod.intent.PREFERENCES", 0); 
		return prefs.getBoolean(pref, true);
	}

	public Dialog createDialog(){
		LayoutInflater inflater = LayoutInflater.from(act);
		LinearLayout lay = new LinearLayout(act);
		lay.setOrientation(LinearLayout.VERTICAL);
		
		// The ScrollView lets help layouts taller than the dialog be scrolled.
		ScrollView scroll = new ScrollView(act);
		lay.addView(scroll);
		
		View helpEntryView = inflater.inflate(layout, null);
		scroll.addView(helpEntryView);
		
		Dialog dialog = new AlertDialog.Builder(act)
			     .setIcon(R.drawable.butt_help_off_32)
			     .setTitle("Help")
			     .setView(lay)
			     .setPositiveButton("Dont show again", new OnEWDialogClickListener(act) {
			         public void doClick(DialogInterface dialog, int whichButton) {
						SharedPreferences prefs = HelpDialog.this.act.getSharedPreferences("com.mypod.intent.PREFERENCES", 0); 
						SharedPreferences.Editor edit = prefs.edit();
						edit.putBoolean(HelpDialog.this.pref, false);
						// commit writes synchronously, so a later checkShow already sees false.
						edit.commit();

						Toast.makeText(HelpDialog.this.act, "The help is available by pressing the menu button", 500).show();
			         }
			     })
			     .setNegativeButton("Hide", new OnEWDialogClickListener(act) {
			         public void doClick(DialogInterface dialog, int whichButton) {
			         }
			     })
			     .create();
		
		return dialog;
	}
	
}
