/*
 * Turns Java values into JavaScript source text by recursing through asJSON. Arrays and
 * collections become array literals, maps and bean-style objects become object literals, strings
 * are escaped, and dates become new Date(millis) calls. For other objects, getObjectCacheMap first
 * finds each declared setX that has a matching getX and caches the pairs per class in a static map
 * shared by every instance. getPropertiesOrder then reads that cache, along with any per-class
 * "order" from objectConfig, to fix the sequence of properties. The indentStr and convertApersand
 * fields carry state between recursive calls.
 */
package net.zenlavio.mypod.util;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Serializes arrays, collections, maps, primitives and bean-style objects
 * into JSON / JavaScript code.
 */
public class JSONData {

	/**
	 * The ten ASCII digits, used to spot map keys whose first character is a digit.
	 */
	static Set<Character> testDigit = new HashSet<Character>();
	/**
	 * Key in objectConfig whose value is a HashSet of map keys or property names whose string
	 * values skip the &, < and > entity conversion.
	 */
	public static final String DONT_CONVERT_AMPERSAND = "dontConvertAmpersand";
	public final static String VERSION = "0.02";

	static {
		testDigit.addAll(Arrays.asList('0', '1', '2', '3', '4', '5', '6', '7',
				'8', '9'));
	}

	/**
	 * Static, so the Class to property-map cache is shared by all JSONData instances, and
	 * dropObjectCache clears it for every one of them.
	 */
	private static HashMap objectCache = new HashMap();
	/**
	 * Maps a Class to its config HashMap, currently only "order", and also holds the
	 * DONT_CONVERT_AMPERSAND set.
	 */
	private HashMap objectConfig = new HashMap();
	private boolean pretty = false;
	private boolean useArrayObjects = false;
	/**
	 * Holds one tab per nesting level that asJSON is currently writing.
	 */
	private String indentStr = "";

	/**
	 * When true, strings have &, < and > replaced by entities.
	 */
	private boolean convertApersand = true;

	public JSONData() {
		// asJSON casts this entry to HashSet for every map key and bean property, so a map given
		// to setObjectConfig needs the same entry.
		objectConfig.put(DONT_CONVERT_AMPERSAND, new HashSet());
	}

	/**
	 * Adds the constructs for declaring a webObject for use in JSON code,
	 * prepending them to the output passed in.
	 * @throws Exception 
	 */
	public StringBuffer declareAs(String variableName, StringBuffer output)
			throws Exception {
		// The caller's buffer is changed and returned; for variableName x and output [1,2] it
		// becomes x=[1,2] with no trailing semicolon.
		output.insert(0, variableName + "=");

		return output;
	}

	/**
	 * Adds the constructs for calling a webObject as a function for use in JSON
	 * code, wrapping the output passed in.
	 * 
	 * @param functionName
	 * @param output
	 * @throws Exception 
	 */
	public StringBuffer callFunction(String functionName, StringBuffer output)
			throws Exception {
		// For functionName f and output {a:1} the buffer becomes f({a:1}); in place.
		output.insert(0, functionName + "(");
		output.append(");");

		return output;
	}

	/**
	 * Drop the entire loaded objects cache
	 */
	public void dropObjectCache() {
		objectCache.clear();
	}
	
	/**
	 * Drop a specific class from the loaded objects cache
	 */
	public void dropObjectCacheObject(Class c) {
		objectCache.remove(c);
	}

	/**
	 * Set a type parameters for this class
	 */
	public void setConfig(Class c, HashMap config) {
		objectConfig.put(c, config);
	}

	/**
	 * Set the order for given object
	 */
	public void setOrder(Class c, String order) {
		// Merges into an existing config so other keys survive; order is a comma-separated
		// property list such as "id,name".
		HashMap h = (HashMap) objectConfig.get(c);
		if (h == null) {
			h = new HashMap();
		}
		h.put("order", order);
		objectConfig.put(c, h);
	}

	/**
	 * Remove a sepcific class from the type config
	 */
	public void removeConfig(Class c) {
		objectConfig.remove(c);
	}

	/**
	 * Converts the object to JSON returned as a string
	 * @throws Exception 
	 */
	public StringBuffer asJSON(Object c) throws Exception {
		StringBuffer sb = new StringBuffer();
		asJSON(c, sb);

		return sb;
	}

