/*
 * Builds and drives an in-app panel that shares a podcast feed or episode to Facebook. The
 * constructor inflates the layout into a FrameLayout centred in the given root container, restores
 * the stored session, registers for session events and starts hidden. Callers pick the item with
 * setPostFeed or setPostFile and then call show(), which offers either the login button or the
 * post form, loading the friend list in the background when none is cached. Posting builds a
 * ShareInfo from the item and the selected friend button, sends it through FaceBookOperations in
 * PostAsyncTask, and reports back on the UI thread. The host activity forwards activity results to
 * authorizeCallback and can keep the friend list across restarts through saveInstance and
 * restoreInstance.
 */
package co.uk.cyvator.cards.fb;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import co.uk.cyvator.cards.fb.SessionEvents.AuthListener;
import co.uk.cyvator.cards.fb.SessionEvents.LogoutListener;
import co.uk.cyvator.cards.fb.ShareInfo.NameAndId;
import net.zenlavio.mypod.errorwrap.EWRunnable;
import net.zenlavio.mypod.errorwrap.OnEWClickListener;
import net.zenlavio.mypod.errorwrap.OnEWTouchListener;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;

import java.lang.reflect.Field;
import java.util.ArrayList;

import net.zenlavio.db.FeedDb;
import net.zenlavio.db.FileDb;
import net.zenlavio.mypod.util.DispUtil;
import net.zenlavio.mypod.util.SendObject;
import net.zenlavio.mypod.util.UIUtil;

import org.zalneno.mypod.R;

public class FacebookController
{

    private static final String TAG = "MyPOD";

    /**
     * Gates every Log.d call in this class; nothing else depends on it.
     */
    public boolean _isDebug = false;
    /**
     * These match the values of the Android Configuration constants of the same names and are used
     * to mask the screenLayout value read in populateFriendsCtnr.
     */
    private static final int SCREENLAYOUT_SIZE_MASK = 0x0000000F;
    private static final int SCREENLAYOUT_SIZE_NORMAL = 0x00000002;

    public enum PostType
    {
        Feed, File
    };

    /**
     * Application id handed to the Facebook session object in the constructor.
     */
    public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";

    private Activity _act;
    private Handler _handler;
    private FrameLayout _box;
    private RelativeLayout _postCtnr;
    private Button _postBut;
    private Button _loginBut;
    private EditText _postText;
    private ImageView _postImgPreview;
    private LinearLayout _friendsCtnr;
    private ScrollView _friendsScroll;
    private TextView _friendsScrollText;
    private TextView _errorText;
    private ProgressBar _postProgress;
    private Facebook _fb;
    private FaceBookOperations _fOps;
    private SessionListener _sessionListener = new SessionListener();
    private String[] _permissions;

    /**
     * Static, so each new controller overwrites it with its own activity's density; it scales
     * every pixel size built in code here.
     */
    private static float _density = 1f;

    private PostType _postType = PostType.Feed;
    private FeedDb _postFeed;
    private FileDb _postFile;
    private Bitmap _postPreview;
    /**
     * Cached friend list; null means not loaded yet. After a successful load, index 0 is the MyPOD
     * entry prepended by FriendsAsyncTask.
     */
    private ArrayList<ShareInfo.NameAndId> _friendInfo;

