/*
 * Screen offering several ways to add podcast feeds. Each option is a row made of an icon and a
 * container, and both share one click listener. That listener paints the container with the
 * pressed background, then either starts another activity or runs a helper. Browse, search and
 * OPML entry go through loadURL or loadOPML. These check the typed text, put it in a Bundle stored
 * under the same key as the intent action, and start FeedSelectorActivity. resetBackgrounds
 * removes the pressed look again, on start-up of the screen after a return (restart and resume)
 * and when input is rejected.
 */
package net.zenlavio.mypod;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.uk.cyvator.commonlibs.helpdialog.HelpDialog;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.mypod.errorwrap.EWRunnable;
import net.zenlavio.mypod.errorwrap.EWThread;
import net.zenlavio.mypod.errorwrap.OnEWClickListener;
import net.zenlavio.mypod.errorwrap.OnEWDialogClickListener;
import net.zenlavio.mypod.errorwrap.OnEWEditorActionListener;
import net.zenlavio.mypod.opml.OPMLExport;
import net.zenlavio.mypod.util.TitleBarUtil;
import net.zenlavio.mypod.util.UIUtil;
import net.zenlavio.mypod.view.AdsDisplayer;
import net.zenlavio.mypod.view.BackGestureListener;

import org.zalneno.mypod.R;

public class AddFeedActivity extends AbstractEWActivity {

    /**
     * Dialog id passed to showDialog by the picker icon and matched in onEWCreateDialog; the two
     * places must use the same value.
     */
    private static final int DIALOG_SEL_URL = 1;

    /**
     * Assigned last in onEWCreate, after all listeners are attached; onEWKeyDown hands the back
     * key to it.
     */
    BackGestureListener bgl;

    /**
     * Shown from the options menu item with id 21.
     */
    HelpDialog helpDialog;

    /**
     * Opened with the same preference file name as the battery and boot receivers.
     */
    SharedPreferences settings;

    TitleBarUtil tu;

    /**
     * Full URLs, index-aligned with urlChoicesTexts: the dialog lists the short labels, and the
     * Select button loads the entry at the same index here, so both arrays must keep the same
     * order and length.
     */
    String[] urlChoices = new String[]{"http://www.google.com", "http://www.podcastalley.com", "http://www.feedcatalog.example/catalog.php",
            "http://www.abc.net.au/services/podcasting/default.htm", "http://www.bbc.co.uk/podcasts/",
            "http://www.npr.org/rss/podcast/podcast_directory.php", "http://www.videopodcasts.tv"};

    String[] urlChoicesTexts = new String[]{"www.google.com", "www.podcastalley.com", "www.feedcatalog.example", "abc.net.au",
            "www.bbc.co.uk", "www.npr.org", "www.videopodcasts.tv"};

    /**
     * Index of the row last tapped in the site picker; starts at 0 to match the dialog's initially
     * checked row, and is only changed by row taps.
     */
    int urlChoice = 0;

    AdsDisplayer adsDisplayer = new AdsDisplayer();

