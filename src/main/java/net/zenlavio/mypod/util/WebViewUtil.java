/*
 * Loads text files from the app's assets and fills "{key}" placeholders in them from a map,
 * reusing one buffer for every filled template; it can also copy an asset's raw bytes to an output
 * stream. getTemplate either reads the asset through getAssetString or takes a buffer directly,
 * then runs replaceTag once per map entry.
 */
package net.zenlavio.mypod.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.HashMap;

public class WebViewUtil
{
    /**
     * Working buffer that every getTemplate call clears, refills and returns, so a result stays
     * valid only until the next getTemplate call on this object.
     */
    public StringBuffer tmp = null;
    Context activity;
    public WebViewUtil (Context activity)
    {
        this.activity = activity;
    }
    
    public StringBuffer getTemplate( HashMap<String,Object> replacements,String assetTemplate )
    {
        
        StringBuffer output = new StringBuffer(getAssetString( assetTemplate));
        return getTemplate(replacements,output);
    }
    
    public StringBuffer getTemplate( HashMap<String,Object> replacements,StringBuffer assetTemplate )
    {
        
        // Clearing happens before the copy, so passing in a buffer this object returned earlier
        // copies nothing and yields an empty template.
        clearTmp();
        tmp.append(assetTemplate);
        StringBuffer output = tmp;
        
        for (String key : replacements.keySet())
        {
            // The concatenation turns each value into text, so a null value is inserted as the
            // text "null" rather than reaching replaceTag as null. A value holding another key's
            // tag gets filled only if that key comes later in the map's iteration order.
            replaceTag(output, key, ""+replacements.get(key));
        }
            
        return output;
    }

    private void clearTmp()
    {
        if (tmp!=null)
        {
            tmp.delete(0, tmp.length());
        }
        else
        {
            tmp = new StringBuffer();
        }
        
    }

  
    public void replaceTag( StringBuffer htmldata,String tag , String replacement) 
    {
        if (replacement==null)replacement="";
        
        String tagText = "{"+tag+"}";
        // a replacement containing the tag itself would never terminate
        if (replacement.indexOf(tagText)>-1)return;
        
        int pos = htmldata.indexOf(tagText);
        
        // Each pass searches from the start again, so every occurrence is replaced; for tag "name"
        // and replacement "Bob", "Hi {name}, {name}" becomes "Hi Bob, Bob" after two passes.
        while ( pos >-1 )
        {
            htmldata.replace(pos,pos+tagText.length(),replacement);
            pos = htmldata.indexOf(tagText);
        }
        
    }
    
    public String getAssetString( String filename )
    {
        String result ;
        try
        {
            InputStream is = activity.getAssets().open( filename );
            StringWriter stringWriter = new StringWriter();
            byte[] buffer = new byte[1000];
            int bytesRead = 0;
            // Each 1000-byte chunk is decoded on its own with the platform default charset; any
            // IOException makes the method return null.
            while ((bytesRead=is.read(buffer, 0, 1000))>-1) 
            {
                String str = new String(buffer, 0, bytesRead);
                stringWriter.write(str);
            }
            result = stringWriter.toString();
        }
        catch( IOException e )
        {
            result = null;
            e.printStackTrace();
        }
        return result;
    }
    
    public void writeAsset( String filename , OutputStream os )
    {
        try
        {
            InputStream is = activity.getAssets().open( filename );
            byte[] buffer = new byte[1000];
            int bytesRead = 0;
            while ((bytesRead=is.read(buffer, 0, 1000))>-1) 
            {
                os.write(buffer, 0, bytesRead);
            }
            
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }
    }
}
