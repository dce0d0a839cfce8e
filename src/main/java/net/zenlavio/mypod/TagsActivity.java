/*
 * Shows each tag returned by the feed database as a row with a checkbox, its feed count and, for
 * tags with no feeds, a delete button, and lets the user add, rename and delete tags. onEWCreate
 * opens the database adapter and wires the input field. onEWStart loads the preselected tags from
 * the starting intent, then getTagList rebuilds the tags vector and displayTagList attaches a
 * fresh adapter. Checkbox taps go through setTagSelection into setSelection, which publishes the
 * checked tags as the activity result. Pressing back with text still in the input opens a confirm
 * dialog that can add and select that tag before finishing.
 */
package net.zenlavio.mypod;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.method.SingleLineTransformationMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import co.uk.cyvator.commonlibs.helpdialog.HelpDialog;

import java.util.ArrayList;
import java.util.Vector;

import net.zenlavio.db.FeedDb;
import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.db.TagDb;
import net.zenlavio.mypod.errorwrap.OnEWClickListener;
import net.zenlavio.mypod.errorwrap.OnEWDialogClickListener;
import net.zenlavio.mypod.errorwrap.OnEWEditorActionListener;
import net.zenlavio.mypod.errorwrap.OnEWItemButtClickListener;
import net.zenlavio.mypod.errorwrap.OnEWItemButtLongClickListener;
import net.zenlavio.mypod.errorwrap.OnEWItemClickListener;
import net.zenlavio.mypod.util.TagUtil;
import net.zenlavio.mypod.util.UIUtil;
import net.zenlavio.mypod.view.BackGestureListener;
import net.zenlavio.mypod.view.ViewUtil;

import org.zalneno.mypod.R;

public class TagsActivity extends AbstractEWActivity {

    /**
     * Rows shown by TagListAdapter, one per tag in cursor order. getTagList replaces the whole
     * vector, so adapter positions and editIndex always index into the newest copy.
     */
    Vector<TagAndSelection> tags = new Vector<TagAndSelection>();

    /**
     * Tags preselected from the starting intent, then the rows checked when setSelection last ran.
     * Only getTagList reads this.
     */
    ArrayList<TagDb> selectedTags = new ArrayList<TagDb>();

    /**
     * Ids passed to showDialog. onEWCreateDialog switches on them, and onEWPrepareDialog refreshes
     * the rename dialog when it is shown again.
     */
    private static final int DIALOG_RENAME = 1;
    private static final int DIALOG_CONFIRM = 2;
    HelpDialog helpDialog;

    @Override
    protected void onEWActivityResult(
        int requestCode, int resultCode, Intent data
    ) {
    }

    /**
     * Position in tags of the row whose label was long-pressed. Both rename dialog methods read
     * tags.get(editIndex), so it must be set before DIALOG_RENAME is shown.
     */
    int editIndex = -1;

    private FeedsDbAdapter mDbHelper;

    BackGestureListener bgl;

    @Override
    protected void onEWCreate(Bundle savedInstanceState) {
        // The theme is set before setContentView so that the translucent style applies to the
        // inflated layout.
        this.setTheme(R.style.Theme_Translucent);
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
            WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        helpDialog = new HelpDialog(this,
            -1, Globals.HELP_LINK_TAGS, null);
        setContentView(R.layout.tag_list);
        // do db stuff
        mDbHelper = new FeedsDbAdapter(this);
        // The adapter stays open while the activity runs. onEWDestroy, onEWStop and the back and
        // confirm paths close it.
        mDbHelper.open();
        // add tag
        ImageView addTagBut = (ImageView) findViewById(R.id.st_add_tag_but);
        addTagBut.setOnClickListener(new OnEWClickListener(this) {
            public void doClick(View v) {
                addTag();
            }
        });
        EditText tagText = (EditText) findViewById(R.id.st_tag_input);
        tagText.setTransformationMethod(SingleLineTransformationMethod
            .getInstance());
        // Pressing the keyboard action key adds the typed tag. Returning false leaves the event
        // unmarked as handled.
        tagText
            .setOnEditorActionListener(new OnEWEditorActionListener(this) {
                public boolean doEditorAction(
                    TextView v, int actionId, KeyEvent event) {
                    addTag();
                    return false;
                }
            });
        // Bound to the list and its container. onEWKeyDown calls invokeTransition on it when back
        // is pressed with an empty input.
        bgl = new BackGestureListener(this, findViewById(R.id.st_tag_list),
            findViewById(R.id.st_ctnr));
    }

