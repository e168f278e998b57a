/*
 * Maps one row of t_hierarchy, which places a group at a position in a named hierarchy given by
 * hierarchyId, with a link to its parent node and a list of child nodes. The two named queries
 * find root nodes, which have no parent, and the node of a given group in a given hierarchy, which
 * GroupBO uses for its hierarchy walks. Rows and child collections live in the read-write
 * second-level cache region "POJO".
 */
package bof.usermanager;

import bof.user.IGroup;
import bof.user.IHierarchyNode;
import bof.util.JSONFields;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "t_hierarchy")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries( { @NamedQuery(name = "HierarchyNode.getRoot", query = "from HierarchyNode hier where hier.parentHierarchyNode is null"),
		@NamedQuery(name = "HierarchyNode.findHierarchyNode", query = "from HierarchyNode hier where hier.hierarchyId = ? and hier.group = ?") })
@JSONFields(fields = { "id", "hierarchyId" })
public class HierarchyNode implements IHierarchyNode, Serializable {

	private static final long serialVersionUID = 93936175665630573L;

	private String id;

	// Owning side of the parent-child relation, stored in column c_pid; subHierarchies is mapped
	// by this field, so a parent change reaches the database only when it is set here and the
	// child is saved.
	private HierarchyNode parentHierarchyNode;

	private List<HierarchyNode> subHierarchies;

	private Group group;

	private String hierarchyId;

	// Hashing and equality use the id alone, so the id must be set before a node goes into a
	// hash-based collection.
	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof HierarchyNode)
			return ((HierarchyNode) obj).getId().equals(this.getId());
		return false;
	}

	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "c_pid")
	public HierarchyNode getParentHierarchyNode() {
		return parentHierarchyNode;
	}

	public void setParentHierarchyNode(HierarchyNode parentHierarchyNode) {
		this.parentHierarchyNode = parentHierarchyNode;
	}

	// Transient interface views of the parent and the group, so they add no mapped columns;
	// setParentHierarchy casts its argument back to HierarchyNode.
	@Transient
	public IHierarchyNode getParentHierarchy() {
		return getParentHierarchyNode();
	}

	public void setParentHierarchy(IHierarchyNode parent) {
		this.setParentHierarchyNode((HierarchyNode) parent);
	}

	@OneToMany(mappedBy = "parentHierarchyNode", fetch = FetchType.LAZY)
	@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
	public List<HierarchyNode> getSubHierarchies() {
		return subHierarchies;
	}

	public void setSubHierarchies(List<HierarchyNode> subHierarchies) {
		this.subHierarchies = subHierarchies;
	}

	@ManyToOne(fetch = FetchType.LAZY, targetEntity = Group.class)
	@JoinColumn(name = "c_groupid")
	public Group getGroup() {
		return group;
	}

	@Transient
	public IGroup getIGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	@Column(name = "c_hierid")
	public String getHierarchyId() {
		return hierarchyId;
	}

	public void setHierarchyId(String hierarchyId) {
		this.hierarchyId = hierarchyId;
	}

}
