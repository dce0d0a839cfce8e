/*
 * Plain holder of an image's url, link and title; only url starts non-null.
 */
package net.zenlavio.mypod.rss;

/**
 * The image of a feed or an item.
 */
public class RSSImage {

	public String url = "";
	public String link;
	public String title;
}
