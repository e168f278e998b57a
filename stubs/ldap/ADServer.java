// Stand-in for the Active Directory server that ADAuthentication binds to and searches: UnboundID's
// in-memory directory server on this machine, holding the entries of an LDIF file. As in Active
// Directory, a simple bind whose name is the principal prefix followed by an account name binds as
// the entry with that sAMAccountName.
package ldap;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.util.Properties;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldif.LDIFReader;

public class ADServer {

	/**
	 * Starts the server at the host, port and base DN of the settings' provider_url, taking binds
	 * with their principal_prefix, as ad.properties gives them.
	 */
	public static InMemoryDirectoryServer start(Properties settings, InputStream ldif) throws Exception {
		URI url = new URI(settings.getProperty("provider_url"));
		final String baseDN = url.getPath().substring(1);
		final String prefix = settings.getProperty("principal_prefix");
		final InMemoryDirectoryServer[] server = new InMemoryDirectoryServer[1];
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDN);
		// Active Directory attributes such as sAMAccountName are not in the standard schema.
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
				InetAddress.getByName(url.getHost()), url.getPort(), null));
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
				String name = request.getRequest().getBindDN();
				if (!name.startsWith(prefix))
					return;
				SearchResultEntry entry = server[0].searchForEntry(baseDN, SearchScope.SUB,
						Filter.createEqualityFilter("sAMAccountName", name.substring(prefix.length())));
				if (entry != null)
					request.setRequest(new SimpleBindRequest(entry.getDN(), request.getRequest().getPassword().getValue()));
			}
		});
		server[0] = new InMemoryDirectoryServer(config);
		server[0].importFromLDIF(true, new LDIFReader(ldif));
		server[0].startListening();
		return server[0];
	}

	/**
	 * Arguments: the settings file (default src/main/webapp/WEB-INF/ad.properties) and the LDIF file
	 * (default stubs/ldap/directory.ldif). Runs until stopped.
	 */
	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (InputStream is = new FileInputStream(args.length > 0 ? args[0] : "src/main/webapp/WEB-INF/ad.properties")) {
			settings.load(is);
		}
		try (InputStream ldif = new FileInputStream(args.length > 1 ? args[1] : "stubs/ldap/directory.ldif")) {
			start(settings, ldif);
		}
		System.out.println("Directory listening at " + settings.getProperty("provider_url"));
		Thread.currentThread().join();
	}
}