    public FacebookController(Activity act, RelativeLayout rootCtnr)
    {
        _act = act;

        _density = DispUtil.getDensity(_act);

        _fb = new Facebook(APP_ID);
        _permissions = new String[] { "read_friendlists", "publish_stream" };

        _fOps = new FaceBookOperations(_fb);

        // Restores the stored session before anything asks isLoggedIn(), so show() can go straight
        // to the post form for a returning user.
        SessionStore.restore(_fb, act);
        SessionEvents.addAuthListener(_sessionListener);
        SessionEvents.addLogoutListener(_sessionListener);

        _box = new FrameLayout(act);
        // The panel swallows every touch that reaches it, so taps don't fall through to views
        // under it in the root container.
        _box.setOnTouchListener(_nullTouchListener);
        FrameLayout.inflate(act, R.layout.facebook, _box);

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        rootCtnr.addView(_box, rlp);

        // Must run before the setOnClickListener calls below, because the listener fields are only
        // assigned here; attaching earlier would attach null listeners.
        setupListeners();

        _loginBut = (Button) _box.findViewById(R.id.fb_login_but);
        _loginBut.setOnClickListener(_loginButClick);

        _postCtnr = (RelativeLayout) _box.findViewById(R.id.fb_post_ctnr);

        _postBut = (Button) _box.findViewById(R.id.fb_post_but);
        _postBut.setOnClickListener(_postButClick);

        _postText = (EditText) _box.findViewById(R.id.fb_post_text);
        _postText.setVisibility(View.VISIBLE);

        _postProgress = (ProgressBar) _box.findViewById(R.id.fb_progress);

        _postImgPreview = (ImageView) _box.findViewById(R.id.fb_preview_img);

        _friendsCtnr = (LinearLayout) _box.findViewById(R.id.fb_friends_ctnr);

        _friendsScroll = (ScrollView) _box.findViewById(R.id.fb_friends_scroll);
        _friendsScroll.setVisibility(View.GONE);
        _friendsScroll.setOnTouchListener(_friendsScrollTouchListener);
        _friendsScrollText = (TextView) _box.findViewById(R.id.fb_friends_scroll_txt);
        _friendsScrollText.setVisibility(View.GONE);

        _errorText = (TextView) _box.findViewById(R.id.fb_error_txt);

        // The handler is created last; nothing in the constructor posts to it, and every later use
        // comes from a listener or task that runs after construction.
        this.hide();
        _handler = new Handler();

    }

    /**
     * Returns an empty string for a null description or one containing '<', so markup is dropped
     * from the post. Otherwise it keeps at most 200 characters, adds " ..." when cut, and ends
     * with a blank line. Example: a 250-character description gives 200 characters plus " ..."
     * plus two newlines, 206 in all.
     */
    private String addDesc(String desc)
    {
        StringBuilder retVal = new StringBuilder();
        if (desc != null && desc.indexOf("<") == -1)
        {
            retVal.append(desc);
            if (retVal.length() > 200)
            {
                retVal.delete(200, retVal.length());
                retVal.append(" ...");
            }
            retVal.append("\n\n");
        }
        return retVal.toString();
    }

