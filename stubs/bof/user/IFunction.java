// Stand-in for the host framework's function (permission) type.
package bof.user;

import java.io.Serializable;
import java.util.List;

public interface IFunction extends Serializable {
	String getId();

	String getName();

	IFunction getParentIFunction();

	List<? extends IFunction> getSubFunctions();

	/**
	 * "0" for a function that may be deleted.
	 */
	String isBuiltIn();
}
