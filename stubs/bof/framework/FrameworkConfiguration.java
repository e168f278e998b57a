// Stand-in for the host framework's configuration: one XML document, and the licences it grants.
// This stand-in grants no licence, whatever the document holds.
package bof.framework;

import java.util.Collections;
import java.util.Map;

import org.w3c.dom.Document;

public class FrameworkConfiguration {
	private final Document document;

	public FrameworkConfiguration(Document document) {
		this.document = document;
	}

	public Document getDocument() {
		return document;
	}

	public Map<String, Object> getLicenseMap() {
		return Collections.emptyMap();
	}
}
