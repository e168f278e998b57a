// Stand-in for the host framework's DAO module, the module's access to its entities.
package bof.repository;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

@SuppressWarnings("rawtypes")
public interface IDAOModule {
	void addPOJOClass(Class pojoClass);

	/**
	 * Null when there is no row with the id.
	 */
	Object load(String className, Serializable id);

	List findAll(String className);

	List findAllOrderByName(String className);

	List findByNamedQuery(String queryName, Object[] params);

	Object findByNamedQueryUnique(String queryName, Object[] params);

	int executeNamedQuery(String queryName, Object[] params);

	void save(Object object);

	void update(Object object);

	void delete(Object object);

	void deleteAll(Collection objects);

	void deleteById(String className, Serializable id);

	void doCommit();

	IRepository getRepository();
}
