/*
 * Base for renderers of HTML template assets, keeping a static registry with one renderer per
 * asset path. The constructor calls the subclass's getAssetPath before the subclass constructor
 * body runs, so that path must not depend on fields the subclass sets there. A renderer whose path
 * is already registered is not added and keeps act and wvu null. getRenderer finds a registered
 * renderer by path, and releaseTemplates drops every context reference and empties the registry.
 */
package net.zenlavio.mypod.webserver;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Vector;

import net.zenlavio.mypod.util.WebViewUtil;

public abstract class TemplateRenderer {
	
	public static Vector<TemplateRenderer> templates=new Vector<TemplateRenderer>();
	protected WebViewUtil wvu;
	protected Context act;
	
	public TemplateRenderer(Context act) throws IOException {
		TemplateRenderer test=TemplateRenderer.getRenderer(getAssetPath());
		
		if(test==null) {
			this.act = act;
			wvu=new WebViewUtil(act);
			InputStream sr;
			
			// only register the renderer if its asset can be opened
			sr = act.getAssets().open( getAssetPath());
			// Opening a missing asset throws IOException out of the constructor, so only renderers
			// whose asset exists are added.
			if(sr!=null) {
				sr.close();
				templates.add(this);
			}
		}
		
	}
	
	/**
	 * Returns the contents of the template.
	 */
	public abstract StringBuffer getTemplate();
	
	public abstract String getAssetPath();
	
	
	/**
	 * Linear scan returning the first renderer with an equal asset path, or null if none.
	 */
	public static TemplateRenderer getRenderer(String path) {
		
		Iterator<TemplateRenderer> iterator=templates.iterator();
		while(iterator.hasNext()) {
			TemplateRenderer renderer=iterator.next();
			if(renderer.getAssetPath().equals(path)) {
				return renderer;
			}
		}
		
		return null;
	}
	
	public static void releaseTemplates() {
		Iterator<TemplateRenderer> iterator=templates.iterator();
		while(iterator.hasNext()) {		
			// Context references are cleared before the registry is emptied, since other code may
			// still hold these renderers.
			iterator.next().act = null;
		}
		
		templates.clear();
	}
}
