package bof.usermanager.auth.impl;

import bof.user.IDepartment;
import bof.user.IGroup;
import bof.user.IRole;
import bof.user.IUser;
import bof.usermanager.UserManagerModule;
import bof.usermanager.auth.IUserManagerNotifier;
import bof.usermanager.auth.RoleInfo;

import com.fenet.serverapi.manager.UserManager;
import com.fenet.serverapi.soapclient.SoapClientManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Mirrors local user, group and role changes onto a remote user manager reached through a SOAP
 * client. Most methods rethrow IOException and only log other exceptions, so a remote failure of
 * any other kind leaves the remote side partly updated without telling the caller.
 */
public class BIOfficeUserManagerNotifier implements IUserManagerNotifier{
	private static final Logger log = Logger.getLogger(BIOfficeUserManagerNotifier.class);
	
	private SoapClientManager sc = null;
	private UserManager manager = null;
	private UserManagerModule userManagerModule = UserManagerModule.getInstance();
	/**
	 * config
	 * @param ctx ServletContext
	 */
	public void config(ServletContext ctx) throws IOException {

		// Connection settings come from this web-app resource. The stream is closed once init
		// ends.
		try (InputStream is = ctx.getResourceAsStream("/WEB-INF/bi3-notifier-config.xml")) {
			init(is);
		}
	}

	/**
	 * init
	 * @param is InputStream
	 * @throws IOException
	 */
	private void init(InputStream is) throws IOException {
		// These defaults stay in use when a tag has no text or parsing fails, because the
		// connection step below runs in either case.
		String server = "";
		int port = 0;
		String name = "";
		String password = "";
		String serviceName = "";
		String encoding="";
		
		try{
			DocumentBuilderFactory dbf  = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder        db   = dbf.newDocumentBuilder();
            Document               doc  = db.parse(is);
            NodeList               nl   = doc.getElementsByTagName("server");
            // Only the first element of each tag name is read, wherever it sits in the document.
            Node                   node0 = nl.item(0);
            if( node0.getFirstChild() != null )
            	server = node0.getFirstChild().getNodeValue();
            
            nl =doc.getElementsByTagName("port");
            Node node1 = nl.item(0);
            if( node1.getFirstChild() != null )
            	port = Integer.parseInt( node1.getFirstChild().getNodeValue() );
            
            nl =doc.getElementsByTagName("name");
            Node node2 = nl.item(0);
            if( node2.getFirstChild() != null )
            	name = node2.getFirstChild().getNodeValue();
            
            nl =doc.getElementsByTagName("password");
            Node node3 = nl.item(0);
            if( node3.getFirstChild() != null )
            	password = node3.getFirstChild().getNodeValue();
            
            nl =doc.getElementsByTagName("serviceName");
            Node node4 = nl.item(0);
            if( node4.getFirstChild() != null )
            	serviceName = node4.getFirstChild().getNodeValue();
            
            nl =doc.getElementsByTagName("encoding"); //$NON-NLS-1$
            Node node5 = nl.item(0);
            if( node5 != null && node5.getFirstChild() != null )
            	encoding = node5.getFirstChild().getNodeValue();
			}catch(ParserConfigurationException e){
				log.error(e.getMessage());
			}catch(SAXException e){
				log.error(e.getMessage());
			}		

            // This runs even after a parser error, with the defaults above. IOException reaches
            // the caller; any other failure is only logged.
            try{
            	sc = new SoapClientManager();
            	sc.webServiceConInit(server, port, serviceName, encoding);
            	manager = new UserManager(sc); 
            	manager.login(name, password);
			}catch (IOException e) {				
				throw e;
			}catch(Exception  e){
				log.error(e.getMessage());
			}
	}
	
	
	
