// Stand-in for the host framework's XML helpers.
package bof.util;

import java.io.InputStream;
import java.lang.reflect.Method;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlUtility {

	public static Document parse(InputStream is) {
		try {
			try {
				return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot read XML", e);
		}
	}

	/**
	 * The first child element with the tag name, or null; a null parent has none.
	 */
	public static Element getChildElementByTagName(Element parent, String tagName) {
		if (parent == null)
			return null;
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && tagName.equals(child.getNodeName()))
				return (Element) child;
		}
		return null;
	}

	/**
	 * Hands the text of each child element to the object's String setter of the same name, e.g.
	 * &lt;validationClass&gt; to setValidationClass; elements with no such setter are passed over.
	 */
	public static void loadObject(Element element, Object object) {
		if (element == null)
			return;
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (!(child instanceof Element))
				continue;
			String name = child.getNodeName();
			String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
			try {
				Method method = object.getClass().getMethod(setter, String.class);
				method.invoke(object, child.getTextContent().trim());
			} catch (NoSuchMethodException e) {
				// not a setting of this object
			} catch (Exception e) {
				throw new IllegalArgumentException("Cannot set " + name, e);
			}
		}
	}
}
