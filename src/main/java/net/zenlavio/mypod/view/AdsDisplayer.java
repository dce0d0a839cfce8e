/*
 * Shows a banner strip in an activity's RelativeLayout while Globals.unlocked is false and removes
 * it once unlocked. The MMAdView and the container it last sat in are static, so one banner moves
 * from screen to screen, while each instance keeps its own black ImageView behind it for local
 * ads. showAdsIfNessecary sets up the layout and views, and displaySomeAds then picks between the
 * network banner and a random local ad. The ad listener calls displaySomeAds again when a network
 * request succeeds or fails, and hideAds undoes the layout changes.
 */
package net.zenlavio.mypod.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMAdView.MMAdListener;

import java.util.Hashtable;
import java.util.Vector;

import net.zenlavio.mypod.Globals;
import net.zenlavio.mypod.errorwrap.EWRunnable;

import org.zalneno.mypod.R;

public class AdsDisplayer
{
    public static final int MODE_NORMAL = 0;
    public static final int MODE_TOP = 1;

    private static String MM_MYAPID = "YOUR_MM_APID";
    private static enum Tristate{UNCHECKED,FLASE,TRUE}
    /**
     * Filled once per process by showAdsIfNessecary: TRUE when checkDeviceId returns a non-null
     * id, FLASE otherwise.
     */
    static Tristate hasDeviceId = Tristate.UNCHECKED;
    static boolean showAds = true;
    public static boolean forceHideAds = false;
    public boolean isDisplayed = false;
    /**
     * Static and set only by the ad listener, so the outcome of the last network request decides
     * for every instance whether the network banner or a local ad is shown.
     */
    static boolean adLoaded = false;
    private ImageView  adsBg;
    private LayoutParams adsLayoutParams;
    static RelativeLayout lastCtnr;
    static MMAdView ads;
    /**
     * Only the failure and success callbacks act: each records the outcome in adLoaded and reruns
     * displaySomeAds with the banner's context, so the visible ad follows the latest result.
     */
    private MMAdListener adListener = new MMAdListener()
    {
        @Override
        public void MMAdCachingCompleted( MMAdView adview, boolean success )
        {}

        @Override
        public void MMAdClickedToNewBrowser( MMAdView adview )
        {}

        @Override
        public void MMAdClickedToOverlay( MMAdView adview )
        {}

        @Override
        public void MMAdFailed( MMAdView adview )
        {
            Log.i( "MyPOD", "MMAdView failed to load ad." );
            adLoaded = false;
            displaySomeAds(adview.getContext());
        }

        @Override
        public void MMAdOverlayLaunched( MMAdView adview )
        {}

        @Override
        public void MMAdRequestIsCaching( MMAdView adview )
        {}

        @Override
        public void MMAdReturned( MMAdView adview )
        {
            Log.i("MyPOD", "ad loaded." );
            adLoaded = true;
            displaySomeAds(adview.getContext());
        }
    };
    EWRunnable hideAdsRunable;
    EWRunnable showAdsRunable;
    Handler adsHandler;
    
    /**
     * Local ads picked at random when no network ad has loaded; each pairs a drawable with the
     * address opened on tap.
     */
    static Vector<Ad> adsSelect = new Vector<Ad>();;
	static {
		adsSelect.add( new Ad( R.drawable.advert_st , Globals.VENDOR_BASE+"co.uk.cyvator.silenttimer" ) );
		adsSelect.add( new Ad( R.drawable.advert_mp_unlock , Globals.VENDOR_BASE + "org.zalneno.mypodunlockpaid") );
		adsSelect.add( new Ad( R.drawable.ad_supercards_ad_300_50 , Globals.VENDOR_BASE+"co.uk.cyvator.cards" ) );
		adsSelect.add( new Ad( R.drawable.ad_fb , "http://social.example/pages/app-page" ) );
		adsSelect.add( new Ad( R.drawable.ad_twit , "http://microblog.example/vendor" ) );
		
	}

