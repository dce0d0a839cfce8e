/*
 * Holds a table of file formats, each row giving extension, MIME type, media kind and support flag
 * at indexes F_EXT to F_SUPP. A static initializer indexes the rows into two HashMaps, one by
 * extension and one by MIME type. getFormat(mime, url) tries the MIME type first and falls back to
 * the URL's extension, returning null when neither is known.
 */
package net.zenlavio.mypod.util;

import java.util.HashMap;

public class MimeTypeUtil {

	public static final String SUPPORTED = "supported";
	public static final String NOT_SUPPORTED = "not_supported";
	public static final String AUDIO_VIDEO = "av";
	public static final String AUDIO = "a";
	public static final String VIDEO = "v";
	public static final String FLASH = "f";
	public static final String IMAGE = "i";
	public static final String OTHER = "o";
	public static final String TEXT = "t";
	
	public static final int F_EXT = 0;
	public static final int F_MIME = 1;
	public static final int F_TYPE = 2;
	public static final int F_SUPP = 3;
	
	public static final String[][] mimeTypes = {
		{"mp3"  ,"audio/mpeg3", AUDIO ,SUPPORTED},
		{"mp3"  ,"audio/mp3"  , AUDIO ,SUPPORTED},
		{"mp3"  ,"x-audio/mp3", AUDIO ,SUPPORTED},
		{"mp3"  ,"audio/mpeg" , AUDIO ,SUPPORTED},
		{"avi"  ,"video/avi"  , VIDEO ,NOT_SUPPORTED},
		{"wmv"  ,"video/x-ms-wmv"  , VIDEO ,SUPPORTED},
		{"3gp"  ,"video/3gpp"  , AUDIO_VIDEO ,SUPPORTED},
		{"3gp"  ,"audio/3gpp"  , AUDIO_VIDEO ,SUPPORTED},
		{"mp4"  ,"video/mp4"  , AUDIO_VIDEO ,SUPPORTED},
		{"wma"  ,"audio/x-ms-wma"  , AUDIO ,SUPPORTED},
		{"m4a"  ,"audio/mp4"  , AUDIO ,SUPPORTED},
		{"m4a"  ,"audio/x-m4a"  , AUDIO ,SUPPORTED},
		{"m4v"  ,"video/mp4"  , VIDEO ,SUPPORTED},
		{"m4v"  ,"video/x-m4v"  , VIDEO ,SUPPORTED},
		{"ogg"  ,"audio/ogg"  , AUDIO_VIDEO ,SUPPORTED},
		{"oga"  ,"audio/ogg"  , AUDIO ,SUPPORTED},
		{"ogg"  ,"application/ogg"  , AUDIO_VIDEO ,SUPPORTED},
		{"ogv"  ,"video/ogg"  , VIDEO ,NOT_SUPPORTED},
		{"wav"  ,"audio/x-wav"  , AUDIO ,SUPPORTED},
		{"gif"  ,"image/gif"  , IMAGE ,SUPPORTED},
		{"png"  ,"image/png"  , IMAGE ,SUPPORTED},
		{"jpg"  ,"image/jpeg", IMAGE ,SUPPORTED},
		{"jpeg"  ,"image/jpeg", IMAGE ,SUPPORTED},
		{"bmp"  ,"image/bmp"  , IMAGE ,SUPPORTED},
		{"ico"  ,"image/icon"  , IMAGE ,SUPPORTED},
		{"mov"  ,"video/quicktime", VIDEO ,NOT_SUPPORTED},
		{"aac"  ,"audio/aac", AUDIO ,NOT_SUPPORTED},
		{"flac"  ,"audio/flac", AUDIO ,NOT_SUPPORTED},
		{"zip"  ,"application/zip", OTHER ,NOT_SUPPORTED},
		{"gzip" ,"application/x-gzip", OTHER ,NOT_SUPPORTED},
		{"gz"   ,"application/x-gzip", OTHER ,NOT_SUPPORTED},
		{"swf"  ,"application/x-shockwave-flash", FLASH ,SUPPORTED}
		};
	
	public static HashMap<String, String[]> formatsByExt = new HashMap<String, String[]>();
	public static HashMap<String, String[]> formatsByMime = new HashMap<String, String[]>();
	
	static {
		// Later rows overwrite earlier ones with the same key. So "mp3" maps to the audio/mpeg
		// row, "ogg" to the application/ogg row, "video/mp4" to the VIDEO m4v row and "audio/ogg"
		// to the AUDIO oga row.
		for (String[] type : mimeTypes){
	        formatsByExt.put(type[F_EXT], type);
		}

		for (String[] type : mimeTypes){
	        formatsByMime.put(type[F_MIME], type);
		}
	}
	
	 public static String[] getFormat(String url){
	 	String ext = getExt(url);
	    return MimeTypeUtil.formatsByExt.get(ext);
	 }
	 
	 

	 /*
	  * Gets extension from request string
	  */

	 public static String getExt(String url){
			// Takes the lowercase text after the last dot and cuts it at '?'. For example,
			// "ep.MP3?id=1" gives "mp3", but "ep.mp3?v=1.2" gives "2". A URL with no dot returns
			// the whole string lowercased.
			String ext = url.toLowerCase().substring(url.lastIndexOf(".")+1);
			int qpos = ext.indexOf("?");
			if(qpos > -1) ext = ext.substring(0, qpos);
			return ext;
	 }
	 
	 
	 public static String[] getFormatMime(String mime){
	 
	    return MimeTypeUtil.formatsByMime.get(mime);
	 }
	
	 
	 /**
	  * A null or empty MIME type, or one not in the table, falls back to the extension lookup.
	  */
	 public static String[] getFormat(String mime, String url){
        String[] type = null;
		if(mime == null || "".equals(mime)){
        	type = MimeTypeUtil.getFormat(url);
        } else {
    		type = MimeTypeUtil.getFormatMime(mime);
            if(type == null) {
                type = MimeTypeUtil.getFormat(url);
            }
        }

		return type;
	 }
}
