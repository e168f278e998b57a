/*
 * Maps one row of t_group_role, the link that gives a Role to a Group through the c_groupid and
 * c_roleid columns. Both ends load lazily, and the descend flag is a numeric_boolean column.
 */
package bof.usermanager;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

/**
 * 组与角色的关联. With the descend flag set, the sub groups of the group inherit the role; the flag
 * is kept as 1 or 0 in c_descend.
 */
@Entity
@Table(name = "t_group_role")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
public class GroupToRole implements Serializable {
	private static final long serialVersionUID = -4410185826379263491L;

	private String id;
	private Group group;
	private Role role;
	/**
	 * RoleForGroup carries the same flag when roles are handed to assignRolesToGroup of the module
	 * interface.
	 */
	private boolean descend;

	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Lazy, so the group is fetched on first access, which needs an open session.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "c_groupid")
	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "c_roleid")
	public Role getRole() {
		return role;
	}

	public void setRole(Role role) {
		this.role = role;
	}

	/**
	 * numeric_boolean maps true to 1 and false to 0.
	 */
	@Column(name = "c_descend")
	@Type(type = "numeric_boolean")
	public boolean isDescend() {
		return descend;
	}

	public void setDescend(boolean descend) {
		this.descend = descend;
	}
}
