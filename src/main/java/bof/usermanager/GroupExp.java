package bof.usermanager;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * 组表达式: one group with its operation in a user's expression of the given type, such as the
 * DATALIMIT expression that limits the data a user sees.
 */
@Entity
@Table(name = "t_groupexp")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
	// Positional parameters: user id and type, then for getInfoByUserid the group id in between.
	@NamedQuery(name = "GroupExp.deleteByUserid", query = "delete from GroupExp g where g.userid = ? and g.type = ?"),
	@NamedQuery(name = "GroupExp.getInfoByUserid", query = "from GroupExp g where g.userid = ? and g.groupid = ? and g.type = ?") })
public class GroupExp implements Serializable {
	private static final long serialVersionUID = 2093419652875147301L;

	private String id;
	private String groupid;
	private String userid;
	private String type;
	private String operate;

	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_groupid")
	public String getGroupid() {
		return groupid;
	}

	public void setGroupid(String groupid) {
		this.groupid = groupid;
	}

	@Column(name = "c_userid")
	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	@Column(name = "c_type")
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Column(name = "c_operate")
	public String getOperate() {
		return operate;
	}

	public void setOperate(String operate) {
		this.operate = operate;
	}
}
