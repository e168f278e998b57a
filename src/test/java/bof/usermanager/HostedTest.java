/*
 * Gives each test class a shared module, started from a configuration resource whose database URL
 * is replaced. It also provides helpers: logging in as admin, reading the last operation-log entry
 * and metadata documents, pulling ids or names out of lists by reflection, and asserting that a
 * call fails with a given error code.
 */
package bof.usermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import bof.BOFException;
import bof.framework.Framework;
import bof.metadata.MetadataModule;
import bof.metadata.assist.CategoryResource;
import bof.repository.DAOModule;
import bof.repository.OperationLogModule;
import bof.usermanager.example.Example;
import bof.util.XmlUtility;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Starts the module once per JVM (one test class) as the example host does, on a fresh in-memory
 * database.
 */
public abstract class HostedTest {
	protected static UserManagerModule module;

	protected static void start(String configResource) throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the named in-memory H2 database alive after its connections
		// close, so the tests' own JDBC connections made through dao() see the module's data.
		start(configResource, "jdbc:h2:mem:security;DB_CLOSE_DELAY=-1");
	}

	protected static void start(String configResource, String url) throws Exception {
		Document config = Framework.readConfiguration(configResource);
		Element database = XmlUtility.getChildElementByTagName(config.getDocumentElement(), "database");
		// Overwrites the url element under database in the parsed configuration before the module
		// starts, so the URL in the resource is never used.
		XmlUtility.getChildElementByTagName(database, "url").setTextContent(url);
		module = Example.start(config);
	}

	protected static DAOModule dao() {
		return (DAOModule) module.getDaoModule();
	}

	protected static void loginAdmin() {
		// Logging out first lets this login replace any user a previous test left logged in.
		module.logout();
		if (!module.login("admin", "admin"))
			fail("admin cannot log in");
	}

	/**
	 * The last entry of the operation log: { user, alias, message, detail, session id }.
	 */
	protected static String[] lastLog() {
		List<String[]> entries = ((OperationLogModule) module.getLogModule()).getEntries();
		// Takes the entry at the end of the list, which throws if the log is empty.
		return entries.get(entries.size() - 1);
	}

	protected static CategoryResource document(String id) {
		return ((MetadataModule) module.getMetadataModule()).getDocument(id);
	}

	protected static List<String> ids(List<?> objects) {
		return each(objects, "getId");
	}

	protected static List<String> names(List<?> objects) {
		return each(objects, "getName");
	}

	/**
	 * Calls the named no-argument getter on each object by reflection and casts the result to
	 * String, so any element type that has that getter works.
	 */
	private static List<String> each(List<?> objects, String getter) {
		List<String> values = new ArrayList<String>();
		try {
			for (Object object : objects)
				values.add((String) object.getClass().getMethod(getter).invoke(object));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return values;
	}

	protected interface Call {
		void run() throws Exception;
	}

	/**
	 * Passes only when the call throws a BOFException with exactly the given code. If nothing is
	 * thrown the test fails, and exceptions of other types pass straight through.
	 */
	protected static void assertRefused(Enum<?> code, Call call) throws Exception {
		try {
			call.run();
			fail("expected " + code.name());
		} catch (BOFException e) {
			assertEquals(code, e.getErrorCode());
		}
	}
}
