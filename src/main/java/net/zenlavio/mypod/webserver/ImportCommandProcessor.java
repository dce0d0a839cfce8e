/*
 * Streams all feeds to the client as an OPML document instead of the usual JSON reply.
 * handleHeaders is set so this processor writes its own HTTP status line and headers. The output
 * stream must therefore be set before processCommand runs. The OPML follows directly on the
 * stream, and the returned buffer is empty.
 */
package net.zenlavio.mypod.webserver;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;

import net.zenlavio.db.FeedsDbAdapter;
import net.zenlavio.mypod.opml.OPMLExport;

/**
 * Writes the feeds out to the response as OPML, sending its own headers.
 */
public class ImportCommandProcessor extends CommandProcessor {

	public static String command="import";

	public ImportCommandProcessor(Context act) {
		super(act);
		this.handleHeaders=true;
	}

	@Override
	public String getCommand() {
		return this.command;
	}

	@Override
	public StringBuffer processCommand(RequestData req) {
		req.getParams();
		try{
	    	FeedsDbAdapter mdb = new FeedsDbAdapter(act);
			OutputStreamWriter out=new OutputStreamWriter(getOutputStream());
			// -1 leaves out Content-Length, since the size of the OPML is not known before it is
			// written.
			writeHeaders(out,"text/opml",-1);
			OPMLExport.doExport(mdb, act,true,out);
			out.flush();
			mdb.close();
		}catch(Exception e){
			// Failures are only logged, so the client gets whatever was written before the error.
			Log.d("MyPOD","ws export :",e);
		}
		return new StringBuffer("");
	}
	private void writeHeaders(Writer out, String type,long contlen) throws IOException{
		StringWriter sw=new StringWriter();
		sw.write("HTTP/1.1 200 OK\r\n");
		sw.write("Date: Tue, 16 Feb 2010 22:01:40 GMT\r\n");
		sw.write("Server: Apache/2.2.12 (Ubuntu)\r\n");
		sw.write("Last-Modified: Tue, 16 Feb 2010 21:57:52 GMT\r\n");
		sw.write("Accept-Ranges: bytes\r\n");
		if(contlen>-1)
		sw.write("Content-Length: "+contlen+"\r\n");
		sw.write("Keep-Alive: timeout=15, max=100\r\n");
		sw.write("Connection: Keep-Alive\r\n");
		sw.write("Content-Type:"+type+"\r\n");
		// The blank line ends the header block, so the OPML written afterwards is read as the
		// body.
		sw.write("\r\n");
		out.write(sw.toString());
		Log.d("MyPOD",sw.toString());
		out.flush();
	}

	@Override
	public void release() {
	}

}
