// Stand-in for the host framework's DAO module: every call goes through one Hibernate session on the
// H2 database of the configuration, and each write is committed at once. It also runs a module's
// upgrade tasks, as the framework does before the module is used.
package bof.repository;

import bof.connectionpool.IConnectionInfo;
import bof.util.DBType;
import bof.util.XmlUtility;

import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.hibernate.LockOptions;
import org.hibernate.Session;
import org.hibernate.cfg.Configuration;
import org.hibernate.collection.spi.PersistentCollection;
import org.hibernate.engine.spi.CollectionEntry;
import org.hibernate.engine.spi.CollectionKey;
import org.hibernate.engine.spi.EntityEntry;
import org.hibernate.engine.spi.PersistenceContext;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.engine.spi.Status;
import org.hibernate.internal.util.collections.IdentityMap;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.persister.collection.CollectionPersister;
import org.hibernate.query.Query;
import org.hibernate.type.Type;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@SuppressWarnings("rawtypes")
public class DAOModule implements IDAOModule, IRepository, IConnectionInfo {
	private static final Logger log = Logger.getLogger(DAOModule.class);
	private final String url;
	private final String user;
	private final String password;
	private final List<Class> pojoClasses = new ArrayList<Class>();
	private Session session;

	/**
	 * The JDBC settings are the url, user and password children of the configuration's database
	 * element.
	 */
	public DAOModule(Document configuration) {
		Element database = XmlUtility.getChildElementByTagName(configuration.getDocumentElement(), "database");
		url = XmlUtility.getChildElementByTagName(database, "url").getTextContent().trim();
		user = XmlUtility.getChildElementByTagName(database, "user").getTextContent().trim();
		password = XmlUtility.getChildElementByTagName(database, "password").getTextContent().trim();
	}

	public void addPOJOClass(Class pojoClass) {
		pojoClasses.add(pojoClass);
	}

	/**
	 * Opened at the first call, once the module has added its entity classes.
	 */
	private Session session() {
		if (session == null) {
			Configuration cfg = new Configuration();
			cfg.setProperty("hibernate.connection.driver_class", "org.h2.Driver");
			cfg.setProperty("hibernate.connection.url", url);
			cfg.setProperty("hibernate.connection.username", user);
			cfg.setProperty("hibernate.connection.password", password);
			cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
			for (Class pojoClass : pojoClasses)
				cfg.addAnnotatedClass(pojoClass);
			session = cfg.buildSessionFactory().openSession();
			session.beginTransaction();
		}
		return session;
	}

	public Object load(String className, Serializable id) {
		return session().get(className, id);
	}

	public List findAll(String className) {
		return session().createQuery("from " + className).list();
	}

	public List findAllOrderByName(String className) {
		return session().createQuery("from " + className + " o order by o.name").list();
	}

	private Query namedQuery(String queryName, Object[] params) {
		Query query = session().getNamedQuery(queryName);
		for (int i = 0; i < params.length; i++)
			query.setParameter(i, params[i]);
		return query;
	}

	public List findByNamedQuery(String queryName, Object[] params) {
		return namedQuery(queryName, params).list();
	}

	public Object findByNamedQueryUnique(String queryName, Object[] params) {
		return namedQuery(queryName, params).uniqueResult();
	}

	public int executeNamedQuery(String queryName, Object[] params) {
		int count = namedQuery(queryName, params).executeUpdate();
		doCommit();
		return count;
	}

	/**
	 * The saved object is read again, and so are the entities it refers to, so that their
	 * collections hold what was saved.
	 */
	public void save(Object object) {
		session().save(object);
		doCommit();
		session().refresh(object);
		refreshReferences(object);
	}

	public void update(Object object) {
		session().update(object);
		doCommit();
	}

	/**
	 * The entities the deleted object referred to are read again, so that their collections no
	 * longer hold it.
	 */
	public void delete(Object object) {
		session().delete(object);
		doCommit();
		refreshReferences(object);
	}

	public void deleteAll(Collection objects) {
		for (Object object : objects)
			delete(object);
	}

	/**
	 * Drops the collections of each entity the object refers to and reads the entity again, so that
	 * its collections are loaded anew when next used.
	 */
	private void refreshReferences(Object object) {
		PersistenceContext context = ((SessionImplementor) session).getPersistenceContext();
		ClassMetadata meta = session.getSessionFactory().getClassMetadata(object.getClass());
		Type[] types = meta.getPropertyTypes();
		for (int i = 0; i < types.length; i++) {
			Object value = types[i].isEntityType() ? meta.getPropertyValue(object, meta.getPropertyNames()[i]) : null;
			if (value == null || !session.contains(value))
				continue;
			Serializable id = session.getIdentifier(value);
			String entityName = session.getEntityName(value);
			for (Map.Entry<PersistentCollection, CollectionEntry> entry : IdentityMap
					.concurrentEntries(context.getCollectionEntries())) {
				CollectionPersister persister = entry.getValue().getLoadedPersister();
				if (persister != null && id.equals(entry.getValue().getLoadedKey())
						&& persister.getOwnerEntityPersister().getEntityName().equals(entityName)) {
					entry.getKey().unsetSession((SessionImplementor) session);
					context.getCollectionEntries().remove(entry.getKey());
					context.getCollectionsByKey().remove(new CollectionKey(persister, id));
				}
			}
			session.refresh(value);
		}
	}