    private void setupListeners()
    {
        _loginButClick = new OnEWClickListener(_act)
        {
            @Override
            public void doClick(View v)
            {
                // A single button toggles between login and logout based on the current session;
                // its label is kept in step by updateLoginBut.
                if (isLoggedIn() == false)
                {
                    login();
                }
                else
                {
                    logout();
                }

            }
        };
        _postButClick = new OnEWClickListener(_act)
        {
            @Override
            public void doClick(View v)
            {
                // With neither a feed nor a file set, the click does nothing.
                if (_postFeed != null || _postFile != null)
                {
                    // The button stays disabled and the spinner visible until finishedPosting runs
                    // after the task completes.
                    _postBut.setEnabled(false);
                    _postProgress.setVisibility(View.VISIBLE);
                    _errorText.setVisibility(View.GONE);
                    // The old error is being hidden here, so its pending auto-hide is dropped as
                    // well.
                    _handler.removeCallbacks(_errorHideHandler);
                    UIUtil.hideKeyboard(_act, _postText);
                    ShareInfo si = new ShareInfo();
                    String msg = _postText.getText().toString();
                    si._shareType = ShareInfo.ShareType.LINK;

                    StringBuilder msgSB = new StringBuilder();
                    if (_postType == PostType.Feed)
                    {
                        // The link prefers the feed's website link and falls back to the feed URL
                        // when the link is null or empty.
                        si._linkURL = _postFeed.link;
                        if (_postFeed.link == null || "".equals(_postFeed.link))
                        {
                            si._linkURL = _postFeed.url;
                        }
                        // Any user text goes first, followed by a dashed separator line, then
                        // title, description, website, RSS and app link, each on its own line.
                        if (msg != null && "".equals(msg) == false)
                        {
                            msgSB.append(msg);
                            msgSB.append("\n-----------------\n");
                        }
                        msgSB.append(_postFeed.title);
                        msgSB.append("\n\n");
                        msgSB.append(addDesc(_postFeed.description));
                        if (_postFeed.link != null && "".equals(_postFeed.link) == false)
                        {
                            msgSB.append("Website: ");
                            msgSB.append(_postFeed.link);
                            msgSB.append("\n");
                        }
                        if (_postFeed.url != null && "".equals(_postFeed.url) == false)
                        {
                            msgSB.append("RSS: ");
                            msgSB.append(_postFeed.url);
                            msgSB.append("\n");
                        }
                        msgSB.append("MyPOD Link: ");
                        msgSB.append(SendObject.generateFeedURL(_postFeed));
                        msgSB.append("\n");
                    }
                    else if (_postType == PostType.File)
                    {
                        // An episode post links to the file's remote URL. The podcast lines are
                        // added only when a feed was also given through setPostFile.
                        si._linkURL = _postFile.remoteUrl;
                        if (msg != null && "".equals(msg) == false)
                        {
                            msgSB.append(msg);
                            msgSB.append("\n-----------------\n");
                        }
                        msgSB.append(_postFile.title);
                        msgSB.append("\n\n");
                        msgSB.append(addDesc(_postFile.description));
                        msgSB.append("Episode: ");
                        msgSB.append(_postFile.remoteUrl);
                        msgSB.append("\n");
                        if (_postFeed != null)
                        {
                            msgSB.append("from the podcast: ");
                            msgSB.append(_postFeed.title);
                            msgSB.append("\n\n");
                            if (_postFeed.link != null && "".equals(_postFeed.link) == false)
                            {
                                msgSB.append("Website: ");
                                msgSB.append(_postFeed.link);
                                msgSB.append("\n");
                            }
                            if (_postFeed.url != null && "".equals(_postFeed.url) == false)
                            {
                                msgSB.append("RSS: ");
                                msgSB.append(_postFeed.url);
                                msgSB.append("\n");
                            }
                        }
                        msgSB.append("MyPOD Link: ");
                        msgSB.append(SendObject.generateFileURL(_postFile, _postFeed));
                        msgSB.append("\n");

                    }
                    si._message = msgSB.toString();
                    si._network = ShareInfo.Network.FACEBOOK;

                    // Every selected child's tag is added as a recipient. The deselect button at
                    // index 0 has no friend click handler, so it never becomes selected.
                    for (int i = 0; i < _friendsCtnr.getChildCount(); i++)
                    {
                        View frv = _friendsCtnr.getChildAt(i);
                        if (frv.isSelected())
                        {
                            si._to.add((ShareInfo.NameAndId) frv.getTag());
                        }
                    }
                    // The post runs off the UI thread; PostAsyncTask reports progress and the
                    // result back on it.
                    new PostAsyncTask().execute(new ShareInfo[] { si });

                }

            }
        };

        _friendButClick = new OnEWClickListener(_act)
        {
            @Override
            public void doClick(View v)
            {
                // only allow 1 selection
                if (v.isSelected() == false)
                {
                    deselectAllFriends();
                }
                v.setSelected(!v.isSelected());
                updatePostButton();
            }
        };

        _deselectButClick = new OnEWClickListener(_act)
        {
            @Override
            public void doClick(View v)
            {
                deselectAllFriends();
                updatePostButton();
            }
        };
        _friendsScrollTouchListener = new OnEWTouchListener(_act)
        {
            @Override
            public boolean doTouch(View v, MotionEvent event)
            {
                // The touch time drives the letter overlay: updateFriendScrollText keeps reposting
                // itself only while this stamp is under 2 seconds old.
                _friendScrollLastTouch = SystemClock.uptimeMillis();
                if (_isDebug)
                {
                    Log.d(TAG, "_friendScrollLastTouch=" + _friendScrollLastTouch);
                }
                _handler.post(_friendScrollHandlerUpdater);
                // Returning false leaves the event to the ScrollView, so scrolling still works.
                return false;
            }
        };

        _friendScrollHandlerUpdater = new EWRunnable(_act)
        {

            public void doEWrun()
            {
                updateFriendScrollText();
            }
        };
        _errorHideHandler = new EWRunnable(_act)
        {

            public void doEWrun()
            {
                _errorText.setVisibility(View.GONE);
            }
        };

        // Hides the panel and hands only the typed text, not the built message, to the generic
        // sharing path.
        _fowardToStdSharingHandler = new EWRunnable(_act)
        {

            public void doEWrun()
            {
                hide();
                SendObject.share(_act, _postText.getText().toString() + "\n");
            }
        };
    }

