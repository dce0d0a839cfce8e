/*
 * Callback interface that hands a clicked feed item's FileDb record to its listener.
 */
package net.zenlavio.mypod.view;

import net.zenlavio.db.FileDb;

public interface FeedItemClickListener{
	
	public void onClick(FileDb f);
	
}
