/*
 * Wraps a persistent Group to read and change its fields, role links, created roles and place in a
 * group hierarchy, and writes changes back through the DAO module taken from the UserManagerModule
 * singleton. Hierarchy questions go through HierarchyNode rows found by the named query that
 * matches a hierarchy id and a group. The static getSubGroups and getParentGroup move one level
 * down or up, and the instance methods build on them to collect descendants or to climb to
 * ancestors for inherited roles. Roles are linked by GroupToRole entries whose descend flag
 * decides whether subgroups inherit them. The sort orders for users and subgroups are read from
 * system config on each call.
 */
package bof.usermanager;

import bof.config.ISystemConfigService;
import bof.repository.IDAOModule;
import bof.state.IStateModule;
import bof.user.IRole;
import bof.util.UUIDGenerator;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class GroupBO {

    /**
     * The wrapped entity; the getters and setters here delegate to it, and the persistence calls
     * save or update this same instance.
     */
    private Group group;
    /**
     * Taken once from the UserManagerModule singleton at construction; the static methods fetch
     * the DAO module again through getDaoModule instead.
     */
    private IDAOModule daoModule;

    public GroupBO(Group group) {
        this.group = group;
        UserManagerModule userManagerModule = UserManagerModule.getInstance();
        daoModule = userManagerModule.daoModule;
    }

    /**
     * Two wrappers are equal when their groups have the same id, which matches hashCode below; a
     * Group passed in directly is never equal to a GroupBO.
     */
    public boolean equals(Object theGroup) {
        if (!(theGroup instanceof GroupBO)) {
            return false;
        }
        if (this.group.getId().equals(((GroupBO)theGroup).getId())) {
            return true;
        }

        return false;
    }

    public int hashCode() {

        return this.group.getId().hashCode();
    }

    public Group toGroup() {
        return this.group;
    }

    public String getId() {
        return this.group.getId();
    }

    public String getName() {
        return this.group.getName();
    }

    public String getAlias() {
        return this.group.getAlias();
    }

    private void setAlias(String alias) {
        this.group.setAlias(alias);
    }

    public String getDesc() {
        return this.group.getDesc();
    }

    private void setDesc(String desc) {
        this.group.setDesc(desc);
    }

    public String getOrgId() {
        return this.group.getOrgId();
    }

    private void setOrgId(String orgId) {
        this.group.setOrgId(orgId);
    }

    /**
     * Sorts the list returned by the group itself, with no copy made here, using the USER_ORDERBY
     * config value: "alias" sorts by alias, and any other value or a missing config service sorts
     * by name, both with a Chinese-locale collator.
     */
    public List<User> getAssignedUsers() {
        List<User> result = this.group.getAssignedUsers();
		String orderBy = null;
		ISystemConfigService systemConfig = UserManagerModule.getInstance()
				.getSystemConfigService();
		if (systemConfig != null) {
			orderBy = systemConfig.getValue("USER_ORDERBY");
		}
        if (result != null)
        {
			if (orderBy == null || !orderBy.equals("alias")) {
				Collections.sort(result, new Comparator<User>() {
					@Override
					public int compare(User o1, User o2) {
						// A null key sorts last: with o1 null and o2 "a", (1 - 0) = 1 puts o1
						// after o2; two nulls give 0 and keep their order.
						if (o1.getName() == null || o2.getName() == null) {
							return (o1.getName() == null ? 1 : 0) - (o2.getName() == null ? 1 : 0);
						} else {
							return Collator.getInstance(Locale.CHINESE)
									.compare(o1.getName(), o2.getName());
						}
					}
				});
			} else {
	            Collections.sort(result, new Comparator<User>(){

	                public int compare(User o1, User o2) {
	                    if (o1.getAlias() == null || o2
	                            .getAlias() == null) {
	                        return (o1.getAlias() == null ? 1 : 0) - (o2.getAlias() == null ? 1 : 0);
	                    }
	                    return Collator.getInstance(Locale.CHINESE)
	                            .compare(o1.getAlias(), o2.getAlias());
	                }
	            });
			}
        }
        return result;
    }

    public List<GroupToRole> getGroupToRole() {
        return this.group.getGroupToRole();
    }

    /**
     * Replaces all role links of the group. Each inner list of roleInfo holds a role id at index 0
     * and a descend flag at index 1, and the flag counts as true only for "TRUE" in any letter
     * case. A null roleInfo removes every link and adds none.
     */
    public void setAssignedRoles(List<List<String>> roleInfo) {
        List<GroupToRole> groupToRole = this.group.getGroupToRole();
        if (groupToRole == null) {
            groupToRole = new ArrayList<GroupToRole>();
        }else {
            // Existing links are deleted from the store and the list is cleared before new ones
            // are added, so no old link survives in either place.
            for (GroupToRole gtr : groupToRole) {
                this.daoModule.delete(gtr);
            }
            groupToRole.clear();
        }
        if (roleInfo != null) {
            for (int i = 0; i < roleInfo.size(); i++) {
                GroupToRole gtoR = new GroupToRole();
                // Each link gets a fresh UUID, and the role is loaded by id so that the link
                // points to a persistent Role.
                gtoR.setId(UUIDGenerator.generate());
                gtoR.setRole((Role) this.daoModule.load(Role.class
                        .getName(), roleInfo.get(i).get(0)));
                gtoR.setGroup(this.group);
                gtoR.setDescend(roleInfo.get(i).get(1)
                        .equalsIgnoreCase("TRUE"));
                groupToRole.add(gtoR);
            }
        }

        // Every entry is saved after the whole list is built; the list is a new one when the group
        // had none, otherwise the same list object the group already held.
        for (GroupToRole gtr : groupToRole) {
            this.daoModule.save(gtr);
        }
        this.group.setGroupToRole(groupToRole);

        update();
    }

    public Group getParentGroup() {
        return GroupBO.getParentGroup(this.group);
    }

    public List<Role> getCreatedRoles() {
        return this.group.getCreatedRoles();
    }

    /**
     * Keeps the group's existing list object and swaps its contents, so createdRoles must not be
     * null and the group must already hold a list.
     */
    public void setCreatedRoles(List<Role> createdRoles) {
        List<Role> roleList = this.group.getCreatedRoles();
        roleList.clear();
        roleList.addAll(createdRoles);
        this.group.setCreatedRoles(roleList);
        update();
    }

    public List<Group> getSubGroups() {
        return getSubGroups(this.group);
    }

    /**
     * A null argument leaves that field as it is; the group is still written back even when all
     * three are null.
     */
    public void update(String alias, String desc, String orgId) {
        if (alias != null) {
            setAlias(alias);
        }
        if (desc != null) {
            setDesc(desc);
        }

        if (orgId != null) {
            setOrgId(orgId);
        }
        this.daoModule.update(this.group);
    }

    private void update() {
        this.daoModule.update(this.group);
    }

    /**
     * Gathers the users of every descendant group and then of this group, which is appended last
     * because getDescendGroups leaves it out; a user assigned to several groups appears once, as
     * decided by User.equals.
     */
    public List<User> getDescendUsers() {
        List<User> userList = new ArrayList<User>();
        List<Group> subGroupList = getDescendGroups();
        if (subGroupList == null) {
            subGroupList = new ArrayList<Group>();
        }
        if (!subGroupList.contains(this.group)) {
            subGroupList.add(this.group);
        }
        for (Group group : subGroupList) {
            List<User> uList = group.getAssignedUsers();
            if (uList != null && uList.size() > 0) {
                for (User u : uList) {
                    if (!userList.contains(u)) {
                        userList.add(u);
                    }
                }
            }
        }
        return userList;
    }

    /**
     * Builds a depth-first list of all groups below this one, each child followed by its own
     * subtree; for a group A with children B (which has child C) and D the result is [B, C, D].
     * This group itself is not included.
     */
    public List<Group> getDescendGroups() {
        List<Group> list = new ArrayList<Group>();
        List<Group> groupList = getSubGroups();
        if (groupList != null && groupList.size() > 0) {
            for (Group group : groupList) {
                getSubGroups(group, list);
            }
        }
        return list;
    }

    /**
     * Adds the group unless it is already listed, then recurses into its children; one list is
     * shared across all calls and collects the result.
     */
    private void getSubGroups(Group group, List<Group> list) {
        if (group != null && !list.contains(group)) {
            list.add(group);
        }
        List<Group> groupList = getSubGroups(group);
        if (groupList != null && groupList.size() > 0) {
            for (Group gp : groupList) {
                getSubGroups(gp, list);
            }
        }
    }

    /**
     * Returns null, not an empty list, when the group has no link list; otherwise it gives one
     * entry per link with its role and descend flag, whether or not the flag is set.
     */
    public List<RoleForGroup> getDirectRoles() {
        List<GroupToRole> groupToRole = this.group.getGroupToRole();
        if (groupToRole == null) {
            return null;
        }
        List<RoleForGroup> roleList = new ArrayList<RoleForGroup>();
        for (GroupToRole gtor : groupToRole) {
            roleList.add(new RoleForGroup(gtor.getRole(), gtor.isDescend()));
        }
        return roleList;
    }

    /**
     * The first entry is always this group with all its direct roles, which may be a null list. It
     * is followed by each ancestor from the parent upward, carrying only that ancestor's roles
     * marked descend; ancestors with none are left out.
     */
    public List<RolesOfGroup> getAllRoles() {
        List<RolesOfGroup> list = new ArrayList<RolesOfGroup>();
        RolesOfGroup rog =
                new RolesOfGroup(this.group, getDirectRoles());
        list.add(rog);
        Group pGroup = getParentGroup(this.group);
        if (pGroup != null) {
            getRoleOfParent(pGroup, list);
        }
        return list;
    }

    /**
     * Direct roles come first, then inherited ones; a role reached both ways appears twice, since
     * nothing here removes duplicates.
     */
    public List<IRole> getAllRoleList() {
        List<IRole> list = new ArrayList<IRole>();
        List<RoleForGroup> directRoles = getDirectRoles();
        if (directRoles != null) {
            for (RoleForGroup rfg : directRoles) {
                list.add(rfg.getRole());
            }
        }
        list.addAll(getInheritedRoles());
        return list;
    }

    /**
     * Climbs from the given group to the root, appending one RolesOfGroup for each ancestor that
     * has at least one descend-flagged link; the walk stops when getParentGroup returns null.
     */
    private void getRoleOfParent(Group group, List<RolesOfGroup> list) {
        if (group == null) {
            return;
        }
        List<RoleForGroup> rList = new ArrayList<RoleForGroup>();
        List<GroupToRole> gtoRList = group.getGroupToRole();
        if (gtoRList != null && gtoRList.size() > 0) {
            for (GroupToRole gtoR : gtoRList) {
                if (gtoR.isDescend()) {
                    rList.add(new RoleForGroup(gtoR.getRole(),
                            gtoR.isDescend()));
                }
            }
        }
        if (rList.size() > 0) {
            list.add(new RolesOfGroup(group, rList));
        }
        if (GroupBO.getParentGroup(group) != null) {
            getRoleOfParent(GroupBO
                    .getParentGroup(group), list);
        }
    }

    /**
     * Same traversal as getDescendUsers but over created roles: descendants first, then this
     * group, with each role listed once as decided by Role.equals.
     */
    public List<Role> getDescendCreatedRoles() {
        List<Role> roleList = new ArrayList<Role>();
        List<Group> subGroupList = getDescendGroups();
        if (subGroupList == null) {
            subGroupList = new ArrayList<Group>();
        }
        if (!subGroupList.contains(this.group)) {
            subGroupList.add(this.group);
        }
        for (Group group : subGroupList) {
            List<Role> rList = group.getCreatedRoles();
            if (rList != null) {
                for (Role r : rList) {
                    if (!roleList.contains(r)) {
                        roleList.add(r);
                    }
                }
            }
        }
        return roleList;
    }

    /**
     * Reuses getRoleOfParent to collect the ancestors' descend-flagged roles and flattens them
     * into one list, nearest ancestor first; this group's own links are not included.
     */
    public List<Role> getInheritedRoles() {
        List<RolesOfGroup> list = new ArrayList<RolesOfGroup>();
        List<Role> roleList = new ArrayList<Role>();
        Group pGroup = getParentGroup(this.group);
        if (pGroup != null) {
            getRoleOfParent(pGroup, list);
        }
        Iterator it = list.iterator();
        RolesOfGroup rg = null;
        List<RoleForGroup> rdList = null;
        Iterator rdListIt = null;
        RoleForGroup rid = null;
        while (it.hasNext()) {
            rg = (RolesOfGroup)it.next();
            rdList = (List<RoleForGroup>) (List) rg.getRolesList();
            rdListIt = rdList.iterator();
            while (rdListIt.hasNext()) {
                rid = (RoleForGroup)rdListIt.next();
                if (rid.isDescend()) {
                    roleList.add(rid.getRole());
                }
            }
        }
        return roleList;
    }

    /**
     * Direct children of the group in the hierarchy of its first node, sorted by GROUP_ORDERBY.
     * The value "alias" sorts by alias, "code" by department code, and anything else by name, all
     * with a Chinese-locale collator. A group with no hierarchy node has no children.
     */
    public static List<Group> getSubGroups(Group group) {
        List<Group> result = new ArrayList<Group>();
        if (group.getHierarchyNodes() == null || group.getHierarchyNodes().isEmpty()) {
            return result;
        }
        IDAOModule daoModule =
                UserManagerModule.getInstance().getDaoModule();
        // The hierarchy is taken from the group's first node, and the group's node within that
        // hierarchy is then looked up by id and group; its sub nodes give the children, in their
        // stored order before sorting.
        String hierarchyId =
                group.getHierarchyNodes().get(0).getHierarchyId();
        HierarchyNode hier =
                (HierarchyNode) daoModule
                        .findByNamedQueryUnique("HierarchyNode.findHierarchyNode",
                                new Object[]{hierarchyId, group});
        List<HierarchyNode> subHiers = hier.getSubHierarchies();
        for (HierarchyNode subHier : subHiers) {
            result.add(subHier.getGroup());
        }
		String orderBy = null;
		ISystemConfigService systemConfig = UserManagerModule.getInstance()
				.getSystemConfigService();
		if (systemConfig != null) {
			orderBy = systemConfig.getValue("GROUP_ORDERBY");
		}
        if (result != null)
        {
			if (orderBy != null && orderBy.equals("alias")) {
				Collections.sort(result, new Comparator<Group>(){

		            public int compare(Group o1, Group o2) {
		                if (o1.getAlias() == null || o2
		                        .getAlias() == null) {
		                    // Same null-last rule as in getAssignedUsers, applied here to alias,
		                    // department code or name.
		                    return (o1.getAlias() == null ? 1 : 0) - (o2.getAlias() == null ? 1 : 0);
		                }
		                return Collator.getInstance(Locale.CHINESE)
		                        .compare(o1.getAlias(), o2.getAlias());
		            }
		        });
			} else if (orderBy != null && orderBy.equals("code")) {
	            Collections.sort(result, new Comparator<Group>(){

	                public int compare(Group o1, Group o2) {
	                    if (o1.getDepartmentCode() == null || o2
	                            .getDepartmentCode() == null) {
	                        return (o1.getDepartmentCode() == null ? 1 : 0) - (o2.getDepartmentCode() == null ? 1 : 0);
	                    }
	                    return Collator.getInstance(Locale.CHINESE)
	                            .compare(o1.getDepartmentCode(), o2.getDepartmentCode());
	                }
	            });
			} else {
				Collections.sort(result, new Comparator<Group>(){

		            public int compare(Group o1, Group o2) {
		                if (o1.getName() == null || o2
		                        .getName() == null) {
		                    return (o1.getName() == null ? 1 : 0) - (o2.getName() == null ? 1 : 0);
		                }
		                return Collator.getInstance(Locale.CHINESE)
		                        .compare(o1.getName(), o2.getName());
		            }
		        });
			}
        }
        return result;
    }

    /**
     * Detaches subGroup's node from group's node and deletes that node, while the subgroup entity
     * itself stays. The hierarchy id is the current hierarchy's name when group is a department,
     * otherwise the fixed "DEPARTMENT".
     */
    public static void removeSubGroup(Group group, Group subGroup) {
        IDAOModule daoModule =
                UserManagerModule.getInstance().getDaoModule();
        IStateModule stateModule =
                UserManagerModule.getInstance().getStateModule();
        String hierarchyId = group.isDepartment() ? stateModule
                .getCurrentHierarchy().getName() : "DEPARTMENT";

        HierarchyNode hier =
                (HierarchyNode) daoModule
                        .findByNamedQueryUnique("HierarchyNode.findHierarchyNode",
                                new Object[]{hierarchyId, group});
        HierarchyNode subHier =
                (HierarchyNode) daoModule
                        .findByNamedQueryUnique("HierarchyNode.findHierarchyNode",
                                new Object[]{hierarchyId, subGroup});
        // The child is removed from the parent's list and the parent is updated before the node is
        // deleted, so the parent no longer lists it.
        hier.getSubHierarchies().remove(subHier);
        daoModule.update(hier);
        daoModule.delete(subHier);
    }

    /**
     * Creates a new node that places subGroup under group, in the hierarchy chosen by the same
     * department rule as removeSubGroup.
     */
    public static void addSubGroup(Group group, Group subGroup) {
        IDAOModule daoModule =
                UserManagerModule.getInstance().getDaoModule();
        IStateModule stateModule =
                UserManagerModule.getInstance().getStateModule();
        String hierarchyId = group.isDepartment() ? stateModule
                .getCurrentHierarchy().getName() : "DEPARTMENT";

        HierarchyNode hier =
                (HierarchyNode) daoModule
                        .findByNamedQueryUnique("HierarchyNode.findHierarchyNode",
                                new Object[]{hierarchyId, group});
        // Reloads the subgroup by id so that the new node refers to the persistent instance rather
        // than the caller's object.
        subGroup = (Group) daoModule.load(Group.class.getName(), subGroup
                .getId());
        HierarchyNode subHier = new HierarchyNode();
        subHier.setId(UUIDGenerator.generate());
        subHier.setParentHierarchy(hier);
        subHier.setHierarchyId(hierarchyId);
        subHier.setGroup(subGroup);
        // The child node holds the parent link and is saved first; the parent's list is extended
        // only if it is already present, and then the parent is written back.
        daoModule.save(subHier);
        if (hier.getSubHierarchies() != null) {
            hier.getSubHierarchies().add(subHier);
        }
        daoModule.update(hier);
    }

    /**
     * Uses the hierarchy of the group's first node. Any failure reading that node, such as a null
     * or empty node list, yields null, as do a root node with no parent and a failure reaching the
     * parent's group.
     */
    public static Group getParentGroup(Group group) {
        IDAOModule daoModule =
                UserManagerModule.getInstance().getDaoModule();
        String hierarchyId = "";
        try{
        hierarchyId =
                group.getHierarchyNodes().get(0).getHierarchyId();
        }catch(Exception e) {
            return null;
        }
        HierarchyNode hier =
                (HierarchyNode) daoModule
                        .findByNamedQueryUnique("HierarchyNode.findHierarchyNode",
                                new Object[]{hierarchyId, group});
        if (null == hier.getParentHierarchy()) {
            return null;
        }
        try {
            return hier.getParentHierarchyNode().getGroup();
        }catch(Exception e) {
            return null;
        }
    }

    /**
     * Moves group under pgroup. Nothing happens when the group has no parent now, so a root or
     * unplaced group is not moved this way; the hierarchy id follows the department rule of
     * removeSubGroup.
     */
    public static void setParentGroup(Group group, Group pgroup) {
        Group oldParentGroup = GroupBO.getParentGroup(group);
        if (oldParentGroup == null) {
            return;
        }
        IDAOModule daoModule =
                UserManagerModule.getInstance().getDaoModule();
        IStateModule stateModule =
                UserManagerModule.getInstance().getStateModule();
        String hierarchyId = group.isDepartment() ? stateModule
                .getCurrentHierarchy().getName() : "DEPARTMENT";
        HierarchyNode oldParenthier =
                (HierarchyNode) daoModule
                        .findByNamedQueryUnique("HierarchyNode.findHierarchyNode",
                                new Object[]{hierarchyId, oldParentGroup});
        HierarchyNode hier =
                (HierarchyNode) daoModule
                        .findByNamedQueryUnique("HierarchyNode.findHierarchyNode",
                                new Object[]{hierarchyId, group});
        // Detaches from the old parent and persists it, then sets the new parent on the node and
        // persists the node before adding it to the new parent's list, so both sides of the
        // relation agree.
        oldParenthier.getSubHierarchies().remove(hier);
        daoModule.update(oldParenthier);
        HierarchyNode phier =
                (HierarchyNode) daoModule
                        .findByNamedQueryUnique("HierarchyNode.findHierarchyNode",
                                new Object[]{hierarchyId, pgroup});
        List<HierarchyNode> subHierarchies = phier.getSubHierarchies();
        hier.setParentHierarchy(phier);
        daoModule.update(hier);
        subHierarchies.add(hier);
        phier.setSubHierarchies(subHierarchies);
        daoModule.update(phier);
    }
}
