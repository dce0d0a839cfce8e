/*
 * Holds the tag names, attribute names and integer tag codes that the RSS handler matches against
 * SAX events. Tag strings are compared with the element's local name, so a prefixed element
 * matches the same string as an unprefixed one. When an element starts, the handler stores one of
 * the integer codes as its current tag. When the element ends, it switches on that code to pick
 * which feed, item or image field gets the trimmed text. Fields are package-private, so only
 * classes in this package can read them.
 */
package net.zenlavio.mypod.rss;

/**
 * Constants for all the various fields in RSS/Itunes-Podcast feeds
 *
 */
public class RSSConstants {

    // Channel Tags
    final static String RSS_CHAN_TAG = "channel"; //$NON-NLS-1$

    /**
     * Codes are unique only within their own group. RSS_CHAN, RSS_ITEM and RSS_IMG are all 0, and
     * RSS_CHAN_TITLE, RSS_ITEM_TITLE and RSS_IMG_URL are all 1. The handler tells them apart by
     * checking its inImage, then inItem, then inChannel flags before it switches, so a new code
     * only has to avoid clashing inside its own group.
     */
    final static int RSS_CHAN = 0;
    final static int RSS_CHAN_TITLE = 1;
    final static String RSS_CHAN_TITLE_TAG = "title"; //$NON-NLS-1$

    final static int RSS_CHAN_LINK = 2;
    final static String RSS_CHAN_LINK_TAG = "link"; //$NON-NLS-1$

    final static int RSS_CHAN_DESCRIPTION = 3;
    final static String RSS_CHAN_DESCRIPTION_TAG = "description"; //$NON-NLS-1$

    final static int RSS_CHAN_LANUGAGE = 4;
    final static String RSS_CHAN_LANUGAGE_TAG = "language"; //$NON-NLS-1$

    final static int RSS_CHAN_PUBDATE = 5;
    final static String RSS_CHAN_PUBDATE_TAG = "pubDate"; //$NON-NLS-1$

    final static int RSS_CHAN_COPYRIGHT = 6;
    final static String RSS_CHAN_COPYRIGHT_TAG = "copyright"; //$NON-NLS-1$

    final static int RSS_CHAN_MNGEDIT = 7;
    final static String RSS_CHAN__MNGEDIT_TAG = "managingEditor"; //$NON-NLS-1$

    final static int RSS_CHAN_GEN = 8;
    final static String RSS_CHAN_GEN_TAG = "generator"; //$NON-NLS-1$

    final static int RSS_CHAN_WEBMASTER = 9;
    final static String RSS_CHAN_WEBMASTER_TAG = "webMaster"; //$NON-NLS-1$

    final static int RSS_CHAN_ICATEGORY = 10;
    final static String RSS_CHAN_ICATEGORY_TAG = "category"; //$NON-NLS-1$
    final static String RSS_CHAN_ICATEGORY_ATT_TEXT = "text"; //$NON-NLS-1$

    final static int RSS_CHAN_IKEYWORDS = 11;
    final static String RSS_CHAN_IKEYWORDS_TAG = "keywords"; //$NON-NLS-1$

    final static int RSS_CHAN_IAUTHOR = 12;
    final static String RSS_CHAN_IAUTHOR_TAG = "author"; //$NON-NLS-1$

    /**
     * An email tag sets both the feed's email and its owner, while a name tag sets only the owner,
     * so whichever of the two ends later decides the owner.
     */
    final static int RSS_CHAN_IEMAIL = 13;
    final static String RSS_CHAN_IEMAIL_TAG = "email"; //$NON-NLS-1$

    final static int RSS_CHAN_INAME = 14;
    final static String RSS_CHAN_INAME_TAG = "name"; //$NON-NLS-1$

    final static int RSS_CHAN_IIMAGE = 15;
    final static String RSS_CHAN_IIMAGE_TAG = "image"; //$NON-NLS-1$
    /**
     * The handler reads href only on an image tag inside the channel and outside any item. If
     * MimeTypeUtil reports the format as supported, href becomes the feed image's url and the
     * tag's children are not tracked as image fields.
     */
    final static String RSS_CHAN_IIMAGE_HREF_ATT = "href"; //$NON-NLS-1$

    /**
     * lastBuildDate fills the feed pubdate only while it is still empty, and pubDate always
     * overwrites it, so a channel pubDate wins in either order.
     */
    final static int RSS_CHAN_LBUILDATE = 16;
    final static String RSS_CHAN_LBUILDATE_TAG = "lastBuildDate"; //$NON-NLS-1$

    final static int RSS_CHAN_ISUMMARY = 17;
    final static String RSS_CHAN_ISUMMARY_TAG = "summary"; //$NON-NLS-1$

