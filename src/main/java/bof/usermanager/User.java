/*
 * JPA entity for a user row in t_user, cached read-write in the "POJO" second-level cache region,
 * with named queries that find users by name or alias or by a LIKE match. Identity rests only on
 * the id string, which both equals and hashCode use. The enabled flag is stored as a string column
 * and exposed through several accessors, but only "1" counts as enabled. Groups are reached
 * through GroupToUser link entities and flattened on demand, while roles come from the t_user_role
 * join table and can be narrowed to the current module's system id.
 */
package bof.usermanager;

import bof.user.IUser;
import bof.util.JSONFields;
import bof.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * 用户数据结构 
 */
@Entity
@Table(name="t_user")
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="POJO")
@NamedQueries({
	// Queries use positional parameters; likeName takes four, a pattern for name, a pattern for
	// alias, then two user ids that are left out of the result.
	@NamedQuery(name="User.getByName",query="from User u where u.name = ?"),
	@NamedQuery(name="User.getByAlias",query="from User u where u.alias = ?"),
	@NamedQuery(name="User.likeName",query="from User u where (u.name like ? or u.alias like ?) and u.id <> ? and u.id <> ? ")
})
@JSONFields(fields={"id", "name", "alias", "desc", "enabled" })
public class User implements IUser {

	private static final long serialVersionUID = -7528607780744233063L;
	private String id;
	private String name;
	private String alias;
	private String password;
	private String desc;
	private String enabled;
	// Holds the link entities, not the groups themselves; getAssignedGroups unwraps them.
	private List<GroupToUser> assignedGroups;
	private List<Role> assignedRoles;
	
	@Override
	public int hashCode() {
		// Matches equals, so two users with the same id hash alike and compare equal whatever
		// their other fields hold.
		return id.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof User) {
			return ((User) obj).getId().equals(getId());
		}
		return false;
	}
	
	@Id
	@Column(name="c_userid")
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	
	@Column(nullable=false,name="c_username")
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	
	@Column(name="c_useralias")
	public String getAlias() { 
		// Falls back to the name when no alias is set. Because the mapping sits on getters, this
		// fallback is also what the persistence layer reads from the property.
		if(alias == null)
			return getName();
		return alias; 
	}
	public void setAlias(String alias) { this.alias = alias; }
	
	@Column(name="c_userpwd")
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	
	@Column(name="c_userdesc")
	public String getDesc() { return desc; }
	public void setDesc(String desc) { this.desc = desc; }
	
	@Column(name="c_isenabled")
	public String getEnabledCol() {
		return enabled;
	}

	public void setEnabledCol(String isEnabled) {
		this.enabled = isEnabled;
	}
	
	// mappedBy="user" makes GroupToUser the owning side, so changing this list alone does not
	// change the stored links.
	@OneToMany(fetch=FetchType.LAZY,mappedBy="user")
	@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="POJO")
	public List<GroupToUser> getGroupToUserList() { return assignedGroups; }
	public void setGroupToUserList(List<GroupToUser> assignedGroups) { this.assignedGroups = assignedGroups; }
	
	@Transient
	public List<Group> getAssignedGroups() {
		// Builds a new list on each call, in the order of the link list.
		List<Group> groupList = new ArrayList<Group>();
		for(GroupToUser gtu : assignedGroups) {
			groupList.add(gtu.getGroup());
		}
		return groupList;
	}
	
	// Owning side of the many-to-many, so rows in t_user_role follow this list.
	@ManyToMany(fetch=FetchType.LAZY)
	@JoinTable(
			name="t_user_role",
			joinColumns={@JoinColumn(name="c_userid")},
			inverseJoinColumns={@JoinColumn(name="c_roleid")})
	@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="POJO")
	public List<Role> getAssignedRoles() { return assignedRoles; }
	
	@Transient
	public List<Role> getAssignedRolesFiltered() {
		// Returns null when no roles are set, otherwise a new list of only the roles whose system
		// id equals the module's; e.g. roles with system ids A, B, A and current id A give two
		// roles.
		List<Role> roles = getAssignedRoles();
		List<Role> filteredAssignedRoles = null;
		
		if(roles != null) {
			String systemId = UserManagerModule.getInstance().getSystemId();
			filteredAssignedRoles = new ArrayList<Role>();
			for (Role role : roles) {
				if(role.getSystemId().equals(systemId)) {
					filteredAssignedRoles.add(role);
				}
			}
		}
		
		return filteredAssignedRoles;
	}
	
	public void setAssignedRoles(List<Role> assignedRoles) { this.assignedRoles = assignedRoles; }
	
	// Always returns null: this user type carries no extension attributes.
	public Object getAttribute(String attributeName) { return null; }
	
	@Transient
	public String getEnabled() { return getEnabledCol(); }
	public void setEnabled(String isEnabled) { setEnabledCol(isEnabled); }
	
	@Transient
	public boolean isEnabled() {
		// Only the exact string "1" means enabled; null, empty, "0" or "true" all give false.
		if(!StringUtil.isNullOrEmpty(enabled) && enabled.equals("1"))
			return true;
		return false;
	}
}