	public void deleteById(String className, Serializable id) {
		Object object = load(className, id);
		if (object != null)
			delete(object);
	}

	/**
	 * Commits what the session holds and begins the next transaction. When the database refuses what
	 * is flushed, the transaction is rolled back, which empties the session: the entities that were
	 * stored before are put back in the next transaction, so that the module goes on working with them.
	 */
	public void doCommit() {
		try {
			session().flush();
		} catch (RuntimeException e) {
			List<Object> stored = new ArrayList<Object>();
			for (Map.Entry<Object, EntityEntry> entry : ((SessionImplementor) session).getPersistenceContext().reentrantSafeEntityEntries()) {
				if (entry.getValue().getStatus() == Status.MANAGED && entry.getValue().isExistsInDatabase())
					stored.add(entry.getKey());
			}
			session.getTransaction().rollback();
			session.beginTransaction();
			for (Object entity : stored)
				session.buildLockRequest(LockOptions.NONE).lock(entity);
			throw e;
		}
		session.getTransaction().commit();
		session.beginTransaction();
	}

	/**
	 * Commits what the session holds, then ends the session and its connections, as the framework
	 * does when it stops.
	 */
	public void close() {
		if (session != null) {
			session.getTransaction().commit();
			session.close();
			session.getSessionFactory().close();
		}
		session = null;
	}

	public IRepository getRepository() {
		return this;
	}

	public IConnectionInfo getConnectionInfo() {
		return this;
	}

	public String getUrl() {
		return url;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Runs the upgrade tasks of the package (classes UpgradeTask_x_y_z) in version order, from the
	 * version stored for the package, and stores the version each task reaches. Versions with no
	 * task are skipped. Returns the number of tasks run.
	 */
	public int upgrade(String taskPackage) throws Exception {
		try (Connection conn = DriverManager.getConnection(url, user, password)) {
			Statement stmt = conn.createStatement();
			stmt.executeUpdate("create table if not exists t_module_version (c_module varchar(255) primary key, c_version varchar(255))");
			stmt.close();
			String version = storedVersion(conn, taskPackage);
			int count = 0;
			for (Map.Entry<String, Class<?>> entry : findTasks(taskPackage).entrySet()) {
				String taskVersion = entry.getKey();
				Class<?> taskClass = entry.getValue();
				if (version != null && compareVersions(taskVersion, version) < 0)
					continue;
				UpgradeTask task = (UpgradeTask) taskClass.getDeclaredConstructor().newInstance();
				log.info("Upgrade " + taskPackage + " from " + taskVersion + " to " + task.getNewVersion());
				if (!task.doUpgrade(conn, DBType.H2))
					throw new SQLException("Upgrade task " + taskClass.getName() + " failed");
				version = task.getNewVersion();
				storeVersion(conn, taskPackage, version);
				count++;
			}
			return count;
		}
	}

	private static String storedVersion(Connection conn, String module) throws SQLException {
		PreparedStatement prep = conn.prepareStatement("select c_version from t_module_version where c_module = ?");
		prep.setString(1, module);
		ResultSet rs = prep.executeQuery();
		String version = rs.next() ? rs.getString(1) : null;
		prep.close();
		return version;
	}

	private static void storeVersion(Connection conn, String module, String version) throws SQLException {
		PreparedStatement prep = conn.prepareStatement("merge into t_module_version (c_module, c_version) key (c_module) values (?, ?)");
		prep.setString(1, module);
		prep.setString(2, version);
		prep.executeUpdate();
		prep.close();
	}

	/**
	 * The task classes found in the package's class folders, ordered by version.
	 */
	private static TreeMap<String, Class<?>> findTasks(String taskPackage) throws Exception {
		TreeMap<String, Class<?>> tasks = new TreeMap<String, Class<?>>(DAOModule::compareVersions);
		Enumeration<URL> dirs = DAOModule.class.getClassLoader().getResources(taskPackage.replace('.', '/'));
		while (dirs.hasMoreElements()) {
			for (String file : new File(dirs.nextElement().toURI()).list()) {
				if (file.matches("UpgradeTask_\\d+_\\d+_\\d+\\.class")) {
					String name = file.substring(0, file.length() - ".class".length());
					tasks.put(name.substring("UpgradeTask_".length()).replace('_', '.'),
							Class.forName(taskPackage + "." + name));
				}
			}
		}
		return tasks;
	}

	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.min(x.length, y.length); i++) {
			int c = Integer.compare(Integer.parseInt(x[i]), Integer.parseInt(y[i]));
			if (c != 0)
				return c;
		}
		return Integer.compare(x.length, y.length);
	}
}
