/*
 * Tests the function tree. It covers creating nested functions and reading their roots, children
 * and parents, changing aliases, and deleting functions only when they are leaves and not built
 * in. It also checks each field on creation and grants functions to roles, which then reach the
 * roles' users. Admin logs in again before every test. The last test checks that, with no licence
 * installed, some of the created functions never appear in the lists.
 */
package bof.usermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class FunctionTest extends HostedTest {

	@BeforeClass
	public static void setUp() throws Exception {
		start("framework.xml");
	}

	@Before
	public void asAdmin() {
		// This runs before every test because some tests end with a plain user still logged in.
		loginAdmin();
	}

	@Test
	public void createUpdateAndDeleteAFunctionTree() throws Exception {
		assertTrue(module.createFunction("REPORT", null, "报表", "报表功能", "desc"));
		assertTrue(module.createFunction("REPORT_PRINT", "REPORT", "打印", "打印报表", null));
		assertTrue(ids(module.getRootFunctions()).contains("REPORT"));
		assertEquals(Arrays.asList("REPORT_PRINT"), ids(module.getSubFunctions("REPORT")));
		assertEquals("REPORT", module.getParentFunction("REPORT_PRINT").getId());
		// New functions reach the ADMINS role without being set on it, and the last log message is
		// the role-permission entry.
		assertTrue(ids(module.getFunctionsOfRole("ADMINS")).containsAll(Arrays.asList("REPORT", "REPORT_PRINT")));
		assertEquals("设置角色操作权限", lastLog()[2]);

		module.updateFunction("REPORT", "报表模块", "new desc");
		assertEquals("报表模块", module.getFunctionById("REPORT").getAlias());
		// Giving REPORT the alias that REPORT_PRINT already holds is refused.
		assertRefused(UserManagerErrorCode.FUNCTION_ALIAS_EXISTS, () -> module.updateFunction("REPORT", "打印报表", null));

		// A function with a child cannot be deleted; once the child is deleted it also drops out
		// of the ADMINS role.
		assertRefused(UserManagerErrorCode.CANNOT_DELETE_NONEMPTY_FUNCTION, () -> module.deleteFunction("REPORT"));
		module.deleteFunction("REPORT_PRINT");
		assertNull(module.getFunctionById("REPORT_PRINT"));
		assertTrue(module.getSubFunctions("REPORT").isEmpty());
		assertFalse(ids(module.getFunctionsOfRole("ADMINS")).contains("REPORT_PRINT"));
		module.deleteFunction("REPORT");
		assertRefused(UserManagerErrorCode.NOT_EXIST_FUNCTION, () -> module.deleteFunction("REPORT"));
		// DATA_SAVE is built in, so it cannot be deleted, while an id that is already gone is
		// reported as missing.
		assertRefused(UserManagerErrorCode.CANNOT_DELETE_BUILTIN_FUNCTION, () -> module.deleteFunction("DATA_SAVE"));
	}

	@Test
	public void createFunctionChecksEachField() throws Exception {
		module.createFunction("CHECKED", null, "已查", "已查别名", null);
		// Each call breaks one rule in turn: an empty id, an existing id, an id with a space, an
		// empty name, an existing name and an existing alias.
		assertRefused(UserManagerErrorCode.FUNCTION_ID_IS_NULL, () -> module.createFunction("", null, "名", "别", null));
		assertRefused(UserManagerErrorCode.FUNCTION_ID_EXISTS, () -> module.createFunction("CHECKED", null, "名", "别", null));
		assertRefused(UserManagerErrorCode.FUNCID_IS_NOT_CODE, () -> module.createFunction("not code", null, "名", "别", null));
		assertRefused(UserManagerErrorCode.FUNCTION_NAME_IS_NULL, () -> module.createFunction("F1", null, "", "别", null));
		assertRefused(UserManagerErrorCode.FUNCTION_NAME_EXISTS, () -> module.createFunction("F1", null, "已查", "别", null));
		assertRefused(UserManagerErrorCode.FUNCTION_ALIAS_EXISTS, () -> module.createFunction("F1", null, "名", "已查别名", null));
		// A member of GROUPADMINS does not count as an admin, so both creating and deleting
		// functions are refused for it.
		String user = module.createUser("DEPARTMENT", "no-admin", null, null, "pw", true);
		module.assignRolesToUser(user, Arrays.asList("GROUPADMINS"));
		module.logout();
		assertTrue(module.login("no-admin", "pw"));
		assertRefused(UserManagerErrorCode.USER_IS_NOT_ADMIN, () -> module.createFunction("F2", null, "名", "别", null));
		assertRefused(UserManagerErrorCode.USER_IS_NOT_ADMIN, () -> module.deleteFunction("CHECKED"));
	}

	@Test
	public void functionsGivenToRolesReachTheirUsers() throws Exception {
		module.createFunction("EXPORT", null, "导出", "导出数据", null);
		module.createFunction("IMPORT", null, "导入", "导入数据", null);
		String role = module.createRole("Exporters", "导出员", null, "DEPARTMENT");
		module.setFunctionsOfRole(role, Arrays.asList("EXPORT"));
		// The detail field of the log entry names the role by its id and alias.
		assertEquals("角色ID：" + role + ";角色别名：导出员", lastLog()[3]);
		assertEquals(Arrays.asList("EXPORT"), ids(module.getFunctionsByRoleId(role)));
		// The functions of a built-in role such as ADMINS cannot be replaced, and unknown function
		// ids are refused.
		assertRefused(UserManagerErrorCode.CANNOT_SET_BUILTIN_ROLE_FUNCTION, () -> module.setFunctionsOfRole("ADMINS", Collections.<String> emptyList()));
		assertRefused(UserManagerErrorCode.NOT_EXIST_FUNCTION, () -> module.setFunctionsOfRole(role, Arrays.asList("NOTHING")));
		// Only a lower bound is checked, since other tests in this class add functions as well.
		assertTrue(module.getAllFunctions().size() >= 9);

		String user = module.createUser("DEPARTMENT", "exporter", null, null, "pw", true);
		module.assignRolesToUser(user, Arrays.asList(role));
		module.logout();
		assertTrue(module.login("exporter", "pw"));
		// The exporter holds only EXPORT through its single role, so that is the only function and
		// the only root it sees.
		assertEquals(Arrays.asList("EXPORT"), ids(module.getAllFunctionsOfCurrentUser()));
		assertEquals(Arrays.asList("EXPORT"), ids(module.getRootFunctionsOfCurrentUser()));
		assertTrue(module.isCurUserFuncTypeAccessible("EXPORT"));
		assertFalse(module.isCurUserFuncTypeAccessible("IMPORT"));
		module.assertCurFunctionAccessible("EXPORT");
		assertRefused(UserManagerErrorCode.NO_PERMISSION, () -> module.assertCurFunctionAccessible("IMPORT"));
		// As admin, the same check on IMPORT passes even though no role was given that function.
		loginAdmin();
		assertTrue(module.isCurUserFuncTypeAccessible("IMPORT"));
	}

	@Test
	public void withNoLicenceTheLicensedFunctionsAreLeftOut() {
		// This database has no licences installed.
		assertTrue(module.getLicenses().isEmpty());
		module.createFunction("DASHBOARD", null, "仪表盘", "仪表盘", null);
		module.createFunction("BROWSE", null, "浏览", "浏览", null);
		module.createFunction("BROWSE_DASHBOARD", "BROWSE", "浏览仪表盘", "浏览仪表盘", null);
		module.createFunction("BROWSE_TABLE", "BROWSE", "浏览表格", "浏览表格", null);
		List<String> roots = ids(module.getRootFunctions());
		assertTrue(roots.contains("BROWSE"));
		// DASHBOARD and BROWSE_DASHBOARD were created but are missing from every list, while
		// BROWSE and BROWSE_TABLE remain.
		assertFalse(roots.contains("DASHBOARD"));
		assertEquals(Arrays.asList("BROWSE_TABLE"), ids(module.getSubFunctions("BROWSE")));
		assertEquals(Arrays.asList("BROWSE_TABLE"), ids(module.getSubFunctionsOfCurrentUser("BROWSE")));
	}
}
