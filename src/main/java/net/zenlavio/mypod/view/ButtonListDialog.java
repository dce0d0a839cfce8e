/*
 * Builds an AlertDialog holding a scrollable vertical list of icon rows made from parallel arrays
 * indexed together: for each index a label, a long-press label, an icon, a click action and a
 * long-click action. For every index a plain row is added when its label is non-null, followed by
 * a row marked "L" when its long label is non-null, and both rows use the same icon. An optional
 * bold line sits above the rows, and prepareMenu refreshes it later. Tapping a row highlights it
 * and runs the matching action, and the only dialog button is Cancel.
 */
package net.zenlavio.mypod.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import net.zenlavio.mypod.errorwrap.OnEWDialogClickListener;
import net.zenlavio.mypod.errorwrap.OnEWFocusChangeListener;
import net.zenlavio.mypod.errorwrap.OnEWItemButtClickListener;

import org.zalneno.mypod.R;

public class ButtonListDialog
{
    Activity act;
    AlertDialog create;
    ScrollView masterView;
    TextView infoView;
    String title = "Buttons";
    /**
     * Bold line shown above the rows; set it before buildButtonMenu, or set it afterwards and then
     * call prepareMenu.
     */
    public String extraText =null;
    String[] buttSelectorTexts;
    String[] buttSelectorLongTexts;
    int[] buttSelectorIcons;
    View.OnClickListener[] buttSelectorActions;
    View.OnLongClickListener[] buttSelectorLongActions;
    /**
     * Only the array references are stored, and they are read when buildButtonMenu runs; the icons
     * and actions must cover every index whose label is non-null.
     */
    public ButtonListDialog(
            String[] buttSelectorTexts, 
            String[] buttSelectorLongTexts, 
            int[] buttSelectorIcons,
            View.OnClickListener[] buttSelectorActions, 
            View.OnLongClickListener[] buttSelectorLongActions,
            Activity act)
    {
        this.buttSelectorTexts = buttSelectorTexts;
        this.buttSelectorLongTexts = buttSelectorLongTexts;
        this.buttSelectorIcons = buttSelectorIcons;
        this.buttSelectorActions = buttSelectorActions;
        this.buttSelectorLongActions = buttSelectorLongActions;
        this.act = act;
    } 
       
    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

   
    /**
     * Builds new views on each call, replacing masterView, infoView and create, so only the most
     * recently built dialog is updated by prepareMenu.
     */
    public AlertDialog buildButtonMenu()
    {
        masterView = new ScrollView( act );
        LinearLayout ll = new LinearLayout( act );
        ll.setOrientation( LinearLayout.VERTICAL );
        LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
        ll.setLayoutParams( llparams );

        masterView.addView( ll );
        infoView = new TextView(act);
        infoView.setTypeface(Typeface.DEFAULT_BOLD);
        infoView.setText(extraText);
        ll.addView(infoView);
        
        // The loop length comes from the plain labels, so long labels at higher indexes are never
        // shown, while the length check on the long labels lets that array be shorter. With plain
        // {"Play","Stop"} and long {"Delete","Info","Extra"}, the rows are Play, Delete L, Stop,
        // Info L, and Extra never appears.
        for ( int i = 0; i < buttSelectorTexts.length; i++ )
        {

            if (buttSelectorTexts.length > i && buttSelectorTexts[i] != null)
            {
                LinearLayout llv = new LinearLayout( ll.getContext() );
                LinearLayout.LayoutParams llvparams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
                // Each row inflates list_but_help into its own LinearLayout, which must supply
                // lh_ctnr, lh_img, lh_text and, for long rows, lh_long_ind.
                LinearLayout.inflate( llv.getContext(), R.layout.list_but_help, llv );
                llv.setLayoutParams( llvparams );
                ll.addView( llv );
                if ( buttSelectorActions[i] != null )
                {
                  
                    // The listener is given index i and reads it back as position, so each row
                    // runs the action at its own index.
                    llv.setOnClickListener( new OnEWItemButtClickListener( act, i )
                    {
                        @Override
                        public void doClick( View parent )
                        {
                            // The clicked background is set before the action runs; a later focus
                            // change on the row replaces it.
                            RelativeLayout ll = (RelativeLayout) parent.findViewById( R.id.lh_ctnr );
                            ll.setBackgroundResource( R.drawable.bg_listclick );
                            buttSelectorActions[position].onClick(parent);
                            
                        }
                    } );
                }
                ImageView imgView = (ImageView) llv.findViewById( R.id.lh_img );
                imgView.setImageResource( buttSelectorIcons[i] );
                TextView tview = (TextView) llv.findViewById( R.id.lh_text );
                tview.setText( buttSelectorTexts[i] );
                llv.setFocusable( true );
                // On focus the row switches between the selected and header backgrounds and sets
                // the icon's pressed state, so keyboard or trackball focus shows which row a click
                // would run.
                View.OnFocusChangeListener focChng = new OnEWFocusChangeListener( act )
                {

                    @Override
                    public void doFocusChange( View v, boolean hasFocus )
                    {
                        ImageView lh_img = (ImageView) v.findViewById( R.id.lh_img );
                        RelativeLayout ll = (RelativeLayout) v.findViewById( R.id.lh_ctnr );
                        if ( hasFocus )
                        {
                            ll.setBackgroundResource( R.drawable.bg_listsel );
                            lh_img.setPressed( true );
                        }
                        else
                        {
                            ll.setBackgroundResource( R.drawable.bg_header );
                            lh_img.setPressed( false );

                        }
                    }
                };
                llv.setOnFocusChangeListener( focChng );
                
            }
            
            if (buttSelectorLongTexts.length > i && buttSelectorLongTexts[i] != null)
            {
                LinearLayout llv = new LinearLayout( ll.getContext() );
                LinearLayout.inflate( llv.getContext(), R.layout.list_but_help, llv );
                ll.addView( llv );
                // A plain tap on this row runs the long-click action, so long-press choices are
                // reached without an actual long press; the action's boolean result is ignored.
                if ( buttSelectorLongActions[i] != null )
                {
                  
                    llv.setOnClickListener( new OnEWItemButtClickListener( act, i )
                    {
                        @Override
                        public void doClick( View parent )
                        {
                            RelativeLayout ll = (RelativeLayout) parent.findViewById( R.id.lh_ctnr );
                            ll.setBackgroundResource( R.drawable.bg_listclick );
                            buttSelectorLongActions[position].onLongClick(parent);
                            
                        }
                    } );
                }
                ImageView imgView = (ImageView) llv.findViewById( R.id.lh_img );
                imgView.setImageResource( buttSelectorIcons[i] );
                TextView tview = (TextView) llv.findViewById( R.id.lh_text );
                tview.setText( buttSelectorLongTexts[i] );
                TextView lh_long_ind = (TextView) llv.findViewById( R.id.lh_long_ind );
                // The "L" marker tells this row apart from the plain row that shares its icon.
                lh_long_ind.setText("L");
                llv.setFocusable( true );
                View.OnFocusChangeListener focChng = new OnEWFocusChangeListener( act )
                {

                    @Override
                    public void doFocusChange( View v, boolean hasFocus )
                    {
                        ImageView lh_img = (ImageView) v.findViewById( R.id.lh_img );
                        RelativeLayout ll = (RelativeLayout) v.findViewById( R.id.lh_ctnr );
                        if ( hasFocus )
                        {
                            ll.setBackgroundResource( R.drawable.bg_listsel );
                            lh_img.setPressed( true );
                        }
                        else
                        {
                            ll.setBackgroundResource( R.drawable.bg_header );
                            lh_img.setPressed( false );

                        }
                    }
                };
                llv.setOnFocusChangeListener( focChng );
                
            }
        }

        // The Cancel listener does nothing itself; AlertDialog buttons dismiss the dialog on their
        // own.
        create = 
            new AlertDialog.Builder( act )
                .setTitle( title )
                .setView( masterView )
                .setNegativeButton("Cancel",new OnEWDialogClickListener(act){

                    @Override
                    public void doClick( DialogInterface dialog, int whichButton )
                    {
                    }})
                .create();
        return create;
    }

    /**
     * Pushes a changed extraText into the built dialog; before buildButtonMenu has run it does
     * nothing, since infoView is still null.
     */
    public void prepareMenu()
    {
        if (infoView!=null)infoView.setText(extraText);
        
    }
}
