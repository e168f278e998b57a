/*
 * Signs users in against an in-memory directory server loaded from a properties file and an LDIF,
 * with the module started on its directory configuration. Logging in with a directory account
 * copies it into the local user tables even when the login is then refused for lack of a role,
 * while a local account the directory lacks is deleted and admin keeps its local password. One
 * directory instance serves all tests and is shut down after them.
 */
package bof.usermanager.auth.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bof.usermanager.HostedTest;
import bof.usermanager.IRoleForGroup;
import bof.usermanager.RoleForGroup;
import bof.usermanager.UserManagerErrorCode;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import ldap.ADServer;

public class ADAuthenticationTest extends HostedTest {
	private static InMemoryDirectoryServer directory;

	@BeforeClass
	public static void setUp() throws Exception {
		Properties settings = new Properties();
		try (InputStream is = new FileInputStream("src/main/webapp/WEB-INF/ad.properties");
				InputStream ldif = new FileInputStream("stubs/ldap/directory.ldif")) {
			settings.load(is);
			// Both input streams are closed when the block ends, after ADServer.start has read the
			// settings and the LDIF.
			directory = ADServer.start(settings, ldif);
		}
		start("framework-ad.xml");
	}

	@AfterClass
	public static void tearDown() {
		// Passing true also closes connections still open to the directory.
		directory.shutDown(true);
	}

	@Test
	public void aDirectoryAccountIsSyncedAndSignedInOnceItHasARole() throws Exception {
		module.logout();
		// The first login fails with NO_ROLE_GRANT, yet the account is already synced with its
		// alias and its department from the directory.
		assertRefused(UserManagerErrorCode.NO_ROLE_GRANT, () -> module.login("zhangsan", "zhangsan-secret"));
		assertFalse(module.isLogged());
		assertEquals("张三", module.getUserByName("zhangsan").getAlias());
		assertEquals("研发部", module.getGroupsOfUser(module.getUserByName("zhangsan").getId()).get(0).getName());

		loginAdmin();
		String role = module.createRole("Developers", "开发", null, "DEPARTMENT");
		String dept = module.getGroupByName("研发部").getId();
		// Granting a role to the synced department, without the descend flag, is enough for the
		// same account to sign in.
		module.assignRolesToGroup(dept, Collections.<IRoleForGroup> singletonList(
				new RoleForGroup(module.getRoleById(role), false)));
		module.logout();
		assertTrue(module.login("zhangsan", "zhangsan-secret"));
		assertEquals("zhangsan", module.getCurrentUser().getName());
		assertEquals("登录", lastLog()[2]);
	}

	@Test
	public void wrongAndEmptyPasswordsAreRefused() {
		module.logout();
		assertFalse(module.login("lisi", "wrong"));
		// An empty password is refused just like a wrong one.
		assertFalse(module.login("lisi", ""));
		assertFalse(module.isLogged());
	}

	@Test
	public void anAccountTheSearchCannotReadIsRefused() throws Exception {
		String reader = "cn=ldapreader,ou=People,dc=example,dc=com";
		// Once the reader entry's password changes, a correct user password is refused as well and
		// no local user appears.
		directory.modify(reader, new Modification(ModificationType.REPLACE, "userPassword", "changed"));
		try {
			module.logout();
			assertFalse(module.login("lisi", "lisi-secret"));
			assertNull(module.getUserByName("lisi"));
		} finally {
			// The previous password is put back in finally, so the following tests find the
			// directory as before.
			directory.modify(reader, new Modification(ModificationType.REPLACE, "userPassword", "reader-secret"));
		}
	}

	@Test
	public void anEntryWithNoNameOrDepartmentIsSyncedIntoTheRoot() throws Exception {
		// None of the attributes on this entry names a department, and its synced user is expected
		// in the root DEPARTMENT.
		directory.add("dn: cn=wangwu,ou=People,dc=example,dc=com", "objectClass: person", "objectClass: user",
				"objectCategory: Person", "cn: wangwu", "sn: wang", "sAMAccountName: wangwu", "userPassword: wangwu-secret");
		module.logout();
		assertRefused(UserManagerErrorCode.NO_ROLE_GRANT, () -> module.login("wangwu", "wangwu-secret"));
		assertEquals("DEPARTMENT", module.getGroupsOfUser(module.getUserByName("wangwu").getId()).get(0).getId());
	}

	@Test
	public void adminIsCheckedLocally() {
		module.logout();
		// admin signs in with its local password, and a different password is refused.
		assertTrue(module.login("admin", "admin"));
		assertFalse(module.login("admin", "admin-secret"));
	}

	@Test
	public void anAccountTheDirectoryLacksLosesItsLocalUser() {
		loginAdmin();
		module.createUser("DEPARTMENT", "ghost", null, null, "ghost-pw", true);
		module.logout();
		// This account exists only locally, so the failed login also deletes the local user.
		assertFalse(module.login("ghost", "ghost-pw"));
		assertNull(module.getUserByName("ghost"));
		assertFalse(module.isLogged());
	}
}
