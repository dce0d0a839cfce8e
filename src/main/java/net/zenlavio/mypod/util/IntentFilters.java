/*
 * Builds, once at class load, a shared filter matching view intents for http or https links whose
 * MIME type is audio, Ogg or iTunes, in default or browsable category.
 */
package net.zenlavio.mypod.util;

import android.content.Intent;
import android.content.IntentFilter;

public class IntentFilters {
	public static IntentFilter musicIntentFilter = new IntentFilter(Intent.ACTION_VIEW);
    static {
    	musicIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    	musicIntentFilter.addCategory(Intent.CATEGORY_BROWSABLE);
    	musicIntentFilter.addDataScheme("http");
    	musicIntentFilter.addDataScheme("https");
    	// A malformed type throws a checked exception that skips every type added after it,
    	// leaving the filter partly built.
    	try {
			musicIntentFilter.addDataType("audio/*");
			musicIntentFilter.addDataType("application/ogg");
			musicIntentFilter.addDataType("application/x-ogg");
			musicIntentFilter.addDataType("application/itunes");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			e.printStackTrace();
		}
    }
}
