// Stand-in for the host framework's user type.
package bof.user;

import java.io.Serializable;

public interface IUser extends Serializable {
	String getId();

	String getName();

	String getAlias();
}