    public static class Ad
    {
    	int res;
    	String url;
    	public Ad(int res, String url) 
    	{
			this.res = res;
			this.url = url;
		}
    	
    	public String clickUrl()
    	{
    		return url;
    	}
    }

	
    public void showAdsIfNessecary( Activity act, int layoutId, int mainDataId )
    {
        showAdsIfNessecary( act, layoutId, mainDataId, MODE_NORMAL );
    }
    
    public void showAdsIfNessecary( final Activity act, int layoutId, int mainDataId, int mode )
    {
        // hasDeviceId is static, so the telephony lookup runs only on the first call in the
        // process.
        if (hasDeviceId == Tristate.UNCHECKED )
        {
            hasDeviceId = checkDeviceId(act)==null?Tristate.FLASE:Tristate.TRUE;
        }
        // The runnables and the handler are made once per instance. The Handler is bound to the
        // looper of the thread calling here, and the visibility changes later run on that thread.
        if (hideAdsRunable==null)
        {
            hideAdsRunable = new EWRunnable( act.getApplicationContext() )
            {
                @Override
                public void doEWrun()
                {
                    ads.setVisibility( View.GONE );
                }
            };
        }
        if (showAdsRunable==null)
        {
            showAdsRunable = new EWRunnable( act.getApplicationContext() )
            {
                @Override
                public void doEWrun()
                {
                    ads.setVisibility( View.VISIBLE );
                }
            };
        }
        if (adsHandler==null)
        {
            adsHandler = new Handler();
        }
            
        // Banner height in pixels, matched by the bottom margin in addMargin so the content ends
        // where the strip begins.
        int defaultHeight = 53;
        
        // Read fresh on every call, so an unlock takes effect the next time a screen calls this.
        showAds = !Globals.unlocked;
        if ( showAds )
        {
            RelativeLayout mainCtnr = (RelativeLayout) act.findViewById( layoutId );
            View mainScroll = null;
            adsLayoutParams = null;
            if (adsLayoutParams == null)
            {
                // TODO push overlay mode right off the screen ...
                if ( mode == MODE_NORMAL )
                {
                    adsLayoutParams = new RelativeLayout.LayoutParams( LayoutParams.FILL_PARENT, defaultHeight ); // HACK
                    adsLayoutParams.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE );
                }
                else if (mode == MODE_TOP)
                {
                    adsLayoutParams = new RelativeLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT );
                    adsLayoutParams.addRule( RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE );
                }
            }
            // The margin and the black backing strip are added once per instance and only in
            // MODE_NORMAL. isDisplayed, set at the end of the method, stops a later call from
            // stacking another strip.
            if (!isDisplayed && mode == MODE_NORMAL)
			{
				mainScroll = act.findViewById( mainDataId );
				addMargin( act, mainScroll );
				adsBg = new ImageView( act );
				adsBg.setBackgroundColor( Color.BLACK );
				RelativeLayout.LayoutParams layoutParamsImg = new RelativeLayout.LayoutParams(
				        LayoutParams.FILL_PARENT, defaultHeight );
				layoutParamsImg.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE );
				mainCtnr.addView( adsBg, layoutParamsImg );
			}
            // On a first call this runs before ads is created below; the posted runnables touch
            // ads only later, when the handler runs them.
            displaySomeAds(act);
            if ( ads == null ) { 
            
                Hashtable<String, String> map = new Hashtable<String, String>();
                ads = new MMAdView( act, MM_MYAPID, "MMBannerAdBottom", 30, map );
                ads.setId( 1897808289 );
                ads.setListener( adListener );
            }
            // A view can have only one parent, so the shared banner is first detached from the
            // container it was last added to.
            if ( lastCtnr != null )
            {
                lastCtnr.removeView( ads );
            }
            mainCtnr.addView( ads, adsLayoutParams );
            lastCtnr = mainCtnr;
        }
        else if ( isDisplayed && !showAds )
        {
            hideAds( act, layoutId, mainDataId, mode );
        }
        // Remembers whether ads were shown, so a later call can tell when an unlock needs hideAds.
        isDisplayed = showAds;
    }

    /**
     * Reverses showAdsIfNessecary for one container: it drops the bottom margin except in
     * MODE_TOP, detaches the banner and the backing strip, and clears adsBg so later listener
     * callbacks leave the removed strip alone.
     */
    public void hideAds( Activity act, int layoutId, int mainDataId, int mode )
    {
        RelativeLayout mainCtnr = (RelativeLayout) act.findViewById( layoutId );
        if ( mode != MODE_TOP)
        {
            View mainScroll = act.findViewById( mainDataId );
            if ( mainScroll != null )
            {
                removeMargin( mainScroll );
            }
        }
        mainCtnr.removeView( ads );
        mainCtnr.removeView( adsBg );
        adsBg = null;
        isDisplayed = false;
    }

    private void displaySomeAds(final Context act)
    {
        // When this instance has no backing strip, nothing changes here.
        if (adsBg!=null)
        {
            if (!adLoaded)
            {
                // no network ad: hide the banner and show a local one instead
                adsHandler.post( hideAdsRunable );
                selectLocalAd(act);

            }
            else
            {
                
                adsHandler.post( showAdsRunable );
                // Resource 0 clears the local ad image, leaving only the network banner over the
                // black strip.
                adsBg.setImageResource( 0 );

            }
        }

    }

	private void selectLocalAd( final Context actAd )
	{
		final Context act = actAd;
		// Math.random() is in [0,1), so the index spans 0 to size-1; with five ads, 0.73*5 = 3.65
		// truncates to 3, the fourth entry.
		final Ad ad = adsSelect.get((int) (Math.random()*adsSelect.size() ));
		adsBg.setImageResource(ad.res);
		adsBg.setOnClickListener( new View.OnClickListener()
		{
		    @Override
		    public void onClick( View v )
		    {
		        // Any failure to open a viewer for the address, such as no app handling it, ends
		        // in a toast rather than a crash.
		        try{ 
		            Intent myIntent = new Intent( Intent.ACTION_VIEW , Uri.parse(ad.clickUrl()));
		            act.startActivity( myIntent );
		        }
		        catch (Exception e)
		        {
		            Toast.makeText(act, "Couldnt load viewer ... sorry",500).show();
		        }
		    } } );
	}
    
    private void removeMargin( View mainScroll )
    {
        RelativeLayout.LayoutParams mainCtnrParams = (RelativeLayout.LayoutParams) mainScroll.getLayoutParams();
        mainCtnrParams.bottomMargin = 0;

        mainScroll.setLayoutParams( mainCtnrParams );
    }
    
    /**
     * Needs the view's layout params to be RelativeLayout.LayoutParams; the 53 matches the banner
     * height used in showAdsIfNessecary.
     */
    public void addMargin( Activity act, View mainScroll)
    {
        RelativeLayout.LayoutParams mainCtnrParams = (RelativeLayout.LayoutParams) mainScroll.getLayoutParams();
        mainCtnrParams.bottomMargin = 53; // HACK
        mainScroll.setLayoutParams( mainCtnrParams );
    }
    
    /**
     * Reapplies the margin to a given view: while locked it adds the margin, and once unlocked it
     * removes it only if ads had been shown.
     */
    public void resizeIfNessecary( Activity act, View resizeView )
    {
        if (!Globals.unlocked)
        {
            addMargin( act, resizeView);
        }
        else if (isDisplayed && Globals.unlocked) 
        {
            removeMargin( resizeView );
        }
    }
    
    /**
     * Returns the telephony device id, or null when the device reports none; only whether it is
     * null is stored in hasDeviceId.
     */
    public String checkDeviceId(Context context)
    {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService( Context.TELEPHONY_SERVICE );
        String devId = tm.getDeviceId();
        return devId;
    }
}
