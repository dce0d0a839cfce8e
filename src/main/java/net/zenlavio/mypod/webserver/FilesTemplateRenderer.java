/*
 * Renders the simple HTML page that lists every downloaded, undeleted file under a header for its
 * feed. getTemplate loads the page template and the feed and file fragment templates from assets,
 * then walks a cursor ordered by feed_id. It appends a feed fragment each time the feed id changes
 * and one file fragment per row. The joined fragments replace the filelist tag in the page.
 */
package net.zenlavio.mypod.webserver;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

import net.zenlavio.db.FeedDb;
import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.db.FileDb;
import net.zenlavio.db.FlagValue;
import net.zenlavio.mypod.util.FileDbUtil;

public class FilesTemplateRenderer extends TemplateRenderer {
	
	static String assetPath="template/external/simp_files.html";

	public FilesTemplateRenderer(Context act) throws IOException{
		super(act);
	}

	
	public StringBuffer getTemplate(){
		StringBuffer htmldata=new StringBuffer(this.wvu.getAssetString(assetPath));
		
		try{
			FeedsDbAdapter mdb = new FeedsDbAdapter(this.act);
	        mdb.open();
	        Cursor c=mdb.fetchAllFiles(new FlagValue[]{new FlagValue(FileDb.FLAG_MASK_DOWNLOADED,true), new FlagValue(FileDb.FLAG_MASK_DELETED,false)}, null, "feed_id");
	        
	        //now the files
	        StringBuffer fileTmpl=new StringBuffer(this.wvu.getAssetString("template/external/simp_file.html"));
	        StringBuffer feedTmpl=new StringBuffer(this.wvu.getAssetString("template/external/simp_feed.html"));
	        StringBuffer filesHTMLBuffer=new StringBuffer();
	        // Starts apart from positive feed ids, so the first row emits a header; the feed_id
	        // ordering keeps each feed's files together, which gives one header per feed.
	        long lastFeedId=-3;
			for(int i=0;i<c.getCount();i++){
				
				c.moveToPosition(i);
				FileDb f=mdb.fillFile(c);
				if(lastFeedId!=f.feedId){
					lastFeedId=f.feedId;
					
					FeedDb feed=null;
					// Files whose feed id is not above zero, or whose feed is not found, get a
					// placeholder header.
					if(lastFeedId>0){
						feed=mdb.fetchFeed(lastFeedId);
					}
					if(feed==null){
						feed=new FeedDb();
						feed.title="No feed information";
						feed.description="";
					}
					StringBuffer feedTmp = new StringBuffer(feedTmpl);
					String s="/drawable/rss_128.png";
					if("atom".equals(feed.type))
						s="/drawable/atom_128.png";
					else if("html".equals(feed.type))
						s = "/drawable/world_128.png";
					this.wvu.replaceTag(feedTmp, "feedicon", (feed.imgUrl==null||"".equals(feed.imgUrl)?s:htmlText(feed.imgUrl)));
					this.wvu.replaceTag(feedTmp, "feedtitle", htmlText(feed.title));
					String desc=feed.description;
					// Descriptions longer than 200 characters are cut to the first 200 followed by
					// an ellipsis.
					if(desc!=null && desc.length()>200)
						desc=desc.substring(0, 200)+"...";
					this.wvu.replaceTag(feedTmp, "feeddesc", htmlText(desc));
					filesHTMLBuffer.append(feedTmp);
				}
				StringBuffer fileTmp = new StringBuffer(fileTmpl);
				this.wvu.replaceTag(fileTmp, "cacheblock", ""+System.currentTimeMillis());
				this.wvu.replaceTag(fileTmp, "fileid", ""+f.id);
				// Whole megabytes, rounded down: 5,500,000 bytes gives 5371 KB and then 5Mb, and
				// files under 1 MB show 0Mb.
				this.wvu.replaceTag(fileTmp, "size", ((f.size/1024l)/1024l)+"Mb");
				this.wvu.replaceTag(fileTmp, "title", htmlText(""+f.title));
				this.wvu.replaceTag(fileTmp, "desc", htmlText(""+f.description));
				this.wvu.replaceTag(fileTmp, "avimg", FileDbUtil.getFileTypeIcon(f ,64));
				filesHTMLBuffer.append(fileTmp);
			}
			
			this.wvu.replaceTag(htmldata, "block", ""+System.currentTimeMillis());
			
			this.wvu.replaceTag(htmldata, "filelist", filesHTMLBuffer.toString());
			
			c.close();
			
			mdb.close();
		
		}catch (SQLException e) {
            Log.d("MyPOD","exception:"+e.getMessage(),e);
        } 
		
		
		return htmldata;
	}


	/**
	 * Returns null for null; otherwise returns the text with HTML special characters escaped.
	 */
	private static String htmlText(String s){
		return s==null?null:TextUtils.htmlEncode(s);
	}

	@Override
	public String getAssetPath() {
		return assetPath;
	}

}
