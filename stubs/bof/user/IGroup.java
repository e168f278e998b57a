// Stand-in for the host framework's group type.
package bof.user;

import java.io.Serializable;

public interface IGroup extends Serializable {
	String getId();

	String getName();

	String getDepartmentCode();
}
