/*
 * Composite primary key for GroupAttribute, pairing a group id with an attribute key. Its property
 * names match the @Id getters on GroupAttribute, which is how the id class lines up. equals
 * compares both parts, and the hash combines their hashes with XOR.
 */
package bof.usermanager;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class GroupAttributeKey implements Serializable {
	private static final long serialVersionUID = 1L;
	private String groupId;
	private String key;

	/**
	 * No-argument constructor for the persistence provider to build keys reflectively.
	 */
	public GroupAttributeKey() {
	}

	public GroupAttributeKey(String groupId, String key) {
		this.groupId = groupId;
		this.key = key;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof GroupAttributeKey) {
			GroupAttributeKey another = (GroupAttributeKey) obj;
			return this.getGroupId().equals(another.getGroupId())
					&& Objects.equals(this.getKey(), another.getKey());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return this.getGroupId().hashCode() ^ this.getKey().hashCode();
	}

	@Override
	public String toString() {
		// Joins the parts with a dot: group g1 and key theme give g1.theme.
		return this.getGroupId() + "." + this.getKey();
	}

	@Column(name = "c_groupid")
	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	@Column(name = "c_key")
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

}
