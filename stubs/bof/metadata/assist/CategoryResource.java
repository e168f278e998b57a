// Stand-in for the host framework's metadata document of a user, group or role.
package bof.metadata.assist;

public class CategoryResource {
	private final String id;
	private final String name;
	private final String alias;
	private final String desc;
	private final String type;

	public CategoryResource(String id, String name, String alias, String desc, String type) {
		this.id = id;
		this.name = name;
		this.alias = alias;
		this.desc = desc;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public String getAlias() {
		return alias;
	}

	public String getType() {
		return type;
	}
}
