/*
 * Holds one podcast file record: a bit set of state flags, local and remote file details, rating,
 * dates and episode metadata taken from a feed item. A record is filled from an RSSItem (choosing
 * one main enclosure and keeping the rest as extras), from a JSONObject, or from a Parcel.
 * writeToParcel writes fields in the same order the Parcel constructor reads them. Extra
 * enclosures and the feed title also live as text in extraDataJSON. marshallExtra parses that text
 * on the first call to the feed-title or extra-enclosure accessors, and unmarshallExtra writes the
 * in-memory values back into it.
 */
package net.zenlavio.db;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.zenlavio.mypod.rss.RSSEnclosure;
import net.zenlavio.mypod.rss.RSSItem;
import net.zenlavio.mypod.util.MimeTypeUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FileDb implements Parcelable {

	/**
	 * Each mask is one distinct bit of flags, so several can be set together; for example,
	 * downloaded plus listened gives 1 | 8 = 9.
	 */
	public static final int  FLAG_MASK_DOWNLOADED			=1;
	public static final int  FLAG_MASK_KEEP				=2;
	public static final int  FLAG_MASK_DELETED				=4;
	public static final int  FLAG_MASK_LISTENED			=8;
	public static final int  FLAG_MASK_QUEUED				=16;
	public static final int  FLAG_MASK_DL_POWER			=32;
	public static final int  FLAG_MASK_DL_WIFI				=64;
	public static final int  FLAG_MASK_DL_ERROR			=128;
	public static final int  FLAG_MASK_AUTODOWNLOADED		=512;
	public static final int  FLAG_MASK_PLAY_ERROR				=256;
	public static final int  FLAG_MASK_PARTAILLYDOWNLOADED=1024;
	public static final int  FLAG_MASK_VIDEO =2048;

	/**
	 * -1 has every bit set, so getFlag(FLAG_NONE) is true whenever flags holds any bit.
	 */
	public static final int  FLAG_NONE =-1;
	
	public long id;
	public long feedId;
	public float rating;
	
	public String name;
	public String path;
	public String type;
	public long size;
	public int flags;
	public int position;

	public boolean isDownloaded() {
		return (this.flags & FLAG_MASK_DOWNLOADED) !=0;
	}
	/**
	 * True when any bit of flag_id is set, so a combined mask such as 1 | 8 tests for either flag,
	 * not both.
	 */
	public boolean getFlag(int flag_id) {
		return (this.flags & flag_id) !=0;
	}
	
	/**
	 * Same test applied to a flags value held outside an instance; the int mask is widened to long
	 * before the AND.
	 */
	public static boolean getFlag(int flag_id,long value) {
		return (value & flag_id) !=0;
	}
	
	/**
	 * Sets or clears only the bits in fv.flag and leaves the others alone; for example, flags 9
	 * with FlagValue(8, false) gives 9 & ~8 = 1.
	 */
	public void setFlag(FlagValue fv) {
		if (fv.flagValue) {
			this.flags |= fv.flag;
		} else {
		    this.flags &= ~fv.flag;
		}
	}
	
	public String remoteUrl;
	public String description;
	public String extraDataJSON;
	/**
	 * These dates must stay non-null because writeToParcel calls getTime on them; Date(0) is the
	 * epoch default.
	 */
	public Date listenedDate= new Date(0);
	public Date downloadDate = new Date(0);
	
	public String title;
	public String link;
	public String pubDate;
	public String duration;
	public String keywords;
	public String explicit;
	/**
	 * marshallExtra copies the stored feed title only while this is still "", so a non-empty value
	 * set earlier wins over the JSON.
	 */
	public String feedTitle="";
	
	public boolean noLog=false;
	
	/**
	 * Whether extraDataJSON has been parsed into extraEnclosures and feedTitle. A parcelled copy
	 * starts unparsed and parses extraDataJSON again.
	 */
	boolean isMarshalled=false;
	/**
	 * Each map holds url, size, duration and type values for one enclosure other than the main
	 * one.
	 */
	ArrayList<HashMap<String,Object>> extraEnclosures = new ArrayList<HashMap<String,Object>>();
	
	private static final String EX_ENCLOSURE_SIZE	="size";
	private static final String EX_ENCLOSURE_URL	="url";
	private static final String EX_ENCLOSURE_DURATION="duration";
	private static final String EX_ENCLOSURE_TYPE	="type";
	
	private static final String EX_ENCLOSURE	="enclosure";
	private static final String EX_FEEDTITLE	="feedTitle";
	
   /**
    * Android uses this to rebuild a FileDb through the Parcel constructor.
    */
   public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
      public FileDb createFromParcel(Parcel in) {
          return new FileDb(in);
      }
      
      public FileDb[] newArray(int size) {
          return new FileDb[size];
      }
  };
  
	public FileDb() {
	}
	
	/**
	 * The read order must match writeToParcel exactly; adding or moving a field means changing
	 * both methods.
	 */
	public FileDb (Parcel parcel) {
		id = parcel.readLong();
		name = parcel.readString();
		path = parcel.readString();	
		type = parcel.readString();
		size= parcel.readLong();
		flags= parcel.readInt();
		position= parcel.readInt();
		remoteUrl= parcel.readString();
		feedId= parcel.readLong();
		listenedDate= new Date(parcel.readLong());
		rating= parcel.readFloat();
		description= parcel.readString();

		extraDataJSON= parcel.readString();
		downloadDate= new Date(parcel.readLong());
		title= parcel.readString();
		link= parcel.readString();
		pubDate= parcel.readString();
		duration= parcel.readString();
		keywords= parcel.readString();
		explicit= parcel.readString();
		feedTitle= parcel.readString();
		// extraEnclosures is not parcelled, so the copy stays unparsed and reads extraDataJSON again.
		parcel.readInt();
	}
	
	public FileDb (RSSItem item) {
		extractFile(item);
	}
	
	/**
	 * The description falls back from contentEncoded to description to isummary only when the
	 * current value equals ""; a null value is kept and stops the fallback.
	 */
	public void extractFile(RSSItem item) {
		
		description= item.contentEncoded;
		if ("".equals(description))
			description= item.description;
		if ("".equals(description))
			description= item.isummary;
		
		if ((item.enclosures!=null)&&(item.enclosures.size()>0)) {

			// Pick the main enclosure: the last supported audio or video one,
			// otherwise the first. All others are kept as extra enclosures.
			
			RSSEnclosure mediaEnclosure=null;
			for (RSSEnclosure re : item.enclosures) {
				if (mediaEnclosure==null) mediaEnclosure=re;
				// An enclosure counts as main media only when index 3 of the format is "supported"
				// and index 2 is a, av or v; for example, with [pdf, mp3, m4a] and both audio
				// types supported, m4a becomes main and pdf and mp3 go to extras.
				String format[] = MimeTypeUtil.getFormat(re.type,re.url);
				if (format!=null) {
					if (format[3].equals("supported")) {
						if ( format[2].equals("a") ||
							 format[2].equals("av") ||
							 format[2].equals("v")) {
							mediaEnclosure=re;
						}
					}
				}
			}
			for (RSSEnclosure re : item.enclosures) {
				if (re.equals(mediaEnclosure)) {
					try {
						// A missing or non-numeric length makes parseLong throw
						// NumberFormatException, so size falls back to 0.
						size= Long.parseLong(re.length);
					} catch (NumberFormatException e) {
						size=0;
					}
					duration= re.duration;
					remoteUrl=re.url;
					type=re.type;
				} else {
					HashMap<String,Object> h = new HashMap<String,Object>();
					// The extras exist only in memory here; extraDataJSON is not updated until
					// unmarshallExtra runs.
					extraEnclosures.add(h);
					h.put(EX_ENCLOSURE_URL,re.url);
					h.put(EX_ENCLOSURE_SIZE,re.length);
					h.put(EX_ENCLOSURE_DURATION,re.duration);
					h.put(EX_ENCLOSURE_TYPE,re.type);
				}
			}
			
		}
		title= item.title;
		link= item.link;
		pubDate= item.pubdate;
		// A non-empty item-level duration replaces the one taken from the main enclosure.
		if (item.duration!=null && item.duration.length()>0)
			duration= item.duration;
		
		explicit= item.explicit;
		keywords= item.keywords;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	/**
	 * The parameter named flags hides the field, so the field is written through this.flags. The
	 * trailing isMarshalled int is read and dropped by the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(name );
		dest.writeString(path );
		dest.writeString(type );
		dest.writeLong(size );
		dest.writeInt(this.flags );
		dest.writeInt(position );
		dest.writeString(remoteUrl );
		dest.writeLong(feedId );
		dest.writeLong(listenedDate.getTime() );
		dest.writeFloat(rating );
		dest.writeString(description );
		dest.writeString(extraDataJSON );
		
		dest.writeLong(downloadDate.getTime() );
		dest.writeString(title );
		dest.writeString(link );
		dest.writeString(pubDate );
		dest.writeString(duration );
		dest.writeString(keywords );
		dest.writeString(explicit );
		dest.writeString(feedTitle );
		dest.writeInt(isMarshalled?1:0);
	}
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public long getSize() {
		return size;
	}
	public void setSize(long size) {
		this.size = size;
	}
	public int getFlags() {
		return flags;
	}
	public void setFlags(int flags) {
		this.flags = flags;
	}
	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	public String getRemoteUrl() {
		return remoteUrl;
	}
	public void setRemoteUrl(String remoteUrl) {
		this.remoteUrl = remoteUrl;
	}
	public long getFeedId() {
		return feedId;
	}
	public void setFeedId(long feedId) {
		this.feedId = feedId;
	}
	public Date getListenedDate() {
		return listenedDate;
	}
	public void setListenedDate(Date listenedDate) {
		this.listenedDate = listenedDate;
	}
	public float getRating() {
		return rating;
	}
	public void setRating(float rating) {
		this.rating = rating;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	/**
	 * Returns the raw extra-data JSON text without parsing it.
	 */
	public String getItemXML() {
		return extraDataJSON;
	}
	public void setItemXML(String itemXML) {
		this.extraDataJSON = itemXML;
	}
	public Date getDownloadDate() {
		return downloadDate;
	}
	public void setDownloadDate(Date downloadDate) {
		this.downloadDate = downloadDate;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public String getPubDate() {
		return pubDate;
	}
	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}
	public String getDuration() {
		return duration;
	}
	public void setDuration(String duration) {
		this.duration = duration;
	}
	public String getKeywords() {
		return keywords;
	}
	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}
	public String getExplicit() {
		return explicit;
	}
	public void setExplicit(String explicit) {
		this.explicit = explicit;
	}
	public String getFeedTitle() {
		if (!isMarshalled) marshallExtra();
		return feedTitle;
	}
	/**
	 * Parsing first makes sure a later lazy parse cannot replace the title set here.
	 */
	public void setFeedTitle(String feedTitle) {
		if (!isMarshalled) marshallExtra();
		this.feedTitle = feedTitle;
	}
	
	public boolean isNoLog() {
		return noLog;
	}
	public void setNoLog(boolean noLog) {
		this.noLog = noLog;
	}
	/**
	 * getString, getLong and getDouble throw JSONException when a key is missing, and fields
	 * assigned before that key stay changed. id, path, flags, position and extraDataJSON are not
	 * touched.
	 */
	public void extractFile(JSONObject obj) throws JSONException {
		this.name = obj.getString("name");
		this.type = obj.getString("type");
		this.remoteUrl = obj.getString("remoteUrl");
		this.size = obj.getLong("size");
		this.feedId = obj.getLong("feedId");
		this.description = obj.getString("description");
		this.link = obj.getString("link");
		
		this.title = obj.getString("title");
		this.pubDate = obj.getString("pubDate");
		this.description = obj.getString("description");
		this.keywords = obj.getString("keywords");
		this.explicit = obj.getString("explicit");
		this.rating = (float) obj.getDouble("rating");
	}
	
	/**
	 * isMarshalled is set before anything else, so null, empty or unparsable text still counts as
	 * parsed and is not retried. Failures are rethrown as RuntimeException. The list is replaced
	 * only when the JSON has an enclosure key. For example,
	 * {"enclosure":[{"url":"u","size":"10","type":"audio/mpeg"}],"feedTitle":"F"} with feedTitle
	 * "" gives one map whose duration is "" and sets feedTitle to "F".
	 */
	public void marshallExtra() {
		try {
			isMarshalled=true;
			if ((extraDataJSON==null)||("".equals(extraDataJSON))) return; 
			JSONObject extraj = new JSONObject(new JSONTokener(extraDataJSON));
			
			if (extraj.has(EX_ENCLOSURE)) {
				JSONArray	encArrj = extraj.getJSONArray(EX_ENCLOSURE);
				extraEnclosures=new ArrayList<HashMap<String,Object>>();
				for (int i=0;i<encArrj.length();i++) {
					JSONObject encj = encArrj.getJSONObject(i);
					HashMap<String,Object> enc = new HashMap<String,Object>();
					enc.put(EX_ENCLOSURE_URL,encj.getString(EX_ENCLOSURE_URL));
					enc.put(EX_ENCLOSURE_SIZE,encj.getString(EX_ENCLOSURE_SIZE));
					enc.put(EX_ENCLOSURE_TYPE,encj.getString(EX_ENCLOSURE_TYPE));
					try {
						enc.put(EX_ENCLOSURE_DURATION,encj.getString(EX_ENCLOSURE_DURATION));	
					} catch (Exception e) {
						enc.put(EX_ENCLOSURE_DURATION,"");	
					}					
					extraEnclosures.add(enc);
				}
			}
			if (extraj.has(EX_FEEDTITLE)) {
				if ("".equals(feedTitle))
					feedTitle = extraj.getString(EX_FEEDTITLE);
			}

			
		} catch (Exception e) {
			RuntimeException rte = new RuntimeException("Error Marshalling JSON");
			rte.initCause(e);
			throw rte;
		}
	}
	/**
	 * Rebuilds extraDataJSON from the current list and feedTitle. The enclosure key is left out
	 * when the list is empty, and feedTitle is always written. This does not parse first, so call
	 * an accessor or marshallExtra beforehand when extraDataJSON already holds data to keep.
	 */
	public void unmarshallExtra() {
		try {
			JSONObject extraj = new JSONObject();
			JSONArray	encArrj = new JSONArray();
			for (HashMap<String,Object> enc : extraEnclosures) {
				JSONObject encj = new JSONObject();
				encj.put(EX_ENCLOSURE_URL, enc.get(EX_ENCLOSURE_URL));
				encj.put(EX_ENCLOSURE_SIZE, enc.get(EX_ENCLOSURE_SIZE));
				encj.put(EX_ENCLOSURE_TYPE, enc.get(EX_ENCLOSURE_TYPE));
				encj.put(EX_ENCLOSURE_DURATION, enc.get(EX_ENCLOSURE_DURATION));
				encArrj.put(encj);
			}
			if (encArrj.length()>0) {
				extraj.put(EX_ENCLOSURE, encArrj);
			}
			extraj.put(EX_FEEDTITLE, feedTitle);
			extraDataJSON= extraj.toString();
		} catch (Exception e) {
			RuntimeException rte = new RuntimeException("Error Marshalling JSON");
			rte.initCause(e);
			throw rte;
		}
	}
	/**
	 * Returns the live list, not a copy. Parse errors arrive as the RuntimeException from
	 * marshallExtra.
	 */
	public ArrayList<HashMap<String, Object>> getExtraEnclosures() throws JSONException {
		
		if (!isMarshalled) marshallExtra();
		return extraEnclosures;
	}
	/**
	 * Parsing first stops a later lazy parse from replacing the supplied list; call
	 * unmarshallExtra to store it in extraDataJSON.
	 */
	public void setExtraEnclosures(ArrayList<HashMap<String, Object>> extraEnclosures) {
		if (!isMarshalled) marshallExtra();
		this.extraEnclosures = extraEnclosures;
	}

}
