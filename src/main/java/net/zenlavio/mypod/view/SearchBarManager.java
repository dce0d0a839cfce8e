/*
 * Builds a search bar inside a container supplied by the caller and passes its events on to
 * listeners that the owning activity sets. init inflates the layout and wires the sort, tag, text
 * and checkbox widgets. Each handler forwards to its listener field only when that field is
 * non-null, and it reads the field at event time, so listeners may be set before or after init.
 * Sorting goes through the activity's managed dialog DIALOG_SORT, which showSort builds. The
 * picked index is kept in sortChoice and, when settings and sortChoicePref are both set, saved to
 * preferences. init must run before addButton, which needs the container.
 */
package net.zenlavio.mypod.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.zenlavio.mypod.errorwrap.OnEWDialogClickListener;
import net.zenlavio.mypod.util.DispUtil;
import net.zenlavio.mypod.widget.StdButton;

import org.zalneno.mypod.R;

public class SearchBarManager  {
	
	Activity activity;
	
	View.OnClickListener checkClickListener;
	public StdButton tagBut;
	public CheckBox checkBox;
	/**
	 * Index into sortChoices that the sort dialog marks as checked; each pick in the dialog
	 * overwrites it.
	 */
	public int sortChoice;  
	/**
	 * Preference key under which the sort index is saved; while it is null, picks are not saved.
	 */
	public String sortChoicePref = null;
	/**
	 * Latest text of the search input, refreshed before searchClickListener fires so the listener
	 * can read it here.
	 */
	public String searchText = "";
	/**
	 * Holds only the most recently added extra button; each addButton call replaces it.
	 */
	public StdButton extraBut;
	public SharedPreferences settings;
	ViewGroup searchContainer = null;
	View.OnLongClickListener tagsLongClickListener;
	View.OnClickListener tagsClickListener;
	View.OnClickListener sortClickListener;
	View.OnClickListener searchClickListener;
	String[] sortChoices;
	EditText searchEditText;
	/**
	 * Managed-dialog id passed to Activity.showDialog by both the sort button and startSort.
	 */
	public static final int DIALOG_SORT = 12342;

	public SearchBarManager(Activity act) {
		activity = act;
	}
	