    /**
     * Selects a feed-only post and clears any file left from an earlier setPostFile.
     */
    public void setPostFeed(FeedDb feed)
    {
        _postType = PostType.Feed;
        _postFeed = feed;
        _postFile = null;
    }

    /**
     * The feed is kept alongside the file so the post can add the podcast's title and links.
     */
    public void setPostFile(FeedDb feed, FileDb file)
    {
        _postType = PostType.File;
        _postFeed = feed;
        _postFile = file;
    }

    /**
     * Precondition: _friendInfo is non-null. show() and FriendsAsyncTask call this only once it is
     * set.
     */
    private void populateFriendsCtnr()
    {
        _friendsCtnr.removeAllViews();

        // default to normal screen size
        int size = SCREENLAYOUT_SIZE_NORMAL;
        // Any failure in the reflective read leaves size at normal. Example: a screenLayout of
        // 0x13 masks to 3, which is not normal, so makeButton uses the larger text size.
        try
        {
            // screenLayout is read by reflection
            Configuration configuration = _act.getResources().getConfiguration();
            Field screenLayoutField = configuration.getClass().getDeclaredField("screenLayout");
            if (screenLayoutField != null)
            {
                int screenLayout = screenLayoutField.getInt(configuration);
                size = screenLayout & SCREENLAYOUT_SIZE_MASK;
            }
        }
        catch (Exception e)
        {
        }

        // The deselect button is always child 0, so after a load the MyPOD entry is child 1 and
        // friends follow from child 2.
        Button deselectBut = makeButton(size);
        deselectBut.setText(R.string.fb_deselect_friends);
        // This replaces the friend click handler that makeButton attached.
        deselectBut.setOnClickListener(_deselectButClick);
        _friendsCtnr.addView(deselectBut);

        for (ShareInfo.NameAndId ni : _friendInfo)
        {
            Button b = makeButton(size);
            b.setTag(ni);
            b.setText(ni._name);
            _friendsCtnr.addView(b);
        }

        // Fixed height of 200 density-scaled pixels; with 40-pixel rows about five buttons show at
        // once.
        ViewGroup.LayoutParams layoutParams = _friendsScroll.getLayoutParams();
        layoutParams.height = (int) (200 * _density);
        _friendsScroll.setLayoutParams(layoutParams);

        _friendsScroll.setVisibility(View.VISIBLE);
        _postProgress.setVisibility(View.GONE);

    }

    /**
     * Clearing the buttons lets a later show() try building or loading the list again.
     */
    private void failFriendsCtnr()
    {
        _friendsCtnr.removeAllViews();
        _friendsScroll.setVisibility(View.GONE);
        _postProgress.setVisibility(View.GONE);
    }

