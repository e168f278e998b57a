/*
 * Maps one row of t_group_user, the link that puts a User in a Group. UserBO.addUserToGroup
 * creates these links with a generated id, and UserBO.setDefaultGroups rewrites the flag on each
 * of a user's links.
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
 * 用户与组的关联. The default flag marks the user's default group; it is kept as 1 or 0 in
 * c_isdefault.
 */
@Entity
@Table(name = "t_group_user")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
public class GroupToUser implements Serializable {
	private static final long serialVersionUID = 3716503937016528914L;

	private String id;
	private User user;
	private Group group;
	/**
	 * The getter and setter are isDefault and setDefault, so under JavaBeans naming the mapped
	 * property is default, not isDefault.
	 */
	private boolean isDefault;

	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Lazy; UserBO reaches the group of each link while it walks a user's links.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "c_userid")
	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "c_groupid")
	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	@Column(name = "c_isdefault")
	@Type(type = "numeric_boolean")
	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}
}
