/*
 * Shows and edits one of two playlists held by a bound MediaPlayerService, the foreground or the
 * background one, as a list whose rows expose move, play and remove buttons. The activity binds to
 * the service in create and start, and when the connection arrives or the user switches tabs,
 * buildPlayList rebuilds a cursor from the chosen playlist and attaches a fresh adapter and item
 * listeners. The shared state is focusindex, the row the user last touched or selected, which the
 * row buttons, the operations dialog and the row binder all read, while foreground picks which
 * playlist every operation targets. The service's change listener rebuilds the list and is cleared
 * in onEWStop before unbinding.
 */
package net.zenlavio.mypod;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import co.uk.cyvator.commonlibs.helpdialog.HelpDialog;

import net.zenlavio.db.FileDb;
import net.zenlavio.mypod.errorwrap.OnEWClickListener;
import net.zenlavio.mypod.errorwrap.OnEWDialogClickListener;
import net.zenlavio.mypod.errorwrap.OnEWItemClickListener;
import net.zenlavio.mypod.errorwrap.OnEWItemLongClickListener;
import net.zenlavio.mypod.errorwrap.OnEWItemSelectedListener;
import net.zenlavio.mypod.errorwrap.OnEWKeyListener;
import net.zenlavio.mypod.errorwrap.OnEWLongClickListener;
import net.zenlavio.mypod.util.TitleBarUtil;
import net.zenlavio.mypod.view.AdsDisplayer;
import net.zenlavio.mypod.view.BackGestureListener;
import net.zenlavio.mypod.view.ButtonListDialog;
import net.zenlavio.mypod.widget.StdButton;

import org.zalneno.mypod.R;

public class PlayListActivity extends AbstractEWActivity {
	/**
	 * Dialog ids passed to showDialog and switched on in onEWCreateDialog.
	 */
	private static final int DIALOG_BUTT_SEL = 1;
	private static final int DIALOG_CLEAR_PL = 2;
	SharedPreferences settings;
	/**
	 * Chooses the playlist shown and edited: true means mpService.fgPlayList, false means
	 * bgPlayList.
	 */
	boolean foreground = true;
	TitleBarUtil tu;
	private ListView itemlist;
	SimpleCursorAdapter sca;
	ButtonListDialog bld;
	MediaPlayerService.PlayList currentPlayList;
	/**
	 * Row index the button actions work on; -1 means no row is chosen, and each action checks that
	 * it lies inside the current list before calling the service.
	 */
	int focusindex = -1;
	MediaPlayerService mpService;
	BackGestureListener bgl;
	HelpDialog helpDialog;
	private LinearLayout fgBut;
	private LinearLayout bgBut;
	AdsDisplayer adsDisplayer = new AdsDisplayer();
	/**
	 * Row view whose button strip was last made visible, so setSelectedItem can hide that strip
	 * before showing another.
	 */
	View lastItem;
	/**
	 * The text, long-text and action arrays line up by index: 0 moves down, 1 moves up, 2 plays, 3
	 * removes; setFocusedView wires the row buttons by these same indexes.
	 */
	String[] buttSelectorTexts = { "Move down", "Move up", "Play", "Remove" };
	String[] buttSelectorLongTexts = { "Move to bottom", "Move to top", null,
			null };
	int[] buttSelectorIcons = { R.drawable.butt_mv_dn_off_32,
			R.drawable.butt_mv_up_off_32, R.drawable.butt_play_off_32,
			R.drawable.butt_del_off_32, R.drawable.butt_play_off_32,
			R.drawable.butt_play_vid_off_32 };
	/**
	 * Each click action hides the button strip that holds the pressed view, rebuilds the list from
	 * the service and closes the operations dialog.
	 */
	View.OnClickListener[] buttSelectorActions = {
			new OnEWClickListener(this) {
				public void doClick(View v) {
					if (focusindex >= 0
							&& focusindex < currentPlayList.list.size()) {
						// moveDown returns the entry's new index, so focus follows the moved
						// entry.
						focusindex = mpService.moveDown(foreground, focusindex);

						((LinearLayout) v.getParent())
								.setVisibility(View.GONE);

						buildPlayList();
						removeDialog(DIALOG_BUTT_SEL);
					}
				}
			},
			new OnEWClickListener(this) {
				public void doClick(View v) {
					if (focusindex >= 0
							&& focusindex < currentPlayList.list.size()) {
						focusindex = mpService.moveUp(foreground, focusindex);
						((LinearLayout) v.getParent())
								.setVisibility(View.GONE);
						buildPlayList();
						removeDialog(DIALOG_BUTT_SEL);
					}
				}
			},
			new OnEWClickListener(this) {

				public void doClick(View v) {
					if (focusindex >= 0
							&& focusindex < currentPlayList.list.size()) {

						MediaPlayerService.PlaylistEntry entry = currentPlayList.list
								.get(focusindex);

						// Playback starts in MediaPlayerActivity, and the playlist position is
						// then set so that the row binder highlights this entry as the one
						// playing.
						sendMediaPlayIntent(entry.file, foreground);
						if (foreground) {
							mpService.fgPlayList.pos = focusindex;
						} else {
							mpService.bgPlayList.pos = focusindex;
						}
						((LinearLayout) v.getParent())
								.setVisibility(View.GONE);
						buildPlayList();
					}
					// Unlike the other actions, this one closes the dialog even when focusindex is
					// out of range.
					removeDialog(DIALOG_BUTT_SEL);
				}
			}, new OnEWClickListener(this) {
				public void doClick(View v) {
					if (focusindex >= 0
							&& focusindex < currentPlayList.list.size()) {
						mpService.removeFromPlaylist(focusindex, foreground);
						((LinearLayout) v.getParent())
								.setVisibility(View.GONE);
						buildPlayList();
						removeDialog(DIALOG_BUTT_SEL);
					}
				}
			} };