    /**
     * Every button starts with the friend click handler; callers replace it where needed.
     */
    private Button makeButton(int size)
    {
        boolean normal = size == SCREENLAYOUT_SIZE_NORMAL;
        Button b = new Button(_act);
        b.setOnClickListener(_friendButClick);
        b.setBackgroundResource(R.drawable.button_selector);
        b.setTextColor(Color.WHITE);
        // Normal screens get size 15; any other size gets 18 times the density, e.g. 27 at density
        // 1.5.
        b.setTextSize((normal) ? 15 : 18 * _density);
        b.setPadding(5, 5, 5, 5);
        b.setTypeface(b.getTypeface(), Typeface.BOLD);
        b.setGravity(Gravity.CENTER_VERTICAL);
        // Each row is 40 times density high plus 1-pixel top and bottom margins;
        // updateFriendScrollText divides by 42 times density, which equals this row pitch when
        // density is 1.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) (265 * _density),
                (int) (40 * _density));
        layoutParams.setMargins(1, 1, 4, 1);
        b.setLayoutParams(layoutParams);
        return b;
    }

    /**
     * Used when the panel reopens with existing buttons, so an earlier selection or text doesn't
     * carry over.
     */
    private void resetForm()
    {
        for (int i = 0; i < _friendsCtnr.getChildCount(); i++)
        {
            _friendsCtnr.getChildAt(i).setSelected(false);
        }
        _postText.setText("");
        _postBut.setText(R.string.fb_post_wall);
    }

    public void hide()
    {
        _box.setVisibility(View.GONE);
    }

    public boolean isVisible()
    {
        return _box.getVisibility() == View.VISIBLE;
    }

    /**
     * Logged out, only the login button shows. Logged in, the post form shows and the friend list
     * is reused if buttons exist, built from the cache if only data exists, or fetched in the
     * background otherwise.
     */
    public void show()
    {
        _box.setVisibility(View.VISIBLE);
        if (isLoggedIn() == false)
        {
            // show the login button rather than the post panel
            _postCtnr.setVisibility(View.GONE);
            _loginBut.setVisibility(View.VISIBLE);
        }
        else
        {
            if (_postPreview != null)
            {
                _postImgPreview.setImageBitmap(_postPreview);
                _postImgPreview.setVisibility(View.VISIBLE);
            }
            else
            {
                _postImgPreview.setVisibility(View.GONE);
            }
            _postCtnr.setVisibility(View.VISIBLE);
            _loginBut.setVisibility(View.GONE);
            _postBut.setEnabled(true);
            _postBut.setText(R.string.fb_post_wall);
            if (_friendsCtnr.getChildCount() > 0)
            {
                _friendsScroll.setVisibility(View.VISIBLE);
                // Reused buttons are reset, so a reopened panel starts with no selection and empty
                // text.
                resetForm();
            }
            else if (_friendInfo != null)
            {
                populateFriendsCtnr();
                _friendsScroll.setVisibility(View.VISIBLE);
            }
            else
            {
                // The scroll view stays hidden until FriendsAsyncTask finishes and
                // populateFriendsCtnr shows it.
                loadFriends();
                _friendsScroll.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Passes the activity result on to the Facebook session
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data)
    {

        _fb.authorizeCallback(requestCode, resultCode, data);
    }

    /**
     * Drives both the login button label and whether show() presents the post form.
     */
    public boolean isLoggedIn()
    {

        return _fb.isSessionValid();
    }

    public void login()
    {
        // The result arrives on LoginDialogListener; the label update is posted through the
        // handler.
        _fb.authorize(_act, _permissions, new LoginDialogListener());
        updateLoginBut(false);
    }

    public void logout()
    {

        if (_fb.isSessionValid())
        {

            // Logout listeners, including this class's SessionListener, are told before the
            // request starts; LogoutRequestListener finishes the sequence.
            SessionEvents.onLogoutBegin();
            AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(_fb);
            asyncRunner.logout(_act, new LogoutRequestListener());
            updateLoginBut(false);
        }
    }

    private void updateLoginBut(final boolean enabled)
    {
        updateLoginBut(enabled, false);
    }

    /**
     * Called off the UI thread with isUI false, it reposts itself through the handler with isUI
     * true so the button is only touched there. The label follows isLoggedIn() at the moment the
     * posted update runs.
     */
    private void updateLoginBut(final boolean enabled, boolean isUI)
    {
        if (isUI == false)
        {
            _handler.post(new Runnable()
            {
                public void run()
                {
                    updateLoginBut(enabled, true);
                }
            });
        }
        else
        {
            _loginBut.setText((isLoggedIn()) ? R.string.fb_logout : R.string.fb_login);
        }
    }

    /**
     * The post button label follows the selection count: none gives the wall label; one gives the
     * first word of that friend's name, e.g. "MyPOD" has no space so the whole name is used; more
     * gives the count.
     */
    private void updatePostButton()
    {
        int cnt = 0;
        NameAndId selected = null;
        for (int i = 0; i < _friendsCtnr.getChildCount(); i++)
        {
            View childAt = _friendsCtnr.getChildAt(i);
            if (childAt.isSelected())
            {
                selected = (NameAndId) childAt.getTag();
                cnt++;
            }
        }
        if (cnt == 0)
        {
            _postBut.setText(R.string.fb_post_wall);

        }
        else if (cnt == 1)
        {
            String friendText = _act.getResources().getString(R.string.fb_friend);
            if (selected != null)
            {
                int indexOf = selected._name.indexOf(" ");
                friendText = selected._name.substring(0, (indexOf > -1) ? indexOf : selected._name.length());
            }
            _postBut.setText(_act.getResources().getString(R.string.fb_post_1_friend, friendText));
        }
        else
        {
            _postBut.setText(_act.getResources().getString(R.string.fb_post_n_friends, Integer.toString(cnt)));
        }
    }

    private void deselectAllFriends()
    {
        for (int i = 0; i < _friendsCtnr.getChildCount(); i++)
        {
            _friendsCtnr.getChildAt(i).setSelected(false);
        }
    }

    private void loadFriends()
    {
        new FriendsAsyncTask().execute();
        _postProgress.setVisibility(View.VISIBLE);
    }

    /**
     * On success the panel hides and the form is reset at the next show(). On error the panel
     * stays open and updatePostButton restores the label that progress updates overwrote.
     */
    private void finishedPosting(String message, boolean wasError)
    {
        Toast.makeText(_act, message, 500).show();
        _postBut.setEnabled(true);
        _postProgress.setVisibility(View.GONE);
        if (wasError == false)
        {
            hide();
        }
        else
        {
            updatePostButton();
        }
    }

    /**
     * Returns 0 on success and 1 on any failure. The list is assigned from the background thread,
     * and onPostExecute builds or clears the buttons on the UI thread.
     */
    public class FriendsAsyncTask extends AsyncTask<Integer, Integer, Integer>
    {

        @Override
        protected Integer doInBackground(Integer... params)
        {
            try
            {
                _friendInfo = _fOps.getFriends(_fb);
                // Prepends the app's own entry, so it appears first in the list.
                _friendInfo.add(0, new NameAndId("MyPOD", "mypodapp")); // add myPOD
                return 0;
            }
            catch (FaceBookOperations.FaceBookException e)
            {
                if (_isDebug)
                {
                    Log.d(TAG, "FacebookController async: io ex : " + e.errorMessage, e);
                }
            }
            catch (Exception e)
            {
                if (_isDebug)
                {
                    Log.d(TAG, "FacebookController: ex : " + e.getMessage(), e);
                }
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            if (result == 0)
            {
                populateFriendsCtnr();
            }
            else
            {
                failFriendsCtnr();
            }
        }
    }

    /**
     * Progress strings starting with errPfx are errors routed to showError; all others become the
     * post button text. A status message must therefore never begin with this prefix.
     */
    public class PostAsyncTask extends AsyncTask<ShareInfo, String, Integer>
    {
        String errPfx = "--";
        boolean wasError = false;

        @Override
        protected Integer doInBackground(ShareInfo... params)
        {
            try
            {
                ShareInfo si = params[0];
                // No recipients means the link goes to the user's own wall; otherwise it is posted
                // to each recipient by index, with a status update before each one.
                if (si._to.size() == 0)
                {
                    publishProgress(_act.getResources().getString(R.string.fb_uploading_to_stream));
                    _fOps.postLinkToMyWall(_fb, si);
                }
                else
                {

                    publishProgress(_act.getResources().getString(R.string.fb_upload_to_server));
                    // An exception from any recipient ends the loop, so later recipients are
                    // skipped.
                    for (int i = 0; i < si._to.size(); i++)
                    {
                        publishProgress(_act.getResources().getString(R.string.fb_sending_to_) + si._to.get(i)._name);
                        _fOps.postLinkToSomeonesWall(_fb, si, i);
                    }
                }
                // The returned string resource id is both the toast text and the success flag
                // checked in onPostExecute.
                return R.string.fb_upload_ok;
            }
            catch (FaceBookOperations.FaceBookException e)
            {
                if (_isDebug)
                {
                    Log.d(TAG, "FacebookController async: io ex : " + e.errorMessage, e);
                }
                String message = e.errorMessage;
                // Error code 341 is the one mapped to the action-limit message; it also schedules
                // the generic sharing fallback, which hides the panel.
                if (e.errorCode == 341)
                {
                    message = _act.getResources().getString(R.string.fb_error_action_limit);
                    _handler.post(_fowardToStdSharingHandler);
                }

                publishProgress(errPfx + message);
            }
            catch (Exception e)
            {
                if (_isDebug)
                {
                    Log.d(TAG, "FacebookController: ex : " + e.getMessage(), e);
                }
                publishProgress(errPfx + _act.getResources().getString(R.string.fb_upload_failed) + ":"
                        + e.getMessage());
            }
            // Reached only after an exception has been caught and reported.
            return R.string.fb_upload_failed;
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            // indexOf equal to 0 means the string starts with the prefix; the prefix is stripped
            // before display.
            if (values[0].indexOf(errPfx) == 0)
            {
                showError(values[0].substring(errPfx.length()));
            }
            else
            {
                _postBut.setText(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Integer result)
        {

            finishedPosting(_act.getResources().getString(result), result != R.string.fb_upload_ok);
        }
    }

    /**
     * Registered with SessionEvents in the constructor, so it hears session changes raised
     * anywhere through SessionEvents.
     */
    private class SessionListener implements AuthListener, LogoutListener
    {
        public void onAuthSucceed()
        {
            SessionStore.save(_fb, _act);
            updateLoginBut(true);

        }

        /**
         * Passes isUI true and so touches the button directly; this callback must run on the UI
         * thread.
         */
        public void onAuthFail(String error)
        {
            updateLoginBut(true, true);
        }

        public void onLogoutBegin()
        {
            updateLoginBut(false);
        }

        public void onLogoutFinish()
        {
            // Removes the stored session so the next construction doesn't restore it.
            SessionStore.clear(_act);
            updateLoginBut(true);
        }
    }

    private final class LoginDialogListener implements DialogListener
    {

        /**
         * After a successful login, the session is saved, the label updated, the panel redrawn
         * with the post form, and the friend list requested.
         */
        public void onComplete(Bundle values)
        {
            SessionEvents.onLoginSuccess();
            SessionStore.save(_fb, _act);
            updateLoginBut(true);
            show();
            loadFriends();
            if (_isDebug)
            {
                Log.d(TAG, "Login: success");
            }
        }

        public void onFacebookError(FacebookError e)
        {
            SessionEvents.onLoginError(e.getMessage());
            // The session is saved on error and cancel as well, so whatever state the SDK holds is
            // persisted.
            SessionStore.save(_fb, _act);
            updateLoginBut(true);
            if (_isDebug)
            {
                Log.d(TAG, "Login: fberror" + e.getErrorCode() + ":" + e.getErrorType() + ":" + e.getMessage());
            }
        }

        public void onError(DialogError error)
        {
            SessionEvents.onLoginError(error.getMessage());
            SessionStore.save(_fb, _act);
            updateLoginBut(true);
            if (_isDebug)
            {
                Log.d(TAG, "Login: error");
            }
        }

        public void onCancel()
        {
            SessionEvents.onLoginError("Action Canceled");
            SessionStore.save(_fb, _act);
            updateLoginBut(true);
            if (_isDebug)
            {
                Log.d(TAG, "Login: cancel");
            }
        }
    }

    private class LogoutRequestListener extends BaseRequestListener
    {

        /**
         * The handler moves the logout-finish notification and the label update onto its thread.
         */
        public void onComplete(String response, final Object state)
        {
            if (_isDebug)
            {
                Log.d(TAG, "Logout: complete");
            }
            _handler.post(new Runnable()
            {
                public void run()
                {
                    SessionEvents.onLogoutFinish();
                    updateLoginBut(true);
                }
            });
        }

        public void onFacebookError(FacebookError e, final Object state)
        {
            if (_isDebug)
            {
                Log.d(TAG, "Logout: fb error: " + e.getErrorCode() + ":" + e.getErrorType() + ":" + e.getMessage());
            }
            // The message is captured before posting so the toast can be shown from the handler's
            // thread.
            final String msg = e.getLocalizedMessage();
            _handler.post(new Runnable()
            {
                public void run()
                {
                    Toast.makeText(_act, msg, 500).show();
                }
            });
            updateLoginBut(true);
        }
    }

    /**
     * While the list was touched within the last 2000 ms, shows the first letter of the friend at
     * the scroll position and reposts itself every 100 ms; once touches stop, the next run hides
     * the letter and the loop ends. Example: at density 2 and scrollY 500, index is 500 / 84 = 5,
     * so child 5's name supplies the letter.
     */
    public void updateFriendScrollText()
    {
        long lastInterval = SystemClock.uptimeMillis() - _friendScrollLastTouch;
        if (lastInterval < 2000)
        {
            _friendsScrollText.setVisibility(View.VISIBLE);
            int top = _friendsScroll.getScrollY();
            int index = (int) (top / (42 * _density));
            // Indexes 0 and 1 (the deselect button and the first entry) are skipped, and the upper
            // bound keeps getChildAt in range.
            if (index > 1 && index < _friendsCtnr.getChildCount())
            {
                NameAndId ni = (NameAndId) _friendsCtnr.getChildAt(index).getTag();
                if (ni != null)
                {
                    _friendsScrollText.setText(ni._name.substring(0, 1));
                }
            }
            _handler.postDelayed(_friendScrollHandlerUpdater, 100);
        }
        else
        {
            _friendsScrollText.setVisibility(View.GONE);
        }
    }

    /**
     * Removing before posting keeps a single pending hide, so each new error gets a full 10
     * seconds.
     */
    public void showError(String text)
    {
        _errorText.setVisibility(View.VISIBLE);
        _errorText.setText(text);
        _handler.removeCallbacks(_errorHideHandler);
        _handler.postDelayed(_errorHideHandler, 10000);
    }

    /**
     * These are assigned in setupListeners, which the constructor calls before attaching them.
     */
    private View.OnClickListener _loginButClick;
    private View.OnClickListener _postButClick;
    private View.OnClickListener _friendButClick;
    private View.OnClickListener _deselectButClick;

    private Runnable _errorHideHandler;
    private Runnable _fowardToStdSharingHandler;
    private Runnable _friendScrollHandlerUpdater;
    private OnEWTouchListener _friendsScrollTouchListener;
    /**
     * Uptime in milliseconds of the last touch on the friend list; 0 means no touch yet.
     */
    long _friendScrollLastTouch = 0;

    View.OnTouchListener _nullTouchListener = new View.OnTouchListener()
    {
        public boolean onTouch(View v, MotionEvent event)
        {
            return true;
        }
    };

    /**
     * Each friend is stored under these prefixes plus its index, e.g. friend_name_0 and
     * friend_id_0 for the first entry.
     */
    private static final String FRIEND_NAME_KEY = "friend_name_";
    private static final String FRIEND_ID_KEY = "friend_id_";

    /**
     * Writes nothing when no list is loaded, so restoreInstance then finds no entry 0 and leaves
     * the cache null.
     */
    public void saveInstance(Bundle outState)
    {
        if (_friendInfo != null)
        {
            for (int i = 0; i < _friendInfo.size(); i++)
            {
                NameAndId ni = _friendInfo.get(i);
                outState.putString(FRIEND_NAME_KEY + i, ni._name);
                outState.putString(FRIEND_ID_KEY + i, ni._id);
            }
            if (_isDebug)
            {
                Log.d(TAG, "saveInstance:friendscnt" + _friendInfo.size());
            }
        }
    }

    /**
     * Needs a name at index 0 to start, then reads consecutive indexes until a name key is
     * missing. Example: three saved friends use indexes 0 to 2 and the loop stops at 3. The
     * rebuilt list lets show() build the buttons without a new fetch.
     */
    public void restoreInstance(Bundle inState)
    {
        String fr0 = inState.getString(FRIEND_NAME_KEY + "0");
        if (fr0 != null)
        {
            _friendInfo = new ArrayList<ShareInfo.NameAndId>();
            for (int ctr = 0; inState.containsKey(FRIEND_NAME_KEY + ctr); ctr++)
            {
                String name = inState.getString(FRIEND_NAME_KEY + ctr);
                String id = inState.getString(FRIEND_ID_KEY + ctr);

                _friendInfo.add(new NameAndId(name, id));
                if (_isDebug)
                {
                    Log.d(TAG, "restoreInstance:" + name + ":" + id);
                }
            }
            if (_isDebug)
            {
                Log.d(TAG, "restoreInstance:friendscnt" + _friendInfo.size());
            }
        }

    }

}
