// Stand-in for the host framework's upgrade helper: the create table and add column SQL of a
// database type (H2).
package bof.repository;

import bof.util.DBType;
import bof.util.ValueType;

public class UpgradeHelper {

	public static String getCreateSQL(DBType type, String table, String[] columns, ValueType[] types,
			boolean[] nullables, String[] primaryKeys) {
		StringBuilder sql = new StringBuilder("create table ").append(table).append(" (");
		for (int i = 0; i < columns.length; i++) {
			if (i > 0)
				sql.append(", ");
			sql.append(columnSQL(type, columns[i], types[i], nullables[i]));
		}
		if (primaryKeys.length > 0)
			sql.append(", primary key (").append(String.join(", ", primaryKeys)).append(")");
		return sql.append(")").toString();
	}

	public static String getAddColumnSQL(DBType type, String table, String column, ValueType valueType,
			boolean nullable) {
		return "alter table " + table + " add " + columnSQL(type, column, valueType, nullable);
	}

	private static String columnSQL(DBType type, String column, ValueType valueType, boolean nullable) {
		// Every DBType here is H2.
		String sqlType = valueType == ValueType.INTEGER ? "integer" : valueType == ValueType.ASCII ? "clob" : "varchar(255)";
		return column + " " + sqlType + (nullable ? "" : " not null");
	}
}