    // Item Tags
    final static String RSS_ITEM_TAG = "item"; //$NON-NLS-1$

    final static int RSS_ITEM = 0;
    final static int RSS_ITEM_TITLE = 1;
    final static String RSS_ITEM_TITLE_TAG = "title"; //$NON-NLS-1$

    final static int RSS_ITEM_LINK = 2;
    final static String RSS_ITEM_LINK_TAG = "link"; //$NON-NLS-1$

    final static int RSS_ITEM_DESCRIPTION = 3;
    final static String RSS_ITEM_DESCRIPTION_TAG = "description"; //$NON-NLS-1$

    final static int RSS_ITEM_CATEGORY = 4;
    final static String RSS_ITEM_CATEGORY_TAG = "category"; //$NON-NLS-1$

    final static int RSS_ITEM_PUBDATE = 5;
    final static String RSS_ITEM_PUBDATE_TAG = "pubDate"; //$NON-NLS-1$

    final static int RSS_ITEM_GUID = 6;
    final static String RSS_ITEM_GUID_TAG = "guid"; //$NON-NLS-1$

    /**
     * Enclosure data comes from attributes read when the element starts. A tag without a url is
     * skipped, and each other one adds an RSSEnclosure to the current item with duration "0".
     */
    final static int RSS_ITEM_ENCLOSURE = 7;
    final static String RSS_ITEM_ENCLOSURE_TAG = "enclosure"; //$NON-NLS-1$

    final static int RSS_ITEM_IDURATION = 8;
    final static String RSS_ITEM_IDURATION_TAG = "duration"; //$NON-NLS-1$

    final static int RSS_ITEM_IKEYWORDS = 9;
    final static String RSS_ITEM_IKEYWORDS_TAG = "keywords"; //$NON-NLS-1$

    final static int RSS_ITEM_IEXPLICIT = 10;
    final static String RSS_ITEM_IEXPLICIT_TAG = "explicit"; //$NON-NLS-1$

    final static int RSS_ITEM_ENCODED = 11;
    final static String RSS_ITEM_ENCODED_TAG = "encoded"; //$NON-NLS-1$

    final static int RSS_ITEM_ISUMMARY = 12;
    final static String RSS_ITEM_ISUMMARY_TAG = "summary"; //$NON-NLS-1$

    /**
     * Media content reads its url through RSS_ENCLOSURE_URL_ATT and adds an RSSEnclosure to the
     * current item, built from that url and the attributes below.
     */
    final static int RSS_ITEM_MEDIA = 13;
    final static String RSS_ITEM_MEDIA_TAG = "content"; //$NON-NLS-1$

    // Enclosure Tags
    final static int RSS_ENCLOSURE_URL = 0;
    final static String RSS_ENCLOSURE_URL_ATT = "url"; //$NON-NLS-1$

    final static int RSS_ENCLOSURE_TYPE = 1;
    final static String RSS_ENCLOSURE_TYPE_ATT = "type"; //$NON-NLS-1$

    final static int RSS_ENCLOSURE_LENGTH = 2;
    final static String RSS_ENCLOSURE_LENGTH_ATT = "length"; //$NON-NLS-1$

    // Image tags
    final static int RSS_IMG = 0;
    final static String RSS_IMG_TAG = "image"; //$NON-NLS-1$

    final static int RSS_IMG_URL = 1;
    final static String RSS_IMG_URL_TAG = "url"; //$NON-NLS-1$

    final static int RSS_IMG_TITLE = 2;
    final static String RSS_IMG_TITLE_TAG = "title"; //$NON-NLS-1$

    final static int RSS_IMG_LINK = 3;
    final static String RSS_IMG_LINK_TAG = "link"; //$NON-NLS-1$

    // Media tags
    final static int RSS_MEDIA_SIZE = 3;
    /**
     * The fileSize value is stored in the enclosure's length field, matching what the length
     * attribute fills for a plain enclosure.
     */
    final static String RSS_MEDIA_SIZE_ATT = "fileSize"; //$NON-NLS-1$

    final static int RSS_MEDIA_DUR = 4;
    final static String RSS_MEDIA_DUR_ATT = "duration"; //$NON-NLS-1$

    final static int RSS_MEDIA_TYPE = 5;
    final static String RSS_MEDIA_TYPE_ATT = "type"; //$NON-NLS-1$

    final static int RSS_MEDIA_URL = 6;
    final static String RSS_MEDIA_URL_ATT = "url"; //$NON-NLS-1$

    // Qualified name of <media:title>, which is excluded from the
    // title matching

    final static String RSS_MEDIA_TITLE = "media:title"; //$NON-NLS-1$

}