    /**
     * For each cursor row, fills a TagDb, marks it selected when its id matches any entry in
     * selectedTags, and queries its feed count. Matching is by id, so a renamed tag stays checked.
     * Example: selectedTags with ids 3 and 7 and cursor rows 3, 5, 7 give rows selected true,
     * false, true.
     */
    private void getTagList() {
        tags = new Vector<TagAndSelection>();
        Cursor c = mDbHelper.fetchAllTags();
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            TagAndSelection st = new TagAndSelection();
            st.tag = mDbHelper.fillTag(c);
            // is this in selected tags
            for (TagDb feedTag : selectedTags) {
                if (feedTag.id == st.tag.id) {
                    st.selected = true;
                    break;
                }
            }
            // One count query per tag. The count drives both the label and whether the delete
            // button is shown.
            st.number = mDbHelper.getNumFeedsForTag(st.tag);
            tags.add(st);
        }
        c.close();
    }

    @Override
    protected void onEWDestroy() {
        // The null check and reset keep a repeated destroy from closing the adapter a second time.
        if (mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
        }
    }

    @Override
    protected void onEWPause() {
    }

    @Override
    protected void onEWRestart() {
        UIUtil.delHideKeyboardSearch(this, null, R.id.st_tag_input);
    }

    @Override
    protected void onEWResume() {
        UIUtil.delHideKeyboardSearch(this, null, R.id.st_tag_input);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onEWStart() {
        setTitle(Globals.TITLE + " - Tags");
        Intent startingIntent = getIntent();
        // Only these two actions fill the list here. Any other action leaves tags as it was.
        if (startingIntent.getAction()
            .equals("com.mypod.intent.INTENT_TAG_FEED")) {
            // tag single feed
            Bundle b = startingIntent.getBundleExtra("com.mypod.intent.INTENT_TAG_FEED");
            // The feed's own tags become the preselection and replace whatever an earlier start
            // put there.
            FeedDb feed = b.getParcelable("feed");
            // selected tags
            selectedTags.clear();
            selectedTags.addAll(feed.tags);
            getTagList();
            displayTagList();
        }
        else if (startingIntent.getAction()
            .equals("com.mypod.intent.INTENT_SELECT_TAGS")) {
            // select tags
            Bundle b = startingIntent.getBundleExtra("com.mypod.intent.INTENT_SELECT_TAGS");
            ArrayList<TagDb> selTag = b.getParcelableArrayList("selectedTags");
            // Without the extra, selectedTags keeps its previous contents.
            if (selTag != null) {
                selectedTags.clear();
                selectedTags.addAll(selTag);
            }
            getTagList();
            displayTagList();
        }
    }

    @Override
    protected void onEWStop() {
        mDbHelper.close();
        finish();
    }

    @Override
    protected void onEWPostCreate(Bundle savedInstanceState) {
    }

    /**
     * A new adapter is built on every call, so a vector that getTagList has replaced is picked up,
     * and the list scrolls back to the top.
     */
    private void displayTagList() {
        ListView itemlist = (ListView) findViewById(R.id.st_tag_list);
        itemlist.setAdapter(new TagListAdapter());
        itemlist
            .setOnItemClickListener(new OnEWItemClickListener(this) {
                public void doItemClick(
                    AdapterView<?> parent, View view, int position, long id) {
                    CheckBox box = (CheckBox) view.findViewById(R.id.str_check);
                }
            });
        itemlist.setSelection(0);
    }

    /**
     * One list row: the tag, whether its checkbox is checked, and how many feeds carry the tag.
     */
    class TagAndSelection {

        TagDb tag;
        boolean selected;
        int number;
    }

    public class TagListAdapter extends BaseAdapter {

        AdapterView.OnItemClickListener cl;
        View.OnLongClickListener lcl;

        public TagListAdapter() {
            super();
        }

        /**
         * Reads the outer tags vector live, so the count follows the latest getTagList.
         */
        public int getCount() { // override BaseAdapter
            return tags.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) { // override BaseAdapter
            return position;
        }

        public View getView(int position, View convertView,
                            ViewGroup parent) { // override
            // BaseAdapter
            TagAndSelection tas = tags.get(position);
            LinearLayout lsv;
            // Recycled rows are reused as they are. A fresh row inflates tag_list_row into a new
            // LinearLayout.
            if (convertView == null) {
                lsv = new LinearLayout(TagsActivity.this);
                LinearLayout.inflate(lsv.getContext(), R.layout.tag_list_row, lsv);
            }
            else {
                lsv = (LinearLayout) convertView;
            }
            // Values and listeners are rebound on every call, because a recycled view may have
            // shown another position.
            setItemProperties(lsv, tas, position);
            return lsv;
        }

        private void setItemProperties(View itemView, TagAndSelection tas, int pos) {
            // check item
            CheckBox c = (CheckBox) itemView.findViewById(R.id.str_check);
            c.setChecked(tas.selected);
            // The row index is handed to the listener as pos, so the callback toggles the row that
            // was tapped.
            c.setOnClickListener(new OnEWItemButtClickListener(
                TagsActivity.this,
                pos) {
                public void doClick(View v) {
                    CheckBox c = (CheckBox) v;
                    setTagSelection(position, c.isChecked());
                }
            });
            // delete button
            ImageView i = (ImageView) itemView.findViewById(R.id.str_del_but);
            int count = tas.number;
            // Only tags with no feeds offer deletion. Otherwise the button is GONE and takes no
            // space. deleteTag checks the count again anyway.
            if (count == 0) {
                i.setVisibility(View.VISIBLE);
                i.setOnClickListener(new OnEWItemButtClickListener(
                    TagsActivity.this,
                    pos) {
                    public void doClick(View v) {
                        deleteTag(tags.get(position));
                    }
                });
            }
            else {
                i.setVisibility(View.GONE);
            }
            // edit on long tap
            TextView tagText = (TextView) itemView.findViewById(R.id.str_tag);
            // Example: a tag "News" with 4 feeds shows as "News  (4 feeds)".
            tagText.setText(tas.tag.tag + "  (" + tas.number + " feeds)");
            tagText
                .setOnLongClickListener(new OnEWItemButtLongClickListener(
                    TagsActivity.this,
                    pos) {
                    public boolean doLongClick(View v) {
                        // The index is stored before showDialog because both dialog creation and
                        // preparation read tags.get(editIndex).
                        editIndex = position;
                        showDialog(DIALOG_RENAME);
                        // Returning true consumes the long press.
                        return true;
                    }
                });
        }
    }

    /**
     * Queries the count again instead of trusting the row's cached number, so a tag linked to
     * feeds since the list was built is refused. On success the list is rebuilt from the database.
     */
    private void deleteTag(TagAndSelection tagAndSelection) {
        int numFeedsTagged = mDbHelper.getNumFeedsForTag(tagAndSelection.tag);
        if (numFeedsTagged > 0) {
            Toast.makeText(
                this,
                numFeedsTagged + " feeds linked to this tag - please remove first",
                Toast.LENGTH_SHORT )
                .show();
        }
        else {
            mDbHelper.deleteTag(tagAndSelection.tag);
            getTagList();
            displayTagList();
            Toast.makeText(this, "Tag " + tagAndSelection.tag.tag + " deleted.",
                           Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Matches on exact tag text, and every matching row is marked. Only the in-memory flag
     * changes, so setSelection must run afterwards for the result to change.
     */
    private void selectTag(String tag) {
        for (TagAndSelection sta : tags) {
            if (sta.tag.tag.equals(tag)) {
                sta.selected = true;
            }
        }
    }

    /**
     * Republishes the whole selection right away, so the activity result is already current
     * however the activity later closes.
     */
    private void setTagSelection(int pos, boolean checked) {
        TagAndSelection st = tags.get(pos);
        st.selected = checked;
        setSelection();
    }

    /**
     * Collects the checked rows in list order and sets them as a RESULT_OK intent under the
     * INTENT_TAG_FEED extra key, whichever action started the activity. The local list shadows the
     * field. The copy at the end stores it in the field, so a later getTagList keeps those rows
     * checked.
     */
    private void setSelection() {
        ArrayList<TagDb> selectedTags = new ArrayList<TagDb>();
        for (TagAndSelection sta : tags) {
            if (sta.selected) {
                selectedTags.add(sta.tag);
            }
        }
        Intent i = new Intent();
        i.setAction("selectedTags");
        Bundle b = new Bundle();
        b.putParcelableArrayList("selectedTags", selectedTags);
        i.putExtra("com.mypod.intent.INTENT_TAG_FEED", b);
        setResult(RESULT_OK, i);
        this.selectedTags = new ArrayList<TagDb>(selectedTags);
    }

    protected Dialog onEWCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_RENAME:
                // Display the rename tag dialog.
                // Create an EditText programmatically.

                EditText et = new EditText(getBaseContext());
                // just need the id for the dialog
                et.setId(R.id.st_add_tag_but);
                TagDb tag = tags.get(editIndex).tag;
                et.setText(tag.tag);
                et.setOnKeyListener(ViewUtil.noReturnSpaceKeyListener);
                dialog = new AlertDialog.Builder(TagsActivity.this)
                    .setTitle("Rename tag ...")
                    .setMessage("Please enter the new name for " + tag.tag)
                    .setView(et)
                    .setPositiveButton("Rename", new OnEWDialogClickListener(this) {
                        public void doClick(DialogInterface dialog, int whichButton) {
                            EditText txt = (EditText) ((AlertDialog) dialog)
                                .findViewById(R.id.st_add_tag_but);
                            String newName = txt.getText().toString();
                            TagDb tag = tags.get(editIndex).tag;
                            // Renames the cached TagDb in place and saves it, then reloads so that
                            // labels and counts come from the database.
                            tag.tag = newName;
                            mDbHelper.createOrUpdateTag(tag);
                            getTagList();
                            displayTagList();

                        }
                    }).setNegativeButton("Cancel", new OnEWDialogClickListener(this) {
                        public void doClick(DialogInterface dialog, int whichButton) {
                            /* User clicked cancel so do nothing */
                        }
                    }).create();
                break;
            case DIALOG_CONFIRM:
                final EditText tagInput = (EditText) findViewById(R.id.st_tag_input);
                dialog = new AlertDialog.Builder(TagsActivity.this)
                    .setTitle("Rename tag ...")
                    .setMessage("Do you want to use the tag " + tagInput.getText() + "?")
                    .setPositiveButton("Yes", new OnEWDialogClickListener(this) {
                        public void doClick(DialogInterface dialog, int whichButton) {
                            // The text is read before addTag, which clears the field on success.
                            // Passing it through TagUtil.cap, as addTag does, lets selectTag find
                            // the stored row. setSelection then publishes the result before
                            // finishing.
                            EditText tagInput = (EditText) findViewById(R.id.st_tag_input);
                            String tagStr = tagInput.getText().toString();
                            addTag();
                            selectTag(TagUtil.cap(tagStr));
                            setSelection();
                            mDbHelper.close();
                            finish();
                        }
                    }).setNegativeButton("No", new OnEWDialogClickListener(this) {
                        public void doClick(DialogInterface dialog, int whichButton) {
                            // Declining discards the typed text and closes the screen with
                            // whatever result was last set.
                            mDbHelper.close();
                            finish();
                        }
                    }).create();
                break;
            default:
                dialog = null;
                break;
        }
        return dialog;
    }

    protected void onEWPrepareDialog(int id, Dialog dialog) {
        if (id == DIALOG_RENAME) {
            TagDb tag = tags.get(editIndex).tag;
            ((AlertDialog) dialog).setMessage("Please enter the new name for " + tag.tag);
            ((EditText) dialog.findViewById(R.id.st_add_tag_but)).setText(tag.tag);
        }
    }

    @Override
    public boolean onEWKeyDown(int keyCode, KeyEvent event) {
        // With text in the input, the confirm dialog is shown and the key is consumed. With none,
        // the database is closed and the back transition runs, and false is returned.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // check if tag text present offer to use it
            EditText tagInput = (EditText) findViewById(R.id.st_tag_input);
            // The check is made before trimming, so input made only of spaces still opens the
            // confirm dialog.
            if (!"".equals(tagInput.getText().toString())) {
                showDialog(DIALOG_CONFIRM);
                return true;
            }
            else {
                mDbHelper.close();
                bgl.invokeTransition();
            }
        }
        return false;
    }

    private static final int MENU_HELP = Menu.FIRST + 20;

    @Override
    public boolean onEWCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_HELP, 4, R.string.menu_help)
            .setIcon(R.drawable.butt_help_off_32);
        return true;
    }

    /**
     * Help is the only menu item, and true is returned only when it is selected.
     */
    @Override
    protected boolean onEWMenuItemSelected(int featureId, MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case MENU_HELP:
                helpDialog.showHelp();
                ret = true;
        }
        return ret;
    }

    // ///////////////////////////////////////////
    // adding tags
    // ///////////////////////////////////////////

    private void addTag() {
        // Trims the text and passes it through TagUtil.cap. Empty text and names for which
        // checkTagPresent returns non-null are refused with a toast. Otherwise the tag is
        // inserted, the input is cleared, the list is rebuilt and the keyboard is hidden.
        EditText tagInput = (EditText) findViewById(R.id.st_tag_input);
        String tagString = tagInput.getText().toString().trim();
        tagString = TagUtil.cap(tagString);
        if ("".equals(tagString)) {
            Toast.makeText(this, "Please enter some text", Toast.LENGTH_SHORT)
                .show();
        }
        else {
            TagDb tag = new TagDb(tagString);
            if (mDbHelper.checkTagPresent(tag) != null) {
                Toast.makeText(this, "Tag already exists", Toast.LENGTH_SHORT)
                    .show();
            }
            else {
                mDbHelper.createOrUpdateTag(tag);
                tagInput.setText("");
                Toast.makeText(this, "Tag created: " + tag.tag,
                               Toast.LENGTH_SHORT).show();
                getTagList();
                displayTagList();
                UIUtil.hideKeyboardSearch(this, null, R.id.st_tag_input);
            }
        }
    }
}
