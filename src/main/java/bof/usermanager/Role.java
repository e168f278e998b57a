/*
 * Maps a t_role row to a JPA entity holding name, alias, description and system id, plus lazily
 * loaded links to the creating group, the group-role link rows, the functions granted through
 * t_role_func and the assigned users. Equality and hashing use the id alone. The named queries
 * look roles up by exact name, exact alias, or a like-pattern on either. The JSON field list
 * limits serialised output to id, name, alias and desc.
 */
package bof.usermanager;

import bof.user.IRole;
import bof.util.JSONFields;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * 角色PO
 *
 */
@Entity
@Table(name = "t_role")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({@NamedQuery(name = "Role.getByName", query = "from Role r where r.name = ?"),
		@NamedQuery(name = "Role.getByAlias", query = "from Role r where r.alias = ?"),
		@NamedQuery(name = "Role.likeName", query = "from Role r where r.name like ? or r.alias like ?")})
@JSONFields(fields = { "id", "name", "alias", "desc" })
public class Role implements IRole {
	private static final long serialVersionUID = -9206242163587033816L;

	// Hashes the id only, so the id must be set before a role enters a hash-based collection; a
	// null id throws NullPointerException.
	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Roles are equal when their ids match, whatever their other fields; a null id on the
		// argument throws NullPointerException.
		if (obj instanceof Role)
			return ((Role) obj).getId().equals(this.getId());
		else
			return false;
	}

	private String id;
	private String name;
	private String alias;
	private String desc;
	private String systemId;

	private Group creatorGroup;
	private List<GroupToRole> groupToRole;
	private List<Function> assignedFunctions;
	private List<User> assignedUsers;

	// The mapping annotations sit on the getters, so Hibernate reads and writes state through
	// these accessors rather than the fields.
	@Id
	@Column(name = "c_roleid")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(nullable = false, name = "c_rolename")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "c_rolealias")
	public String getAlias() {
		// A null alias reads as the name, e.g. name "admin" with no alias gives "admin"; an empty
		// alias is returned unchanged.
		if (alias == null) { return getName(); }
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Column(name = "c_roledesc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@ManyToOne (fetch= FetchType.LAZY)
	@JoinColumn(name = "c_groupid")
	public Group getCreatorGroup() {
		return creatorGroup;
	}

	public void setCreatorGroup(Group creatorGroup) {
		this.creatorGroup = creatorGroup;
	}

	@OneToMany(mappedBy = "role",  fetch= FetchType.LAZY)
	@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
	public List<GroupToRole> getGroupToRole() {
		return groupToRole;
	}

	public void setGroupToRole(List<GroupToRole> groupToRole) {
		this.groupToRole = groupToRole;
	}

	// This side owns the role-function link, so replacing this list and saving the role rewrites
	// the t_role_func rows.
	@ManyToMany (fetch= FetchType.LAZY)
	@JoinTable(name = "t_role_func", joinColumns = @JoinColumn(name = "c_roleid"),
							   inverseJoinColumns = @JoinColumn(name = "c_funcid"))
	@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
	public List<Function> getAssignedFunctions() {
		return assignedFunctions;
	}

	public void setAssignedFunctions(List<Function> assignedFunctions) {
		this.assignedFunctions = assignedFunctions;
	}

	// Inverse side of User.assignedRoles; the link rows are owned by the User mapping.
	@ManyToMany (mappedBy = "assignedRoles", fetch= FetchType.LAZY)
	@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
	public List<User> getAssignedUsers() {
		return assignedUsers;
	}

	public void setAssignedUsers(List<User> assignedUsers) {
		this.assignedUsers = assignedUsers;
	}

	@Column(name = "c_sysid")
	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}
}
