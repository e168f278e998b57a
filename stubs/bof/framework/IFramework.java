// Stand-in for the host framework as its modules see it.
package bof.framework;

import javax.servlet.ServletContext;

public interface IFramework {
	IModule getModule(String name);

	FrameworkConfiguration getFrameworkConfiguraion();

	ServletContext getServletContext();
}
