/*
 * The run loop accepts connections until doRun is false or the thread is interrupted, and it
 * starts one RequestProcessor per socket, tracked in requestThreads while it lives. Each processor
 * parses a RequestData, dispatch looks for a command, then a template, then a drawable, and
 * otherwise sends a 404, and respond writes a reply ended by closing the connection. Commands and
 * templates are released once run returns.
 */
package net.zenlavio.mypod.webserver;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * HTTP server on the port: each connection carries one request, answered by a RequestProcessor thread.
 * "/NAME?params" runs the command NAME (CommandProcessor), "/" gives the index page and "/ASSETPATH"
 * the page of that template (TemplateRenderer), "/drawable/NAME.png" gives the app's drawable NAME.
 * The commands and templates are registered here and released when the server stops.
 */
public class TCPServer extends Thread {

	public volatile boolean doRun=true;
	public List<RequestProcessor> requestThreads=new CopyOnWriteArrayList<RequestProcessor>();

	Context act;
	int port;
	ServerSocket serverSocket;

	public TCPServer(Context act, int port) {
		this.act=act;
		this.port=port;
		// The built objects are dropped here; dispatch finds them later by name through
		// CommandProcessor.getCommandProcessor and TemplateRenderer.getRenderer.
		new DBCommandProcessor(act);
		new ImportCommandProcessor(act);
		new PlayerCommandProcessor(act);
		new PollCommandProcessor(act);
		new StreamCommandProcessor(act);
		// An IOException from the index template also skips the files template, but the server
		// still runs without them.
		try {
			new IndexTemplateRenderer(act);
			new FilesTemplateRenderer(act);
		} catch(IOException e) {
			Log.e("MyPOD","ws templates:",e);
		}
	}

	@Override
	public void run() {
		try {
			// The socket is opened on this thread, so serverSocket stays null until run starts,
			// and interrupt allows for that.
			serverSocket=new ServerSocket(port);
			try {
				while(doRun && !isInterrupted()) {
					Socket s=serverSocket.accept();
					// the request that stopServer sends to wake this loop is not answered
					if(!doRun) {
						s.close();
						break;
					}
					RequestProcessor rp=new RequestProcessor(s);
					requestThreads.add(rp);
					rp.start();
				}
			} finally {
				serverSocket.close();
			}
		} catch(IOException e) {
			Log.d("MyPOD","ws server:",e);
		}
		// Reached after a normal stop and also after an IOException, such as a failed bind or an
		// accept that throws because interrupt closed the socket.
		CommandProcessor.releaseCommands();
		TemplateRenderer.releaseTemplates();
	}

	/**
	 * Also closes the server socket, as an interrupt does not end a blocked accept().
	 */
	@Override
	public void interrupt() {
		super.interrupt();
		try {
			if(serverSocket!=null)
				serverSocket.close();
		} catch(IOException e) {
		}
	}

	public class RequestProcessor extends Thread {

		Socket socket;
		CommandProcessor proc;

		RequestProcessor(Socket socket) {
			this.socket=socket;
		}

		/**
		 * Setting cancel lets a running command see the stop, and closing the socket makes a
		 * blocked read or write throw, which ends run.
		 */
		public void cancel() {
			if(proc!=null)
				proc.cancel=true;
			try {
				socket.close();
			} catch(IOException e) {
			}
		}

		@Override
		public void run() {
			try {
				RequestData req=new RequestData(new BufferedReader(new InputStreamReader(socket.getInputStream(),"ISO-8859-1")));
				dispatch(req, socket.getOutputStream());
			} catch(Exception e) {
				Log.d("MyPOD","ws request:",e);
			}
			try {
				socket.close();
			} catch(IOException e) {
			}
			requestThreads.remove(this);
		}

		private void dispatch(RequestData req, OutputStream out) throws Exception {
			// RequestData has already cut off the query, so "/poll?x=1" gives the name "poll", and
			// "/" gives an empty name and so the index asset path.
			String name=req.path.substring(1);
			if(name.length()==0)
				name=IndexTemplateRenderer.assetPath;
			TemplateRenderer renderer=TemplateRenderer.getRenderer(name);
			proc=CommandProcessor.getCommandProcessor(name);
			if(proc!=null) {
				// A non-singleton is replaced by a fresh instance built through its (Context)
				// constructor, so no per-request state is shared; if that constructor is missing,
				// the request is only logged and gets no reply.
				if(!proc.singleton)
					proc=proc.getClass().getConstructor(Context.class).newInstance(act);
				StringBuffer ret;
				// The lock serialises requests to a shared singleton, because its output stream is
				// set and then used inside the same block.
				synchronized(proc) {
					proc.setOutputStream(out);
					ret=proc.processCommand(req);
				}
				// a processor that handles the headers has written the whole response itself
				if(!proc.handleHeaders)
					respond(out, req, "200 OK", "text/plain; charset=utf-8", ret.toString().getBytes("UTF-8"));
			} else if(renderer!=null) {
				respond(out, req, "200 OK", "text/html; charset=utf-8", renderer.getTemplate().toString().getBytes("UTF-8"));
			} else {
				int id=0;
				if(name.startsWith("drawable/"))
					id=act.getResources().getIdentifier(name.replaceAll("^drawable/|\\..*$",""), "drawable", act.getPackageName());
				if(id!=0) {
					InputStream is=act.getResources().openRawResource(id);
					ByteArrayOutputStream bytes=new ByteArrayOutputStream();
					byte b[]=new byte[4096];
					int read;
					while((read=is.read(b))>-1)
						bytes.write(b, 0, read);
					is.close();
					respond(out, req, "200 OK", "image/png", bytes.toByteArray());
				} else {
					respond(out, req, "404 Not Found", "text/plain", "Not found".getBytes());
				}
			}
		}

		private void respond(OutputStream out, RequestData req, String status, String type, byte[] body) throws IOException {
			// Content-Length is the full body size even for HEAD, which gets the headers only;
			// Connection: close matches one request per connection.
			out.write(("HTTP/1.1 "+status+"\r\nContent-Type: "+type+"\r\nContent-Length: "+body.length+"\r\nConnection: close\r\n\r\n").getBytes());
			if(!req.isHead())
				out.write(body);
			out.flush();
		}
	}
}
