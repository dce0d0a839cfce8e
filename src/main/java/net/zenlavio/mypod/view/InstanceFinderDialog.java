/*
 * Holds a dialog reference and a buildDialog method whose body is empty.
 */
package net.zenlavio.mypod.view;

import android.app.Dialog;
import android.content.Context;

public class InstanceFinderDialog {
	
	Dialog dialog = null;

	public void buildDialog(Context context){
	}
	
}