	/**
	 * add a user to groups
	 * @param groupId the group which owns the user
	 * @param userName the name will be add to the group
	 * @param desc the description of the user
	 * @param password the password of the user
	 * @throws IOException
	 * @throws UnsupportedOperationException
	 */
	public void createUser(String groupId, String userName, String userAlias, String desc, String password) throws IOException, UnsupportedOperationException{
		try{
			// A user that already exists remotely is left untouched here, including its group
			// membership.
			if(!manager.isUserExist(userName)){
				String groupName="";
				IGroup group = userManagerModule.getGroupById(groupId);
				if(group != null){
					groupName = group.getName();
				}
				// An unknown local group id leaves groupName empty. A missing remote group is
				// created together with any missing ancestors before the user is placed in it.
				if(!manager.isUserGroupExist(groupName)){
					List<String> pgroupNameList = getParentGroupsRecursively(groupId);
					createGroups(pgroupNameList);
				}
	    		manager.newUser(userName, password, desc);
	    		manager.setUserInGroup(userName, groupName, false);				
			}
		}catch(IOException e){
			throw e;
		}catch(Exception e){
			log.error(e.getMessage());
		}		
	}
	
	/**
	 * get the parent groups by groupId
	 * @param groupId the group id which owns the parent groups
	 * @return the parent group list 
	 * @throws IOException
	 * @throws UnsupportedOperationException
	 */
	public List<String> getParentGroupsRecursively(String groupId) throws IOException, UnsupportedOperationException{
		// Returns the group's own name first, then its ancestors, stopping before the first
		// ancestor that already exists remotely. "DEPARTMENT" counts as the root and is never
		// asked for a parent. Example: C under B under A, with only A on the remote side, gives
		// [C, B].
		String groupName = userManagerModule.getGroupById(groupId).getName();
		List<String> result = new ArrayList<String>();
		result.add(groupName);
		String parentGroupId = "";
		String parentGroupName="";
		if(!groupId.equals("DEPARTMENT")){
			IGroup parentGroup = userManagerModule.getParentGroup(groupId);
			if(parentGroup != null){
				parentGroupId = parentGroup.getId();
				parentGroupName = parentGroup.getName();
			}	
		}
		try{
			// Recursion ends when there is no parent name or the parent already exists remotely.
			if(!manager.isUserGroupExist(parentGroupName) && !parentGroupName.equals("")){
				result.addAll(getParentGroupsRecursively(parentGroupId));
			}		
		}catch(IOException e){
			throw e;
		}catch(Exception e){
			log.error(e.getMessage());
		}
		return result;
	}
	
	/**
	 * create the groups
	 * @param groupNameList the group name list
	 * @throws IOException
	 * @throws UnsupportedOperationException
	 */
	public void createGroups(List<String> groupNameList) throws IOException, UnsupportedOperationException{
		try{
			// Walks the list from the end so each parent is created before its child, e.g. [C, B]
			// creates B, then C.
			for(int i=groupNameList.size()-1;i>=0;i--){
				IGroup group = userManagerModule.getGroupByName(groupNameList.get(i));
				if(group != null){
					// The root group is added with an empty parent name. Any other group whose
					// local parent cannot be found is skipped.
					if(group.getId().equals("DEPARTMENT")){
						manager.addUserGroup(groupNameList.get(i), "");
					}else{
						IGroup pgroup = userManagerModule.getParentGroup(group.getId());
						if(pgroup != null){
							manager.addUserGroup(groupNameList.get(i), pgroup.getName());
						}
					}
				}
			}			
		}catch(IOException e){
			throw e;
		}catch(Exception e){
			log.error(e.getMessage());
		}
		
	}

	
	/**
	 * 
	 * @param name the name will be deleted
	 * @throws IOException
	 * @throws UnsupportedOperationException
	 */
	public void deleteUser(String name) throws IOException, UnsupportedOperationException{
		try{
			if(manager.isUserExist(name)){
				manager.delUser(name);
			}			
		}catch(IOException e){
			throw e;
		}catch(Exception e){
			log.error(e.getMessage());
		}		
	}


	/**
	 * update the user's name, desc and password.
	 * @param oldName user's name before updating
	 * @param newName user's name after updating
	 * @param desc user's desc after updating
	 * @param password user's password after updating
	 * @throws IOException
	 * @throws UnsupportedOperationException
	 */
	public void updateUser(String oldName, String newName, String desc,
			String password) throws IOException, UnsupportedOperationException{
		try{
			if(manager.isUserExist(oldName)){
				// A null password means keep the current one, read from index 1 of the remote user
				// info. If that info is null, nothing is updated.
				if(password==null){
					String[] userInfo = manager.getUserInfo(oldName);
					if(userInfo==null)
						return;
					password = userInfo[1];
				}
				manager.updateUserInfo(oldName, newName, password, desc);
			}			
		}catch(IOException e){
			throw e;
		}catch(Exception e){
			log.error(e.getMessage());
		}		
	}
	

