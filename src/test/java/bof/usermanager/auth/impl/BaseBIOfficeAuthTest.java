/*
 * Checks BaseBIOfficeAuth against the module's own user table. After the start, the module is set
 * to encrypt with CLASS and to validate through BaseBIOfficeAuth. The tests then read the admin
 * user's alias, roles and groups and change its password through that class.
 */
package bof.usermanager.auth.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bof.usermanager.HostedTest;
import bof.usermanager.UserManagerErrorCode;
import bof.usermanager.auth.UserInfo;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class BaseBIOfficeAuthTest extends HostedTest {

	@BeforeClass
	public static void setUp() throws Exception {
		start("framework.xml");
		module.getUserManagerConfig().setDefaultEncryptType("CLASS");
		module.getUserManagerConfig().setValidationClass(BaseBIOfficeAuth.class.getName());
	}

	@Test
	public void localUserInfoCarriesTheLocalRolesAndGroups() {
		// loginFromDB is given the stored digest from getPassword, not the plain password.
		assertTrue(module.loginFromDB("admin", module.getPassword("admin")));
		UserInfo info = module.getLocalUserInfo("admin", "admin");
		assertEquals("系统管理员", info.getAlias());
		assertNull(info.getPassword());
		assertEquals(Arrays.asList("Admins", "Users"), names(info.getRoles()));
		assertEquals("DEPARTMENT", info.getGroups().get(0).getName());
		// A user name with no row gives null.
		assertNull(module.getLocalUserInfo("nobody", "pw"));
	}

	@Test
	public void changePasswordGoesToTheModule() throws Exception {
		assertTrue(module.loginFromDB("admin", module.getPassword("admin")));
		BaseBIOfficeAuth auth = new BaseBIOfficeAuth();
		String digest = module.getPassword("admin");
		assertRefused(UserManagerErrorCode.OLD_WRONG_PASSWORD, () -> auth.changePassword("admin", "wrong", "x"));
		assertTrue(auth.changePassword("admin", "admin", "admin-2"));
		assertNotEquals(digest, module.getPassword("admin"));
		assertFalse(auth.isPasswordValidate("admin", "admin-2"));
		// Setting the password back yields the digest stored before, so the same password always
		// gives the same stored digest.
		assertTrue(auth.changePassword("admin", "admin-2", "admin"));
		assertEquals(digest, module.getPassword("admin"));
	}
}
