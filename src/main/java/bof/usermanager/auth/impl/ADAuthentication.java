/*
 * Checks user credentials against an LDAP directory through JNDI and reads user details from it.
 * config loads connection settings from a properties resource. isPasswordValidate binds as the
 * user, while getUser binds as the configured login account and searches by account name. Both
 * build their environment through initEnv, so the settings are null unless config has loaded them.
 * Password changes are not supported.
 */
package bof.usermanager.auth.impl;

import bof.usermanager.auth.GroupInfo;
import bof.usermanager.auth.IAuthentication;
import bof.usermanager.auth.UserInfo;
import bof.usermanager.auth.UserNotExistException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

/**
 * AD认证实现
 * 
 */
public class ADAuthentication implements IAuthentication {
	private static final Logger log = Logger.getLogger(ADAuthentication.class);

	/**
	 * java.naming.factory.initial
	 */
	private String initialContextFactory;
	/**
	 * java.naming.provider.url
	 */
	private String providerUrl;
	/**
	 * java.naming.security.principal prefix
	 */
	private String prefix;
	/**
	 * 超级用户名称
	 */
	private String loginUser;
	/**
	 * 超级用户密码
	 */
	private String loginPassword;

	/**
	 * If the resource is absent the stream is null, init does nothing, and every setting stays
	 * null.
	 */
	public void config(ServletContext ctx) throws IOException {
		init(ctx.getResourceAsStream("/WEB-INF/ad.properties"));
	}

	/**
	 * 初始化
	 * 
	 * @param is
	 * @throws IOException
	 */
	private void init(InputStream is) throws IOException {
		if (is != null) {
			Properties prop = new Properties();
			prop.load(is);
			initialContextFactory = prop.getProperty("initial_context_factory");
			providerUrl = prop.getProperty("provider_url");
			prefix = prop.getProperty("principal_prefix");
			loginUser = prop.getProperty("login_user");
			loginPassword = prop.getProperty("login_password");
			is.close();
		}
	}

	/**
	 * A successful bind with the user's own credentials is the whole check. Any NamingException,
	 * whether from a wrong password or an unreachable server, yields false rather than an
	 * exception.
	 */
	public boolean isPasswordValidate(String userName, String password) throws IOException {
		// 空密码会被LDAP当作匿名绑定而成功，需拒绝
		if (password == null || password.isEmpty())
			return false;
		try {
			Hashtable<String, String> env = initEnv(userName, password);
			LdapContext context = new InitialLdapContext(env, null);
			context.close();
			return true;
		} catch (NamingException e) {
			return false;
		}
	}

	/**
	 * 初始化环境
	 * 
	 * @param userName
	 * @param password
	 * @return
	 */
	private Hashtable<String, String> initEnv(String userName, String password) {
		// The principal is the configured prefix followed directly by the user name, with no
		// separator added.
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, initialContextFactory);
		env.put(Context.PROVIDER_URL, providerUrl);
		env.put(Context.SECURITY_PRINCIPAL, prefix + userName);
		env.put(Context.SECURITY_CREDENTIALS, password);
		return env;
	}

	/**
	 * 转义LDAP过滤器中的特殊字符
	 * 
	 * @param value
	 * @return
	 */
	private static String escapeFilter(String value) {
		if (value == null)
			return null;
		// Each filter metacharacter becomes a backslash plus its two-digit hex code, so the name
		// is matched literally. Example: a*b becomes a\2ab.
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public UserInfo getUser(String userName) throws IOException, UserNotExistException {
		LdapContext context = null;
		try {
			// The search binds as the configured login account, not as the user being looked up.
			Hashtable<String, String> env = initEnv(loginUser, loginPassword);
			context = new InitialLdapContext(env, null);
			// 设置查询条件及返回的属性
			String base = "";
			String filter = "(&(objectCategory=Person)(sAMAccountName=" + escapeFilter(userName) + "))";

			SearchControls controls = new SearchControls();
			// With an empty base and subtree scope, the search covers everything under the initial
			// context. Only the first match is read.
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			controls.setReturningAttributes(new String[] { "sAMAccountName", "displayName", "department" });
			// 开始检索数据
			NamingEnumeration<SearchResult> answer = context.search(base, filter, controls);
			if (!answer.hasMore())
				throw new UserNotExistException(userName);
			SearchResult result = answer.next();
			Attributes attrs = result.getAttributes();

			// sAMAccountName is requested and taken as present; displayName and department may be
			// missing and then become null.
			String name = attrs.get("sAMAccountName").get().toString();
			String alias = attrs.get("displayName") == null ? null : attrs.get("displayName").get().toString();
			String dept = attrs.get("department") == null ? null : attrs.get("department").get().toString();
			answer.close();

			UserInfo info = new UserInfo(name, alias, alias);
			// The department becomes one group with no parent and no orgId; an entry with no
			// department gives no groups. Roles are left null.
			GroupInfo group = new GroupInfo();
			group.setName(dept);
			group.setParentGroup(null);
			List<GroupInfo> groups = new ArrayList<GroupInfo>();
			groups.add(group);
			info.setGroups(dept == null ? null : groups);
			info.setRoles(null);
			return info;
		} catch (NamingException e) {
			log.error("getUser fail.", e);
			return null;
		} finally {
			try {
				if (context != null)
					context.close();
			} catch (NamingException e) {
				log.error("close fail.", e);
			}
		}
	}

	/**
	 * Only the exact, case-sensitive name admin is excluded; every other name, null included,
	 * returns true.
	 */
	public boolean shallUserValidateInAuthentication(String userName) throws IOException {
		if ("admin".equals(userName))
			return false;
		return true;
	}

	public boolean changePassword(String userName, String oldPassword, String newPassword) throws IOException,
			UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

}