	/**
	 * To change the user's password.
	 * @param userName user's name
	 * @param password user's password after updating
	 * @throws IOException
	 * @throws UnsupportedOperationException
	 */
	public void passwordChanged(String userName, String password) throws IOException, UnsupportedOperationException{
		try{
			if(manager.isUserExist(userName)){
				manager.changePassword(userName, password);
			}			
		}catch(IOException e){
			throw e;
		}catch(Exception e){
			log.error(e.getMessage());
		}	
	}
	
	
	/**
	 * assign roles to user
	 * @param name user's name
	 * @param beforeRoles the roles before assigning
	 * @param afterRoles the roles the user shall have
	 */
	public void assignRolesToUser(String name, List<IRole> beforeRoles, List<IRole> afterRoles) throws Exception{
		if(!manager.isUserExist(name))
			return;
		// Diff against the remote roles. Each wanted role that matches a current role (ignoring
		// case) is removed from lst. Wanted roles with no match are added, and whatever is left in
		// lst is revoked. Example: current {Admins, Viewers}, wanted {admins, Editors} adds
		// Editors and removes Viewers.
		List<RoleInfo> lst = getRoleListByUser(name);		
		List<IRole> roles = new ArrayList<IRole>();
		IRole role;
		RoleInfo inf;
		String roleName="";
		//If not at lst, the role is new role
		for(int i=0; i<afterRoles.size(); i++){
			role = afterRoles.get(i);			
			boolean found = false;
			for(int j=0; j<lst.size(); j++){
				inf  = lst.get(j);
				roleName = role.getName();
				if(roleName.equalsIgnoreCase(inf.getName())){
					lst.remove(inf);
					found = true;
					break;
				}
			}
			if(!found){
				if(!manager.isRoleExist(role.getName().equals("Admins") ? "FBISysAdmin" : role.getName())){
					// A role missing remotely is created before the user is added to it.
					this.createRole(role.getName(), role.getAlias(), role.getAlias());
				}
				roles.add(role);
			}
		}
		
		// Any failure from here on is logged and skips the remaining adds and removals. Exceptions
		// from the diff above reach the caller.
		try{
			//add name to all roles which is not exsit;
			for(int i=0; i<roles.size(); i++)
			{
				role  = roles.get(i);
				if(role == null) continue;
				roleName = role.getName();
				// The local role "Admins" is named "FBISysAdmin" remotely. getRoleListByUser maps
				// it back.
				if(roleName.equals("Admins")){
					roleName = "FBISysAdmin";					
				}
				manager.addUserToRole(name, roleName);
				// Granting GroupAdmins also places the user in their default department with the
				// flag set to true. Revoking it below sets the flag back to false.
				if(roleName.equals("GroupAdmins")){
					IUser user = userManagerModule.getUserByName(name);
					IDepartment defaultGroup = null;
					if(user!=null){
						defaultGroup = userManagerModule.getDefaultDepartment(user.getId(), "DEPARTMENT");
					}
					if(defaultGroup != null){
						manager.setUserInGroup(name, defaultGroup.getName(), true);
					}
				}
			}
			
			//remove the user from the remaining roles
			for(int i=0; i<lst.size();i++)
			{
				inf  = lst.get(i);
				roleName = inf.getName();
				if(roleName.equals("Admins")){
					roleName = "FBISysAdmin";
				}
				if(roleName.equals("GroupAdmins")){
					IUser user = userManagerModule.getUserByName(name);
					IDepartment defaultGroup = null;
					if(user!=null){
						defaultGroup = userManagerModule.getDefaultDepartment(user.getId(), "DEPARTMENT");
					}
					if(defaultGroup != null){
						manager.setUserInGroup(name, defaultGroup.getName(), false);
					}
				}
				manager.delUserFromRole(name,roleName);
			}
		}catch(Exception e)
		{
			log.error(e.getMessage());
		}	
	}
	