	/**
	 * Long presses on move down and move up jump the entry to the end or the start; play and
	 * remove have no long action, so their slots are null, as are their long texts.
	 */
	View.OnLongClickListener[] buttSelectorLongActions = {
			new OnEWLongClickListener(this) {
				public boolean doLongClick(View v) {
					if (focusindex >= 0
							&& focusindex < currentPlayList.list.size()) {
						// The list size is passed as the target; for a five-entry list the service
						// is asked to move the entry to index 5.
						focusindex = mpService.moveTo(foreground, focusindex,
								currentPlayList.list.size());
						((LinearLayout) v.getParent())
								.setVisibility(View.GONE);
						buildPlayList();
						// Passing a null view makes setSelectedItem fetch a row view for the new
						// focusindex from the adapter.
						setSelectedItem(itemlist, null, focusindex);
						removeDialog(DIALOG_BUTT_SEL);
					}
					return true;
				}
			},
			new OnEWLongClickListener(this) {
				public boolean doLongClick(View v) {
					if (focusindex >= 0
							&& focusindex < currentPlayList.list.size()) {
						focusindex = mpService.moveTo(foreground, focusindex, 0);
						((LinearLayout) v.getParent())
								.setVisibility(View.GONE);
						buildPlayList();
						setSelectedItem(itemlist, null, focusindex);
						removeDialog(DIALOG_BUTT_SEL);
					}
					return true;
				}
			}, null, null };

	// Defines callbacks for service binding, passed to bindService()
	private ServiceConnection mediaServiceConnection = new ServiceConnection() {
		// mpService is first set here, so the list is built in this callback rather than in
		// onEWCreate, which runs before the connection arrives.
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to MediaPlayerService, cast the IBinder and get
			// the service instance
			mpService = ((MediaPlayerService.MediaBinder) service).getService();
			// check which playlist and show that one
			if (foreground) {
				showForeground();
			} else {
				showBackground();
			}
			// Rebuilds only when the change concerns the playlist being shown; if the rebuild
			// throws, the listener detaches itself so later changes stop calling into this
			// activity.
			mpService.onPlayListChangeListener = new MediaPlayerService.OnPlayListChangeListener() {
				public void onChange(MediaPlayerService.PlayList p, boolean fg) {
					if (mpService != null && fg == foreground) {
						try {
							buildPlayList();
						} catch (Exception e) {
							mpService.onPlayListChangeListener = null;
						}
					}
				}
			};
		}

