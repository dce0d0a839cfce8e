/*
 * Supplies the player page template: its fixed asset path registers it with TemplateRenderer, and
 * getTemplate reads that asset afresh through the inherited WebViewUtil on every call.
 */
package net.zenlavio.mypod.webserver;

import android.content.Context;

import java.io.IOException;

public class PlayerTemplateRenderer extends TemplateRenderer {
	
	static String assetPath="template/external/player.html";
	
	public PlayerTemplateRenderer(Context act) throws IOException {
		super(act);
	}

	@Override
	public StringBuffer getTemplate() {
		StringBuffer htmldata;
				
		htmldata = new StringBuffer(wvu.getAssetString(assetPath));
		
		return htmldata;
	}

	@Override
	public String getAssetPath() {
		return assetPath;
	}


}
