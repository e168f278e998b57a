/*
 * Maps a permission function, one row of t_funclist, for Hibernate. Functions form a tree through
 * c_pfuncid, each carries a system id, and roles reach them through a many-to-many that Role owns.
 * The named queries find the root functions of one system and look functions up by name or alias,
 * and JSONFields limits the serialized fields to id, name, alias and desc.
 */
package bof.usermanager;

import bof.user.IFunction;
import bof.util.JSONFields;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * 功能(权限)数据结构. Functions form a tree through the parent function, belong to one system, and
 * are given to roles.
 */
@Entity
@Table(name = "t_funclist")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
	// getRootFunctions binds the system id.
	@NamedQuery(name = "Function.getRootFunctions", query = "from Function f where f.parentFunction is null and f.systemId = ?"),
	@NamedQuery(name = "Function.getAllFunctions", query = "from Function f"),
	@NamedQuery(name = "Function.getByName", query = "from Function f where f.name = ?"),
	@NamedQuery(name = "Function.getByAlias", query = "from Function f where f.alias = ?") })
@JSONFields(fields = { "id", "name", "alias", "desc" })
public class Function implements IFunction {
	private static final long serialVersionUID = -3529634390478962213L;

	private String id;
	private String name;
	private String alias;
	private String desc;
	private String systemId;
	private String builtIn;
	// Null for a root function, which is what Function.getRootFunctions selects on, together with
	// the system id.
	private Function parentFunction;
	private List<Function> subFunctions;
	private List<Role> rolesToFunction;

	// Identity is the id alone, as for the other entities.
	@Override
	public int hashCode() {
		// The id must be set before a Function is hashed, as in the LinkedHashSet that
		// UserBO.getFuncList fills; a null id throws NullPointerException.
		return id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// It goes through getId() and instanceof rather than the field, so a Hibernate proxy
		// subclass of Function compares by id too. A null id on the other object throws.
		if (obj instanceof Function)
			return ((Function) obj).getId().equals(this.getId());
		return false;
	}

	// With @Id on a getter, Hibernate reads and writes every mapped property through its getter
	// and setter, so each mapped getter needs its setter.
	@Id
	@Column(name = "c_funcid")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(nullable = false, name = "c_funcname")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "c_funcalias")
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Column(name = "c_funcdesc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Column(name = "c_sysid")
	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	// This getter carries the column mapping; isBuiltIn only wraps it. "0" marks a function that
	// was created through the module and may be deleted.
	@Column(name = "c_isbuiltin")
	public String getBuiltIn() {
		return builtIn;
	}

	public void setBuiltIn(String builtIn) {
		this.builtIn = builtIn;
	}

	// @Transient keeps Hibernate from taking this as a second mapped property. It returns the same
	// String as getBuiltIn, not a boolean.
	@Transient
	public String isBuiltIn() {
		return getBuiltIn();
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "c_pfuncid")
	public Function getParentFunction() {
		return parentFunction;
	}

	public void setParentFunction(Function parentFunction) {
		this.parentFunction = parentFunction;
	}

	// Gives the parent under the IFunction type; @Transient because it adds no column of its own.
	@Transient
	public IFunction getParentIFunction() {
		return getParentFunction();
	}

	@OneToMany(mappedBy = "parentFunction", fetch = FetchType.LAZY)
	@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
	public List<Function> getSubFunctions() {
		return subFunctions;
	}

	public void setSubFunctions(List<Function> subFunctions) {
		this.subFunctions = subFunctions;
	}

	// The inverse side of Role.assignedFunctions. Under JPA rules only changes made on the role's
	// side are written to the join table.
	@ManyToMany(mappedBy = "assignedFunctions", fetch = FetchType.LAZY)
	@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
	public List<Role> getRolesToFunction() {
		return rolesToFunction;
	}

	public void setRolesToFunction(List<Role> rolesToFunction) {
		this.rolesToFunction = rolesToFunction;
	}
}
