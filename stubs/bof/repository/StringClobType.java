// Stand-in for the host framework's Hibernate type that keeps a String in a CLOB column; Hibernate's
// materialized CLOB type does the work.
package bof.repository;

import org.hibernate.type.MaterializedClobType;

public class StringClobType extends MaterializedClobType {
	private static final long serialVersionUID = 1L;
}
