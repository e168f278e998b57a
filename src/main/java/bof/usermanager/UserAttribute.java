/*
 * JPA entity for per-user key/value extension attributes in t_userattr, identified by the pair of
 * user id and key. The pair is declared through UserAttributeKey as the id class, so the two @Id
 * properties here must keep the same names and types as that class. Short values go to c_value and
 * long text to c_long through a custom CLOB string type. The getByUser query loads every attribute
 * of one user.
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

/**
 * BOF框架扩展的用户属性数据结构
 */
@Entity
@Table(name="t_userattr")
@IdClass(UserAttributeKey.class)
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="POJO")
@NamedQuery(name="UserAttribute.getByUser", query="from UserAttribute c where c.userId = ?")
public class UserAttribute implements Serializable, IExtensionAttribute {

	private static final long serialVersionUID = 1440016140243615419L;
	private String userId;
	private String key;
	private String value;
	private String longValue;
	
	public UserAttribute() { }
	
	@Id
	public String getUserId() { return userId; }
	/**
	 * Transient view of the user id so the id is not mapped a second time.
	 */
	@Transient
	public String getId() {	return getUserId(); }
	public void setUserId(String userId) { this.userId = userId; }
	
	@Id
	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	
	@Column(name="c_value")
	public String getValue() { return value; }
	public void setValue(String value) {this.value = value; }
	
	@Column(name="c_long")
	@Type(type="bof.repository.StringClobType")
	public String getLongValue() { return longValue; }
	public void setLongValue(String longValue) { this.longValue = longValue; }
	
	
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof UserAttribute) {
			// Equal only when user id and key both match; the key is compared null-tolerantly.
			return ((UserAttribute) obj).getUserId().equals(getUserId()) && 
					Objects.equals(((UserAttribute) obj).getKey(), getKey());
		}
		return false;
	}
	
	@Override
	public int hashCode() { return getUserId().hashCode() ^ getKey().hashCode(); }
	
}
