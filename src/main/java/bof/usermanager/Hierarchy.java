/*
 * Maps t_hierinfo rows. Each hierarchy has a name, alias, description and a root HierarchyNode
 * loaded lazily through c_rootid. UserBO compares node.getHierarchyId() with the current
 * hierarchy's getName(), so the name is what ties nodes to their hierarchy, and changing it
 * loosens that tie. JSONFields keeps the root node out of serialized output.
 */
package bof.usermanager;

import bof.user.IHierarchy;
import bof.util.JSONFields;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * 层次信息: a named hierarchy of departments with its root node. The hierarchy nodes carry the
 * hierarchy's name as their hierarchy id.
 */
@Entity
@Table(name = "t_hierinfo")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
	// Each query binds one positional parameter. The name and alias columns carry no unique
	// constraint in this mapping, so a query may return more than one row.
	@NamedQuery(name = "Hierarchy.getByName", query = "from Hierarchy h where h.name = ?"),
	@NamedQuery(name = "Hierarchy.getByAlias", query = "from Hierarchy h where h.alias = ?") })
@JSONFields(fields = { "id", "name", "alias", "desc" })
public class Hierarchy implements IHierarchy {
	private static final long serialVersionUID = 6219464358396402214L;

	private String id;
	private String name;
	private String alias;
	private String desc;
	private HierarchyNode rootNode;

	@Id
	@Column(name = "c_hierid")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_hiername")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "c_hieralias")
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Column(name = "c_hierdesc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	// Lazy; the root node is fetched on first access inside a session.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "c_rootid")
	public HierarchyNode getRootNode() {
		return rootNode;
	}

	public void setRootNode(HierarchyNode rootNode) {
		this.rootNode = rootNode;
	}
}
