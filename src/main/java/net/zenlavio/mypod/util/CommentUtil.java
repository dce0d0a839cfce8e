/*
 * Lets the user post a comment or problem report about a feed to a remote rating service.
 * getCommentDialog builds the entry dialog, and its button starts a background EWThread. That
 * thread packs the type, the feed id or URL, and the text into a map, and sends it as JSON through
 * GoogleLoginUtil. When login settings are missing or authentication fails, the map is kept in
 * commentData and a dialog is shown. The LoginDialogUtil listener built in the constructor resends
 * that kept map after a successful login. The context must be an Activity, since UI work goes
 * through runOnUiThread.
 */
package net.zenlavio.mypod.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import net.zenlavio.db.FeedDb;
import net.zenlavio.mypod.errorwrap.EWRunnable;
import net.zenlavio.mypod.errorwrap.EWThread;
import net.zenlavio.mypod.errorwrap.OnEWDialogClickListener;
import net.zenlavio.mypod.google_reader.GoogleLoginUtil;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.zalneno.mypod.R;

public class CommentUtil
{
	/**
	 * Dialog ids for the hosting activity.
	 */
	public static final int DIALOG_COMMENT = 127;
	public static final int DIALOG_FLAG = 128;
	
	/**
	 * Values sent in the "type" field. postComment here only ever sends TYPE_COMMENT or TYPE_FLAG.
	 */
	public static final int TYPE_COMMENT = 0;
	public static final int TYPE_ERROR = 1;
	public static final int TYPE_FLAG = 2;
	
	FeedDb feed;
	Context c;
	LoginDialogUtil ldu = null;
	/**
	 * Holds the comment waiting for login. It is cleared only after a post gets a response.
	 */
	HashMap<String,Object> commentData = null;
	public CommentUtil(Context c)
	{
		this.c = c;
		
			ldu = new LoginDialogUtil(c,new LoginDialogUtil.LoginListener()
				{
					@Override
					public void onCancel(){}
					@Override
					public void onLogin() 
					{
						// The resend does network work, so it runs off the UI thread, and
						// showMessage passes the toast back to the UI thread.
						new EWThread(CommentUtil.this.c)
						{
							public void doEWrun()
							{
								CommentUtil.this.showMessage("Posting comment ...");
								CommentUtil.this.postComment(CommentUtil.this.commentData);
							}
						}.start();

					};
				}
				,false);
	}
	

	/**
	 * Resets a reused dialog for another feed. It clears the text, updates the header, and sets
	 * the feed that the button will post for.
	 */
	public void prepareDialog(FeedDb feed,Dialog d)
	{
		this.feed = feed;
		((EditText)(d.findViewById(R.id.cm_text))).setText("");
		TextView hdr = (TextView)d.findViewById(R.id.cm_hdr);
        hdr.setText(feed.title);
	}
	
	public Dialog getCommentDialog(final boolean flag, FeedDb feed)
	{
		this.feed = feed;
        LayoutInflater factory = LayoutInflater.from(c);
        final View textEntryView =  factory.inflate(R.layout.comment, null);
        
        String title = "Comment on feed";
        int icon = R.drawable.butt_discuss_32;
        String buttonText = "Comment";
		if (flag)
		{
			title = "Report feed problem";
			icon = R.drawable.butt_problem_32;
			buttonText = "Report";
		}
        
        
        ((EditText)textEntryView.findViewById(R.id.cm_text)).setText("");
        TextView hdr = (TextView)textEntryView.findViewById(R.id.cm_hdr);
        hdr.setText(feed.title);
        
		AlertDialog dialog =  new AlertDialog.Builder(c)
        .setIcon(icon)
        .setTitle(title)
        .setView(textEntryView)
        .setPositiveButton(buttonText, new OnEWDialogClickListener(c) 
        {
            public void doClick(DialogInterface dialog, int whichButton) {
            	
                   new EWThread(CommentUtil.this.c)
                   {
                	   public void doEWrun()
                	   {
                          EditText commentEdit = (EditText)textEntryView.findViewById(R.id.cm_text);
                          // The text is read on the worker thread at click time. The feed is taken
                          // from the field, which prepareDialog may have changed since the dialog
                          // was built.
                          CommentUtil.this.postComment(flag,CommentUtil.this.feed,commentEdit.getText().toString());
                	   }
                   }.start();
                }
            })
        .create();
		
		return dialog;
		
	}
	
    private void postComment(boolean flag, FeedDb feed, String text)
    {
		HashMap<String, Object> commentData = new HashMap<String, Object>();
		commentData.put("type", flag ? TYPE_FLAG : TYPE_COMMENT);
		// A positive remoteID identifies the feed on the server; otherwise the feed URL is sent.
		if (feed.remoteID > 0)
		{
			commentData.put("feedid", feed.remoteID);
		} else
		{
			commentData.put("feedurl",feed.url);
		}
		commentData.put("text",text);
		
		postComment(commentData);
    }
    
    private void postComment(HashMap<String, Object> commentData)
    {
		// When login settings are missing, the comment is kept and the activity's dialog is shown,
		// and nothing is sent yet.
		if (!ldu.checkPrefsSet())
		{
			this.commentData = commentData;
			((Activity)c).runOnUiThread(new EWRunnable(c)
			{
				public void doEWrun()
				{
					 ((Activity)CommentUtil.this.c).showDialog(3465437);
				}
			});
		} else
		{
			try {
				GoogleLoginUtil glu = new GoogleLoginUtil(c);
				if (glu.getAuthKey())
				{
					showMessage("Posting comment ...");
					
					JSONData json = new JSONData();
					json.setUseArrayObjects(false);
					
					ArrayList<BasicNameValuePair> vars = new ArrayList<BasicNameValuePair>();
					vars.add(new BasicNameValuePair("data",json.asJSON(commentData).toString()));

					HashMap<String,String> headers = new HashMap<String,String>();
					
					String result = glu.appengineRequest("http://my-pod.example/rating?act=c&c=j&f=n", vars,headers,true); 
					// The reply must be a JSON object with a "messages" array. A missing key
					// throws into the outer catch, which shows "Post failed".
					JSONArray messages = new JSONObject(new JSONTokener(result)).getJSONArray("messages");
					try
					{
						// The last message is shown. An empty array makes the index -1, and the
						// resulting JSONException is reported as a failed post.
						showMessage(messages.getString(messages.length() - 1));
					}
					catch (JSONException e)
					{
						showMessage("Post failed:" + e.getMessage());
					}
					this.commentData = null;
				} else
				{
					// When authentication fails, the comment is kept so the login listener can
					// resend it.
					this.commentData = commentData;
					((Activity)c).runOnUiThread(new EWRunnable(c)
					{
						public void doEWrun()
						{
							 ((Activity)CommentUtil.this.c).showDialog(3465437);
							 CommentUtil.this.showMessage("Login failed");
						}
					});
				}
			} catch (Exception e)
			{
				 Log.d("MyPOD",""+ e.getMessage());
				 e.printStackTrace();
				 showMessage("Post failed:" + e.getMessage());
			}
		}
    }
	
	/**
	 * Can be called from worker threads, because the toast is posted to the UI thread.
	 */
	private void showMessage(final String message)
	{
		((Activity)c).runOnUiThread(new EWRunnable(c)
		{
			public void doEWrun()
			{
				Toast.makeText(CommentUtil.this.c, message,500).show();
			}
		});
  
	}


	public LoginDialogUtil getLdu() {
		return ldu;
	}


	public void setLdu(LoginDialogUtil ldu) {
		this.ldu = ldu;
	}
}
