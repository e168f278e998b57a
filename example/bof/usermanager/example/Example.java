// Example host: does the framework's part for the module (wires the stand-ins of stubs/ into it, runs
// its upgrade tasks, activates it), then logs in with the name and password given on the command line.
// The configuration is the class path resource named by -Dconfig (default framework.xml).
package bof.usermanager.example;

import bof.BOFException;
import bof.config.SystemConfigService;
import bof.framework.Framework;
import bof.metadata.MetadataModule;
import bof.repository.DAOModule;
import bof.repository.OperationLogModule;
import bof.state.StateModule;
import bof.user.IFunction;
import bof.user.IGroup;
import bof.usermanager.IRoleForGroup;
import bof.usermanager.IRolesOfGroup;
import bof.usermanager.UserManagerModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

public class Example {

	/**
	 * Hands the module its services in the order it needs them (UserManager copies the DAO and state
	 * modules when it is first touched), runs its upgrade tasks and activates it.
	 */
	public static UserManagerModule start(Document configuration) throws Exception {
		Framework framework = new Framework(configuration, "src/main/webapp");
		DAOModule daoModule = new DAOModule(configuration);
		UserManagerModule module = UserManagerModule.getInstance();
		module.setFramework(framework);
		module.setDaoModule(daoModule);
		module.setStateModule(new StateModule(framework.getServletContext()));
		module.setLogModule(new OperationLogModule());
		module.setMetadataModule(new MetadataModule());
		module.setSystemConfigService(new SystemConfigService(configuration));
		framework.addModule("usermanager", module);
		daoModule.upgrade("bof.usermanager.upgrade");
		module.activate();
		return module;
	}

	/**
	 * Names in place of the objects of the account info.
	 */
	private static Object describe(Object value) {
		if (value instanceof List) {
			List<Object> result = new ArrayList<Object>();
			for (Object element : (List<?>) value)
				result.add(describe(element));
			return result;
		}
		if (value instanceof IRolesOfGroup) {
			IRolesOfGroup rolesOfGroup = (IRolesOfGroup) value;
			return (rolesOfGroup.getGroup() == null ? "" : rolesOfGroup.getGroup().getName()) + describe(rolesOfGroup.getRolesList());
		}
		if (value instanceof IRoleForGroup)
			return ((IRoleForGroup) value).getRole().getName();
		if (value instanceof IGroup)
			return ((IGroup) value).getName();
		if (value instanceof IFunction)
			return ((IFunction) value).getName();
		return value;
	}

	public static void main(String[] args) throws Exception {
		UserManagerModule module = start(Framework.readConfiguration(System.getProperty("config", "framework.xml")));
		try {
			if (module.login(args[0], args[1])) {
				System.out.println("Logged in as " + args[0]);
				for (Map.Entry<?, ?> entry : ((Map<?, ?>) module.getMyAccountInfo()).entrySet())
					System.out.println(entry.getKey() + ": " + describe(entry.getValue()));
			} else {
				System.out.println("Login refused: wrong name or password");
			}
		} catch (BOFException e) {
			System.out.println("Login refused: " + e.getMessage());
		} finally {
			((DAOModule) module.getDaoModule()).close();
		}
	}
}
