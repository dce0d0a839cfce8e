/*
 * Everything is parsed once, in the constructor, into package-visible fields that TCPServer reads
 * directly; a param that repeats a name replaces the earlier one, so a form field overrides a
 * query param of the same name.
 */
package net.zenlavio.mypod.webserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;

/**
 * One HTTP request, read from the connection: method, path, headers (names in lower case) and the
 * params of the query string and, for a POST, of the url-encoded form body.
 */
public class RequestData {

	String method;
	String path;
	HashMap<String,String> params=new HashMap<String, String>();
	HashMap<String,String> headers=new HashMap<String, String>();

	/**
	 * Reads the request from a reader over the ISO-8859-1 bytes, so one char is one body byte.
	 */
	RequestData(BufferedReader in) throws IOException {
		String line=in.readLine();
		if(line==null)
			throw new IOException("no request");
		// A request line that has only a method, such as "GET", gets the path "/".
		String[] parts=line.split(" ");
		method=parts[0];
		path=parts.length>1?parts[1]:"/";
		int q=path.indexOf('?');
		if(q>-1) {
			addParams(path.substring(q+1));
			path=path.substring(0,q);
		}
		// The headers end at the first empty line or at the end of the stream; a line with no
		// colon, or one that starts with a colon, is skipped.
		while((line=in.readLine())!=null && line.length()>0) {
			int c=line.indexOf(':');
			if(c>0)
				headers.put(line.substring(0,c).trim().toLowerCase(), line.substring(c+1).trim());
		}
		String len=headers.get("content-length");
		if("POST".equals(method) && len!=null) {
			int remaining=Integer.parseInt(len.trim());
			StringBuilder body=new StringBuilder();
			char[] buf=new char[4096];
			int read;
			// Reads at most the declared length and stops early if the stream ends first.
			while(remaining>0 && (read=in.read(buf,0,Math.min(buf.length,remaining)))>-1) {
				body.append(buf,0,read);
				remaining-=read;
			}
			addParams(body.toString());
		}
	}

	/**
	 * Splits on '&' and decodes both sides: "a=1&b&&c=x%20y" gives a=1, b="" and c="x y", and
	 * empty pieces are skipped.
	 */
	private void addParams(String s) throws IOException {
		for(String p:s.split("&")) {
			int e=p.indexOf('=');
			if(p.length()>0)
				params.put(URLDecoder.decode(e>-1?p.substring(0,e):p,"UTF-8"), e>-1?URLDecoder.decode(p.substring(e+1),"UTF-8"):"");
		}
	}

	public HashMap<String,String> getParams() {
		return params;
	}

	public HashMap<String,String> getHeaders() {
		return headers;
	}

	public boolean isHead() {
		return "HEAD".equals(method);
	}
}