    @Override
    protected void onEWCreate(Bundle savedInstanceState) {
        // Mode 0 is MODE_PRIVATE.
        settings = this.getSharedPreferences("com.mypod.intent.PREFERENCES", 0);

        helpDialog = new HelpDialog(this, -1, Globals.HELP_LINK_ADDFEEDS, null);

        // Any exception during setup is caught by the empty handler at the end, so controls after
        // the failing step are left without listeners.
        try {
            tu = new TitleBarUtil(this);
            // The add_feed layout id is passed here, and every findViewById below expects that
            // layout's views to be present afterwards.
            tu.intitlaise(R.layout.add_feed);

            // The icon and its container get the same listener, so a tap anywhere on the row
            // behaves the same.
            ImageView qBut = (ImageView) this.findViewById(R.id.af_butt_loc_file);
            RelativeLayout qtBut = (RelativeLayout) this.findViewById(R.id.af_butt_loc_file_ctnr);

            // The pressed background is set on the container before the next activity starts;
            // resetBackgrounds puts bg_header back when this screen restarts or resumes.
            android.view.View.OnClickListener qOnClick = new OnEWClickListener(this) {
                public void doClick(View v) {
                    ((RelativeLayout) AddFeedActivity.this.findViewById(R.id.af_butt_loc_file_ctnr)).setBackgroundResource(R.drawable.bg_listclick);
                    Intent i = new Intent(AddFeedActivity.this, FeedSelectorActivity.class);
                    // FeedSelectorActivity is started for several options here, told apart only by
                    // the intent action string set on each.
                    i.setAction("com.mypod.intent.SELECT_FILE");
                    startActivity(i);
                }
            };

            qBut.setOnClickListener(qOnClick);
            qtBut.setOnClickListener(qOnClick);

            ImageView aBut = (ImageView) this.findViewById(R.id.af_butt_enter_url);
            RelativeLayout atBut = (RelativeLayout) this.findViewById(R.id.af_butt_enter_url_ctnr);

            android.view.View.OnClickListener aOnClick = new OnEWClickListener(this) {
                public void doClick(View v) {
                    ((RelativeLayout) AddFeedActivity.this.findViewById(R.id.af_butt_enter_url_ctnr)).setBackgroundResource(R.drawable.bg_listclick);
                    Intent i = new Intent(AddFeedActivity.this, EditFeedActivity.class);
                    // EditFeedActivity is opened with the add action.
                    i.setAction("com.mypod.intent.INTENT_ADD_FEED");
                    startActivity(i);
                }
            };

            aBut.setOnClickListener(aOnClick);
            atBut.setOnClickListener(aOnClick);

            ImageView fBut = (ImageView) this.findViewById(R.id.af_butt_finder);
            RelativeLayout ftBut = (RelativeLayout) this.findViewById(R.id.af_butt_finder_ctnr);

            android.view.View.OnClickListener fOnClick = new OnEWClickListener(this) {
                public void doClick(View v) {
                    ((RelativeLayout) AddFeedActivity.this.findViewById(R.id.af_butt_finder_ctnr)).setBackgroundResource(R.drawable.bg_listclick);
                    // The finder is started without an action, unlike the selector options.
                    Intent i = new Intent(AddFeedActivity.this, FeedFinderActivity.class);
                    startActivity(i);
                }
            };

            fBut.setOnClickListener(fOnClick);
            ftBut.setOnClickListener(fOnClick);

            ImageView gBut = (ImageView) this.findViewById(R.id.af_gread_login_but);
            RelativeLayout gtBut = (RelativeLayout) this.findViewById(R.id.af_gread_login_but_ctnr);

            android.view.View.OnClickListener gOnClick = new OnEWClickListener(this) {
                public void doClick(View v) {
                    ((RelativeLayout) AddFeedActivity.this.findViewById(R.id.af_gread_login_but_ctnr)).setBackgroundResource(R.drawable.bg_listclick);
                    loginGReader();
                }
            };

            gBut.setOnClickListener(gOnClick);
            gtBut.setOnClickListener(gOnClick);

            ImageView opmlURLBut = (ImageView) this.findViewById(R.id.af_butt_opml);
            RelativeLayout opmltURLBut = (RelativeLayout) this.findViewById(R.id.af_butt_opml_ctnr);

            android.view.View.OnClickListener opmlOnClickListener = new OnEWClickListener(this) {
                public void doClick(View v) {
                    ((RelativeLayout) AddFeedActivity.this.findViewById(R.id.af_butt_opml_ctnr)).setBackgroundResource(R.drawable.bg_listclick);
                    loadOPML();
                }
            };

            opmlURLBut.setOnClickListener(opmlOnClickListener);
            opmltURLBut.setOnClickListener(opmlOnClickListener);

            EditText opmlURLText = (EditText) this.findViewById(R.id.af_opml_url_input);
            // Any editor action, including the keyboard's done key, loads the typed OPML URL;
            // returning false reports the action as not consumed.
            opmlURLText.setOnEditorActionListener(new OnEWEditorActionListener(this) {
                public boolean doEditorAction(TextView v, int actionId, KeyEvent event) {
                    ((RelativeLayout) AddFeedActivity.this.findViewById(R.id.af_butt_opml_ctnr)).setBackgroundResource(R.drawable.bg_listclick);
                    loadOPML();
                    return false;
                }
            });

            ImageView burlBut = (ImageView) this.findViewById(R.id.af_browse_selURL);
            burlBut.setOnClickListener(new OnEWClickListener(this) {
                public void doClick(View v) {
                    // Opens the site picker built in onEWCreateDialog.
                    AddFeedActivity.this.showDialog(DIALOG_SEL_URL);
                }
            });

            ImageView browseBut = (ImageView) this.findViewById(R.id.af_butt_browse);
            RelativeLayout browsetBut = (RelativeLayout) this.findViewById(R.id.af_butt_browse_ctnr);

            android.view.View.OnClickListener browsButOnClickListener = new OnEWClickListener(this) {
                public void doClick(View v) {
                    ((RelativeLayout) AddFeedActivity.this.findViewById(R.id.af_butt_browse_ctnr)).setBackgroundResource(R.drawable.bg_listclick);
                    // The browse field is read at click time, so it picks up text typed by the
                    // user or written into it by the site picker.
                    String url = ((TextView) AddFeedActivity.this.findViewById(R.id.af_browse_url_input)).getText().toString();
                    loadURL(url);
                }
            };

            browseBut.setOnClickListener(browsButOnClickListener);
            browsetBut.setOnClickListener(browsButOnClickListener);

            EditText browseURLText = (EditText) this.findViewById(R.id.af_browse_url_input);
            browseURLText.setOnEditorActionListener(new OnEWEditorActionListener(this) {
                public boolean doEditorAction(TextView v, int actionId, KeyEvent event) {
                    ((RelativeLayout) AddFeedActivity.this.findViewById(R.id.af_butt_browse_ctnr)).setBackgroundResource(R.drawable.bg_listclick);
                    // Uses the text of the field that raised the action, which is the same browse
                    // field.
                    String url = v.getText().toString();
                    loadURL(url);
                    return false;
                }
            });

            ImageView importBut = (ImageView) this.findViewById(R.id.af_butt_import);
            RelativeLayout importtBut = (RelativeLayout) this.findViewById(R.id.af_butt_import_ctnr);

            android.view.View.OnClickListener importButOnClickListener = new OnEWClickListener(this) {
                public void doClick(View v) {
                    ((RelativeLayout) AddFeedActivity.this.findViewById(R.id.af_butt_import_ctnr)).setBackgroundResource(R.drawable.bg_listclick);
                    Intent i = new Intent(AddFeedActivity.this, FeedSelectorActivity.class);
                    // Another FeedSelectorActivity mode, chosen by this action, for importing from
                    // the device.
                    i.setAction("com.mypod.intent.INTENT_IMPORT_DEVICE");
                    startActivity(i);
                }
            };

            importBut.setOnClickListener(importButOnClickListener);
            importtBut.setOnClickListener(importButOnClickListener);

            ImageView searchBut = (ImageView) this.findViewById(R.id.af_butt_search);
            RelativeLayout searchtBut = (RelativeLayout) this.findViewById(R.id.af_butt_search_ctnr);

            android.view.View.OnClickListener searchButOnClickListener = new OnEWClickListener(this) {
                public void doClick(View v) {
                    EditText t = (EditText) AddFeedActivity.this.findViewById(R.id.af_search_input);
                    // Empty text shows a toast and clears the pressed look instead of loading
                    // anything.
                    if (t.getText().toString() != null && !"".equals(t.getText().toString())) {
                        ((RelativeLayout) AddFeedActivity.this.findViewById(R.id.af_butt_search_ctnr)).setBackgroundResource(R.drawable.bg_listclick);
                        // The text is URL-encoded before it is appended as the query parameter;
                        // for input tech news the parameter becomes q=tech+news, which loadURL
                        // then passes on unchanged.
                        String url = "http://www.google.com/m?q=" + URLEncoder.encode(t.getText().toString());
                        loadURL(url);
                    } else {
                        Toast.makeText(AddFeedActivity.this, "Please enter search text ...", 500).show();
                        resetBackgrounds();
                    }
                }
            };

            searchBut.setOnClickListener(searchButOnClickListener);
            searchtBut.setOnClickListener(searchButOnClickListener);

            EditText searchText = (EditText) this.findViewById(R.id.af_search_input);
            searchText.setOnEditorActionListener(new OnEWEditorActionListener(this) {
                public boolean doEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Same check and query building as the search button; the empty branch sets no
                    // pressed look, so it has nothing to reset.
                    if (v.getText().toString() != null && !"".equals(v.getText().toString())) {
                        ((RelativeLayout) AddFeedActivity.this.findViewById(R.id.af_butt_search_ctnr)).setBackgroundResource(R.drawable.bg_listclick);
                        String url = "http://www.google.com/m?q=" + URLEncoder.encode(v.getText().toString());
                        loadURL(url);
                    } else {
                        Toast.makeText(AddFeedActivity.this, "Please enter search text ...", 500).show();
                    }
                    return false;
                }
            });

            UIUtil.delHideKeyboardSearch(this, null, R.id.af_search_input);

            ImageView opmlExportBut = (ImageView) this.findViewById(R.id.af_butt_export_opml);
            RelativeLayout opmltExportBut = (RelativeLayout) this.findViewById(R.id.af_butt_export_opml_ctnr);

            android.view.View.OnClickListener exportOnClickListener = new OnEWClickListener(this) {
                public void doClick(View v) {
                    ((RelativeLayout) AddFeedActivity.this.findViewById(R.id.af_butt_export_opml_ctnr)).setBackgroundResource(R.drawable.bg_listclick);

                    // The worker thread only posts a runnable back with runOnUiThread. The
                    // database work, the export and the 500 ms pause therefore all run on the UI
                    // thread, and resetBackgrounds runs only after both are done.
                    new EWThread(AddFeedActivity.this) {
                        public void doEWrun() {
                            runOnUiThread(new EWRunnable(AddFeedActivity.this) {
                                public void doEWrun() {
                                    FeedsDbAdapter mdb;

                                    mdb = new FeedsDbAdapter(AddFeedActivity.this);
                                    // The adapter is opened just for the export and closed right
                                    // after it returns.
                                    mdb.open();
                                    OPMLExport.doExport(mdb, AddFeedActivity.this, false);
                                    mdb.close();
                                    try {
                                        // An interrupt only ends the pause early; the reset still
                                        // follows.
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                    }
                                    resetBackgrounds();
                                }
                            });
                        }
                    }.start();
                }
            };

            opmlExportBut.setOnClickListener(exportOnClickListener);
            opmltExportBut.setOnClickListener(exportOnClickListener);

            // The scroll view is passed for both view arguments.
            bgl = new BackGestureListener(this, this.findViewById(R.id.af_scroll), this.findViewById(R.id.af_scroll));
        } catch (Exception e) {
        }
    }

    /**
     * Starts FeedSelectorActivity in browse mode, with the URL in a Bundle stored under the action
     * name as the extra key. A null or empty URL only shows a short toast (duration 0 is
     * LENGTH_SHORT), and nothing here checks the URL's syntax.
     */
    private void loadURL(String url) {
        Intent i = new Intent(this, FeedSelectorActivity.class);
        i.setAction("com.mypod.intent.INTENT_BROWSE_SELECT_FEED");

        if (url != null && !"".equals(url)) {
            Bundle b = new Bundle();
            b.putString("url", url);
            i.putExtra("com.mypod.intent.INTENT_BROWSE_SELECT_FEED", b);
            startActivity(i);
        } else {
            Toast.makeText(this, "Please enter a URL", 0).show();
        }
    }

    private void loadOPML() {
        Intent i = new Intent(this, FeedSelectorActivity.class);
        i.setAction("com.mypod.intent.INTENT_URL_OPML_SELECT_FEED");
        String url = ((TextView) this.findViewById(R.id.af_opml_url_input)).getText().toString();
        if (url != null && !"".equals(url) && !"http://".equals(url)) {
            try {
                new URL(url);
            } catch (MalformedURLException e) {
                Toast.makeText(this, "This URL is not valid - please correct", 0).show();
                resetBackgrounds();
                return;
            }
            Bundle b = new Bundle();
            b.putString("url", url);
            i.putExtra("com.mypod.intent.INTENT_URL_OPML_SELECT_FEED", b);
            startActivity(i);
        } else {
            Toast.makeText(this, "Please enter a URL", 0).show();
            resetBackgrounds();
        }
    }

    /**
     * No input is needed here; the selector is only started with the import action.
     */
    private void loginGReader() {
        Intent i = new Intent(this, FeedSelectorActivity.class);
        i.setAction("com.mypod.intent.INTENT_GOOGLE_READER_IMPORT");
        startActivity(i);
    }

    @Override
    protected void onEWPause() {
    }

    /**
     * On return from a started activity, restart and then resume both run. Each clears the pressed
     * row and hides the search keyboard.
     */
    @Override
    protected void onEWRestart() {
        resetBackgrounds();
        UIUtil.hideKeyboardSearch(this, null, R.id.af_search_input);
    }

    @Override
    protected void onEWResume() {
        resetBackgrounds();
        UIUtil.hideKeyboardSearch(this, null, R.id.af_search_input);
    }

    /**
     * Puts bg_header back on all nine option containers, whichever one was pressed. A new option
     * row needs a line here, or it stays highlighted after a return.
     */
    private void resetBackgrounds() {
        RelativeLayout fileBut = (RelativeLayout) this.findViewById(R.id.af_butt_loc_file_ctnr);
        fileBut.setBackgroundResource(R.drawable.bg_header);
        RelativeLayout exportBut = (RelativeLayout) this.findViewById(R.id.af_butt_export_opml_ctnr);
        exportBut.setBackgroundResource(R.drawable.bg_header);
        RelativeLayout searchBut = (RelativeLayout) this.findViewById(R.id.af_butt_search_ctnr);
        searchBut.setBackgroundResource(R.drawable.bg_header);
        RelativeLayout browseBut = (RelativeLayout) this.findViewById(R.id.af_butt_browse_ctnr);
        browseBut.setBackgroundResource(R.drawable.bg_header);
        RelativeLayout opmlBut = (RelativeLayout) this.findViewById(R.id.af_butt_opml_ctnr);
        opmlBut.setBackgroundResource(R.drawable.bg_header);
        RelativeLayout loginBut = (RelativeLayout) this.findViewById(R.id.af_gread_login_but_ctnr);
        loginBut.setBackgroundResource(R.drawable.bg_header);
        RelativeLayout enterUrlBut = (RelativeLayout) this.findViewById(R.id.af_butt_enter_url_ctnr);
        enterUrlBut.setBackgroundResource(R.drawable.bg_header);
        RelativeLayout finderBut = (RelativeLayout) this.findViewById(R.id.af_butt_finder_ctnr);
        finderBut.setBackgroundResource(R.drawable.bg_header);
        RelativeLayout importBut = (RelativeLayout) this.findViewById(R.id.af_butt_import_ctnr);
        importBut.setBackgroundResource(R.drawable.bg_header);
    }

    @Override
    protected void onEWStart() {
        // The title and the ads check are redone on every start, not only on creation.
        tu.setTitle("Add feeds");
        tu.onStart();
        // Receives the container and scroll view ids so it can place ads within this layout.
        adsDisplayer.showAdsIfNessecary(this, R.id.af_ctnr, R.id.af_scroll);
        UIUtil.hideKeyboardSearch(this, null, R.id.af_search_input);
    }

    @Override
    protected void onEWStop() {
        tu.onStop();
    }

    @Override
    public boolean onEWCreateOptionsMenu(Menu menu) {
        // Item id 21 is the value matched in onEWMenuItemSelected; the two must change together.
        // The 4 is the item's order in the menu.
        menu.add(Menu.NONE, 21, 4, R.string.menu_help).setIcon(R.drawable.butt_help_off_32);
        return true;
    }

    @Override
    public boolean onEWMenuItemSelected(int featureId, MenuItem item) {
        // Only the help item is handled and returns true; any other id returns false.
        switch (item.getItemId()) {
            case 21:
                helpDialog.showHelp();
                return true;
            default:
                break;
        }
        return false;
    }

    @Override
    protected Dialog onEWCreateDialog(int id) {
        // Only DIALOG_SEL_URL yields a dialog; any other id falls through to null.
        switch (id) {
            case DIALOG_SEL_URL:
                // Row taps only record urlChoice, and Select both copies the chosen URL into the
                // browse field and loads it at once. For example, tapping the fifth label sets
                // urlChoice to 4, and Select loads urlChoices[4].
                return new AlertDialog.Builder(this).setIcon(R.drawable.butt_world_32).setTitle("Select URL to load").setSingleChoiceItems(
                        urlChoicesTexts, 0, new OnEWDialogClickListener(this) {
                    public void doClick(DialogInterface dialog, int item) {
                        urlChoice = item;
                    }
                }).setPositiveButton("Select", new OnEWDialogClickListener(this) {
                    public void doClick(DialogInterface dialog, int whichButton) {
                        EditText urlEdit = (EditText) AddFeedActivity.this.findViewById(R.id.af_browse_url_input);
                        urlEdit.setText(urlChoices[urlChoice]);
                        loadURL(urlChoices[urlChoice]);
                    }
                }).setNegativeButton("Cancel", new OnEWDialogClickListener(this) {
                    // Cancel does nothing beyond the dismissal that AlertDialog buttons perform by
                    // default.
                    public void doClick(DialogInterface dialog, int whichButton) {
                    }
                }).create();

        }
        return null;
    }

    @Override
    protected void onEWPrepareDialog(int id, Dialog dialog) {
    }

    @Override
    protected void onEWDestroy() {
    }

    @Override
    protected void onEWPostCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both orientation branches below make the same layout call, so any other orientation
        // value leaves the widths unchanged.
        int orientation = newConfig.orientation;
        //is normally going to be landscape or portrait
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            layout(screenWidth, screenHeight);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layout(screenWidth, screenHeight);
        }
    }

    /**
     * Widths are in pixels: on a 480-pixel-wide screen, the OPML field becomes 475 and the browse
     * field 440.
     */
    public void layout(int screenWidth, int screenHeight) {
        EditText opmlURLText = (EditText) this.findViewById(R.id.af_opml_url_input);
        opmlURLText.setWidth(screenWidth - 5);
        EditText browseURLText = (EditText) this.findViewById(R.id.af_browse_url_input);
        browseURLText.setWidth(screenWidth - 40);
    }

    @Override
    protected void onEWActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected boolean onEWKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and the screen transition is left to bgl; any other key returns
        // false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            bgl.invokeTransition();
            return true;
        }
        return false;
    }

}
