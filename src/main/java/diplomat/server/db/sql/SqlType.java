/*
 * Names the SQL column types used here and maps a type name back to its constant.
 */
package diplomat.server.db.sql;

public enum SqlType {
	CLOB ("CLOB"),
	INTEGER ("INTEGER"),
	VARCHAR ("VARCHAR");
		
	private String	sqlName;
	/**
	 * CLOB is left out, so fromSqlName("CLOB") returns null just as an unknown name does.
	 */
	private static final SqlType[] supportedTypes = {
		INTEGER,VARCHAR	
	};

	private SqlType (String n) {
		sqlName = n;
	}
		
	public static SqlType fromSqlName(final String name) {
		for (int i = 0; i < supportedTypes.length; i++) {
			if (supportedTypes[i].toString().equals(name))
				return supportedTypes[i];
		}
		return null;
	}
	public String toString() {
		return sqlName;
	}

}
