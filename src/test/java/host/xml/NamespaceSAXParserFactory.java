// Test host: stand-in for Android's default SAX parser factory (org.apache.harmony.xml.parsers.SAXParserFactoryImpl,
// whose Expat reader needs a native library Robolectric lacks): the JDK's parser with namespace
// processing on, as Android's reader has it by default, so handlers get element local names.
package host.xml;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Only newSAXParser, setFeature and getFeature reach f; other settings made on this object, such
 * as setValidating, stay here and do not affect the parsers it returns.
 */
public class NamespaceSAXParserFactory extends SAXParserFactory {

	/**
	 * newDefaultInstance takes the JDK's built-in factory without the
	 * javax.xml.parsers.SAXParserFactory lookup, so making f cannot select this class again.
	 */
	private final SAXParserFactory f = SAXParserFactory.newDefaultInstance();

	public NamespaceSAXParserFactory() {
		// Set before any parser exists, since a parser takes the settings of f when it is created.
		f.setNamespaceAware(true);
	}

	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		return f.newSAXParser();
	}

	public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		f.setFeature(name, value);
	}

	public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return f.getFeature(name);
	}
}
