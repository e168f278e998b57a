// Stand-in for the host framework's message helper: the messages of a class are the resource
// bundle named after it; a key with no message reads as itself.
package bof.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MessageHelper {
	private final String bundleName;

	private MessageHelper(String bundleName) {
		this.bundleName = bundleName;
	}

	public static MessageHelper getInstance(Class<?> cls) {
		return new MessageHelper(cls.getName());
	}

	public String getMessage(String key) {
		try {
			return ResourceBundle.getBundle(bundleName).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