		public void onServiceDisconnected(ComponentName className) {
			// Clearing the listener first stops the service from calling back into this activity
			// after the connection is gone.
			mpService.onPlayListChangeListener = null;
			mpService = null;
		}
	};

	@Override
	protected void onEWCreate(Bundle savedInstanceState) {

		// Flag 0 omits BIND_AUTO_CREATE, so the binding only connects to a service that is already
		// running.
		if (mpService == null) {
			// Bind to MediaPlayerService
			Intent intentBind = new Intent(
					this,
					net.zenlavio.mypod.MediaPlayerService.class);
			bindService(intentBind, mediaServiceConnection, 0);
		}
		// currentPlayList stays null until buildPlayList runs; the button actions dereference it,
		// so they depend on a rebuild having happened.
		if (mpService != null) {
			currentPlayList = mpService.fgPlayList;
		}
		bld = new ButtonListDialog(buttSelectorTexts, buttSelectorLongTexts,
				buttSelectorIcons, buttSelectorActions,
				buttSelectorLongActions, this);
		bld.setTitle("Playlist operations");
		settings = getSharedPreferences("com.mypod.intent.PREFERENCES",
				MODE_PRIVATE);

		helpDialog = new HelpDialog(PlayListActivity.this, -1,
				Globals.HELP_LINK_PLAYLIST, null);
		// Any exception in the title bar and tab setup is ignored and setup goes on with the list.
		// The container and the button inside it share one listener, so a tap on either switches
		// tab; the locals named fgBut and bgBut shadow the fields, which keep the containers.
		try {
			tu = new TitleBarUtil(this);
			tu.intitlaise(R.layout.playlist);
			tu.setTitle("Playlist");
			tu.setButtonOn(1, true);
			fgBut = (LinearLayout) findViewById(R.id.pv_fg_ctnr);
			View.OnClickListener fOnClick = new OnEWClickListener(this) {

				public void doClick(View v) {
					showForeground();
				}
			};
			fgBut.setOnClickListener(fOnClick);
			StdButton fgBut = (StdButton) findViewById(R.id.pv_fg_but);
			fgBut.setOnClickListener(fOnClick);
			bgBut = (LinearLayout) findViewById(R.id.pv_bg_ctnr);
			View.OnClickListener bOnClick = new OnEWClickListener(this) {

				public void doClick(View v) {
					showBackground();
				}
			};
			bgBut.setOnClickListener(bOnClick);
			StdButton bgBut = (StdButton) findViewById(R.id.pv_bg_but);
			bgBut.setOnClickListener(bOnClick);
		} catch (Exception e) {
		}
		itemlist = (ListView) findViewById(R.id.pv_list);
		// Key code 23 is the d-pad centre key. Returning false lets the list handle the key as
		// well, so selection still moves normally.
		itemlist.setOnKeyListener(new OnEWKeyListener(this) {
			public boolean doKey(View v, int keyCode, KeyEvent event) {
				// centre key opens the playlist operations dialog
				if (keyCode == 23) {
					ListView itemlist = (ListView) v;
					focusindex = itemlist.getSelectedItemPosition();
					PlayListActivity.this.showDialog(DIALOG_BUTT_SEL);

				}
				return false;
			}
		});
		// Wires the back gesture across the list and its container; onEWKeyDown runs the same
		// transition for the back key.
		bgl = new BackGestureListener(this, findViewById(R.id.pv_list),
				findViewById(R.id.pv_ctnr));
	}

	@Override
	protected void onEWPause() {
	}

	@Override
	protected void onEWRestart() {
	}

	@Override
	protected void onEWResume() {
	}

	@Override
	protected void onEWStart() {
		Log.d("MyPOD", "onEWStart:");
		tu.setTitle("Playlist");
		tu.onStart();
		adsDisplayer.showAdsIfNessecary(this, R.id.pv_ctnr, R.id.pv_list);
		// onEWStop unbinds and nulls mpService, so each start binds again.
		if (mpService == null) {
			// Bind to MediaPlayerService
			Intent intentBind = new Intent(
					this,
					net.zenlavio.mypod.MediaPlayerService.class);
			bindService(intentBind, mediaServiceConnection, 0);
		}
		// The showFg extra defaults to true; only an explicit false opens the background tab, and
		// enableDisableBgPlayer may still switch it back.
		if (!getIntent().getBooleanExtra("showFg", true)) {
			foreground = false;
			showBackground();
		} else {
			this.showForeground();
		}
		enableDisableBgPlayer();
	}

	/**
	 * When the preference player.bg.enabled is false, which is its default, the view is forced to
	 * the foreground playlist and both tab controls are hidden.
	 */
	private void enableDisableBgPlayer() {
		boolean bgEnabled = settings.getBoolean("player.bg.enabled", false);
		if (!bgEnabled) {
			showForeground();
		}
		fgBut.setVisibility(bgEnabled ? View.VISIBLE : View.GONE);
		bgBut.setVisibility(bgEnabled ? View.VISIBLE : View.GONE);

	}

	@Override
	protected void onEWStop() {
		tu.onStop();
		// If the connection never arrived, mpService is null and these calls throw; the empty
		// catch ignores that.
		try {
			mpService.onPlayListChangeListener = null;
			unbindService(mediaServiceConnection);
			mpService = null;
		} catch (Exception e) {

		}

	}

	@Override
	protected void onEWDestroy() {
	}

	@Override
	protected void onEWPostCreate(Bundle savedInstanceState) {
	}

	/**
	 * Marks the three foreground tab views selected and the background ones not, then rebuilds
	 * only when the service is bound; showBackground does the reverse.
	 */
	private void showForeground() {
		((ImageView) findViewById(R.id.pv_fg_but)).setSelected(true);
		((LinearLayout) findViewById(R.id.pv_fg_ctnr)).setSelected(true);
		((TextView) findViewById(R.id.pv_fg_txt)).setSelected(true);
		((ImageView) findViewById(R.id.pv_bg_but)).setSelected(false);
		((LinearLayout) findViewById(R.id.pv_bg_ctnr)).setSelected(false);
		((TextView) findViewById(R.id.pv_bg_txt)).setSelected(false);
		this.foreground = true;
		if (mpService != null)
			buildPlayList();
	}

	private void showBackground() {
		((ImageView) findViewById(R.id.pv_fg_but)).setSelected(false);
		((LinearLayout) findViewById(R.id.pv_fg_ctnr)).setSelected(false);
		((TextView) findViewById(R.id.pv_fg_txt)).setSelected(false);
		((ImageView) findViewById(R.id.pv_bg_but)).setSelected(true);
		((LinearLayout) findViewById(R.id.pv_bg_ctnr)).setSelected(true);
		((TextView) findViewById(R.id.pv_bg_txt)).setSelected(true);
		this.foreground = false;
		if (mpService != null)
			buildPlayList();
	}

	/**
	 * The cursor holds one row per playlist entry, with _id and x both set to the row index as a
	 * string; for a three-entry list they are "0", "1" and "2". A new adapter and new listeners
	 * are attached on every call.
	 */
	private void buildPlayList() {
		if (foreground) {
			currentPlayList = mpService.fgPlayList;
		} else {
			currentPlayList = mpService.bgPlayList;
		}
		MatrixCursor mc = new MatrixCursor(new String[] {
				"_id", "title",
				"feedTitle", "x" });
		for (int i = 0; i < currentPlayList.list.size(); i++) {
			MediaPlayerService.PlaylistEntry ple = currentPlayList.list.get(i);
			FileDb fil = ple.file;
			mc.addRow(new String[] { i + "", fil.title, fil.feedTitle, i + "" });
		}
		String[] from = {
				"x",
				"title",
				"feedTitle"
		};

		// from and to pair by position: x and title both go to pv_title and feedTitle to pv_file.
		// x only triggers the binder below; the binder returns false, so default binding still
		// sets text, and title, bound after x to the same view, is the text left showing.
		sca = new SimpleCursorAdapter(this, R.layout.playlist_row, mc, from,
				new int[] {
						R.id.pv_title,
						R.id.pv_title,
						R.id.pv_file
				});
		itemlist.setAdapter(sca);
		sca.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			public boolean setViewValue(View view, Cursor cursor,
					int columnIndex) {
				// Row view is two parents up from pv_title. Each bind hides the row's button
				// strip, gives the playing entry of the shown playlist the highlight background,
				// and shows the strip again on the focused row.
				if (columnIndex == cursor.getColumnIndex("x")) {
					Integer idx = Integer.parseInt(cursor.getString(cursor
							.getColumnIndex("x")));
					int pos = PlayListActivity.this.mpService.fgPlayList.pos;
					if (!foreground)
						pos = mpService.bgPlayList.pos;

					View containerView = ((View) ((View) view.getParent())
							.getParent());
					containerView.findViewById(R.id.pv_buttons).setVisibility(
							View.GONE);
					if (idx == pos) {
						containerView
								.setBackgroundResource(R.drawable.bg_list_highlight);
					}
					if (idx == focusindex && focusindex > -1) {
						setSelectedItem(itemlist, containerView, focusindex);
					}
				}
				return false;
			}
		});
		// A tap focuses a row, a long press also opens the operations dialog, and key selection
		// focuses the row it lands on.
		itemlist.setOnItemClickListener(new OnEWItemClickListener(this) {

			public void doItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				focusindex = pos;
				PlayListActivity.this.setSelectedItem(parent, view, pos);
			}
		});
		itemlist.setOnItemLongClickListener(new OnEWItemLongClickListener(this) {
			public boolean doItemLongClick(AdapterView<?> parent, View v,
					int pos, long id) {
				focusindex = pos;
				PlayListActivity.this.setSelectedItem(parent, v, pos);
				PlayListActivity.this.showDialog(DIALOG_BUTT_SEL);
				return false;
			}
		});

		itemlist.setOnItemSelectedListener(new OnEWItemSelectedListener(this) {
			public void doNothingSelected(AdapterView<?> parent) {

			}

			public void doItemSelected(AdapterView<?> parent, View v, int pos,
					long id) {
				Log.d("MyPOD", "doItemSelected:" + pos);
				focusindex = pos;
				PlayListActivity.this.setSelectedItem(parent, v, pos);
			}

		});
	}

	/**
	 * Hides the previous row's buttons, then shows buttons on the given view. With no view, a row
	 * is built from the adapter for focusindex, which each caller passing null has just set to
	 * pos; getView with no reusable view creates a new row rather than returning the one on
	 * screen.
	 */
	public void setSelectedItem(AdapterView<?> arg0, View v, int pos) {
		if (lastItem != null) {
			(((LinearLayout) lastItem.findViewById(R.id.pv_buttons)))
					.setVisibility(View.GONE);
		}
		if (v == null && v == null) {
			v = arg0.getAdapter().getView(focusindex, null, arg0);
		}
		// The new Exception is only logged, to record the call stack of each selection.
		Log.d("MyPOD", "setSelectedItem: " + pos + ":" + v, new Exception());
		if (v != null) {
			lastItem = v;
			setFocusedView(v, pos);
		}

	}

	/**
	 * Up is hidden on the first row and down on the last; in a three-entry list row 0 shows only
	 * down and row 2 only up, while play and remove always show. The buttons reuse the shared
	 * action arrays by index.
	 */
	private void setFocusedView(View view, int pos) {
		LinearLayout buttons = (LinearLayout) view
				.findViewById(R.id.pv_buttons);
		buttons.setVisibility(View.VISIBLE);
		StdButton moveUpBut = (StdButton) buttons.findViewById(R.id.pv_up);
		moveUpBut.setTimeout(-1);
		moveUpBut.setActReturnVal(true);
		if (pos > 0) {
			moveUpBut.setVisibility(View.VISIBLE);
			moveUpBut.setOnClickListener(buttSelectorActions[1]);
			moveUpBut.setOnLongClickListener(buttSelectorLongActions[1]);
		} else {
			moveUpBut.setVisibility(View.GONE);
		}

		StdButton moveDownBut = (StdButton) buttons.findViewById(R.id.pv_down);
		moveDownBut.setTimeout(-1);
		moveDownBut.setActReturnVal(true);
		if (pos < currentPlayList.list.size() - 1) {
			moveDownBut.setVisibility(View.VISIBLE);
			moveDownBut.setOnClickListener(buttSelectorActions[0]);
			moveDownBut.setOnLongClickListener(buttSelectorLongActions[0]);
		} else {
			moveDownBut.setVisibility(View.GONE);
		}

		StdButton deleteBut = (StdButton) buttons.findViewById(R.id.pv_remove);
		deleteBut.setOnClickListener(buttSelectorActions[3]);
		deleteBut.setTimeout(-1);
		deleteBut.setActReturnVal(true);

		StdButton playBut = (StdButton) buttons.findViewById(R.id.pv_play);
		playBut.setOnClickListener(buttSelectorActions[2]);
		playBut.setTimeout(-1);
		playBut.setActReturnVal(true);
	}

	@Override
	protected boolean onEWKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// The back key runs the gesture transition; any other key is reported as unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			bgl.invokeTransition();

		} else {
			handled = false;
		}
		return handled;
	}

	@Override
	protected void onEWActivityResult(int requestCode, int resultCode,
			Intent data) {
	}

	@Override
	protected void onEWPrepareDialog(int id, Dialog dialog) {
	}

	@Override
	protected Dialog onEWCreateDialog(int id) {
		// The operations dialog comes from bld. In the clear dialog, one button clears only the
		// foreground list, another only the background list and the third both, and the list is
		// rebuilt only when a cleared playlist is the one shown.
		switch (id) {
		case DIALOG_BUTT_SEL:
			return bld.buildButtonMenu();
		case DIALOG_CLEAR_PL:
			return new AlertDialog.Builder(PlayListActivity.this)
					.setIcon(R.drawable.butt_clr_playlist_32)
					.setTitle("Clear playlist")
					.setMessage("Select the playlist to clear")
					.setPositiveButton("Foregrnd", new OnEWDialogClickListener(
							this) {
						public void doClick(DialogInterface dialog,
								int whichButton) {

							mpService.clearPlaylist(true);
							if (foreground)
								buildPlayList();
						}
					})
					.setNegativeButton("Backgrnd", new OnEWDialogClickListener(
							this) {
						public void doClick(DialogInterface dialog,
								int whichButton) {

							mpService.clearPlaylist(false);
							if (!foreground)
								buildPlayList();
						}
					})
					.setNeutralButton("Both", new OnEWDialogClickListener(this) {
						public void doClick(DialogInterface dialog,
								int whichButton) {

							mpService.clearPlaylist(true);
							mpService.clearPlaylist(false);
							buildPlayList();
						}
					}).create();
		}
		return null;
	}

	@Override
	public boolean onEWMenuItemSelected(int featureId, MenuItem item) {
		Intent itemintent;
		boolean processed = true;
		// Only ids 17 and 21 are added in onEWCreateOptionsMenu; the other cases open other
		// activities, and an unknown id is reported as not processed.
		switch (item.getItemId()) {
		case 8:
			itemintent = new Intent(this, WelcomeActivity.class);
			startActivity(itemintent);
			break;
		case 5:
			itemintent = new Intent(this, MediaPlayerActivity.class);
			itemintent.setAction("com.mypod.intent.INTENT_CONTINUE");
			startActivity(itemintent);
			break;
		case 3:
			itemintent = new Intent(this, SelectFileActivity.class);
			startActivity(itemintent);
			break;
		case 21:
			helpDialog.showHelp();
			break;
		case 17:
			showDialog(DIALOG_CLEAR_PL);
			break;
		default:
			processed = false;
		}
		return processed;
	}

	@Override
	public boolean onEWCreateOptionsMenu(Menu menu) {
		menu.add(0, 17, 3, R.string.menu_pl_clear)
				.setIcon(R.drawable.butt_clr_playlist_32);
		menu.add(0, 21, 4, R.string.menu_help).setIcon(
				R.drawable.butt_help_off_32);
		return true;
	}

	/**
	 * Sends the entry as a parcelable under the PLAY action, tagging it as a local file and naming
	 * the track it belongs to from fg.
	 */
	private void sendMediaPlayIntent(FileDb file, boolean fg) {
		Intent itemintent = new Intent(this, MediaPlayerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("file", file);
		bundle.putString("source", "local");
		if (fg) {
			bundle.putString("track", "foreground");
		} else {
			bundle.putString("track", "background");
		}
		itemintent.putExtra("com.mypod.intent.PLAY", bundle);
		itemintent.setAction("com.mypod.intent.PLAY");
		startActivity(itemintent);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The saved focus is restored, and the row is reselected only when the list already has an
		// adapter; otherwise the next rebuild's binder restores the buttons from focusindex.
		focusindex = savedInstanceState.getInt("focusindex", -1);
		if (itemlist != null && itemlist.getAdapter() != null && focusindex > -1) {
			setSelectedItem(itemlist, null, focusindex);
		}
		Log.d("MyPOD", "onRestoreInstanceState:" + focusindex + ":"
				+ itemlist + ":" + itemlist.getCount());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the focused row so onRestoreInstanceState can show its buttons again.
		outState.putInt("focusindex", focusindex);
	}
}
