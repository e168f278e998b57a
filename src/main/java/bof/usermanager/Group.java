/*
 * JPA entity for rows of t_group that acts as both a user group and a department, with the
 * department code stored in orgId. Mapping is on the getters, except the two role lists, which are
 * mapped on their fields. Their getters keep only roles whose system id matches one taken once
 * from UserManagerModule and cached in systemId. getCreatedRoles also sorts the result by name or
 * alias, as the ROLE_ORDERBY system setting selects.
 */
package bof.usermanager;

import bof.config.ISystemConfigService;
import bof.user.IDepartment;
import bof.user.IGroup;
import bof.util.JSONFields;
import bof.util.StringUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "t_group")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE,region="POJO")
@NamedQueries({
	// Queries take positional parameters; search matches name and alias with like and orgId
	// exactly, so callers supply any wildcards.
	@NamedQuery(name = "Group.getByName", query = "from Group g where g.name = ?"),
	@NamedQuery(name = "Group.getByAlias", query = "from Group g where g.alias = ?"),
	@NamedQuery(name = "Group.getByCode", query = "from Group g where g.orgId = ?"),
	@NamedQuery(name = "Group.search", query = "from Group g where g.name like ? or g.alias like ? or g.orgId = ?") })
@JSONFields(fields = {
	"id",
	"name",
	"alias",
	"desc", 
	"departmentCode", 
	"hierarchyNodes" })
public class Group implements IGroup, IDepartment {
	private static final long serialVersionUID = 4150364880288288119L;

	private String id;
	private String name;
	private String alias;
	private String desc;
	private String orgId;
	private String departmentCode;
	private Group parentGroup;
	private List<Group> subGroups;
	private List<HierarchyNode> hierarchyNodes;
	// Join entries mapped through getGroupToUserList; getAssignedUsers builds its User list from
	// these.
	private List<GroupToUser> assignedUsers;
	// Mapped on the fields: their getters hand out only the current system's roles.
	@OneToMany(fetch = FetchType.LAZY , mappedBy = "group")
	@Cache(usage = CacheConcurrencyStrategy.READ_WRITE,region="POJO")
	@Access(AccessType.FIELD)
	private List<GroupToRole> groupToRole;
	// Every role whose creatorGroup is this group, across all systems.
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "creatorGroup")
	@Cache(usage = CacheConcurrencyStrategy.READ_WRITE,region="POJO")
	@Access(AccessType.FIELD)
	private List<Role> createdRoles;
	// Has no getter, so property access leaves it unmapped; it is filled on the first role lookup
	// and reused afterwards.
	private String systemId;

	// hashCode and equals both use only id, so two instances with the same id count as the same
	// group.
	@Override
	public int hashCode() {
		return this.id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Group)
			return ((Group) obj).getId().equals(this.getId());
		return false;
	}

	@Id
	@Column(name = "c_groupid")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(nullable = false, name = "c_groupname")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	// With no alias stored, the name stands in: name Sales and alias null returns Sales.
	@Column(name = "c_groupalias")
	public String getAlias() {
		if (this.alias == null)
			return this.getName();
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Column(name = "c_groupdesc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Column(name = "c_orgid")
	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	@OneToMany(mappedBy = "group", fetch = FetchType.LAZY)
	@Cache(usage = CacheConcurrencyStrategy.READ_WRITE,region="POJO")
	public List<HierarchyNode> getHierarchyNodes() {
		return hierarchyNodes;
	}
	
	public void setHierarchyNodes(List<HierarchyNode> nodes) {
		this.hierarchyNodes = nodes;
	}

	@OneToMany(fetch = FetchType.LAZY, mappedBy = "group")
	@Cache(usage = CacheConcurrencyStrategy.READ_WRITE,region="POJO")
	public List<GroupToUser> getGroupToUserList() {
		return assignedUsers;
	}

	public void setGroupToUserList(List<GroupToUser> assignedUsers) {
		this.assignedUsers = assignedUsers;
	}

	@Transient
	public List<User> getAssignedUsers() {
		List<User> userList = new ArrayList<User>();

		if (assignedUsers == null)
			return null;

		for (GroupToUser gtu : assignedUsers) {
			userList.add(gtu.getUser());
		}
		return userList;
	}

	@Transient
	public List<GroupToRole> getGroupToRole() {
		List<GroupToRole> filteredGroupToRole = null;
		if(groupToRole != null) {
			if(this.systemId == null)
				this.systemId = UserManagerModule.getInstance().getSystemId();
			filteredGroupToRole = new ArrayList<GroupToRole>();
			for(GroupToRole role : groupToRole) {
				if(role.getRole().getSystemId().equals(this.systemId))
					filteredGroupToRole.add(role);
			}
		}
		return filteredGroupToRole;
	}
	
	public void setGroupToRole(List<GroupToRole> groupToRole) {
		this.groupToRole = groupToRole;
	}

	@Transient
	public List<Role> getCreatedRoles() {
		List<Role> filteredCreatedRoles = null;
		if(createdRoles != null) {
			if(this.systemId == null)
				this.systemId = UserManagerModule.getInstance().getSystemId();
			filteredCreatedRoles = new ArrayList<Role>();
			for(Role role : createdRoles) {
				if(role.getSystemId().equals(this.systemId))
					filteredCreatedRoles.add(role);
			}
		}
		// With no config service, orderBy stays null and the name sort is used.
		ISystemConfigService systemConfig = UserManagerModule
				.getInstance().getSystemConfigService();
		String orderBy = null;
		if (systemConfig != null)
			orderBy = systemConfig.getValue("ROLE_ORDERBY");
		if(filteredCreatedRoles != null) {									
			// Only the exact value alias picks alias order; null or any other value falls to name
			// order.
			if (orderBy != null && orderBy.equals("alias")) {
				Collections.sort(filteredCreatedRoles, new Comparator<Role>() {
					public int compare(Role o1, Role o2) {
						// A null alias sorts last.
						if (o1.getAlias() == null || o2.getAlias() == null)
							return (o1.getAlias() == null ? 1 : 0) - (o2.getAlias() == null ? 1 : 0);
						return Collator.getInstance(Locale.CHINESE).compare(o1.getAlias(), o2.getAlias());
					}
				});

			} else {
				// Same null-last rule as the alias sort, applied to names.
				Collections.sort(filteredCreatedRoles, new Comparator<Role>() {
					public int compare(Role o1, Role o2) {
						if (o1.getName() == null || o2.getName() == null)
							return (o1.getName() == null ? 1 : 0) - (o2.getName() == null ? 1 : 0);
						return Collator.getInstance(Locale.CHINESE).compare(o1.getName(), o2.getName());
					}
				});
			}
		}
		return filteredCreatedRoles;
	}

	public void setCreatedRoles(List<Role> createdRoles) {
		this.createdRoles = createdRoles;
	}

	/**
	 * 扩展属性还未实现
	 */
	public Object getAttribute(String attributeName) {
		// Returns null for every attribute name.
		return null;
	}

	@Override
	@Transient
	public String getDepartmentCode() {
		return getOrgId();
	}

	@Override
	@Transient
	public boolean isDepartment() {
		// True when StringUtil.isNullOrEmpty rejects the code, so a group with no orgId is not a
		// department.
		return !StringUtil.isNullOrEmpty(this.getDepartmentCode());
	}

	@Override
	public void setDepartmentCode(String departmentCode) {
		this.setOrgId(departmentCode);
	}
}
