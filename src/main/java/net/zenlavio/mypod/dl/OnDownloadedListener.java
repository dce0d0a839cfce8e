package net.zenlavio.mypod.dl;

/**
 * Callbacks through which a DownloadTask passes itself to report a finished or failed download.
 */
public interface OnDownloadedListener {

	public void onDownloaded(DownloadTask task);
	public void onDownloadFailed(DownloadTask downloadTask);
	
}
