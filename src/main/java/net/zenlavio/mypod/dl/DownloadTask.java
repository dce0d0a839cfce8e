/*
 * Downloads one URL on its own thread. The bytes go either to a temporary file that is then moved
 * into a destination directory, or, when no destination is given, into memory whose text ends up
 * in output. For URLs starting with "http", doEWrun first probes the URL up to three times through
 * connect, which follows redirects, records statusCode and opens the shared input stream is. It
 * then reads in 10000-byte chunks and reconnects with a Range header when the server sent
 * Accept-Ranges and the file came up short. cancel, close and the stall runnable end a read from
 * another thread by setting a flag, closing is and interrupting the thread. The outcome is
 * reported through status, statusCode, success and the OnDownloadedListener callbacks.
 */
package net.zenlavio.mypod.dl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.channels.InterruptibleChannel;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zenlavio.mypod.Globals;
import net.zenlavio.mypod.errorwrap.EWThread;
import net.zenlavio.mypod.test.DebugLog;
import net.zenlavio.mypod.util.DownloadUtil;
import net.zenlavio.mypod.util.FeedDbUtil;
import net.zenlavio.mypod.util.OnAsyncListener;

/**
 * close and isOpen provide the InterruptibleChannel methods, and isOpen stays true until the run
 * sets finished.
 */
public class DownloadTask extends EWThread implements InterruptibleChannel
{
	public String url = null;
	public String title;
	/**
	 * Bytes read on the current connection attempt only; it is reset to 0 each attempt and decides
	 * whether the reconnect limit grows.
	 */
	public int byteCount;
	/**
	 * Expected total size: taken from the constructor and replaced by a positive Content-Length
	 * from a 200 probe. At 0 or below, progress and the short-file check are skipped.
	 */
	public long length;
	/**
	 * True when resuming from pos > 0 on a server that accepts ranges; it selects append mode and
	 * a reconnect limit of 5.
	 */
	private boolean isRangeRequest;
	public String fileName;
	/**
	 * Set when any probe response carries an Accept-Ranges header, whatever its value; without it,
	 * pos goes back to 0 and partial temp files are deleted.
	 */
	public boolean rangesAccepted = false;
	
	/**
	 * Seconds; setupRequest multiplies this by 1000 for the connect timeout.
	 */
	public static final int CONN_TIMEOUT = 15;

	public String status = "Not Started";
	public boolean cancelled = false;
	public boolean success = false;
	public boolean stopped = false;
	public boolean finished = false;
	public boolean throttle = false;

	public int progress;

	/**
	 * Use this if you need to get data back from the download e.g. (null for file download)
	 */
	public String output;
	public HashMap<String,Object> extraData = new HashMap<String,Object>();
	public HashMap<String,String> headers = new HashMap<String,String>();//allows you to add headers to this download

	/**
	 * Used for checking OK
	 */
	public int statusCode = -1;
	/**
	 * Negative codes mark phases before any HTTP code is stored, and connect later overwrites
	 * statusCode with the real response code; the IOException handlers replace any still-negative
	 * code with STATUS_CODE_UNKNOWN.
	 */
	public static final int STATUS_CODE_CHECKING = -2;
	public static final int STATUS_CODE_START = -1;
	public static final int STATUS_CODE_DOWNLOADING = -3;
	public static final int STATUS_CODE_UNKNOWN_HOST = 1;
	public static final int STATUS_CODE_SOC_TIMEOUT = 2;
	public static final int STATUS_CODE_BAD_URL = 3;
	public static final int STATUS_CODE_TMP_ERROR = 4;
	public static final int STATUS_CODE_INTERRUPTED = 5;
	public static final int STATUS_CODE_UNKNOWN = 6;
	public static final int STATUS_CODE_SOC = 7;
	public static final int STATUS_LENGTH_LESS = 8;


