// Stand-in for the host framework's role type.
package bof.user;

import java.io.Serializable;
import java.util.List;

public interface IRole extends Serializable {
	String getId();

	String getName();

	String getAlias();

	String getDesc();

	List<? extends IFunction> getAssignedFunctions();
}
