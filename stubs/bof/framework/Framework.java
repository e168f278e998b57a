// Stand-in for the host framework: reads one XML configuration, serves the web application's
// servlet context and keeps the modules registered by name.
package bof.framework;

import bof.util.XmlUtility;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockServletContext;
import org.w3c.dom.Document;

public class Framework implements IFramework {
	private final FrameworkConfiguration configuration;
	private final ServletContext servletContext;
	private final Map<String, IModule> modules = new HashMap<String, IModule>();

	/**
	 * The servlet context serves the files under webappDir.
	 */
	public Framework(Document document, String webappDir) {
		this.configuration = new FrameworkConfiguration(document);
		this.servletContext = new MockServletContext(webappDir, new FileSystemResourceLoader());
	}

	/**
	 * Reads the configuration from a class path resource.
	 */
	public static Document readConfiguration(String resource) {
		InputStream is = Framework.class.getClassLoader().getResourceAsStream(resource);
		if (is == null)
			throw new IllegalArgumentException("No configuration " + resource);
		return XmlUtility.parse(is);
	}

	public void addModule(String name, IModule module) {
		modules.put(name, module);
	}

	public IModule getModule(String name) {
		return modules.get(name);
	}

	public FrameworkConfiguration getFrameworkConfiguraion() {
		return configuration;
	}

	public ServletContext getServletContext() {
		return servletContext;
	}
}
