/*
 * Node of an outline tree; children keeps the order in which they were added.
 */
package net.zenlavio.mypod.opml;

import java.util.Vector;

/*
 * An OPML outline element and its child outlines.
 */
public class OPMLBean {
	public String url         = "";
	public String link        = "";
	public String title       = "";
	public String type        = "";	
	
	public Vector<OPMLBean> children = new Vector<OPMLBean>();
}