	//callback interfaces and properties
	private OnDownloadedListener downloadListener; 
	public OnAsyncListener<Float> updateListener = null;
	/**
	 * Minimum change in percent between updateListener calls: from 0, progress 1 is skipped, 2
	 * fires, 3 is skipped, 4 fires.
	 */
	int pcUpdIntvl = 2;

	/**
	 * fileName comes from the URL with spaces turned into underscores; it names both the temp file
	 * and the final file.
	 */
	public DownloadTask(String url, long length, String title, String type, File destination, OnDownloadedListener odl, Context c)
	{
		super(c);

		this.url = url;
		this.length = length;
		setName("Download "+hashCode());
		this.title = title;
		this.destination = destination;

		this.downloadListener = odl;

		pos=0;

		fileName = FeedDbUtil.getFileName(url);
		if (fileName.indexOf(" ") > -1)
			fileName = fileName.replace(" ", "_");
		
		// Throws and catches an exception only to capture the creating thread's stack, which is
		// stored as extra error data.
		try {
			throw new Exception();
		} catch (Exception e) {
			//record where the task was created
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			addExtraErrorData("constructor stack:" + sw.toString());
		}
		SharedPreferences settings = c.getSharedPreferences("com.mypod.intent.PREFERENCES", 0); 
		
		// With dl.throttle set, the read loop sleeps 2 ms after every chunk.
		if (settings.getBoolean("dl.throttle", false))
			throttle = true;

	}
	
	public long startTime = -1;
	public long stallTimeOut = -1;
	public boolean stalled = false;
	Handler stallHandler; 
	/**
	 * The Handler binds to the calling thread's Looper, so this must run on a thread with a
	 * Looper. A value above -1 arms stall checking, and only when ranges are accepted.
	 */
	public void setStallTimeout(int millis)
	{
		this.stallTimeOut = millis;
		if (millis > -1)
			stallHandler = new Handler();
	}
	
	/**
	 * Counts finished read attempts against the limit in doEWrun; it is never reset.
	 */
	public int reconnectAttempts = 0;
	
	/**
	 * Shared with other threads: connect assigns it, and cancel, close and stallRunnable close it
	 * so that a blocked read fails.
	 */
	InputStream is;
	/**
	 * Runs on stallHandler when no reset came within stallTimeOut. Closing is makes the read
	 * throw, and because stalled is set, the SocketException is swallowed and the attempt can
	 * retry.
	 */
	Runnable stallRunnable = new Runnable()
	{
		public void run() 
		{
			Log.d("MyPOD", "Stalled interrupt ....");
			status = "Stalled.";
			stalled = true;
			interrupt();
			
			try 
			{
				if (is != null) is.close();
			}
			catch (IOException e)
			{
				Log.d("MyPOD", "Stream close exception", e);
			}
		}
	};

