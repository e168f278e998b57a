// Stand-in for the host framework's hierarchy type.
package bof.user;

import java.io.Serializable;

public interface IHierarchy extends Serializable {
	String getName();
}
