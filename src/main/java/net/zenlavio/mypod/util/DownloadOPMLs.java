/*
 * Downloads a fixed list of OPML files into the app directory one at a time: each download's
 * listener advances position and starts the next, whether that download succeeded or failed, until
 * the table is exhausted.
 */
package net.zenlavio.mypod.util;

import android.app.Activity;

import java.io.File;

import net.zenlavio.mypod.Globals;
import net.zenlavio.mypod.dl.DownloadTask;
import net.zenlavio.mypod.dl.OnDownloadedListener;

/**
 * Download some generic podcast OPMLs
 */
public class DownloadOPMLs {

	/**
	 * Each row pairs a source address with the local file name the download is saved under.
	 */
	static String[][] opmls = {{"http://www.bbc.co.uk/radio/opml/bbc_podcast_opml.opml", "bbc_podcasts.opml"},
		{"http://www.opml-source.example/opml/abc_net_au_podcasts.opml", "abc_net_au_podcasts.opml"},
		{"http://www.npr.org/podcasts.opml", "npr_podcasts.opml"},
		{"http://www.opml-source.example/opml/MyPOD_Picks.opml", "MyPOD_Picks.opml"}};
	
		
	Activity c;
	
	/**
	 * Index of the next row to fetch; it is never reset, so calling downloadOPMLS again after the
	 * list finishes does nothing.
	 */
	int position = 0;
	
	public DownloadOPMLs(Activity c){
		this.c = c;
	}
	
	public void downloadOPMLS() {		
		if (position < opmls.length){
			OnDownloadedListener odll = new OnDownloadedListener() {
				@Override
				public void onDownloadFailed(DownloadTask dtsk) {
					position = position + 1;
					downloadOPMLS();
				}
				
				@Override
				public void onDownloaded(DownloadTask dtsk) {
					position = position + 1;
					downloadOPMLS();
				}
			};
			
			DownloadTask dtsk = new DownloadTask(opmls[position][0], -1, opmls[position][1], "text/opml",
					new File(Globals.getAppDirectory()), odll, c);
			dtsk.fileName = opmls[position][1];
			dtsk.start();
			
		}
	}
}
