/*
 * Shows the upgrade screen, switching between a locked panel and an unlocked panel and offering
 * store, appslib and PayPal routes to unlock. onEWCreate wires the buttons, and onEWCreateDialog
 * builds the warning and manual-mail dialogs. On each start, onEWStart reads the launching intent
 * first. It handles a PayPal return action, a key.php link (which writes a key) or a refer.php
 * link (which mails a device reference). After that it always recomputes Globals.unlocked through
 * refreshUnlockState and redraws the panels through checkUnlocked. launchPaypalUrl starts
 * ViewFeedActivity2 with the same INTENT_PAY_PAYPAL action that onEWStart treats as a PayPal
 * return, then finishes this activity.
 */
package net.zenlavio.mypod;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

import net.zenlavio.mypod.encrypt.KeyUtil;
import net.zenlavio.mypod.encrypt.PayPalKeyUtil;
import net.zenlavio.mypod.errorwrap.OnEWClickListener;
import net.zenlavio.mypod.util.SendObject;
import net.zenlavio.mypod.util.TitleBarUtil;
import net.zenlavio.mypod.view.BackGestureListener;

import org.zalneno.mypod.R;

public class GetPaidActivity extends AbstractEWActivity {

	/**
	 * tu's onStart and onStop are called from this activity's onEWStart and onEWStop, so the two
	 * stay paired.
	 */
	TitleBarUtil tu;
	/**
	 * Back-key presses are routed to bgl in onEWKeyDown.
	 */
	BackGestureListener bgl;

	private LinearLayout notUnlockedLL;
	private LinearLayout unlockedLL;
	/**
	 * These ids are passed to showDialog and switched on in onEWCreateDialog, so they must stay
	 * distinct.
	 */
	private static final int DIALOG_TIME_WARN = 1;
	private static final int DIALOG_NO_EMAIL = 2;


	@Override
	protected void onEWCreate(Bundle savedInstanceState) {

		
		tu = new TitleBarUtil(this);
		// This runs before the findViewById calls below, which look up views from
		// R.layout.get_paid.
		tu.intitlaise(R.layout.get_paid);
		tu.setTitle("Upgrade");

		// the main 2 screen pods
		notUnlockedLL = (LinearLayout) findViewById(R.id.gp_not_unlocked);
		unlockedLL = (LinearLayout) findViewById(R.id.gp_unlocked);


		Button mktBut = (Button) findViewById(R.id.gp_but);
		TextView unlockText = (TextView) findViewById(R.id.gp_unlock_text);
		// The paid_text resource is formatted with the integer 10 as its argument.
		unlockText.setText(getResources().getString(R.string.paid_text,Integer.valueOf(10)));

		// Two buttons share this listener. If the store view can't be started, the error is logged
		// and a toast shows the appstore wording for AMAZON and the market wording for every other
		// vendor.
		View.OnClickListener shopPaidClickListener = new OnEWClickListener(this){
			public void doClick(View v) {
				try {
					Intent myIntent =   new  Intent ( Intent.ACTION_VIEW ,  Uri . parse ( Globals.VENDOR_PAID ) ) ;
					startActivity(myIntent);
				} catch (Exception e) {
					Log.e("MyPOD","launch market paid:" + e.getMessage(),e);
					Toast.makeText(GetPaidActivity.this,
							getResources().getString((Globals.VENDOR != Globals.Vendor.AMAZON)?R.string.unable_to_load_market:
							 R.string.unable_to_load_appstore)
							, 1000).show();
				}				
			}
		};

		mktBut.setOnClickListener(shopPaidClickListener);
		
		Button gotoMarket = (Button) findViewById(R.id.gp_goto_market);
		gotoMarket.setOnClickListener(shopPaidClickListener);
		
		
				
		Button appslibBut = (Button) findViewById(R.id.gp_appslib_but);
		
		View.OnClickListener appsLibnClickListener = new OnEWClickListener(this){
			public void doClick(View v) {
				try {
					Intent myIntent =   new  Intent ( Intent.ACTION_VIEW ,  Uri . parse ( "http://appslib.com/applications/app.html?ida=1883" ) ) ;
					startActivity(myIntent);
				} catch (Exception e) {
					Log.e("MyPOD","launch market paid:" + e.getMessage(),e);
					Toast.makeText(GetPaidActivity.this,
							 "Unable to load appslib app ..." 
							, 1000).show();
				}				
			}
		};
		
		appslibBut.setOnClickListener(appsLibnClickListener);
		
		// The appslib button stays visible only in an APPSLIB vendor build.
		if (Globals.VENDOR != Globals.Vendor.APPSLIB){
			appslibBut.setVisibility(View.GONE);
		}
		
		
		Button paypalBut = (Button) findViewById(R.id.gp_paypal);
		paypalBut.setOnClickListener(new OnEWClickListener(this){
			public void doClick(View v) {

				// show warning
				try {
					// PayPal is never opened straight from the button; it opens only from the OK
					// of the DIALOG_TIME_WARN dialog.
					showDialog(DIALOG_TIME_WARN);
				} catch (Exception e) {
					Log.e("MyPOD","start paypal:" + e.getMessage(),e);
					Toast.makeText(GetPaidActivity.this, "Unable to launch browser" , 1000).show();
				}
			}
		});
		
		// The PayPal button and its text are hidden on every create, so this listener can only
		// fire if something makes them visible again.
		paypalBut.setVisibility(View.GONE);
		TextView ppText = (TextView) findViewById(R.id.gp_pp_text);
		ppText.setVisibility(View.GONE);
		
		
		bgl = new BackGestureListener(this,findViewById(R.id.gp_ctnr),findViewById(R.id.gp_ctnr));
		
	}

