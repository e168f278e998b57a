/*
 * Holds user-manager settings: an encryption type name, a validation class name, two display flags
 * and a servlet context kept as a plain Object. The flag setters take strings and store true only
 * for "true" in any letter case. Any other value, including null, stores false, even for the
 * password button flag, which starts as true.
 */
package bof.usermanager;

public class UserManagerConfig {

	private String defaultEncryptType;
	
	private String validationClass;
	
	/**
	 * Starts false until the setter is called.
	 */
	private boolean showFunctionManager;
	
	private Object servletContext;
	
	//个人设置页面是否显示密码修改按钮
	private boolean showMyPasswordModifyBtn=true; 
	
	public String getDefaultEncryptType() {
		return defaultEncryptType;
	}
	
	public void setDefaultEncryptType(String defaultEncryptType) {
		this.defaultEncryptType = defaultEncryptType;
	}
	
	public String getValidationClass() {
		return validationClass;
	}
	
	public void setValidationClass(String validationClass) {
		this.validationClass = validationClass;
	}	
	
	public boolean getShowFunctionManager() {
		return this.showFunctionManager;
	}
	
	public void setShowFunctionManager(String showFunctionManager) {
		// For example, "TRUE" gives true, while "yes" or null gives false.
		this.showFunctionManager = "true".equalsIgnoreCase(showFunctionManager);
	}
	
	public boolean getShowMypasswordModifyBtn() {
		return this.showMyPasswordModifyBtn;
	}
	
	public void setShowMypasswordModifyBtn(String showMyPasswordModifyBtn) {
		this.showMyPasswordModifyBtn = "true".equalsIgnoreCase(showMyPasswordModifyBtn);
	}

	public Object getServletContext() {
		return servletContext;
	}

	public void setServletContext(Object servletContext) {
		this.servletContext = servletContext;
	}
	
	
}
