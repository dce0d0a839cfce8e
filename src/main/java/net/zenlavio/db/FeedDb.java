/*
 * Holds one feed's record as public fields, filled from a parsed RSSFeed, from a JSONObject whose
 * tags are looked up through FeedsDbAdapter, or from an Android Parcel. Owner, username, password
 * and latestURLUpdate live inside the extraDataJSON string: marshallExtra parses them out lazily
 * the first time any of their accessors runs, and unmarshallExtra writes them back into the
 * string. writeToParcel and the Parcel constructor must handle the fields in the same order.
 * Boolean options are bits packed into flags and tested with the FLAG_MASK constants.
 */
package net.zenlavio.db;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import net.zenlavio.mypod.rss.RSSFeed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FeedDb implements android.os.Parcelable
{

	//constants
	public static final int FLAG_MASK_HASNEW = 1;
	/**
	 * Each mask is a single bit; setFlag and getFlag combine and test them against flags.
	 */
	public static final int FLAG_MASK_DLAUTO = 4;
	public static final int FLAG_MASK_DLPWRCHK = 8;
	public static final int FLAG_MASK_DLWIFICHK = 16;
	public static final int FLAG_MASK_UPDATE_PROB = 64;
	public static final int FLAG_MASK_ADD_PLAYLIST = 128;
	public static final int FLAG_MASK_REVERSE_ORDER = 256;
	
	/**
	 * -1 has every bit set, so getFlag(FLAG_NONE) is true whenever flags is non-zero.
	 */
	public static final int FLAG_NONE = -1;
	
	/**
	 * Keys used inside extraDataJSON by marshallExtra and unmarshallExtra.
	 */
	private static final String EX_USERNAME = "username";
	private static final String EX_PASSWORD = "password";
	private static final String EX_OWNER 	= "owner";
	private static final String EX_LATESTUPDURL = "latestUpdURL";
	
	
	
	//base db things	
	public long id; //primary key
	public String url; //url to check for rss
	public String title; //title of rss
	public String description; //description of rss
	public String directory; //where to put the files
	public int flags; //flags for feed 
	public int numKeep; //number to keep on computer
	public long maxItems = -1; // max number of items in a feed
	public long remoteID = 0; // remote identifier, defaults to zero if not used
	public float rating = 0;
	/**
	 * Starts at epoch zero, so writeToParcel can call getTime without a null check unless
	 * setUpdLast(null) is used.
	 */
	public Date updLast = new Date(0); //last time it was added to
	
	public int updInterval;
	public int newEntries;
	public String type;
	public String latestURL;
	public String latestURLUpdate;
	
	/**
	 * Either a JSON object string holding the four extra values, or plain text that marshallExtra
	 * takes as the owner.
	 */
	public String extraDataJSON;
	
	//memory db things (i.e they're not stored in the main db table but are 
	//useful for the in memory version) //remember to set them up below in the constructors
	public Vector<FileDb> files = new Vector<FileDb>();
	public Vector<TagDb> tags = new Vector<TagDb>(); 
	
	
	/**
	 * Only valid after marshallExtra has run; reach them through the accessors, which trigger it.
	 */
	private String owner;
	private String username;
	private String password;
	
	public String email;
	public String imgUrl;
	public String link;
	public String pubDate;
	
	/**
	 * Never reset, so editing extraDataJSON directly after the first accessor call is not parsed
	 * again.
	 */
	boolean isMarshalled = false;
	
	/**
	 * Sets isMarshalled before parsing, so a parse failure is not retried on later accessor calls.
	 * Null or empty extra data leaves all four fields untouched. Text not starting with '{'
	 * becomes the owner, e.g. "abc" gives owner "abc" and extraDataJSON "{}". Otherwise each key
	 * present in the object replaces its field, and missing keys leave the field as it was. Any
	 * JSON error is rethrown as a RuntimeException carrying the cause.
	 */
	public void marshallExtra() 
	{
		try {
			isMarshalled = true;
			
			if(extraDataJSON != null && !"".equals(extraDataJSON)) {
				// plain (non-JSON) extra data is treated as the owner
				if(extraDataJSON.indexOf("{")  != 0) {
					owner = extraDataJSON;
					extraDataJSON = "{}";
				} else {
					
					
					JSONObject extraj = new JSONObject(new JSONTokener(extraDataJSON));
					try {
						extraj.has(EX_OWNER);
					} catch(Exception ex) {
						return;
						
					}
					if(extraj.has(EX_OWNER)) {
						owner = extraj.getString(EX_OWNER);
					}
					
					if(extraj.has(EX_USERNAME)) {
						username = extraj.getString(EX_USERNAME);
					}
					
					if(extraj.has(EX_PASSWORD)) {
						password = extraj.getString(EX_PASSWORD);
					}
					
					if(extraj.has(EX_LATESTUPDURL)) {
						latestURLUpdate = extraj.getString(EX_LATESTUPDURL);
					}
					
				}
			}
		} catch(Exception ex) {
			RuntimeException rte = new RuntimeException("Error Marshalling JSON");
			rte.initCause(ex);
			throw rte;
		}
	}
	
	
/**
 * Builds a fresh object from the in-memory fields only. With org.json, a null value removes its
 * key, so unset fields are left out. Call marshallExtra or an accessor first; otherwise the
 * existing extra data is replaced by one built from fields that were never loaded.
 */
public void unmarshallExtra() 
{
		try {
		//create updated extra json
			JSONObject extraj = new JSONObject();
			
			extraj.put(EX_USERNAME, username);
			extraj.put(EX_PASSWORD, password);
			extraj.put(EX_OWNER, owner);
			extraj.put(EX_LATESTUPDURL, latestURLUpdate);
			
			extraDataJSON = extraj.toString();
			
		} catch(Exception ex) {
			RuntimeException rte = new RuntimeException("Error Marshalling JSON");
			rte.initCause(ex);
			throw rte;
		}
				
	}

	public FeedDb() 
	{
		//nothing to do
	}
	
	/**
	 * Reads in exactly the order writeToParcel writes. isMarshalled stays false, so the extra
	 * fields are parsed from extraDataJSON on first access.
	 */
	public FeedDb(Parcel in) 
	{
		this.id = in.readLong();
		this.url = in.readString();
		
		this.title = in.readString();
		this.description = in.readString();
		
		this.directory = in.readString();
		this.flags = in.readInt();
		this.numKeep = in.readInt();
		this.maxItems = in.readLong();
		this.remoteID = in.readLong();
		
		this.rating = in.readFloat();
		
		this.updLast = new Date(in.readLong());
		this.updInterval = in.readInt();
		this.newEntries = in.readInt();
		this.type = in.readString();
		this.latestURL = in.readString();
		
		this.extraDataJSON = in.readString();
		this.email = in.readString();
		this.imgUrl = in.readString();
		this.link = in.readString();
		this.pubDate = in.readString();
		
		//file inflations
		
		files = new Vector(Arrays.asList(in.readParcelableArray(this.getClass().getClassLoader())));
		
		// Both arrays are read with this class's loader so the FileDb and TagDb elements can be
		// rebuilt.
		tags =  new Vector(Arrays.asList(in.readParcelableArray(this.getClass().getClassLoader())));
	}
	
	/**
	 * Because id is still 0 here, every FileDb created by extractFeed gets feedId 0 until it is
	 * set again.
	 */
	public FeedDb(RSSFeed feed, String url)
	{
		this.url = url;
		
		extractFeed(feed);
		
	}
	
	/**
	 * Appends to files without clearing it, so calling this twice on the same feed adds each item
	 * again.
	 */
	public void extractFeed(RSSFeed feed)
	{
		extractFeedHeaderData(feed);
		
		for(int i = 0; i < feed.getItemCount() ; i++)
		{
			FileDb file = new FileDb(feed.getItem(i));
			// Copies the id at this moment; a later setId does not update files already added.
			file.feedId = this.id; //link each file to this feed
			
			files.add(file);
		}
	}
	
	public void extractFeedHeaderData(RSSFeed feed)
	{
		// Only an exactly empty description falls back to isummary; a null one stays null.
		description = feed.description;
		
		if("".equals(description))
		{
			description = feed.isummary;
		}
		
		title = feed.title;
		type = feed.type;
		
		// setOwner parses any existing extra data first, so the other extra values survive and
		// only owner is replaced.
		setOwner(feed.owner);
		email = feed.email;
		
		// With no image, imgUrl keeps its previous value.
		if(feed.img != null)
		{
			imgUrl = feed.img.url;
		}
		link = feed.link;
		pubDate = feed.pubdate;
		
	}
	
	
	
	public int describeContents() 
	{
		return 0;
	}

	/**
	 * The field order here is the contract with the Parcel constructor; add new fields to both at
	 * the same position.
	 */
	public void writeToParcel(Parcel pc, int parcelFlags) 
	{
		pc.writeLong(id);
		pc.writeString(url);
		pc.writeString(title);
		pc.writeString(description);
		pc.writeString(directory);
		pc.writeInt(flags);
		pc.writeInt(numKeep);
		pc.writeLong(maxItems);
		pc.writeLong(remoteID);
		pc.writeFloat(rating);
		
		pc.writeLong(updLast.getTime());
		pc.writeInt(updInterval);
		pc.writeInt(newEntries);
		pc.writeString(type);
		pc.writeString(latestURL);
		
		pc.writeString(extraDataJSON);
		pc.writeString(email);
		pc.writeString(imgUrl);
		pc.writeString(link);
		pc.writeString(pubDate);
		
		
		FileDb[] fileDbArray = new FileDb[files.size()];
		int filesCtr = 0;
		
		// The loop variable is unused; filesCtr indexes the vector and advances once per element.
		for(FileDb tv: files)
			//copy each file into the array
			fileDbArray[filesCtr] = files.get(filesCtr++);
		pc.writeParcelableArray(fileDbArray, 0);
		
		TagDb[] tagDbArray = new TagDb[tags.size()];
		filesCtr = 0;
		
		for(TagDb tv: tags)
			//copy each tag into the array
			tagDbArray[filesCtr] = tags.get(filesCtr++);
		pc.writeParcelableArray(tagDbArray, 0);
		
		
	}
	
	/**
	 * Lets Android rebuild a FeedDb from a Parcel through the Parcel constructor.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() 
	{
		public FeedDb createFromParcel(Parcel in) {
			return new FeedDb(in);
		}

		public FeedDb[] newArray(int size) {
			return new FeedDb[size];
		}
	};
	
	
	/**
	 * ORs the bit in when flagValue is true and masks it out otherwise, e.g. flags 5 with DLPWRCHK
	 * set gives 13, and then clearing DLAUTO gives 9.
	 */
	public void setFlag(FlagValue fv)
	{
		if(fv.flagValue)
		{
			flags = flags | fv.flag;
		}else{
			flags = flags & ~fv.flag;
		}
	}
	
	/**
	 * True if any bit of the mask is set, so a combined mask such as 12 is true when either DLAUTO
	 * or DLPWRCHK is on.
	 */
	public boolean getFlag(int flag_id)
	{
		int result = flags & flag_id;
	
		return result != 0;	
	}
	
	/**
	 * Same test applied to a value held outside this object; the int mask is widened to long.
	 */
	public static boolean getFlag(int flag_id, long value)
	{
		long result = flag_id & value;
		
		return result != 0;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public int getNumKeep() {
		return numKeep;
	}

	public void setNumKeep(int numKeep) {
		this.numKeep = numKeep;
	}

	public long getMaxItems() {
		return maxItems;
	}

	public void setMaxItems(long maxItems) {
		this.maxItems = maxItems;
	}

	/**
	 * The priority accessors read and write remoteID; setPriority widens its int argument.
	 */
	public long getPriority() {
		return remoteID;
	}

	public void setPriority(int priority) {
		this.remoteID = priority;
	}

	public float getRating() {
		return rating;
	}

	public void setRating(float rating) {
		this.rating = rating;
	}

	public Date getUpdLast() {
		return updLast;
	}

	public void setUpdLast(Date updLast) {
		this.updLast = updLast;
	}

	public int getUpdInterval() {
		return updInterval;
	}

	public void setUpdInterval(int updInterval) {
		this.updInterval = updInterval;
	}

	public int getNewEntries() {
		return newEntries;
	}

	public void setNewEntries(int newEntries) {
		this.newEntries = newEntries;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLatestURL() {
		return latestURL;
	}

	public void setLatestURL(String latestURL) {
		this.latestURL = latestURL;
	}

	

	/**
	 * Parses the extra data first, so a lazy parse cannot later overwrite a value just set.
	 */
	public String getOwner() {
		if(!isMarshalled)
			marshallExtra();
		return owner;
	}


	public void setOwner(String owner) {
		if(!isMarshalled)
			marshallExtra();
		this.owner = owner;
	}


	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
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


	public Vector<FileDb> getFiles() {
		return files;
	}


	public void setFiles(Vector<FileDb> files) {
		this.files = files;
	}


	public Vector<TagDb> getTags() {
		return tags;
	}


	public void setTags(Vector<TagDb> tags) {
		this.tags = tags;
	}


	/**
	 * getInt and getString throw JSONException when a key is absent, so every key read here must
	 * be present. The "priority" key fills remoteID, and maxItems is read as an int.
	 */
	public void extractFeed(JSONObject obj, FeedsDbAdapter mDBAdapter) throws JSONException
	{		
		
		flags = obj.getInt("flags");
		maxItems = obj.getInt("maxItems");
		numKeep = obj.getInt("numKeep");
		
		url = obj.getString("url");
		updInterval = obj.getInt("updInterval");
		rating = (float)obj.getDouble("rating");
		directory = obj.getString("directory");
		link = obj.getString("link");
		imgUrl = obj.getString("imgUrl");
		
		latestURL = obj.getString("latestURL");
		description = obj.getString("description");
		
		title = obj.getString("title");
		
		remoteID = obj.getLong("priority");
		
		type = obj.getString("type");
		
		email = obj.getString("email");
		this.setOwner(obj.getString("owner"));
		
		this.setUsername(obj.getString("username"));
		this.setPassword(obj.getString("password"));
		
		JSONArray tagsJSON = obj.getJSONArray("tags");
	
		ArrayList<TagDb> tags = new ArrayList<TagDb>();

		for(int i = 0 ;i < tagsJSON.length(); i++)
		{
			// Looks up each tag by id in the local database; ids with no matching row are skipped,
			// and each cursor is closed.
			Cursor ct = mDBAdapter.fetchTag(tagsJSON.getJSONObject(i).getLong("id"), null);
			
			if(ct.getCount() > 0)
			{
				
				TagDb tag = mDBAdapter.fillTag(ct);
				tags.add(tag);
			}
			ct.close();
	
		}
		
		// Existing tags are replaced only if at least one lookup matched; otherwise they are kept.
		if(tags.size() > 0)
		{
			this.tags.clear();
			this.tags.addAll(tags);
		}
		
	}


	public long getRemoteID() {
		return remoteID;
	}


	public void setRemoteID(long remoteID) {
		this.remoteID = remoteID;
	}


	/**
	 * Username, password and latestURLUpdate accessors follow the same lazy parse as owner.
	 */
	public String getUsername() {
		if(!isMarshalled)
			marshallExtra();
		return username;
	}


	public void setUsername(String username) {
		if(!isMarshalled)
			marshallExtra();
		this.username = username;
	}


	public String getPassword() {
		if(!isMarshalled)
			marshallExtra();
		return password;
	}


	public void setPassword(String password) {
		if(!isMarshalled)
			marshallExtra();
		this.password = password;
	}


	public String getLatestURLUpdate() {
		if(!isMarshalled)
			marshallExtra();
		return latestURLUpdate;
	}


	public void setLatestURLUpdate(String latestURLUpdate) {
		if(!isMarshalled)
			marshallExtra();
		this.latestURLUpdate = latestURLUpdate;
	}
}
