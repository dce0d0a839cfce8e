/*
 * Builds the index page from its asset template: it fills the path tag with the asset path,
 * empties onload, and embeds the player template twice, once with prefix fg and once with prefix
 * bg.
 */
package net.zenlavio.mypod.webserver;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;

public class IndexTemplateRenderer extends TemplateRenderer {
	
	static String assetPath="template/external/ws_index.html";

	public IndexTemplateRenderer(Context act) throws IOException{
		super(act);
		PlayerTemplateRenderer player = new PlayerTemplateRenderer(act);
	}

	
	public StringBuffer getTemplate(){
		StringBuffer htmldata=new StringBuffer(this.wvu.getAssetString(assetPath));
		this.wvu.replaceTag(htmldata, "path", assetPath);

		this.wvu.replaceTag(htmldata, "onload","");
		// The player template comes from the renderer looked up by PlayerTemplateRenderer's asset
		// path; one params map serves both copies, and the second put replaces the prefix.
		TemplateRenderer t=TemplateRenderer.getRenderer(PlayerTemplateRenderer.assetPath);
		StringBuffer playerTemplate=t.getTemplate();
		if(playerTemplate!=null){
			HashMap<String,Object> playerParams=new HashMap<String, Object>();
			playerParams.put("prefix","fg");
			this.wvu.replaceTag(htmldata, "playerfg", this.wvu.getTemplate(playerParams, playerTemplate).toString());
			playerParams.put("prefix","bg");
			this.wvu.replaceTag(htmldata, "playerbg", this.wvu.getTemplate(playerParams, playerTemplate).toString());
		}
		
		return htmldata;
	}


	@Override
	public String getAssetPath() {
		return assetPath;
	}

}
