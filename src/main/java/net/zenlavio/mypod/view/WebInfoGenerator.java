/*
 * Builds a hidden info panel for the web view held by WebViewToolsDisplayUtil, showing the page
 * title, an editable URL and the back/forward history. init inflates the panel into a FrameLayout,
 * hides it and adds it to wvtdu.masterlayout. setData must run after init and refreshes every part
 * of the panel from the current webView. Submitting an edited URL calls wvtdu.goToURL, and tapping
 * a history row calls wvtdu.goToHistory with the offset between that row and the current page.
 */
package net.zenlavio.mypod.view;

import android.app.Activity;
import android.content.res.Configuration;
import android.database.MatrixCursor;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import net.zenlavio.mypod.errorwrap.OnEWEditorActionListener;
import net.zenlavio.mypod.errorwrap.OnEWItemClickListener;
import net.zenlavio.mypod.util.FeedDbUtil;

import org.zalneno.mypod.R;

public class WebInfoGenerator {

	Activity act;
	MatrixCursor mc;
	FeedDbUtil fu = new FeedDbUtil();
	WebViewToolsDisplayUtil wvtdu;
	public ViewGroup masterView = null;
	int currentPosition = 0;
	
    public void init(Activity act, WebViewToolsDisplayUtil wvtdu) {
        this.act = act;
    	// The FrameLayout wrapper lets the whole panel be shown or hidden through masterView's
    	// visibility.
    	masterView = new FrameLayout(act);
        ViewGroup.inflate(act, R.layout.web_bar_info, masterView);
        masterView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams webLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
        
        wvtdu.masterlayout.addView(masterView, webLayoutParams);
        this.wvtdu = wvtdu;
    }
    
    public void setData() {

    	String title = wvtdu.webView.getTitle();
    	String url = wvtdu.webView.getUrl();

    	// The title falls back to "Local Viewer" only when both title and URL are blank; a blank
    	// title with a URL stays blank.
    	if ((title == null || "".equals(title.trim())) && (url == null || "".equals(url.trim())))
			title = "Local Viewer";

    	EditText text = (EditText)masterView.findViewById(R.id.wbt_url_edit);
    	
    	text.setText(url);
    	
		text.setOnEditorActionListener(new OnEWEditorActionListener(act) {
			@Override
			public boolean doEditorAction(TextView v, int actionId,	KeyEvent event) {
				String url = ((EditText)v).getText().toString();
				wvtdu.goToURL(url);
				return false;
			}
		});
		
    	TextView tv = (TextView)masterView.findViewById(R.id.wbt_pg_title);
    	tv.setText(title);

    	
    	ListView lv = (ListView)masterView.findViewById(R.id.wbt_history);
    	
    	// history is listed newest first; the current page is marked with ">"
    	WebBackForwardList wbfl = wvtdu.webView.copyBackForwardList();
    	mc = new MatrixCursor(new String[] { "_id", "title", "url"});
    	// Walks from the newest index down, so cursor row 0 is the last history entry, while the
    	// _id column keeps the original history index.
    	for (int i = wbfl.getSize() - 1; i >= 0; i--) {
    		WebHistoryItem whi = wbfl.getItemAtIndex(i);
    		
    		String prefix = "";
    		// Matching is by URL, and the loop runs downward, so when a URL appears twice
    		// currentPosition ends at the lowest matching index.
    		if (whi.getUrl().equals(url)) {
    			// currentPosition persists across calls; if no entry matches, it keeps its earlier
    			// value, which starts at 0.
    			currentPosition = i;
    			prefix = ">";
    		}
    		mc.addRow(new String[] {    				
    				"" + i,
    				prefix + whi.getTitle(),
    				whi.getUrl()
    		});
    	}
    	
    	
		String[] from = {
			"title",
			"url"				
		};
		SimpleCursorAdapter sca = new SimpleCursorAdapter(act, R.layout.web_bar_info_hist_row, mc, from, 
						new int[] {
							R.id.wbtr_hist_title,
							R.id.wbtr_hist_url,
						});
		
		lv.setAdapter(sca);
		lv.setOnItemClickListener(new OnEWItemClickListener(act) {
			@Override
			public void doItemClick(AdapterView<?> parent, View view, int pos, long id) {
				mc.moveToPosition(pos);
				// Example: with the current page at index 3, tapping the row whose _id is "1"
				// calls goToHistory(-2), two steps back.
				int thePos = Integer.parseInt(mc.getString(0));
				
				wvtdu.goToHistory(thePos - currentPosition);
			}	    			
		});				
    }
    
    public void setOrientation(int orientation) {
    	ListView lv = (ListView)masterView.findViewById(R.id.wbt_history);
    	if (orientation == Configuration.ORIENTATION_PORTRAIT) {
    		// Heights are set in pixels, 240 in portrait and 140 in landscape; any other
    		// orientation leaves the height unchanged.
    		lv.getLayoutParams().height = 240;    			    	
    	} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
    		lv.getLayoutParams().height = 140;
    	}
    }

	public View getTouchView() {
		ListView s = (ListView)masterView.findViewById(R.id.wbt_history);
		return s;
	}
}
