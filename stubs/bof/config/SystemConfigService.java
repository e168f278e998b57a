// Stand-in for the host framework's system configuration service: the values are the children of
// the configuration's systemconfig element, by tag name.
package bof.config;

import bof.util.XmlUtility;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SystemConfigService implements ISystemConfigService {
	private final Element config;

	public SystemConfigService(Document document) {
		config = XmlUtility.getChildElementByTagName(document.getDocumentElement(), "systemconfig");
	}

	public String getValue(String key) {
		Element value = XmlUtility.getChildElementByTagName(config, key);
		return value == null ? null : value.getTextContent().trim();
	}
}