	/**
	 * add roles to user
	 */
	public void addRolesToUser(String name,List<String> roleList) throws Exception{
		if(!manager.isUserExist(name))
			return;
		// Same matching as assignRolesToUser, but roles are only added. Roles the user holds that
		// are not in roleList are kept. Entries in roleList are role ids.
		List<RoleInfo> lst = getRoleListByUser(name);		
		List<IRole> roles = new ArrayList<IRole>();
		IRole role;
		RoleInfo inf;
		String roleName="";
		//roleList like <id>
		//If not at lst, the role is new role
		for(String id:roleList){
			role = userManagerModule.getRoleById(id);
			
			boolean found = false;
			for(int j=0; j<lst.size(); j++){
				inf  = lst.get(j);
				roleName = role.getName();
				if(roleName.equalsIgnoreCase(inf.getName())){
					lst.remove(inf);
					found = true;
					break;
				}
			}
			if(!found){
				if(!manager.isRoleExist(role.getName().equals("Admins") ? "FBISysAdmin" : role.getName())){
					this.createRole(role.getName(), role.getAlias(), role.getAlias());
				}
				roles.add(role);
			}
		}
		
		try{
			//add name to all roles which is not exsit;
			for(int i=0; i<roles.size(); i++)
			{
				role  = roles.get(i);
				if(role == null) continue;
				roleName = role.getName();
				if(roleName.equals("Admins")){
					roleName = "FBISysAdmin";
				}
				manager.addUserToRole(name, roleName);
				if(roleName.equals("GroupAdmins")){
					IUser user = userManagerModule.getUserByName(name);
					IDepartment defaultGroup = null;
					if(user!=null){
						defaultGroup = userManagerModule.getDefaultDepartment(user.getId(), "DEPARTMENT");
					}
					if(defaultGroup != null){
						manager.setUserInGroup(name, defaultGroup.getName(), true);
					}
				}
			}
		}catch(Exception e)
		{
			log.error(e.getMessage());
		}	
	}
	
	/**
	 * assign users to the role corresponding
	 * @param name the role name
	 * @param userIdList the user id list to assign
	 */
	public void assignUsersToRole(String name,List<String> userIdList)throws Exception{
		IRole role = userManagerModule.getRoleByName(name);
	    // The local role "Admins" is named "FBISysAdmin" remotely.
	    if(name.equals("Admins")){
	    	name = "FBISysAdmin";
	    }
	    // A role missing remotely is created from the local role. If there is no local role
	    // either, nothing is done.
	    if(!manager.isRoleExist(name)){
	    	if(role==null)
	    		return;
	    	this.createRole(name,role.getAlias(),role.getDesc());
	    }
	    List<String> rolesList = new ArrayList<String>();
	    rolesList.add(role.getId());
	    IUser user;
	    //add the users to the role
	    for(String userId:userIdList)
	    {
	    	user = userManagerModule.getUserById(userId);
	    	if(manager.isUserExist(user.getName())){
				if(name.equals("GroupAdmins")){
					IDepartment defaultGroup = null;
					if(user!=null){
						defaultGroup = userManagerModule.getDefaultDepartment(userId, "DEPARTMENT");
					}
					if(defaultGroup != null){
						manager.setUserInGroup(user.getName(), defaultGroup.getName(), true);
					}
				}
	         	// addRolesToUser skips the role if the user already holds it, so repeated calls
	         	// add nothing twice.
	         	addRolesToUser(user.getName(),rolesList);
	         }
	    }

	    // Makes the role's remote members match userIdList. Each value that parses as an integer
	    // is taken as a remote user id; values that do not parse are skipped.
	    Hashtable userList = manager.getUsersByRole(name);
	    Set<Map.Entry<String, String[]>> set = userList.entrySet();
		//remove the role from users not in the list
	    for(Map.Entry<String, String[]> entry:set){
	    	String[] value = entry.getValue();
	    	for(int i=0; i<value.length; i++)
	    	{
	    		boolean flag = true;
	            int id=0;
	            try{
	                id = Integer.parseInt(value[i]);
	            }catch(Exception e){
	                flag = false;
	            }
	            if(flag){
	            	String[] u = manager.getUserInfo(id);
	            	
	            	IUser localUser = userManagerModule.getUserByName(u[0]);
	            	// The "system" user, users unknown locally, and users in userIdList keep the
	            	// role.
	            	if(localUser!=null && !u[0].equals("system") && !userIdList.contains(localUser.getId()))
	            	{
	            		manager.delUserFromRole(u[0], name);
	            		if(name.equals("GroupAdmins")){
						IDepartment defaultGroup = userManagerModule.getDefaultDepartment(localUser.getId(), "DEPARTMENT");
							if(defaultGroup != null){
								manager.setUserInGroup(u[0], defaultGroup.getName(), false);
							}
						}
			    	}        
			    }
		    }
	    }
	   }
	/**
	 * assign a group to the user
	 * @param name user's name
	 * @param groupNameList the group names; the first one will be add to user
	 */
	public void assignGroupsToUser(String name, List<String> groupNameList) throws Exception{
		if(!manager.isUserExist(name))
			return;
		// Only the first name is used; an empty list throws IndexOutOfBoundsException. A missing
		// remote group is created with its direct parent only, and the parent must already exist
		// remotely.
		String groupName = groupNameList.get(0);
		if(!manager.isUserGroupExist(groupName)){
			IGroup group = userManagerModule.getGroupByName(groupName);
			if(group != null){
				if(group.getId().equals("DEPARTMENT")){
					manager.addUserGroup(groupName, "");
				}else{
					IGroup pgroup = userManagerModule.getParentGroup(group.getId());
					if(pgroup != null){
						manager.addUserGroup(groupName, pgroup.getName());
					}
				}
			}
		}
		try{			
			manager.setUserInGroup(name, groupName, false);		
		}catch(Exception e){
			log.error(e.getMessage());
		}
	}
	
