/*
 * JPA entity for one key/value extension attribute of a group in t_groupattr. Its identity is the
 * pair of group id and key, declared through GroupAttributeKey. A short value goes in c_value and
 * a long one in c_long, read and written through the repository's StringClobType. The named query
 * loads every attribute of one group.
 */
package bof.usermanager;

import bof.user.IExtensionAttribute;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

@Entity
@Table(name = "t_groupattr")
@IdClass(GroupAttributeKey.class)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE,region="POJO")
@NamedQuery(name = "GroupConfig.getByGroup", query = "from GroupAttribute c where c.groupId = ?")
public class GroupAttribute implements Serializable, IExtensionAttribute {
	private static final long serialVersionUID = 6049603061774258865L;
	private String groupId;
	private String key;
	private String value;
	private String longValue;

	@Id
	public String getGroupId() {
		return groupId;
	}
	
	/**
	 * Returns the owning group's id, so attributes of one group all share it; it is not unique per
	 * attribute.
	 */
	@Transient
	public String getId(){
		return this.getGroupId();
	}
	
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	@Id
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@Column(name = "c_value")
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Column(name = "c_long")
	@Type(type = "bof.repository.StringClobType")
	public String getLongValue() {
		return longValue;
	}

	public void setLongValue(String longValue) {
		this.longValue = longValue;
	}

	/**
	 * Equal when both group id and key match, the same pair GroupAttributeKey compares.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof GroupAttribute)
			return ((GroupAttribute)obj).getGroupId().equals(this.getGroupId()) && Objects.equals(((GroupAttribute)obj).getKey(), getKey());
		return false;
	}
	
	@Override
	public int hashCode() {
		return this.getGroupId().hashCode() ^ this.getKey().hashCode();
	}
}
