package net.zenlavio.mypod.rss;

import android.util.Log;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import net.zenlavio.mypod.util.MimeTypeUtil;
import net.zenlavio.mypod.util.OnCancelledListener;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * RSSHandler is used internally by MyPOD to handle the marshalling of the RSS
 * feed into code. Generally, <channel> tags are bound straight to an instance
 * of RSSFeed. <item> tags are bound to an instance of RSSItem which is added
 * to the feed as soon as the item starts. RSS Feed items are kept in the order
 * in which they are read.
 * 
 */
public class RSSHandler extends DefaultHandler {

	String _lastElementName = "";
	boolean bFoundChannel = false;

	String encoding = null;

	OnCancelledListener onCancelledListener = null;

	CharsetDecoder decoder = null;
	CharsetEncoder encoder = null;

	Charset charset = null;

	int depth = 0;
	int currentTag = -1;
	boolean inChannel = false;
	boolean inOwner = false;
	boolean inItem = false;
	boolean inImage = false;
	boolean inEnclosure = false;
	String currentPrefix = null;

	/**
	 * Cleared at every start tag but not at end tags. An element closing after its children
	 * therefore sees only the text since the last child began.
	 */
	StringBuffer characterString = new StringBuffer();

	/**
	 * This exists because sometimes people just want the top few episodes of
	 * the feed. So maxitems, lets us make a hard break on feed processing. if
	 * omitted, will process the full feed. if greater than feed, will process
	 * the full feed.
	 */
	int maxItems = -1;

	@Override
	public void endPrefixMapping(final String prefix) throws SAXException {
		currentPrefix = prefix;
	}

	@Override
	public void startPrefixMapping(final String prefix, final String uri) throws SAXException {
		currentPrefix = null;
	}

	RSSFeed feed; // RSSFeed object

	RSSItem currItem; // Current RSSItem object being processed

	RSSImage currImage; // Current RSSImage object being processed

	public RSSFeed getFeed() {
		return feed;
	}

	/**
	 * Must be called before parsing, since startElement dereferences feed. It overwrites the
	 * feed's type.
	 */
	public void setFeed(final RSSFeed feed) {
		feed.type = "rss";
		this.feed = feed;
	}

	// //////////////////////////////////////////////////////////////////////
	// EVENT HANDLERS
	// //////////////////////////////////////////////////////////////////////

	/**
	 * This method is called by the XML parser engine at the commencement of the
	 * RSS XML document
	 */
	@Override
	public void startDocument() throws SAXException {

	}

	@Override
	public void endDocument() throws SAXException {

	}

