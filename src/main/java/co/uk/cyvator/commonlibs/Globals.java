/*
 * Holds a public, mutable static log tag for the shared library code.
 */
package co.uk.cyvator.commonlibs;

public class Globals 
{
	public static String LOG_TAG = "CommonLibs";
}
