package net.zenlavio.mypod.rss;

/**
 * An Enclosure in an RSS feed is used to reference a media item, a video
 * or audio file perhaps.
 *
 */
public class RSSEnclosure {

    /**
     * The defaults apply only to the no-argument constructor. The four-argument one stores its
     * values as given, including null for absent attributes.
     */
    public String url = ""; //$NON-NLS-1$

    public String type = ""; //$NON-NLS-1$

    public String length = ""; //$NON-NLS-1$

    /**
     * Plain enclosure tags get "0" here; media content takes its duration attribute.
     */
    public String duration = ""; //$NON-NLS-1$

    public RSSEnclosure() {
    }

    public RSSEnclosure(final String url, final String type, final String length, final String dur) {
        this.url = url;
        this.type = type;
        this.length = length;
        this.duration = dur;
    }
}