	/**
	 * Converts the object to JSON, adding the output to the output stream
	 * @throws Exception 
	 */
	public void asJSON(Object c, StringBuffer output) throws Exception {

		// Each call adds one tab, and the tab is removed again at the end of the method, so
		// siblings share one indent level.
		indentStr += "\t";

		if (c instanceof Object[]) {
			output.append((pretty ? "\n" + indentStr : ""));
			output.append(useArrayObjects ? "new Array(" : "[");
			output.append((pretty ? "\n" + indentStr : ""));
			Object[] objArr = (Object[]) c;
			// A comma follows every element but the last, so {1,2} gives [1,2].
			for (int i = 0; i < objArr.length; i++) {
				asJSON(objArr[i], output);
				if (i < objArr.length - 1) {
					output.append(",");
				}

				output.append((pretty ? "\n" + indentStr : ""));
			}
			output.append(useArrayObjects ? ")" : "]");
		} else if (c instanceof java.util.Collection) {
			output.append((pretty ? "\n" + indentStr : ""));
			output.append(useArrayObjects ? "new Array(" : "[");
			output.append((pretty ? "\n" + indentStr : ""));

			Collection list = (Collection) c;

			Iterator i = list.iterator();
			while (i.hasNext()) {
				asJSON(i.next(), output);
				if (i.hasNext()) {
					output.append(",");
				}
				output.append((pretty ? "\n" + indentStr : ""));
			}
			output.append(useArrayObjects ? ")" : "]");

		} else if (c instanceof Map) {
			output.append((pretty ? "\n" + indentStr : ""));
			output.append("{");
			output.append((pretty ? "\n" + indentStr : ""));
			Map m = (Map) c;
			Iterator i = m.keySet().iterator();

			while (i.hasNext()) {
				Object key = i.next();
				if (!(key instanceof String)) {
					throw new Exception("Map keys need to be strings");
				}

				String keyStr = (String) key;
				// The flag is saved and then restored after the value is written, so a listed key
				// turns off conversion for its own value subtree only.
				boolean prevConvert = convertApersand;

				if (((HashSet) objectConfig.get(DONT_CONVERT_AMPERSAND))
						.contains(keyStr)) {
					convertApersand = false;
				}

				// keys starting with a digit must be quoted
				if (testDigit.contains(keyStr.charAt(0))) {
					keyStr = "\"" + keyStr + "\"";
				}

				// All other keys are written bare, so "name" gives name: and "2x" gives "2x":.
				output.append(keyStr + ":");
				asJSON(m.get(key), output);
				convertApersand = prevConvert;
				if (i.hasNext()) {
					output.append(",");
				}
				output.append((pretty ? "\n" + indentStr : ""));
			}
			output.append("}");

		} else if (c instanceof Number) {
			output.append(((Number) c).toString());
		} else if (c instanceof String) {
			// Backslashes are doubled first, so the backslashes added by the later escapes are not
			// doubled again; a"b becomes a\"b.
			String outStr = ((String) c).replaceAll("\\\\", "\\\\\\\\");
			outStr = outStr.replaceAll("\n", "\\\\n");
			outStr = outStr.replaceAll("\t", "\\\\t");
			outStr = outStr.replaceAll("\"", "\\\\\"");
			outStr = outStr.replaceAll("\r", "\\\\r");
			
			if (convertApersand) {
				// & is replaced before < and >, so the & in &lt; is not turned into &amp;lt;.
				outStr = outStr.replaceAll("&", "&amp;");
				outStr = outStr.replaceAll("<", "&lt;");
				outStr = outStr.replaceAll(">", "&gt;");
			}

			output.append("\"" + outStr + "\"");
		} else if (c instanceof Boolean) {
			output.append(((Boolean) c).booleanValue());
		} else if (c instanceof java.sql.Date) {
			output.append("new Date(" + ((java.sql.Date) c).getTime() + ")");
		} else if (c instanceof java.util.Date) {
			output.append("new Date(" + ((java.util.Date) c).getTime() + ")");
		} else if (c instanceof java.math.BigDecimal) {
			output.append(((BigDecimal) c).doubleValue());
		} else if (c == null) {
			output.append("null");
		} else {
			// getObjectCacheMap has to run before getPropertiesOrder, because the latter reads the
			// cache entry for the class.
			HashMap typeMap = getObjectCacheMap(c);
			Vector order = getPropertiesOrder(c);

			output.append((pretty ? "\n" + indentStr : ""));
			output.append("{");
			output.append((pretty ? "\n" + indentStr : ""));
			Iterator objIter = order.iterator();
			while (objIter.hasNext()) {
				// trim lets an order such as "id, name" match, and names with no cached property
				// are skipped.
				CachedProperty cp = (CachedProperty) typeMap.get(((String) objIter.next()).trim());
				if (cp != null) {
					try {
						// Calls the getter with no arguments; an exception skips that property
						// entirely.
						Object obj = cp.getter.invoke(c);
						output.append(cp.property + ":");
						boolean prevConvert = convertApersand;

						if (((HashSet) objectConfig.get(DONT_CONVERT_AMPERSAND))
								.contains(cp.property)) {
							convertApersand = false;
						}

						asJSON(obj, output);

						convertApersand = prevConvert;

						if (objIter.hasNext()) {
							output.append(",");
						}

						output.append((pretty ? "\n" + indentStr : ""));
					} catch (Exception e) {

					}
				}

			}
			output.append("}");
		}

		// The length check keeps indentStr from being cut below empty.
		if (indentStr.length() > 0) {
			indentStr = indentStr.substring(0, indentStr.length() - 1);
		}
	}