	@Override
	public void doEWrun() {

		try
		{
			is =null;
			outputStream = null;
			
			try
			{

				float lastUpdate =0;			
				status = "checking ...";
				
				addExtraErrorData("URL: "+this.url+"\ntitle: "+this.title);
			
				StringBuffer noSpaces = DownloadUtil.fixURL(url);

				URL urlDownload = new URL(noSpaces.toString());
				
				DebugLog.log("dtsk start", "-----------------------------"+this.url+"--------------------------");
				DebugLog.log("dtsk start", "length:"+length);

				// Only URLs starting with "http" get the probe; anything else skips straight to
				// reading through a plain URLConnection.
				if (url.toLowerCase().indexOf("http") == 0)
				{
				
					//check the url first to get the length and whether ranges are accepted
	
					HttpURLConnection huc = null;
	
					statusCode = STATUS_CODE_CHECKING;
	
					int tries=0;
	
					// Each probe is a full request through connect whose stream is closed unread;
					// up to three are made until one returns 200.
					while (statusCode != HttpURLConnection.HTTP_OK && tries < 3)
					{		
	
						huc = connect(urlDownload);
	
						// Content-Length is adopted only from a 200 response.
						if (statusCode==HttpURLConnection.HTTP_OK)
						{
							setLengthFromHeader(huc);
						}
	
						dumpRequest("head", huc);
	
						if (getHeaderNoCase(huc, "Accept-Ranges")!=null)
						{
							rangesAccepted = true;
						}

						tries++;
	
						try {
							huc.disconnect();						
						} catch (Exception e) {}
						// is can be null or stale here when getInputStream failed inside connect,
						// so failures of this close are ignored.
						try {
							is.close();
						} catch (Exception e) {}
	
					}
	
					// Becomes a SocketException and is reported as "cannot connect" with
					// STATUS_CODE_SOC_TIMEOUT.
					if (statusCode != HttpURLConnection.HTTP_OK)
					{
						throw new SocketException("check failed: ["+statusCode+"]");
					}
					
				}
				statusCode = STATUS_CODE_START;				
				boolean lengthNotOK = false;
				ByteArrayOutputStream memoryOutput = null;
				
				// Without range support a resume is impossible, so any earlier offset is dropped.
				if (rangesAccepted==false)
				{				
					pos=0;
				}

				isRangeRequest = rangesAccepted && pos>0;

				statusCode = STATUS_CODE_DOWNLOADING;				

				boolean stallCheck = rangesAccepted && stallTimeOut > -1;
				
				// A fresh download gets one attempt, a resume gets five; either limit grows when
				// an attempt makes progress.
				int reconnectAttemptsLimit = isRangeRequest ? 5:1;
				
				while (reconnectAttempts < reconnectAttemptsLimit)
				{
					
					status = isRangeRequest ? "resuming download ..." : "starting download ...";

					// Clears the interrupt flag left by the stall runnable so that the next
					// attempt's reads and sleeps are not cut short at once.
					if (stalled) Thread.interrupted();
					stalled = false;
					startTime = -1;
					if (destination != null)
					{
	
						File f = new File(Globals.DL_LOCATION_TMP);
						if (!f.exists())
						{
							f.mkdirs();
						}
						downloadFile = new File(Globals.DL_LOCATION_TMP, fileName);
	
	
						// A fresh start removes any leftover temp file, while a resume opens it in
						// append mode.
						if (downloadFile.exists() && (isRangeRequest==false))
						{
							downloadFile.delete();
						}
						outputStream = new FileOutputStream(downloadFile, isRangeRequest);
					}
					else
					{
						memoryOutput = new ByteArrayOutputStream();
						outputStream = memoryOutput;
					}
					
					HttpURLConnection huc = null;
					
					if (url.toLowerCase().indexOf("http") == 0)
					{
						huc = connect(urlDownload);
						// A full response to a range request restarts the file from byte 0.
						if (isRangeRequest && statusCode == HttpURLConnection.HTTP_OK)
						{
							pos = 0;
							if (destination != null)
							{
								outputStream.close();
								outputStream = new FileOutputStream(downloadFile, false);
							}
						}
					}
					else
					{
						// Non-HTTP URLs bypass any proxy and get no redirect handling or status
						// code, so statusCode stays STATUS_CODE_DOWNLOADING.
						URLConnection urlc = urlDownload.openConnection(Proxy.NO_PROXY);
						is = urlc.getInputStream();
					}
				
					int bufferSize = 10000;
					byte[] b = new byte[bufferSize];//how much gets downloaded each time
					
					startTime = System.currentTimeMillis();
					byteCount =0;

					int j;
					status = "In progress...";
					long lastStallSetTime = System.currentTimeMillis();
					
					// Arms the stall timer before the first read, so a connection that never sends
					// data also stalls.
					if (stallCheck)
					{
						stallHandler.postDelayed(stallRunnable, stallTimeOut);
					}

					DebugLog.log("start dl:", this.pos+":"+this.isRangeRequest+":"+this.length);
       
					try 
					{
						// Ends at end of stream or as soon as cancel, close or the stall runnable
						// sets its flag.
						while ((j = is.read(b, 0, bufferSize)) > -1 && cancelled == false && stopped == false && stalled == false)
						{
							outputStream.write(b,0,j);
							outputStream.flush();
							// pos is the absolute file offset across attempts and feeds the next
							// Range header; byteCount covers this attempt only.
							pos +=j;
							byteCount +=j;

							//throttle the download
							if (throttle)
							{
								try
								{
									Thread.sleep(2);
								}
								catch (InterruptedException ie)
								{
									// An interrupt from stall, cancel or stop just ends the loop;
									// any other interrupt goes to the InterruptedException
									// handler.
									if (stalled == false && cancelled == false && stopped == false) throw ie;
									break;
								}
							}
							
							// Progress is a whole percent of the expected length, for example pos
							// 5,000,000 of length 20,000,000 gives 25.
							if (length > 0)
							{
								//increase the progress bar
								progress = (int)(pos*100/length);

								if (updateListener != null)
								{
									if (progress - lastUpdate >= pcUpdIntvl)
									{						
										updateListener.onAsync((float) progress);
										lastUpdate = progress;
									}
								}
							}
							
							
							//push back the timeout
							if (stallCheck)
							{
								/*
								 * check every 5 seconds
								 *	
								 */
								if (System.currentTimeMillis() - lastStallSetTime > 5000)
								{
									// Resets happen at most every five seconds and only when a
									// chunk arrives, so the runnable fires stallTimeOut after the
									// last reset.
									stallHandler.removeCallbacks(stallRunnable);//cancel the stall timeout
									lastStallSetTime = System.currentTimeMillis();
									stallHandler.postDelayed(stallRunnable, stallTimeOut);//reset the stall timeout
								}
							}
						}
					} 
					catch (SocketException e1) 
					{

						e1.printStackTrace();
						
						// An exception caused by the stall, cancel or stop close is swallowed;
						// any other is rethrown.
						if (stalled == false && cancelled == false && stopped == false)
						{
							if (huc != null)
							{ 
								huc.disconnect();
							}
							throw e1;
						}
					}
					
					// Removes the pending timer so that it cannot fire during the next attempt or
					// after the run.
					if (stallCheck)
					{
						stallHandler.removeCallbacks(stallRunnable);//cancel the stall timeout
					}
					
					outputStream.flush();
					outputStream.close();						
					// Nulling it keeps the error handlers from closing the same stream again.
					outputStream = null;

					try
					{
						if (huc != null) huc.disconnect();
					} 
					catch (Exception e) {}
					try 
					{					
						is.close();
					} 
					catch (Exception e1) {}					

					// Stop and cancel exit without the length check or another attempt.
					if (stopped || cancelled) 
					{
						break;
					}
					
					//need to check to see if it's big enough ...
					if (length > 0 && downloadFile != null && downloadFile.length() < (length * .97))
					{
						// Short means under 97% of length: with length 1,000,000, a file of
						// 969,999 bytes retries and one of 970,000 passes. When destination is
						// null the run never sets downloadFile, so memory downloads skip this
						// check.
						lengthNotOK = true;
					}
					else
					{
						// A complete file also clears stalled, so a stall right at the end still
						// counts as success.
						lengthNotOK = false;
						stalled = false;
						break;
					}

					if (byteCount > 10000)
					{
						// An attempt that got more than 10000 bytes adds another try, so a
						// connection that keeps making progress can keep reconnecting.
						reconnectAttemptsLimit++;
					}
					reconnectAttempts++;

					// After a fresh attempt that wrote bytes on a range-capable server, the next
					// attempt becomes a resume.
					isRangeRequest = rangesAccepted && pos>0;

					status = "re-connecting ...";				
				}
				
				DebugLog.log("end dl", pos+":"+this.cancelled+"|"+this.stopped+"|"+stalled);
				
				if (cancelled || stopped || stalled)
				{
					// Stalled outranks a short length, so exhausting attempts after a stall
					// reports "download stalled", not a length error. The partial file is kept
					// only when ranges are accepted and the task was not cancelled.
					status = "download "+(cancelled ? "cancelled" :stopped ? "stopped" : "stalled") ;
					if (downloadFile!=null && downloadFile.exists() && (rangesAccepted==false || cancelled))
						downloadFile.delete();
				}
				else if (lengthNotOK)
				{
					statusCode = STATUS_LENGTH_LESS;
					// Handled by the SocketException catch below.
					throw new SocketException("length invalid "+downloadFile.length()+" < "+length);
				}
				else
				{
					status = "download successful";
					success = true;
				}
				
				DebugLog.log("success", status);
				
				// Whenever a temp file remains, including one kept after a stop or stall,
				// onDownloaded is called, so listeners must check success.
				if (downloadFile != null && downloadFile.exists() ) 
				{
					if (success)
					{
						if (getDestination().exists())
						{
							getDestination().delete();
						}
						// When renameTo fails, the temp file is copied one byte at a time and then
						// deleted.
						if (!downloadFile.renameTo(getDestination()))
						{
							//use a copy
							FileOutputStream cpfos = new FileOutputStream(getDestination());
							FileInputStream cpfis = new FileInputStream(downloadFile);
							int buf =0;
							while ((buf = cpfis.read()) > -1)
							{
								cpfos.write(buf);
							}
							cpfis.close();
							cpfos.close();
							
							//remove the source
							downloadFile.delete();
							
						}
					}
					else if (downloadFile.exists() && rangesAccepted==false)
					{
						downloadFile.delete();
					}
					if (downloadListener != null) downloadListener.onDownloaded(this);
				}
				else
				{
					// Reached for memory downloads, or when the temp file was deleted or never
					// created.
					if (success)
					{
						if (destination == null && memoryOutput != null)
						{
							// ByteArrayOutputStream.toString decodes with the platform default
							// charset.
							output = memoryOutput.toString();
						}
						if (downloadListener != null) downloadListener.onDownloaded(this);
					}
					else
					{
						if (downloadListener != null) downloadListener.onDownloadFailed(this);
					}
				}

			} 
			catch (SocketTimeoutException e)
			{
				// handleError stores the code and message and calls onDownloadFailed; logError
				// only logs.
				handleError(STATUS_CODE_SOC_TIMEOUT, "timeout: "+url);
				logError(e);
			} 
			catch (UnknownHostException e)
			{
				handleError(STATUS_CODE_UNKNOWN_HOST, "unknown host:  "+url);
				logError(e);
			} 
			catch (MalformedURLException e)
			{
				handleError(STATUS_CODE_BAD_URL, "bad url: "+url);
				logError(e);
			} 
			catch (NumberFormatException e)
			{
				handleError(STATUS_CODE_TMP_ERROR, "intermitent - please retry: "+url);
				logError(e);
			}
			catch (NullPointerException e)
			{
				handleError(STATUS_CODE_TMP_ERROR, "intermitent - please retry: "+url);
				logError(e);
			}
			catch (SocketException e)
			{
				// Also receives the failed-probe and short-length exceptions thrown above, all
				// reported as STATUS_CODE_SOC_TIMEOUT.
				handleError(STATUS_CODE_SOC_TIMEOUT, "cannot connect"
						+" ("+ e.getMessage()+")"
						+url );
				logError(e);
			} 
			catch (IOException e)
			{
				// The message names the file or the URL depending on the exception type; an HTTP
				// code already in statusCode is kept.
				if (e instanceof FileNotFoundException)
				{
					if (downloadFile != null)
					{
						status = "couldnt open file:("+statusCode+") " +url;
					}
					else
					{
						status = "couldnt open file: it is null...";
					}
				}
				else
				{
					if (url != null)
					{
						status = "couldnt open URL:("+statusCode+") " +url;
					}
					else
					{
						status = "couldnt open URL: it is null...";
					}
				}
				// A negative code means no HTTP response was recorded.
				if (statusCode < 0)
				{
					statusCode = STATUS_CODE_UNKNOWN;
				}
				logError(e);
				
				try 
				{
					if (is != null) is.close();
				} 
				catch (Exception e1) {}
				
				if (outputStream != null)
				{
					outputStream.flush();
					outputStream.close();
				}
				if (downloadListener != null) downloadListener.onDownloadFailed(this);
			} 
			catch (InterruptedException e)
			{
				// Only the throttle sleep rethrows InterruptedException, and only when no flag
				// explains the interrupt.
				statusCode = STATUS_CODE_INTERRUPTED;
				status = "interrupted - please retry ";
				
				if (is != null) is.close();
				
				if (outputStream != null)
				{
					outputStream.flush();
					outputStream.close();
				}
				
				if (downloadListener != null) downloadListener.onDownloadFailed(this);
			}
		}
		catch (IOException e)
		{
			status = "io error:"+e.getMessage();
			if (statusCode < 0)
			{
				statusCode = STATUS_CODE_UNKNOWN;
			}
			if (downloadListener != null) downloadListener.onDownloadFailed(this);
		}
		
		DebugLog.log("end", "------------------------------------------------------------------");
		
		// Makes isOpen return false.
		finished = true;
	}