	/**
	 * create a group
	 * @param parentGroupId the parent group id
	 * @param name the name will be create
	 * @param desc the description 
	 * @throws IOException
	 * @throws UnsupportedOperationException
	 */
	public void createGroup(String parentGroupId,String name, String alias, String desc) throws IOException, UnsupportedOperationException{
		try{
			IGroup parentGroup = userManagerModule.getGroupById(parentGroupId);
			if(parentGroup != null){
				if(!manager.isUserGroupExist(parentGroup.getName())){
					// Missing ancestors are created first so the new group has a parent to attach
					// to.
					List<String> pgroupNameList = getParentGroupsRecursively(parentGroupId);
					createGroups(pgroupNameList);
				}	
			}
			manager.addUserGroup(name, parentGroup.getName());			
		}catch(IOException e){
			throw e;
		}catch(Exception e){
			log.error(e.getMessage());
		}
	}
	
	/**
	 * delete a group
	 * @param name the group name will be deleted
	 * @throws IOException
	 * @throws UnsupportedOperationException
	 */
	public void deleteGroup(String name) throws IOException, UnsupportedOperationException{
		try{
			manager.delUserGroup(name);			
		}catch(IOException e){
			throw e;
		}catch(Exception e){
			log.error(e.getMessage());
		}		
	}
	
	/**
	 * update the groups
	 * @param depCode Department code
	 * @param groupId the group Id
	 * @param groupName the group's name after updating
	 * @param groupAlias the group's alias after updating
	 * @param desc the group's description after updating
	 * @throws UnsupportedOperationException
	 * @throws IOException
	 */
	public void updateGroup(String groupId, String groupName, String groupAlias, String desc, String depCode) throws IOException, UnsupportedOperationException{
	}

