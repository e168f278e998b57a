/*
 * Signs users in through a remote user service reached over SOAP, with the module started on its
 * matching configuration. The class setup first builds a parent and child group, a user and roles
 * on the remote side, so a login copies that user with its groups and roles into the local tables.
 * A sync the module refuses leaves no session, and a local account the remote side lacks is
 * removed.
 */
package bof.usermanager.auth.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bof.usermanager.HostedTest;
import bof.usermanager.UserManagerErrorCode;

import com.fenet.serverapi.manager.UserManager;
import com.fenet.serverapi.soapclient.SoapClientManager;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class BIOfficeAuthTest extends HostedTest {

	/**
	 * The remote server of WEB-INF/BIOffice.xml.
	 */
	static UserManager remote() throws Exception {
		// Each call builds a new client for the fixed host, port and service name; UserManager
		// here is the remote client class imported above, not the module's own.
		SoapClientManager client = new SoapClientManager();
		client.webServiceConInit("127.0.0.1", 8080, "UserManager", "UTF-8");
		return new UserManager(client);
	}

	@BeforeClass
	public static void setUp() throws Exception {
		UserManager remote = remote();
		remote.addUserGroup("总公司", "");
		remote.addUserGroup("分公司", "总公司");
		remote.newUser("liu", "liu-pw", "刘九");
		remote.setUserInGroup("liu", "分公司", false);
		remote.addRole("Analysts", "分析员");
		remote.addUserToRole("liu", "Analysts");
		remote.addUserToRole("liu", "FBISysAdmin");
		// The module starts only after the remote groups, user and roles exist.
		start("framework-bioffice.xml");
	}

	@Test
	public void aRemoteUserIsSyncedWithItsGroupsAndRoles() {
		module.logout();
		assertTrue(module.login("liu", "liu-pw"));
		String id = module.getCurrentUser().getId();
		// The third argument given to newUser comes back as the local description, and the parent
		// of the user's group is synced as well.
		assertEquals("刘九", module.getUserById(id).getDesc());
		assertEquals("分公司", module.getGroupsOfUser(id).get(0).getName());
		assertEquals("总公司", module.getParentGroup(module.getGroupsOfUser(id).get(0).getId()).getName());
		// containsAll requires only these three roles, whatever else the user holds.
		assertTrue(names(module.getAllRolesOfUser(id)).containsAll(Arrays.asList("Admins", "Analysts", "Users")));
		assertTrue(module.isAdmin(id));
	}

	@Test
	public void aSyncTheModuleRefusesLeavesNoOneSignedIn() throws Exception {
		loginAdmin();
		// The local role takes the alias Auditors, the same text the remote side then uses as a
		// role name.
		module.createRole("Reporting", "Auditors", null, "DEPARTMENT");
		module.logout();
		UserManager remote = remote();
		remote.newUser("ma", "ma-pw", "马");
		remote.addRole("Auditors", "审计");
		remote.addUserToRole("ma", "Auditors");
		// The clash surfaces from login as ROLE_ALIAS_EXIST, and nobody is left signed in.
		assertRefused(UserManagerErrorCode.ROLE_ALIAS_EXIST, () -> module.login("ma", "ma-pw"));
		assertFalse(module.isLogged());
	}

	@Test
	public void aUserTheServerLacksLosesItsLocalUser() {
		loginAdmin();
		module.createUser("DEPARTMENT", "ghost", null, null, "ghost-pw", true);
		module.logout();
		// This account exists only locally, so the login fails and the local user is removed.
		assertFalse(module.login("ghost", "ghost-pw"));
		assertNull(module.getUserByName("ghost"));
	}

	@Test
	public void wrongPasswordsAndUnknownUsersAreRefused() {
		module.logout();
		assertFalse(module.login("liu", "wrong"));
		assertFalse(module.login("nobody", "liu-pw"));
		assertFalse(module.isLogged());
		// admin still signs in with its local password.
		assertTrue(module.login("admin", "admin"));
	}
}
