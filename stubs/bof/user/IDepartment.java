// Stand-in for the host framework's department type: a group with a department code.
package bof.user;

public interface IDepartment extends IGroup {
	boolean isDepartment();

	void setDepartmentCode(String departmentCode);
}
