/*
 * Serves a stored media file over HTTP for the "stream" command. The fileid parameter is looked up
 * through FeedsDbAdapter, and the file's path and type pick the body and Content-Type. The status
 * line, headers and bytes are written straight to the connection's output stream rather than
 * returned. Range requests get a 206 with Content-Range, the dl parameter turns the reply into a
 * whole-file attachment, and HEAD requests get headers only. Each call sits in the shared
 * activeRequests list while it runs, so a later request asking for Connection: close can stop the
 * oldest one through cancel(), which the copy loop checks between chunks.
 */
package net.zenlavio.mypod.webserver;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.db.FileDb;
import net.zenlavio.mypod.util.EditUtil;
import net.zenlavio.mypod.util.MimeTypeUtil;

public class StreamCommandProcessor extends CommandProcessor {
	
	public static String command="stream";
	/**
	 * Shared by all instances and threads; each call adds itself at the start of processCommand
	 * and removes itself at the end, so index 0 is the oldest request still running.
	 */
	static ArrayList<StreamCommandProcessor> activeRequests=new ArrayList<StreamCommandProcessor>();
	static HashMap<String,FileInputStream> fileCache=new HashMap<String, FileInputStream>();
	static FileInputStream inputStream=null;
	static int counter=0;
	static ByteArrayOutputStream baos = null;
	
	/**
	 * Set by cancel() from another request's thread; once it is true, the copy loop writes no
	 * further chunk.
	 */
	private boolean close=false;

	public StreamCommandProcessor(Context act) {
		super(act);
		handleHeaders=true;
		singleton=false;
	}

	@Override
	public String getCommand() {
		return command;
	}