	/**
	 * Callback method for the start of an XML element.
	 * 
	 * @param namespaceURI
	 *            The Namespace URXML
	 * @param localName
	 *            The name of the element (if namespace processing is being
	 *            performed)
	 * @param qName
	 *            The qualified (prefixed) name of the element
	 * @param atts
	 *            The specified or defaulted attributes
	 */
	@Override
	public void startElement(final String namespaceURI, final String localName, final String qName, final Attributes atts)
			throws SAXException, FinishedException {
		// FinishedException is rethrown so it ends the parse. Any other exception is printed and
		// swallowed so one bad element does not stop the feed.
		try {
			depth++;
			// Clear out the character String
			characterString.delete(0, characterString.length());
			// First check for image - could be at Channel level or at Item
			// level
			if (localName.equals(RSSConstants.RSS_CHAN_TAG)) {
				currentTag = RSSConstants.RSS_CHAN;
				inChannel = true;
			} else {
				if (localName.equals(RSSConstants.RSS_IMG_TAG)) {
					RSSImage newImage = new RSSImage();
					if (inChannel && !inItem) {
						String url = atts.getValue(RSSConstants.RSS_CHAN_IIMAGE_HREF_ATT);

						// Sometimes, the image is just a simple locater within RSS,
						if (url != null) {
							String[] format = MimeTypeUtil.getFormat(url);
							// index 3 holds the support information
							if (format != null && format[3].equals("supported")) {
								this.currImage = newImage;
								currImage.url = url;
								feed.img = currImage;
								// Returning here leaves inImage false, so later title and link
								// tags go to the item or channel rather than this image.
								return;
							}
						} else {
							// without an href attribute this is not a locator
							feed.img = newImage;

						}
					}

					// Otherwise, it wraps url/title/link child tags.
					this.currImage = newImage;
					// Set for image tags at channel and item level alike. endElement checks
					// inImage first, so an image's title and link never land on the item.
					currentTag = RSSConstants.RSS_IMG;
					inImage = true;
				}
				if (localName.equals(RSSConstants.RSS_ITEM_TAG)) {
					// If we've got enough items (or if our max limit is -1 (all),
					// but we've been cancelled - time to blow before we go to
					// decode
					// another item
					if ((maxItems > -1 && this.feed.getAllItems().size() >= maxItems)
							|| (onCancelledListener != null && onCancelledListener.isCancelled())) {
						// Thrown before the new item is created, so the feed keeps exactly
						// maxItems. With maxItems 3, the fourth item start sees size 3 and throws.
						// This unchecked exception passes out of the parser, so the caller must
						// catch it.
						throw new FinishedException();
					}
					currItem = new RSSItem();
					this.feed.addItem(currItem);
					inItem = true;
					currentTag = RSSConstants.RSS_ITEM;
				} else if (localName.equals(RSSConstants.RSS_ITEM_TITLE_TAG)
						&& !qName.equals(RSSConstants.RSS_MEDIA_TITLE)) {
					// it is safe to put both next if-s together,
					// but for more efficient processing lets put the most common
					// tag as first
					if (inImage) {
						currentTag = RSSConstants.RSS_IMG_TITLE;
					} else if (inItem) {
						currentTag = RSSConstants.RSS_ITEM_TITLE;
					} else if (inChannel) {
						currentTag = RSSConstants.RSS_CHAN_TITLE;
					}
				} else if (localName.equals(RSSConstants.RSS_ITEM_DESCRIPTION_TAG)) {
					// it is safe to put both next if-s together,
					// but for more efficient processing lets put the most common
					// tag as first
					if (inItem) {
						currentTag = RSSConstants.RSS_ITEM_DESCRIPTION;
					} else if (inChannel) {
						currentTag = RSSConstants.RSS_CHAN_DESCRIPTION;
					}
				} else if (localName.equals(RSSConstants.RSS_ITEM_LINK_TAG)) {
					// it is safe to put both next if-s together,
					// but for more efficient processing lets put the most common
					// tag as first
					if (inImage) {
						currentTag = RSSConstants.RSS_IMG_LINK;
					} else if (inItem) {
						currentTag = RSSConstants.RSS_ITEM_LINK;
					} else if (inChannel) {
						currentTag = RSSConstants.RSS_CHAN_LINK;
					}
				} else if (localName.equals(RSSConstants.RSS_ITEM_CATEGORY_TAG)) {
					currentTag = RSSConstants.RSS_ITEM_CATEGORY;
				} else if (localName.equals(RSSConstants.RSS_IMG_URL_TAG)) {
					currentTag = RSSConstants.RSS_IMG_URL;
				} else {
					if (localName.equals(RSSConstants.RSS_CHAN_ICATEGORY_TAG)) {
						// Nested category tags each append their text attribute, giving a
						// space-separated list with a trailing space.
						feed.icategory += (atts.getValue(RSSConstants.RSS_CHAN_ICATEGORY_ATT_TEXT)) + " ";
					}
					if (localName.equals(RSSConstants.RSS_CHAN_IEMAIL_TAG)) {
						currentTag = RSSConstants.RSS_CHAN_IEMAIL;
					} else if (localName.equals(RSSConstants.RSS_CHAN_INAME_TAG)) {
						currentTag = RSSConstants.RSS_CHAN_INAME;
					} else if (localName.equals(RSSConstants.RSS_ITEM_ENCODED_TAG)) {
						currentTag = RSSConstants.RSS_ITEM_ENCODED;
					} else if (localName.equals(RSSConstants.RSS_CHAN_ISUMMARY_TAG)) {
						if (inItem) {

							currentTag = RSSConstants.RSS_ITEM_ISUMMARY;
						} else if (inChannel) {

							currentTag = RSSConstants.RSS_CHAN_ISUMMARY;
						}
					} else if (localName.equals(RSSConstants.RSS_CHAN_LBUILDATE_TAG)) {
						// Only fills feed.pubdate if it is still empty when the tag closes.
						currentTag = RSSConstants.RSS_CHAN_LBUILDATE;
					} else if (localName.equals(RSSConstants.RSS_ITEM_PUBDATE_TAG)) {
						if (inItem) {
							currentTag = RSSConstants.RSS_ITEM_PUBDATE;
						} else if (inChannel) {
							currentTag = RSSConstants.RSS_CHAN_PUBDATE;
						}
					} else if (localName.equals(RSSConstants.RSS_ITEM_LINK_TAG)) {
						if (inItem) {
							currentTag = RSSConstants.RSS_ITEM_LINK;
						} else if (inChannel) {
							currentTag = RSSConstants.RSS_CHAN_LINK;
						}
					} else {
						if (localName.equals(RSSConstants.RSS_ITEM_ENCLOSURE_TAG)) {
							// These fields are straight attributes. No value tags around
							// the contents.
							String url = atts.getValue(RSSConstants.RSS_ENCLOSURE_URL_ATT);
							if (url != null) {
								String length = atts.getValue(RSSConstants.RSS_ENCLOSURE_LENGTH_ATT);
								String type = atts.getValue(RSSConstants.RSS_ENCLOSURE_TYPE_ATT);
								// Enclosures have no duration attribute, so "0" is stored. Length
								// and type are null when absent.
								currItem.enclosures.add(new RSSEnclosure(url, type, length, "0"));
							}
						}
						if (localName.equals(RSSConstants.RSS_ITEM_MEDIA_TAG)) {
							// These fields are straight attributes. No value tags around
							// the contents.
							String url = atts.getValue(RSSConstants.RSS_ENCLOSURE_URL_ATT);
							if (url != null) {
								String length = atts.getValue(RSSConstants.RSS_MEDIA_SIZE_ATT);
								String type = atts.getValue(RSSConstants.RSS_MEDIA_TYPE_ATT);
								String dur = atts.getValue(RSSConstants.RSS_MEDIA_DUR_ATT);
								currItem.enclosures.add(new RSSEnclosure(url, type, length, dur));
							}
						}
						// Everything reaching here gets RSS_ITEM, which endElement ignores, so
						// their text is not stored.
						currentTag = RSSConstants.RSS_ITEM;
					}
				}
			}
		} catch (Exception e) {
			if (e instanceof FinishedException) {
				throw (FinishedException) e;
			}
			e.printStackTrace();
		}
	}