	private void handleError(int sc, String sMsg)
	{
		statusCode = sc;
		status = sMsg;

		if (this.downloadListener != null) downloadListener.onDownloadFailed(this);
	}

	/**
	 * Follows up to five 3xx responses through the Location header, rebuilding each request with
	 * setupRequest so that custom and Range headers are sent again. 301 then 302 then 200 takes
	 * two passes and stores 200. Exceptions are printed and swallowed, so callers judge by
	 * statusCode and is.
	 */
	private HttpURLConnection connect(URL urlDownload) throws IOException,
			MalformedURLException, FileNotFoundException {
		
		HttpURLConnection huc = setupRequest(urlDownload);
		
		try
		{
			int responseCode = huc.getResponseCode();
		    int ctr = 0;
		    while (responseCode >= 300 && responseCode < 400 && ctr < 5)
		    {
		      ctr ++;
		      
		      String newLoc = getHeaderNoCase(huc, "location");
		      
		      huc.disconnect();
		      
		      String newURL = DownloadUtil.fixURL(newLoc).toString();
		      
		      DebugLog.log("dttsk:", "move to:"+newURL);
		      URL urlDownload1 = new URL(newURL);
		      huc = setupRequest(urlDownload1);
		      responseCode = huc.getResponseCode();
		    }
		    
		    statusCode = responseCode;
			
			is = huc.getInputStream();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		dumpRequest("connect", huc);
		return huc;
	}

	/**
	 * Matches the header name without regard to case and returns the last value of a repeated
	 * header. The status line's null key is skipped.
	 */
	private String getHeaderNoCase(HttpURLConnection huc, String targetKey) {
		
		String targetKey1 = targetKey.toLowerCase();

		for (String key: huc.getHeaderFields().keySet())
		{
			List<String> values = huc.getHeaderFields().get(key);
			if (key != null && key.toLowerCase().equals(targetKey1))
			{
				String last = null;
				for (String value: values)
				{
					last = value;
				}
				return last;
			}
		}

		return null;
	}

	/**
	 * Parsed as an int, so a value above Integer.MAX_VALUE throws NumberFormatException, which is
	 * printed and leaves length unchanged; zero or negative values are ignored too.
	 */
	private void setLengthFromHeader(HttpURLConnection huc) {
		String clhdr = getHeaderNoCase(huc, "Content-Length");
		if (clhdr != null)
		{
			try {
				int contentLength = Integer.parseInt(clhdr.trim());
				if (contentLength > 0)
				{
					this.length = contentLength;
				}
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
		}
	}

	private void logError(Exception e) {
		Log.e("MyPOD", this.url+":"+status+":"+statusCode);
		Log.e("MyPOD", e.getMessage(), e);
		DebugLog.log("DownloadTask", "Download error:"+status+":"+statusCode);
	}

	/**
	 * Custom headers are added after the fixed User-Agent, and addRequestProperty adds rather than
	 * replaces.
	 */
	private HttpURLConnection setupRequest(URL urlDownload) throws IOException
	{
	    HttpURLConnection huc = (HttpURLConnection) urlDownload.openConnection();

	    addRequestHeader(huc, "setupRequest","User-Agent", "Mozilla/5.0 (X11; U; Linux i686; pl-PL; rv:1.9.0.2) Gecko/20121223 Ubuntu/9.25 (jaunty) Firefox/3.8");
	    
	    // Connecting may take 15 s; reads may block for 10,800,000 ms, three hours, so the stall
	    // timer is what ends a silent connection sooner.
	    huc.setConnectTimeout(CONN_TIMEOUT*1000);
	    huc.setReadTimeout(10800000);// allow long waits for the other side
	    
	    //add any extra headers
	    if (headers.keySet().size() > 0)
	    {
	        for (String header : headers.keySet())
	        {
	          addRequestHeader(huc, "setupRequest",header, headers.get(header));
	        }
	    }

	    // For example, pos 1000 and length 5000 send "bytes=1000-4999".
	    if (pos>0 && rangesAccepted)
	    {
	      addRequestHeader(huc, "setupRequest","Range", "bytes="+pos+"-"+(length-1));
	    }
	    
	    return huc;
	}
	
	private void addRequestHeader(HttpURLConnection huc, String tag, String key, String val)
	{
		DebugLog.log(tag, "req hdr : "+key+" = "+val);
		huc.addRequestProperty(key, val);
	}

	public File destination, downloadFile;
  
	/**
	 * destination is treated as a directory; each call builds a new File from the current
	 * fileName.
	 */
	public File getDestination()
	{
		return new File(destination, fileName);
	}

	/**
	 * Spaces become underscores as in the constructor; call this before the run starts for it to
	 * affect the temp and final names.
	 */
	public void setFileName(String fileName)
	{
		if (fileName.indexOf(" ") > -1)
			fileName = fileName.replace(" ", "_");
		
		this.fileName = fileName;
	}

	public long pos;
	private OutputStream outputStream;
	public String type;
	
	/**
	 * Calls onDownloadFailed straight away; the run may report again when it ends, so a listener
	 * can get two callbacks. Closing the streams breaks the blocked read.
	 */
	public void close() throws IOException {
		//escaping out of the task
		if (this.cancelled == false)
			this.stopped = true;

		if (downloadListener != null) downloadListener.onDownloadFailed(this);

		if (is != null) {
			try {
				is.close();
			} catch (NullPointerException e) {}
		}

		if (outputStream != null)
		{
			outputStream.flush();
			outputStream.close();
		}
		
	}

	/**
	 * The run later overwrites this status with "download cancelled", and a cancelled run deletes
	 * its temp file even when ranges are accepted.
	 */
	public void cancel() 
	{
		status = "Stalled.";
		this.cancelled = true;
		
		try 
		{
			if (is != null) is.close();
		}
		catch (IOException e)
		{
			Log.d("MyPOD", "Stream close exception", e);
		}
		
		interrupt();
	}

	public boolean isOpen() 
	{
		return finished == false;
	}
	
	/**
	 * getResponseCode can throw here; the error is logged instead of propagated.
	 */
	private void dumpRequest(String tag, HttpURLConnection huc)
	{
		try {
			DebugLog.log(tag, "request dump" + huc.getRequestMethod()+":"+huc.getResponseCode()+":"+statusCode);
			Map<String,List<String>> respFields = huc.getHeaderFields();
			dumpHeaders(tag, "resopnse header", respFields);
			
		} catch (IOException e) {
			DebugLog.log(tag, "error:"+e.getClass()+":"+e.getMessage());
		}
	}
	private void dumpHeaders(String tag, String subtag, Map<String, List<String>> respFields)
	{
		for (String key: respFields.keySet())
		{
			List<String> values = respFields.get(key);
			for (String value: values)
			{
				DebugLog.log(tag, subtag+": "+key+" = "+value);
			}
		}
	}

}
