/*
 * Holds build-wide constants: the VENDOR fixed at compile time and the store URLs that depend on
 * it. The static block runs when the class loads and replaces the default web URLs with that
 * vendor's links, so readers such as GetPaidActivity see the vendor-specific VENDOR_PAID.
 */
package net.zenlavio.mypod;

public class Globals extends GlobalsParent {		

	// compile time constants + final    
	public final static boolean isTest = false;		
	public static enum Vendor { GOOGLE /* google */ ,AMAZON /* amazon */ , APPSLIB /* appslib */ };
	public final static Vendor VENDOR = Vendor.GOOGLE;
    
	/**
	 * These are defaults only: every Vendor case in the static block overwrites all three.
	 */
	public static String VENDOR_BASE = "https://market.android.com/details?id=";
	public static String VENDOR_FREE = "https://market.android.com/details?id=org.zalneno.mypod";
	public static String VENDOR_PAID = "https://market.android.com/details?id=org.zalneno.mypodunlockpaid";
	
	static{
		// The switch covers every Vendor value, so the defaults above never survive class loading.
		switch(VENDOR){
		case GOOGLE: 
			VENDOR_FREE = "market://search?q=pname:org.zalneno.mypod";
			VENDOR_PAID = "market://search?q=pname:org.zalneno.mypodunlockpaid";
			VENDOR_BASE = "market://search?q=pname:";
			break;
		case AMAZON: 
			VENDOR_FREE = "http://www.amazon.com/gp/mas/dl/android?p=org.zalneno.mypod";
			VENDOR_PAID = "http://www.amazon.com/gp/mas/dl/android?p=org.zalneno.mypodunlockpaid";
			VENDOR_BASE = "http://www.amazon.com/gp/mas/dl/android?p=";
			break;
		case APPSLIB: 
			VENDOR_FREE = "http://appslib.com/applications/app.html?ida=1883";
			VENDOR_PAID = "http://appslib.com/applications/app.html?ida=1883";
			VENDOR_BASE = "http://appslib.com/applications/app.html?ida=";
			break;
		}
	}
	
	
}