	/**
	 * Callback method for the end of an XML element.
	 * 
	 * @param namespaceURI
	 *            The Namespace URXML
	 * @param localName
	 *            The name of the element (if namespace processing is being
	 *            performed)
	 * @param qName
	 *            The qualified (prefixed) name of the element
	 */
	@Override
	public void endElement(final String namespaceURI, final String localName, final String qName) throws SAXException {
		try {
			depth--;
			// Whitespace-only text is skipped, so an empty tag never blanks a value set earlier.
			String theString = characterString.toString().trim();

			// If no current string, then everything is junk.
			if (!theString.trim().equals("")) {

				// Handle inImage tags
				if (inImage) {
					// Which switch runs depends on the flags, not on the tag name. currentTag
					// values overlap between groups.
					switch (currentTag) {

					case RSSConstants.RSS_IMG_URL:
						if (theString != null) {
							String[] format = MimeTypeUtil.getFormat(theString);

							// if we've got no format, then don't add
							// the damn image. we cant handle it.
							if (format != null && format[3].equals("supported")) {
								// now that we've determined that this is a
								// valid URL,
								currImage.url = theString;
							}
						}
						break;
					case RSSConstants.RSS_IMG_TITLE:
						currImage.title = theString;
						break;
					case RSSConstants.RSS_IMG_LINK:
						currImage.link = theString;
						break;
					}
				} else if (inItem) {
					switch (currentTag) {

					case RSSConstants.RSS_ITEM_TITLE:
						currItem.title = theString;
						break;
					case RSSConstants.RSS_ITEM_LINK:
						currItem.link = theString;
						break;
					case RSSConstants.RSS_ITEM_DESCRIPTION:
						currItem.description = theString;
						break;
					case RSSConstants.RSS_ITEM_CATEGORY:
						currItem.category = theString;
						break;
					case RSSConstants.RSS_ITEM_PUBDATE:
						currItem.pubdate = theString;
						break;
					case RSSConstants.RSS_ITEM_ISUMMARY:
						currItem.isummary = theString;
						break;
					case RSSConstants.RSS_ITEM_ENCODED:
						currItem.contentEncoded = theString;
						break;
					}
				} else if (inChannel) {
					switch (currentTag) {

					case RSSConstants.RSS_CHAN_TITLE:
						feed.title = theString;
						break;
					case RSSConstants.RSS_CHAN_LINK:
						feed.link = theString;
						break;
					case RSSConstants.RSS_CHAN_DESCRIPTION:
						feed.description = theString;
						break;
					case RSSConstants.RSS_CHAN_IEMAIL:
						// An email also sets owner. Whichever of email and name closes last wins
						// owner.
						feed.email = theString;
						feed.owner = theString;
						break;
					case RSSConstants.RSS_CHAN_INAME:
						feed.owner = theString;
						break;
					case RSSConstants.RSS_CHAN_ISUMMARY:
						feed.isummary = theString;
						break;
					case RSSConstants.RSS_CHAN_LBUILDATE:
						// Example: lastBuildDate "A" then pubDate "B" gives "B", and pubDate "B"
						// then lastBuildDate "A" also gives "B".
						if ("".equals(feed.pubdate)) {
							feed.pubdate = theString;
						}
						break;
					case RSSConstants.RSS_CHAN_PUBDATE:
						feed.pubdate = theString;
						break;
					}
				}
			}
			// Leaving the channel or an item also clears inImage, in case an image tag was left
			// open.
			if (localName.equals(RSSConstants.RSS_CHAN_TAG)) {
				inChannel = false;
				inImage = false;
			} else if (localName.equals(RSSConstants.RSS_ITEM_TAG)) {
				inItem = false;
				inImage = false;
			} else if (localName.equals(RSSConstants.RSS_IMG_TAG)) {
				inImage = false;
			}
			// Reset so text after a closed element is not assigned to the last tag.
			currentTag = -1;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Callback method for the characters contained in an XML element.
	 * 
	 * @param ch
	 *            The characters
	 * @param start
	 *            The start element in the character array
	 * @param length
	 *            The number of characters to use from the character array
	 */
	@Override
	public void characters(final char[] ch, final int start, final int length) {
		final char[] fch = ch;
		final int fs = start;
		final int fl = length;

		try {
			// Append the String
			characterString.append(new String(fch, fs, fl));
		} catch (Exception e) {
			// The encoding is logged with the error because failures here may relate to the feed's
			// character set.
			Log.e("MyPOD", e.getClass().getName() + ":" + e.getMessage() + ":" + encoding, e);
		}
	}

	public int getMaxItems() {
		return maxItems;
	}

	/**
	 * -1 means no limit. 0 stops at the first item, leaving the feed with no items.
	 */
	public void setMaxItems(final int maxItems) {
		this.maxItems = maxItems;
	}

	public OnCancelledListener getOnCancelledListener() {
		return onCancelledListener;
	}

	public void setOnCancelledListener(final OnCancelledListener onCancelledListener) {
		this.onCancelledListener = onCancelledListener;
	}

	public String getEncoding() {
		return encoding;
	}

	/**
	 * Charset.forName throws for a null, malformed or unsupported name, and leaves the fields
	 * unchanged.
	 */
	public void setEncoding(final String encoding) {
		this.encoding = encoding;
		charset = Charset.forName(encoding);
		decoder = charset.newDecoder();
		encoder = charset.newEncoder();
	}
}