	public boolean isUseArrayObjects() {
		return useArrayObjects;
	}

	public void setUseArrayObjects(boolean useArrayObjects) {
		this.useArrayObjects = useArrayObjects;
	}

	/**
	 * Collects the setter/getter property pairs declared by the object's class,
	 * caching them per class.
	 */
	private HashMap getObjectCacheMap(Object object) {

		HashMap properties;
		// The cache is keyed by the runtime class.
		if (objectCache.get(object.getClass()) != null) {
			properties = (HashMap) objectCache.get(object.getClass());
		} else {
			properties = new HashMap();
			// getDeclaredMethods returns only the class's own methods, so inherited accessors are
			// not included.
			Method[] methods = object.getClass().getDeclaredMethods();
			Method m;

			for (int i = 0; i < methods.length; i++) {
				try {
					String methodName = methods[i].getName();

					// getDeclaredMethod throws when there is no getX, and the catch below drops
					// that setter; setFirstName paired with getFirstName yields the property
					// firstName.
					if (methodName.indexOf("set") == 0 && methodName.length() > 3) {
						m = object.getClass().getDeclaredMethod(
								"get" + methodName.substring(3));
						if (m != null) {
							CachedProperty cp = new CachedProperty();
							cp.setter = methods[i];
							cp.getter = m;
							cp.dataType = m.getReturnType();
							cp.property = methodName.substring(3, 4).toLowerCase()
									+ methodName.substring(4);
							properties.put(cp.property, cp);
						}
					}
				} catch (Exception e) {

				}
			}
			objectCache.put(object.getClass(), properties);
		}

		return properties;
	}

	public Vector getPropertiesOrder(Object object) {

		// Expects getObjectCacheMap to have filled objectCache for this class already.
		HashMap config = (HashMap) objectConfig.get(object.getClass());

		Set keySet = new HashSet(((HashMap) objectCache.get(object.getClass()))
				.keySet());

		Vector orderSpllit;
		if (config == null) {
			// Without a config, the order is whatever the HashSet iteration gives.
			orderSpllit = new Vector(keySet);
		} else {
			// configured order first, then the remaining properties
			String orderStr = (String) config.get("order");
			// Configured names come first and the rest follow; order "id" with properties
			// {id,name,age} gives id, then name and age in set order.
			orderSpllit = new Vector(Arrays.asList(orderStr.split(",")));
			keySet.removeAll(orderSpllit);
			orderSpllit.addAll(keySet);
		}

		return orderSpllit;
	}

	/**
	 * Pairs a setter with its getter; property is the setter name without "set" and with its first
	 * letter lower-cased.
	 */
	private class CachedProperty {
		public Method setter;
		public Method getter;
		public Class dataType;
		public String property;
	}

	public boolean isPretty() {
		return pretty;
	}

	public void setPretty(boolean pretty) {
		this.pretty = pretty;
	}

	/**
	 * Returns true when &, < and > are being converted to entities.
	 */
	public boolean isAllowHTML() {
		return convertApersand;
	}

	/**
	 * Sets the default that each per-key override restores after writing its value.
	 */
	public void setAllowHTML(boolean b) {
		convertApersand = b;
	}

	/**
	 * @return the objectConfig
	 */
	public HashMap getObjectConfig() {
		// Returns the live map, so changes to it affect later serialization.
		return objectConfig;
	}

	/**
	 * @param objectConfig
	 *            the objectConfig to set
	 */
	public void setObjectConfig(HashMap objectConfig) {
		this.objectConfig = objectConfig;
	}

}
