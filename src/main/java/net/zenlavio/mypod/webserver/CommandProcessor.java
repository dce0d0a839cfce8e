/*
 * Holds one shared processor per command name and hands web-server requests to it. A subclass
 * instance adds itself to the static commands map while it is being built, unless a processor
 * already answers the same command or its class is already there. getCommandProcessor then finds
 * it by scanning for a matching getCommand value, and processCommand builds the reply.
 * releaseCommands calls release on every entry and empties the map, so later constructions
 * register again.
 */
package net.zenlavio.mypod.webserver;

import android.content.Context;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;

import net.zenlavio.mypod.util.JSONData;

/**
 * this centres around processing a command, i.e. taking data from the web server to perform a command.
 * 
 * Depending on the params of the command, we might have different actions/views.  Generally only the controller side should be kept generic
 *
 */
public abstract class CommandProcessor {
	/**
	 * Keyed by concrete class, so at most one instance per subclass is registered, and the first
	 * one built wins.
	 */
	public static HashMap<Class, CommandProcessor> commands=new HashMap<Class, CommandProcessor>();

	
	JSONData json=new JSONData();
	
	
    protected OutputStream outputStream;
	
    public boolean handleHeaders=false;
    public boolean singleton=true;
    public boolean cancel=false;
    
    Context	act;
    
    public CommandProcessor(Context act){
    	json.setPretty(true);	
    	this.act=act;
    	// getCommand is called here before the subclass constructor body has run, so it must not
    	// depend on fields the subclass sets there; the subclasses shown return a static string.
    	CommandProcessor c=getCommandProcessor(this.getCommand());
    	if(
    			c==null &&
    			!commands.keySet().contains(this.getClass())
    	)
    		commands.put(this.getClass(),this);
    	
    }
    
    /**
     * Linear scan over the registered processors; returns null when no processor answers the
     * command, including after releaseCommands.
     */
    public static CommandProcessor getCommandProcessor(String command){
    	Iterator<CommandProcessor> iterator = commands.values().iterator();
    	CommandProcessor proc;
    	while(iterator.hasNext()){
    		proc=iterator.next();
    		if(proc.getCommand().equals(command))
    			return proc;
    	}
    	return null;
    }
    
    public static void releaseCommands(){
    	for(CommandProcessor c:commands.values()){
    		c.release();
    	}
    	commands.clear();
    }
    
    protected OutputStream getOutputStream() {
		return outputStream;
	}

	protected void setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	/**
     * the command that this handles
     */
    public abstract  String getCommand();
    
    /**
     * process the input, return some json objects - and write them out.
     * @param req
     */
    public abstract StringBuffer processCommand(RequestData req);
    
    
    public abstract void release();
    
}