	@Override
	protected Dialog onEWCreateDialog(int id) {			
		// An unknown id falls through to default and returns null.
		Dialog alert = null;
		switch(id) {
		case(DIALOG_TIME_WARN):

			TextView tv = new TextView(this);
			tv.setText("Unlocking via PayPal only unlocks this device. Licence keys *cannot* be reissued for a different device. Some of the paypal urls take a while to load (sometimes 2 min), you should end up back at this screen a few seconds after the complete screen shows.");  
			View teView = tv;

			alert =  new AlertDialog.Builder(this)
			.setIcon(R.drawable.butt_pay_32)
			.setTitle("About to start Paypal unlock ...")
			.setView(teView)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try {					
						// launchPaypalUrl also finishes this activity once the checkout has been
						// started.
						launchPaypalUrl();		
					} catch (Exception e) {
						Log.e("MyPOD","start paypal:" + e.getMessage(),e);
						Toast.makeText(GetPaidActivity.this, "Unable to launch browser" , 1000).show();
					}
				}
			})
			.create();
			break;
		case(DIALOG_NO_EMAIL):
			
		    // The fields are editable so that the address and key URL can be copied by hand when
		    // no mail app could be launched.
		    LinearLayout ll = new LinearLayout(this);
		    ll.setOrientation(LinearLayout.VERTICAL);
		    
		    TextView descLbl = new TextView(this);
		    descLbl.setText("No mail program could be launched, you can copy these fields into your mail program and send manually.");
		    ll.addView(descLbl);

		    TextView toLbl = new TextView(this);
		    toLbl.setText("To");
		    ll.addView(toLbl);
		    final EditText to = new EditText(this);
		    to.setText("sales@shop.example");
		    ll.addView(to);
		    	    
			TextView lnLbl = new TextView(this);
		    lnLbl.setText("Key URL - paste into email body");
		    ll.addView(lnLbl);
		    final EditText ln = new EditText(this);
		    // This is the same URL that the refer.php branch of onEWStart puts in the mail body,
		    // so both routes carry the same device reference.
		    ln.setText("http://www.shop.example/referReturn.php?dev=" + PayPalKeyUtil.getDeviceRef(this));
		    ll.addView(ln);
			
			View nmView = ll;

			alert =  new AlertDialog.Builder(this)
			.setIcon(R.drawable.butt_pay_32)
			.setTitle("Mail us these details ...")
			.setView(nmView)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.create();
			break;
		default:

		}
		return alert;		
	}  


	@Override
	protected void onEWPostCreate(Bundle savedInstanceState) {

	}

	@Override
	protected void onEWResume() {


	}

	@Override
	protected void onEWStart() {

		Intent i = getIntent();

		// launched from paypal
		if (i.getAction() != null && i.getAction().equals("com.mypod.intent.INTENT_PAY_PAYPAL")){
			processPaypal(i);
		}else
			// start due to app launcing uri 
			if (i.getAction() != null && i.getAction().equals("android.intent.action.VIEW")){

				Uri uri = i.getData();				
				if(uri != null){					
					// key.php link
					if (uri.getPath().indexOf("/key.php") == 0){
						// check for and write key, check valid for device
						if (PayPalKeyUtil.checkKeyUrl(this, uri)){
							PayPalKeyUtil.writeKeyFromEmailUrl(this);
						}else{
							Toast.makeText(this, "This key will not work on this device", 1000).show();
						}
						// refresh state
						refreshUnlockState();
						checkUnlocked();
					}else if (uri.getPath().indexOf("/refer.php") == 0){
						refreshUnlockState();

						// Mail is offered only while the app is still locked. If no mail app takes
						// the request, DIALOG_NO_EMAIL shows the same fields for manual copying.
						if (!Globals.unlocked){
							boolean mailLaunched = SendObject.launchSend(this, "Unlock details request","http://www.shop.example/referReturn.php?dev=" + PayPalKeyUtil.getDeviceRef(this), "sales@shop.example");
							if (!mailLaunched){
								showDialog(DIALOG_NO_EMAIL);
							}
						}else{
							Toast.makeText(this, "You are already unlocked, no need for any action", 500).show();
						}

					}

				}
				// whatever happened, clear action
				Intent nextIntent = new Intent();
				i.setAction("com.mypod.intent.INTENT_CONTINUE");
				setIntent(nextIntent);

			}

		// refresh state
		refreshUnlockState();
		checkUnlocked();
		tu.onStart();
	}


	private void processPaypal(Intent i) {						
		// A valid return saves the key and redraws the screen; an invalid one hands the data to
		// sendLinkUrl instead.
		PayPalKeyUtil pku = new PayPalKeyUtil();
		if (pku.checkPaypalReturn(this, i.getData())){
			pku.saveKeyFromPaypalReturnUri(this, i);
			refreshUnlockState();
			checkUnlocked();
		}else{
			pku.sendLinkUrl(this, i.getData());
		}
	}

	private void refreshUnlockState() {

		KeyUtil ku = new KeyUtil();
		// Globals.unlocked is read right after this call, so checkForUnlockKey must run before the
		// title is chosen.
		ku.checkForUnlockKey(this, true);

		if (!Globals.unlocked){
			setTitle(Globals.TITLE + " - Upgrade ...");						
		}else{
			setTitle(Globals.TITLE + " - Unlocked.");						
		}
	}



	private void checkUnlocked() {
		KeyUtil ku = new KeyUtil();
		String status = "Using Free version";
		String decrypt = ku.getKey(this);		
		TextView statusText = (TextView) findViewById(R.id.gp_status);
		if (decrypt != null){
			// The first five characters are the source tag tested below, so only the rest is
			// validated. For example, "PayPl" plus the rest validates the rest and reports
			// "Unlocked via paypal".
			boolean keyValid = ku.validateUnlockKey(this, decrypt.substring(5),"UNLOCK_KEY_SECRET");
			if (keyValid){
				notUnlockedLL.setVisibility(View.GONE);
				unlockedLL.setVisibility(View.VISIBLE);

				// A valid key with an unrecognised tag shows the unlocked panel but keeps the
				// "Using Free version" status.
				if (decrypt.indexOf("Email") == 0){
					status = "Unlocked via email";
				}else if (decrypt.indexOf("PayPl") == 0){
					status = "Unlocked via paypal";
				}else if (decrypt.indexOf("Unlck") == 0){
					status = "Unlocked via app on market";
					// check unlock is available on market
					if (!ku.checkUnlockApp(this)){
						status += " - but market app missing";
						Button b = (Button) findViewById(R.id.gp_goto_market);
						b.setVisibility(View.VISIBLE);
					}

				}
			}else{
				// When no key is stored, neither panel's visibility is changed here, so the
				// layout's defaults stay.
				unlockedLL.setVisibility(View.GONE);
			}
		}
		
		statusText.setText(status);
	}


	@Override
	protected void onEWDestroy() {


	}


	@Override
	protected void onEWStop() {
		tu.onStop();
	}

	private void launchPaypalUrl() {

		// create intent to start
		String url = "https://www.paypal.com/xclick/business=seller%40mail.example&amount=" + 
		"1.49" + "&no_shipping=0&no_note=1&currency_code=GBP&lc=GB&notify_url=http://www.shop.example/paypal.php&item_name=MyPOD+Unlock+Key";

		// match device id to paypal with lookup item				
		String item_number = URLEncoder.encode(PayPalKeyUtil.getDeviceRef(this));		
		url += "&item_number=" + item_number;

		Intent launchPayIntent = new Intent(this,ViewFeedActivity2.class);
		launchPayIntent.setAction("com.mypod.intent.INTENT_PAY_PAYPAL");
		launchPayIntent.setData(Uri.parse(url));
		startActivity(launchPayIntent);
		// Finishing removes this screen from the stack once the checkout activity has started.
		finish();
	}
	@Override
	protected void onEWActivityResult(int requestCode, int resultCode, Intent data) {


	}

	@Override
	public boolean onEWCreateOptionsMenu(Menu menu) {

		return false;
	}




	@Override
	protected void onEWPrepareDialog(int id, Dialog dialog) {




	}


	@Override
	protected boolean onEWMenuItemSelected(int featureId, MenuItem item) {

		return false;
	}

	@Override
	protected boolean onEWKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and handed to bgl instead of the default finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			bgl.invokeTransition();
		
			return true;								  		
		}
		return false;
	}

	@Override
	protected void onEWPause() {


	}

	@Override
	protected void onEWRestart() {


	}



}
