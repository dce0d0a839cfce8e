/*
 * Defines two separate integer code sets, content types 0 to 11 and feed types 0 to 4, plus static
 * lookup tables that turn a code into a drawable icon, a display label or a short type name. The
 * tables are filled by static initializer blocks when the class loads, each block directly after
 * the map it fills. Both sets start at 0, so the same number means different things in the content
 * maps and the feed maps. A code must be looked up only in the tables of its own set, and a code
 * missing from a table yields null from get.
 */
package net.zenlavio.mypod.util;

import java.util.HashMap;

import org.zalneno.mypod.R;

public class WebSiteConstants
{
    public static final int CONTENT_TYPE_NOTCHECKED = 0;
    public static final int CONTENT_TYPE_VIDEO = 1;
    public static final int CONTENT_TYPE_AUDIO = 2;
    public static final int CONTENT_TYPE_YOUTUBE = 3;
    
    public static final int CONTENT_TYPE_MIXED = 4;
    public static final int CONTENT_TYPE_TEXT = 5;
    
    public static final int CONTENT_TYPE_VIMEO = 6;
    public static final int CONTENT_TYPE_IMAGE = 7;
    public static final int CONTENT_TYPE_UNKNOWN = 8; 
    public static final int CONTENT_TYPE_MEDIA = 9; 
    public static final int CONTENT_TYPE_WEBSITE= 10;
    public static final int CONTENT_TYPE_EMPTY= 11;
    
    public static final int FEED_TYPE_UNKNOWN= 0;
    public static final int FEED_TYPE_RSS= 1;
    public static final int FEED_TYPE_ATOM= 2;
    public static final int FEED_TYPE_WEB= 3;
    public static final int FEED_TYPE_STREAM= 4;
    /**
     * Icon per content type, with several types sharing one drawable: VIDEO, YOUTUBE and VIMEO all
     * show video_32, and UNKNOWN, NOTCHECKED and EMPTY all show type_unknown_32. Unboxing the
     * result of get for a missing code into an int throws NullPointerException.
     */
    public static HashMap<Integer,Integer> contentIcons = new HashMap<Integer, Integer>();
    static
    {
        contentIcons.put(CONTENT_TYPE_AUDIO,R.drawable.audio_32);
        contentIcons.put(CONTENT_TYPE_VIDEO,R.drawable.video_32);
        contentIcons.put(CONTENT_TYPE_MEDIA,R.drawable.audio_video_32);
        contentIcons.put(CONTENT_TYPE_MIXED,R.drawable.audio_video_32);
        contentIcons.put(CONTENT_TYPE_IMAGE,R.drawable.type_img_32);
        contentIcons.put(CONTENT_TYPE_YOUTUBE,R.drawable.video_32);
        contentIcons.put(CONTENT_TYPE_VIMEO,R.drawable.video_32);
        contentIcons.put(CONTENT_TYPE_TEXT,R.drawable.text_32);
        contentIcons.put(CONTENT_TYPE_UNKNOWN,R.drawable.type_unknown_32);
        contentIcons.put(CONTENT_TYPE_WEBSITE,R.drawable.world_32);
        contentIcons.put(CONTENT_TYPE_NOTCHECKED,R.drawable.type_unknown_32);
        contentIcons.put(CONTENT_TYPE_EMPTY,R.drawable.type_unknown_32);
    }
    /**
     * Display label per content type; each of the twelve content codes has an entry, matching the
     * twelve keys in contentIcons.
     */
    public static HashMap<Integer,String> contentTexts = new HashMap<Integer, String>();
    static
    {
        contentTexts.put(CONTENT_TYPE_AUDIO,"Audio");
        contentTexts.put(CONTENT_TYPE_VIDEO,"Video");
        contentTexts.put(CONTENT_TYPE_MEDIA,"Media (undetermined)");
        contentTexts.put(CONTENT_TYPE_MIXED,"Mixed content");
        contentTexts.put(CONTENT_TYPE_IMAGE,"Image");
        contentTexts.put(CONTENT_TYPE_YOUTUBE,"Youtube");
        contentTexts.put(CONTENT_TYPE_VIMEO,"Vimeo");
        contentTexts.put(CONTENT_TYPE_TEXT,"Text");
        contentTexts.put(CONTENT_TYPE_UNKNOWN,"Unknown");
        contentTexts.put(CONTENT_TYPE_WEBSITE,"Website");
        contentTexts.put(CONTENT_TYPE_NOTCHECKED,"Not checked");
        contentTexts.put(CONTENT_TYPE_EMPTY,"Empty");
    }
    
    /**
     * Display label per feed code; each of the five feed codes has an entry, and FEED_TYPE_WEB
     * shares the label "Website" with CONTENT_TYPE_WEBSITE.
     */
    public static HashMap<Integer,String> feedTexts = new HashMap<Integer, String>();
    static
    {
        feedTexts.put(WebSiteConstants.FEED_TYPE_UNKNOWN, "Unknown");
        feedTexts.put(WebSiteConstants.FEED_TYPE_ATOM, "Atom Feed" );
        feedTexts.put(WebSiteConstants.FEED_TYPE_RSS, "RSS Feed" );
        feedTexts.put(WebSiteConstants.FEED_TYPE_WEB, "Website" );
        feedTexts.put(WebSiteConstants.FEED_TYPE_STREAM, "Stream" );
    }
    
    public static HashMap<Integer,Integer> feedIcons = new HashMap<Integer, Integer>();
    static
    {
        feedIcons.put(WebSiteConstants.FEED_TYPE_UNKNOWN, R.drawable.feed_unknown_32);
        feedIcons.put(WebSiteConstants.FEED_TYPE_ATOM, R.drawable.atom_32);
        feedIcons.put(WebSiteConstants.FEED_TYPE_RSS, R.drawable.rss_32);
        feedIcons.put(WebSiteConstants.FEED_TYPE_WEB, R.drawable.world_32 );
        feedIcons.put(WebSiteConstants.FEED_TYPE_STREAM, R.drawable.stream_32 );
    }
    
    /**
     * Large icon per feed code. FEED_TYPE_UNKNOWN maps to 0 rather than a drawable id, so a caller
     * passing its value to setImageResource shows no image.
     */
    public static HashMap<Integer,Integer> feedIconsLarge = new HashMap<Integer, Integer>();
    static
    {
        feedIconsLarge.put(WebSiteConstants.FEED_TYPE_UNKNOWN, 0 );
        feedIconsLarge.put(WebSiteConstants.FEED_TYPE_ATOM, R.drawable.atom_128);
        feedIconsLarge.put(WebSiteConstants.FEED_TYPE_RSS, R.drawable.rss_128);
        feedIconsLarge.put(WebSiteConstants.FEED_TYPE_WEB, R.drawable.world_128 );
        feedIconsLarge.put(WebSiteConstants.FEED_TYPE_STREAM, R.drawable.stream_128 );
    }
    
    /**
     * Lowercase type name per feed code; FEED_TYPE_WEB is named "html" here rather than after its
     * label.
     */
    public static HashMap<Integer,String> feedTypeConvert = new HashMap<Integer, String>();
    static
    {
        feedTypeConvert.put(FEED_TYPE_UNKNOWN, "");
        feedTypeConvert.put(FEED_TYPE_ATOM, "atom");
        feedTypeConvert.put(FEED_TYPE_RSS, "rss");
        feedTypeConvert.put(FEED_TYPE_WEB, "html");
        feedTypeConvert.put(FEED_TYPE_STREAM, "stream");
    }
}