	/**
	 * assign roles to group
	 * @param name group's name
	 * @param roleList the role list will assign to group
	 */
	public void assignRolesToGroup(String name, List<List<String>> roleList) throws Exception{
		if(!manager.isUserGroupExist(name))
			return;
		List<RoleInfo> lst = getRoleListByGroup(name);		
		List<IRole> roles = new ArrayList<IRole>();
		IRole role;
		RoleInfo inf;
		String roleName="";
		//each entry of roleList starts with the role id
		//If not at lst, the role is new role
		for(List<String> roleEntry:roleList){
			// Only the first entry of each inner list, the role id, is read.
			role = userManagerModule.getRoleById(roleEntry.get(0));
			roleName = role.getName();
			boolean found = false;
			for(int j=0; j<lst.size(); j++){
				inf  = lst.get(j);
				if(roleName.equalsIgnoreCase(inf.getName())){
					lst.remove(inf);
					found = true;
					break;
				}
			}
			if(!found){
				// Unlike the user variants, the role's description is passed when creating it
				// here.
				if(!manager.isRoleExist(roleName)){
					this.createRole(roleName, role.getAlias(), role.getDesc());
				}
				roles.add(role);
			}
		}
		
		try{
			//add name to all roles which is not exsit;
			for(int i=0; i<roles.size(); i++)
			{
				role  = roles.get(i);
				if(role == null) continue;
				roleName = role.getName();
				if(roleName.equals("Admins")){
					roleName = "FBISysAdmin";
				}
				// The group gets roles in two steps: wanted roles not yet held are added, then
				// every role left in lst is revoked.
				manager.addUserGroupToRole(name, roleName);
			}
			
			//del all other roles which is not exsit;after getRoleListByGroup(groupName)
			for(int i=0; i<lst.size();i++)
			{
				inf  = lst.get(i);
				roleName = inf.getName();
				if(roleName.equals("Admins")){
					roleName = "FBISysAdmin";					
				}
				manager.delUserGroupFromRole(name,roleName);
			}
		}catch(Exception e)
		{
			log.error(e.getMessage());
		}
	}

	
	/**
	 * create a role
	 * @param name the role name will be create
	 * @param desc the role's desc
	 * @throws IOException
	 * @throws UnsupportedOperationException
	 */
	public void createRole(String name, String alias, String desc) throws IOException, UnsupportedOperationException{
		try{
			manager.addRole(name, desc);			
		}catch(IOException e){
			throw e;
		}catch(Exception e){
			log.error(e.getMessage());
		}			
	}
	
	/**
	 * delete a role
	 * @param name the role name will be deleted
	 * @throws IOException
	 * @throws UnsupportedOperationException
	 *
	 */
	public void deleteRole(String name) throws IOException, UnsupportedOperationException{		
	    try{
			manager.delRole(name);
		}catch(IOException e){
			throw e;
		}catch(Exception e){
			log.error(e.getMessage());
		}	
	}
	
	/**
	 * update a role
	 * @param name
	 * @param alias
	 * @param desc
	 * @throws IOException
	 * @throws UnsupportedOperationException 
	 */
	public void updateRole(String name, String alias,
			String desc) throws IOException, UnsupportedOperationException{
		try{
			// name is passed as both old and new name, so a role is never renamed by this call.
			manager.updateRoleInfo(name, name, alias);		
		}catch(IOException e){
			throw e;
		}catch(Exception e){
			log.error(e.getMessage());
		}			
	}
	

	/**
	 * getRoleListByGroup
	 * @param groupName String
	 * @return List
	 */
	private List<RoleInfo> getRoleListByGroup(String groupName) {
		List<RoleInfo>  l = new ArrayList<RoleInfo>();
		try{
			// Each row holds the role name at index 1 and its description at index 2.
			// "FBISysAdmin" is reported as "Admins" so callers can compare against local names.
			// Hashtable enumeration gives no fixed order.
			Hashtable<String,String[]> h = manager.getAllRolesByGroup(groupName);
    		Enumeration<String> keys = h.keys();
    		while(keys.hasMoreElements()){
    			String key = keys.nextElement();
    			String [] obj =  h.get(key);
    			String name = obj[1];
    			String desc= obj[2];
    			if(name.equals("FBISysAdmin")) name="Admins";
    			RoleInfo roleInfo = new RoleInfo(name,name,desc);
                l.add(roleInfo);
    		}
		}catch(Exception e){
			log.error(e.getMessage());
		}
			
		return l;
	}
	
	/**
	 * getRoleListByUser
	 * @param userName String
	 * @return List
	 */
	private List<RoleInfo> getRoleListByUser(String userName) {
		List<RoleInfo>  l = new ArrayList<RoleInfo>();
		try{
			// Any remote failure is logged and yields an empty or partial list. The diff then
			// treats the user as holding fewer roles and may re-add roles the user already has.
			Hashtable<String,String[]> h = manager.getRolesByUser(userName);
    		Enumeration<String> keys = h.keys();
    		while(keys.hasMoreElements()){
    			String key = keys.nextElement();
    			String [] obj =  h.get(key);
    			String name = obj[1];
    			String desc= obj[2];
    			if(name.equals("FBISysAdmin")) name="Admins";
    			RoleInfo roleInfo = new RoleInfo(name,name,desc);
                l.add(roleInfo);
    		}
		}catch(Exception e){
			log.error(e.getMessage());
		}
			
		return l;
	}

	



}