	public void init(ViewGroup vg) {
		
		searchContainer = vg;
		
		// Inflating attaches the search_bar layout to vg, so the findViewById lookups below search
		// within vg.
		ViewGroup.inflate(vg.getContext(), R.layout.search_bar, vg);
		
		ImageView sortBut = (ImageView) vg.findViewById(R.id.srch_sort);
		sortBut.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				// Asks the activity for dialog DIALOG_SORT instead of building it here, so the
				// activity's managed-dialog handling creates and reuses it.
				activity.showDialog(DIALOG_SORT);
			}
		});
		
		tagBut = (StdButton) vg.findViewById(R.id.srch_tag);
		tagBut.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				if (tagsClickListener != null) tagsClickListener.onClick(v);
			}
		});
		tagBut.setOnLongClickListener(new View.OnLongClickListener()
		{
			public boolean onLongClick(View v) {
				// With no long-click listener set, this returns false, so the press counts as
				// unhandled.
				return (tagsLongClickListener != null ? tagsLongClickListener.onLongClick(v) : false); 
			}
		});
		
		searchEditText = (EditText) vg.findViewById(R.id.srch_input);
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Copies the text into searchText before notifying, so the listener sees the
				// submitted text.
				searchText = ((EditText)v).getText().toString();
				if (searchClickListener != null) searchClickListener.onClick(v);
				// Returning false leaves the action unconsumed, so the platform's default handling
				// for it still runs.
				return false;
			}
		});
		searchEditText.addTextChangedListener(new TextWatcher()
		{

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}

			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				// A search is triggered on every keystroke, so searchClickListener fires on each
				// edit as well as on editor actions; the view it receives is the EditText.
				searchText = searchEditText.getText().toString();
				if (searchClickListener != null) searchClickListener.onClick(searchEditText);
			}

		});
		// long press clears the search
		searchEditText.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				((EditText)v).setText("");
				searchText = "";
				if (searchClickListener != null) searchClickListener.onClick(v);
				// Returning true consumes the long press, so the view's own long-press handling
				// does not run.
				return true;
			}
		});
		
		checkBox = (CheckBox) vg.findViewById(R.id.srch_chk);
		checkBox.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) {
				if (checkClickListener != null) checkClickListener.onClick(v);
			}
		});	
	}

	public void startSort() {
		activity.showDialog(DIALOG_SORT);
	}
	
	public Dialog showSort() {
    	// The list shows sortChoices with index sortChoice checked, and both are read when the
    	// dialog is built.
    	return  new AlertDialog.Builder(activity)
    					.setIcon(R.drawable.butt_sort_off_32)
    					.setTitle("Select sort field")    					
    					.setSingleChoiceItems(sortChoices, sortChoice, 
    						new OnEWDialogClickListener(activity) {
    							@Override
    							public void doClick(DialogInterface dialog, int item) {
    								// Example: picking the third entry sets sortChoice to 2,
    								// notifies sortClickListener, then stores 2 under
    								// sortChoicePref.
    								sortChoice = item;
    								// The listener receives null as its view, so it must not use
    								// that argument.
    								if (sortClickListener != null) sortClickListener.onClick(null);
    								if (settings != null && sortChoicePref != null) {
        		    					SharedPreferences.Editor edit = settings.edit();
        		    					edit.putInt(sortChoicePref, sortChoice);
        		    					// commit writes the preference synchronously before the
        		    					// dialog is dismissed.
        		    					edit.commit();
    								}
    		    					dialog.dismiss();
    							}
    						}
    					).create();
    }
	
	
	public ImageView addButton(int drawableId, View.OnClickListener ocl, View.OnLongClickListener olcl) {
		// searchContainer is set only by init; calling this before init fails on the null
		// container.
		LinearLayout ll = (LinearLayout) searchContainer.findViewById(R.id.srch_extra_ctnr);
		extraBut = new StdButton(activity);
		extraBut.setImageResource(drawableId);
		extraBut.setPadding(1, 1, 1, 1);
		extraBut.setOnClickListener(ocl);
		extraBut.setOnLongClickListener(olcl);
		
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The top margin is 5 scaled by the factor DispUtil.getDensity returns, giving for example
		// 10 px when it returns 2.0.
		llp.setMargins(0, (int)(5 * DispUtil.getDensity(ll.getContext())), 0, 0);
		ll.addView(extraBut, llp);
		ll.setGravity(Gravity.CENTER_VERTICAL);
		return extraBut;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public View.OnClickListener getTagsClickListener() {
		return tagsClickListener;
	}

	public void setTagsClickListener(View.OnClickListener tagsClickListener) {
		this.tagsClickListener = tagsClickListener;
	}

	public View.OnClickListener getSortClickListener() {
		return sortClickListener;
	}

	public void setSortClickListener(View.OnClickListener sortClickListener) {
		this.sortClickListener = sortClickListener;
	}

	public View.OnLongClickListener getTagsLongClickListener() {
		return tagsLongClickListener;
	}

	public void setTagsLongClickListener(View.OnLongClickListener tagsLongClickListener) {
		this.tagsLongClickListener = tagsLongClickListener;
	}

	public String[] getSortChoices() {
		return sortChoices;
	}

	public void setSortChoices(String[] sortChoices) {
		this.sortChoices = sortChoices;
	}

	public View.OnClickListener getSearchClickListener() {
		return searchClickListener;
	}

	public void setSearchClickListener(View.OnClickListener searchClickListener) {
		this.searchClickListener = searchClickListener;
	}

	public View.OnClickListener getCheckClickListener() {
		return checkClickListener;
	}

	public void setCheckClickListener(View.OnClickListener checkClickListener) {
		this.checkClickListener = checkClickListener;
	}
}
