/*
 * Tests key/value attributes on users, groups and departments, and the data-limit group
 * expressions of a user, through the module's public calls. Admin logs in once for the whole
 * class. Each test creates its own user or group under a name no other test uses, so the tests can
 * share one database. One test writes a row straight into the attribute table over plain JDBC,
 * then checks that the module refuses the clashing add but keeps working afterwards.
 */
package bof.usermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class AttributeTest extends HostedTest {

	@BeforeClass
	public static void setUp() throws Exception {
		start("framework.xml");
		loginAdmin();
	}

	/**
	 * Builds a string of 2000 copies of one character, used to exercise the long-value field
	 * rather than the short value.
	 */
	private static String longText() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 2000; i++)
			text.append("长");
		return text.toString();
	}

	@Test
	public void userAttributes() {
		String user = module.createUser("DEPARTMENT", "attr-user", null, null, "pw", true);
		// The third argument is the short value and the fourth the long value; each attribute here
		// fills only one of them.
		module.addUserAttribute(user, "phone", "123", null);
		module.addUserAttribute(user, "note", null, longText());
		assertEquals("123", ((UserAttribute) module.getUserAttribute(user, "phone")).getValue());
		assertEquals(longText(), ((UserAttribute) module.getUserAttribute(user, "note")).getLongValue());
		assertEquals(2, module.getAllUserAttributes(user).size());
		// The update replaces both values, here "456" as the short value and "x" as the long one.
		module.updateUserAttribute(user, "phone", "456", "x");
		assertEquals("456", ((UserAttribute) module.getUserAttribute(user, "phone")).getValue());
		module.removeUserAttribute(user, "phone");
		assertNull(module.getUserAttribute(user, "phone"));
		// After the removal only note is left, so the count drops from 2 to 1.
		assertEquals(1, module.getAllUserAttributes(user).size());
	}

	@Test
	public void aWriteTheDatabaseRefusesLeavesTheNextOneWorking() throws Exception {
		String user = module.createUser("DEPARTMENT", "stored-attr", null, null, "pw", true);
		// Opens a separate connection with the module's own URL and credentials, so the row is
		// written without going through the module.
		try (Connection conn = DriverManager.getConnection(dao().getUrl(), dao().getUser(), dao().getPassword())) {
			PreparedStatement prep = conn.prepareStatement("insert into t_userattr (c_userid, c_key, c_value) values (?, 'phone', '1')");
			prep.setString(1, user);
			prep.executeUpdate();
		}
		try {
			// The key already sits in the table, so the add must be refused; any RuntimeException
			// is accepted.
			module.addUserAttribute(user, "phone", "2", null);
			fail("a key stored by an earlier run is refused");
		} catch (RuntimeException e) {
		}
		// After the refusal a new attribute is written and account info is read, and both the new
		// row and the pre-stored phone row must be readable.
		module.addUserAttribute(user, "mail", "m@example.org", null);
		module.getMyAccountInfo();
		assertEquals("m@example.org", ((UserAttribute) module.getUserAttribute(user, "mail")).getValue());
		assertEquals("1", ((UserAttribute) module.getUserAttribute(user, "phone")).getValue());
	}

	@Test
	public void groupAndDepartmentAttributes() {
		String group = module.createGroup("DEPARTMENT", "属性组", null, null);
		String dep = module.createDepartment("DEPARTMENT", "属性部", null, null, "ATTR");
		module.addGroupAttribute(group, "color", "red", null);
		module.addDepartmentAttribute(dep, "color", "blue", longText());
		assertEquals("red", ((GroupAttribute) module.getGroupAttribute(group, "color")).getValue());
		assertEquals(longText(), ((GroupAttribute) module.getDepartmentAttribute(dep, "color")).getLongValue());
		module.updateDepartmentAttribute(dep, "color", "green", null);
		assertEquals("green", ((GroupAttribute) module.getDepartmentAttribute(dep, "color")).getValue());
		assertEquals(1, module.getAllGroupAttributes(group).size());
		assertEquals(1, module.getAllDepartmentAttributes(dep).size());
		module.removeDepartmentAttribute(dep, "color");
		module.removeGroupAttribute(group, "color");
		assertNull(module.getGroupAttribute(group, "color"));
		assertTrue(module.getAllDepartmentAttributes(dep).isEmpty());
	}

	@Test
	public void dataLimitGroupExpressions() {
		String user = module.createUser("DEPARTMENT", "limited", null, null, "pw", true);
		// Each inner list pairs a group id with an operator. The last entry has none, and the
		// asserts show that no expression is stored for it.
		List<List<String>> expression = Arrays.asList(Arrays.asList("g1", "AND"), Arrays.asList("g2", "OR"),
				Arrays.asList("g3"));
		module.addGroupExpByList(user, expression);
		assertEquals("AND", module.getDataLimitGroupExp(user, "g1").getOperate());
		assertEquals("OR", module.getDataLimitGroupExp(user, "g2").getOperate());
		assertNull(module.getDataLimitGroupExp(user, "g3"));
		// The new user is also registered as a metadata document of type USER.
		assertEquals("USER", document(user).getType());
		// A second call replaces the user's whole expression, so g1 disappears and g2 now carries
		// NOT.
		module.addGroupExpByList(user, Arrays.asList(Arrays.asList("g2", "NOT")));
		assertNull(module.getDataLimitGroupExp(user, "g1"));
		assertEquals("NOT", module.getDataLimitGroupExp(user, "g2").getOperate());
		module.deleteGroupExpByUserId(user);
		assertNull(module.getDataLimitGroupExp(user, "g2"));
	}
}
