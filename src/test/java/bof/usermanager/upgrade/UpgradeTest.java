/*
 * Builds an old schema in a named in-memory H2 database by running the first nine upgrade tasks by
 * hand and adding rows and a stored version. It then starts the module on the same URL and checks
 * what the remaining upgrade did. The static connection stays open across tests, so the queries
 * read the database that the module changed.
 */
package bof.usermanager.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bof.repository.UpgradeTask;
import bof.usermanager.HostedTest;
import bof.util.DBType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A database left at 0.0.10 by an older module, where c_isbuiltin was already added by hand, is
 * brought to the newest version by the next start.
 */
public class UpgradeTest extends HostedTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive while connections close, so the
	 * module's own connections open the same data.
	 */
	private static final String URL = "jdbc:h2:mem:old;DB_CLOSE_DELAY=-1";
	private static Connection conn;

	@BeforeClass
	public static void setUp() throws Exception {
		conn = DriverManager.getConnection(URL, "sa", "");
		UpgradeTask[] tasks = { new UpgradeTask_0_0_1(), new UpgradeTask_0_0_2(), new UpgradeTask_0_0_3(),
				new UpgradeTask_0_0_4(), new UpgradeTask_0_0_5(), new UpgradeTask_0_0_6(), new UpgradeTask_0_0_7(),
				new UpgradeTask_0_0_8(), new UpgradeTask_0_0_9() };
		Statement stmt = conn.createStatement();
		for (UpgradeTask task : tasks) {
			assertTrue(task.doUpgrade(conn, DBType.H2));
			// The groups are added right after the first task so that the later tasks find them
			// and carry them into t_hierarchy, where OLD ends up under GROUP.
			if (task instanceof UpgradeTask_0_0_1) {
				stmt.executeUpdate("insert into t_group (c_groupid, c_groupname) values ('OLD', 'old-top')");
				stmt.executeUpdate("insert into t_group (c_groupid, c_groupname, c_pgroupid) values ('OLDCHILD', 'old-child', 'OLD')");
			}
		}
		stmt.executeUpdate("alter table t_funclist add c_isbuiltin varchar(255)");
		stmt.executeUpdate("create table t_module_version (c_module varchar(255) primary key, c_version varchar(255))");
		// The key is the task package that DAOModule.upgrade looks up. Versions compare part by
		// part as numbers, so 0.0.9 counts below 0.0.10 and only tasks named 0.0.10 or later run.
		stmt.executeUpdate("insert into t_module_version values ('bof.usermanager.upgrade', '0.0.10')");
		// Inserted with no c_isenabled, so only the upgrade can make this user enabled.
		stmt.executeUpdate("insert into t_user (c_userid, c_username) values ('0123456789abcdef0123456789abcdef', 'old-user')");
		stmt.close();
		start("framework.xml", URL);
	}

	/**
	 * Reads the first column of the first row, so the query must return a row. Counts come back as
	 * text, for example "7".
	 */
	private static String value(String sql) throws Exception {
		Statement stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery(sql);
		rs.next();
		String value = rs.getString(1);
		stmt.close();
		return value;
	}

	@Test
	public void theNextStartRunsTheRemainingTasksOnce() throws Exception {
		assertEquals("0.0.23", value("select c_version from t_module_version"));
		assertEquals("7", value("select count(*) from t_funclist where c_isbuiltin = '1' and c_sysid = 'DEFAULT_SYS'"));
		assertEquals("0", value("select count(*) from t_user where c_isenabled is null or c_isenabled <> '1'"));
		assertEquals("0", value("select count(*) from t_userattr"));
		// A second run finds no task at or above the stored 0.0.23 and returns 0.
		assertEquals(0, dao().upgrade("bof.usermanager.upgrade"));
		loginAdmin();
		assertTrue(module.isEnabledUser("0123456789abcdef0123456789abcdef"));
		assertFalse(module.getRootFunctions().isEmpty());
	}

	@Test
	public void theEarlierTasksShapedTheTables() throws Exception {
		assertEquals("DEPARTMENT", value("select c_hiername from t_hierinfo where c_hierid = 'DEPARTMENT'"));
		assertEquals("0", value("select c_isdefault from t_group_user where c_userid = 'ADMIN' and c_groupid = 'DEPARTMENT'"));
		assertEquals("2", value("select count(*) from t_hierarchy where c_pid is null"));
		assertEquals("GROUP", value("select c_pid from t_hierarchy where c_groupid = 'OLD'"));
		assertEquals("DEFAULT_SYS", value("select c_sysid from t_role where c_roleid = 'ADMINS'"));
	}
}
