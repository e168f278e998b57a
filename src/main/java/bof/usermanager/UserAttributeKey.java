/*
 * Composite primary key for UserAttribute, naming an attribute by user id and key, with properties
 * mirroring the entity's two @Id properties. Value-based equals and hashCode let two keys built
 * from the same pair match, and the no-argument constructor lets JPA create instances.
 */
package bof.usermanager;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * BOF扩展用户属性的复合主键
 */
@Embeddable
public class UserAttributeKey implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String userId;
	private String key;
	
	public UserAttributeKey() { }
	public UserAttributeKey(String userId, String key) {
		this.userId = userId;
		this.key = key;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof UserAttributeKey) {
			UserAttributeKey another = (UserAttributeKey)obj;
			return getUserId().equals(another.getUserId()) && Objects.equals(getKey(), another.getKey());
		}
		return false;
	}
	
	@Override
	public int hashCode() { return getUserId().hashCode() ^ getKey().hashCode(); }
	
	@Override
	public String toString() { return getUserId() + "." + getKey(); }

	@Column(name="c_userid")
	public String getUserId() { return userId; }
	public void setUserId(String userId) { this.userId = userId; }
	
	@Column(name="c_key")
	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
}