	@Override
	public StringBuffer processCommand(RequestData req) {
		
		activeRequests.add(this);
		
		HashMap<String,String> params=req.getParams();
		
		// A missing or non-numeric fileid leaves -1, which is passed to fetchFile as is.
		Integer fileid = -1;
		try {
			fileid = Integer.parseInt(params.get("fileid"));
		} catch(Exception e) {			
		}
		
		boolean dl=false;
		// Only the presence of dl matters; any value, even an empty one, turns on download mode.
		if(params.get("dl")!=null) {
			dl=true;
		}

		Log.d("MyPOD","Download:"+dl);
		
		FeedsDbAdapter mdb;
		mdb=new FeedsDbAdapter(act);
		mdb.open();
		FileDb  f;
		Cursor fetchFile = mdb.fetchFile(fileid, null);
		if(fetchFile!=null && fetchFile.getCount()>0) {
			f = mdb.fillFile(fetchFile);
			String mimeRec[]=MimeTypeUtil.getFormat(f.type,f.remoteUrl);
			File file=null;
			try {
				
				long startTime=System.currentTimeMillis();
				
				file=new File(f.path);

				int status=200;
				
				ArrayList<String> extraHeaders=new ArrayList<String>();
				
				extraHeaders.add("HTTP/1.1 "+status+" "+(status==200?"OK":"Partial Content")+"\r\n");
				
				// The ETag is the length of the path string plus the file's last-modified time,
				// e.g. a 30-character path modified at 1000 gives "30-1000".
				String etag=(file.getPath().length())+"";
				
				extraHeaders.add("ETag:\""+etag+"-"+file.lastModified()+"\""+"\r\n");
				
				String connHeader=req.getHeaders().get("connection");
				
				// The Connection value is trimmed and lowercased; only values starting with
				// "keep-alive" or "close" are echoed, and other values add no Connection header.
				if(connHeader!=null && connHeader.toLowerCase().trim().indexOf("keep-alive")==0) {
					extraHeaders.add("Keep-Alive:timeout=15, max=100"+"\r\n");
					extraHeaders.add("Connection:Keep-Alive"+"\r\n");
				} else if(connHeader!=null && connHeader.toLowerCase().trim().indexOf("close")==0) {
					extraHeaders.add("Connection:close"+"\r\n");
				}
				
				long contlen=file.length();
				OutputStream os=getOutputStream();
				String type=mimeRec!=null?mimeRec[1]:"application/octet-stream";
				if(!req.isHead()) {
					
					long st=0;
					// Without a range, en is file.length(), one past the last byte, so the copy
					// loop ends when read returns -1 rather than by the pos>en test.
					long en=file.length();
					
					String headerStr=req.getHeaders().get("range");
					if(connHeader!=null && connHeader.toLowerCase().trim().indexOf("close")==0) {
						Log.d("MyPOD-"+hashCode(),hashCode()+"("+activeRequests.size()+")close req");
						// When another request is active, the entry at index 0 is older than this
						// one and gets cancelled, and this reply stops after positions 0 through
						// 100.
						if(activeRequests.size()>1) {
							Log.d("MyPOD-"+hashCode(),hashCode()+"("+activeRequests.size()+")"+"closing "+activeRequests.get(0).hashCode());
							activeRequests.get(0).cancel();
							en=100;
						}
					} else if(headerStr!=null) {
						status=206;
						extraHeaders.set(0, "HTTP/1.1 "+status+" Partial Content\r\n");
				    		
						headerStr=headerStr.trim();		    	
						// Example: "bytes=500-999" splits into "bytes" and "500-999", giving
						// st=500, en=999, contlen=500; on a 1000-byte file "bytes=-200" gives
						// st=800, en=999 and "bytes=500-" gives en=999. The -1 limit keeps the
						// trailing empty part so the split still has two entries, and any other
						// shape keeps status 206 with the whole-file st and en and no
						// Content-Range.
						String[] stroke = headerStr.split("=");
						
						if(stroke.length==2) {
							stroke=stroke[1].split("-", -1);
							if(stroke.length==2) {
								try {
									if(stroke[0].trim().length()==0) {
										st=Math.max(0, file.length()-Long.parseLong(stroke[1].trim()));
										en=file.length()-1;
									} else {
										st=Long.parseLong(stroke[0].trim());
										en=stroke[1].trim().length()==0?file.length()-1:Long.parseLong(stroke[1].trim());
									}
									contlen=en-st+1;
									
									extraHeaders.add("Content-Range:bytes "+st+"-"+en+"/"+file.length()+"\r\n");
						    		
								} catch(NumberFormatException nfe) {
									Log.e("MyPOD-"+hashCode(),"StreamCommandProcessor: couln't parse Range header '"+headerStr+"'");
								}
							}
						}
					}				
					
					extraHeaders.add("Date: Thu, 18 Feb 2010 17:01:17 GMT\r\n");			
					extraHeaders.add("Server:MyPOD Android"+"\r\n");
					
					extraHeaders.add("Last-Modified:Tue, 16 Feb 2010 21:57:52 GMT"+"\r\n");									
					
					extraHeaders.add("Accept-Ranges:bytes"+"\r\n");
					
					extraHeaders.add("Content-Length:"+contlen+"\r\n");
					
					extraHeaders.add("Content-Type:"+type+"\r\n");
					
					// Download mode discards every header built so far, including any
					// Content-Range, and resets a range request to the whole file.
					if(dl) {
						extraHeaders.clear();
						extraHeaders.add("HTTP/1.1 200 OK"+"\r\n");
						if(status==206) {
							status=200;
							st=0;
							en=file.length();
							contlen=file.length();
						}
						type="application/octet-stream";
						extraHeaders.add("Content-Type:"+type+"\r\n");
						
						String name=f.title;
						
						if(name!=null) {
							// include the file size in Mb in the name
							name=EditUtil.replaceBadCharsForFilename(name)+"."+(file.length()/1024/1024)+"Mb."+MimeTypeUtil.getExt(file.getName());
						} else {
							name=file.getName();
						}						
						
						boolean doNotProvideContentSize=false;
						
						String ua=req.getHeaders().get("user-agent");
						
						if(ua!=null && ua.toLowerCase().indexOf("playstation")>-1) {
							// no Content-Length for playstation clients
							doNotProvideContentSize=true;
						}
						
						if(!doNotProvideContentSize) {
							extraHeaders.add("Content-Length:"+contlen+"\r\n");
						}
						
						Log.e("MyPOD",name);
						
						extraHeaders.add("Content-disposition:attachment; filename="+name+"\r\n");
					}
					
					writeHeaders(os, extraHeaders);
					
					long openTime=System.currentTimeMillis();
						
					byte b[]=new byte[1000];
					long pos=st;
					long written=0;
					
					InputStream is = new FileInputStream(file);

					if(st>0) {
						is.skip(st);
					}
						
					Log.d("MyPOD-"+hashCode(),hashCode()+"("+activeRequests.size()+")"+"filesize="+file.length()+": start:"+st+": en:"+en+" status:"+status);
	
					do {
						try {
						
							int read=is.read(b, 0, 1000);
							
							// cancel is the inherited flag and close is set by this class's
							// cancel(); either one stops the copy before the chunk just read is
							// written.
							if(read>-1 && !close && !cancel){
								
								int write=read;
	
								// don't write past the end of the requested range
								if(en-pos<read) {
									// Example: en=999, pos=500, read=1000 gives write=500,
									// covering positions 500 through 999 inclusive; pos then
									// becomes 1000 and the loop ends because pos>en.
									write=(int)((en-pos)+1);
								}
								
								os.write(b, 0, write);
									
								pos+=write;
								written+=write;
								
								getOutputStream().flush();
								
							} else {
								break;
							}
							
						} catch(Exception e) {
							// Any read or write error, such as the client going away, ends the
							// copy with a log entry, and the input stream is still closed after
							// the loop.
							e.getMessage();
							Log.d("MyPOD-"+hashCode(),hashCode()+"("+activeRequests.size()+")"+e.getMessage(),e);
							break;
						}
						
					} while(!(pos>en));
	
					long endTime=System.currentTimeMillis();
					Log.d("MyPOD-"+hashCode(),hashCode()+"("+activeRequests.size()+")"+"finished... pos:"+pos+" written:"+written+" opentime:"+(openTime-startTime)+": serveTime:"+(endTime-openTime));
						
					is.close();
						
				} else {
					// HEAD replies always report the full file length and carry no Range handling,
					// Accept-Ranges or Content-Disposition.
					extraHeaders.add("Date: Thu, 18 Feb 2010 17:01:17 GMT\r\n");							
					extraHeaders.add("Server: MyPOD Android"+"\r\n");
					
					extraHeaders.add("Last-Modified:Tue, 16 Feb 2010 21:57:52 GMT"+"\r\n");									
					
					extraHeaders.add("Content-Length:"+contlen+"\r\n");
					
					if(dl) {
						type="application/x-octet-stream";
						extraHeaders.add("Content-Type:"+type+"\r\n");
					} else {
						extraHeaders.add("Content-Type:"+type+"\r\n");
					}
					
					writeHeaders(os, extraHeaders);
				}
			
			} catch (FileNotFoundException e) {
				Log.d("MyPOD-"+hashCode(),hashCode()+"("+activeRequests.size()+")"+e.getMessage(),e);
			} catch (IOException e) {
				Log.d("MyPOD-"+hashCode(),hashCode()+"("+activeRequests.size()+")"+e.getMessage(),e);
			}
			fetchFile.close();
		}
		
		mdb.close();
		// The response has already gone out on the stream, so the returned buffer is empty.
		StringBuffer ret = new StringBuffer("");
		
		activeRequests.remove(this);
		
		return ret;
	}

	/**
	 * Joins the entries, each already ending in CRLF, adds the blank line that ends the header
	 * block, then writes it using the platform default charset and flushes.
	 */
	private void writeHeaders(OutputStream os, ArrayList<String> extraHeaders) throws IOException {
		StringWriter sw=new StringWriter();
		
		for(String extr: extraHeaders) {
			sw.write(extr);
		}
		sw.write("\r\n");
		
		sw.flush();
		os.write(sw.toString().getBytes());
		sw.close();
		os.flush();
	}

	@Override
	public void release() {
		
		
	}
	
	/**
	 * Only sets the flag; the running request sees it after its next read and writes nothing more.
	 */
	public void cancel() {
		close=true;
	}
}
