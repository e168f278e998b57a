/*
 * Lists the kinds of logged operation, each carrying a display message that OperationLog records.
 */
package bof.usermanager;

public enum OperationType {
    LOGIN("登录"),

    LOGOUT("注销"),

    ADDUSER("添加用户"),

    UPDATEUSER("更新用户"),

    DELETEUSER("删除用户"),

    ADDGROUP("添加用户组"),

    UPDATEGROUP("更新用户组"),

    DELETEGROUP("删除用户组"),

    ADDROLE("添加角色"),

    UPDATEROLE("更新角色"),

    DELETEROLE("删除角色"),

    CHANGEPASSWORD("更改个人密码"),

    SETROLERIGHT("设置角色操作权限"),

    ASSIGNROLESTOUSER("修改用户角色");

    private final String msg;

    OperationType() {
        this.msg = null;
    }

    OperationType(String msg) {
        this.msg = msg;
    }

    /**
     * Falls back to the constant name when no message is set; getDetail gives "NAME:message", or
     * only the name.
     */
    public String getMsg() {
        return (msg == null ? name() : msg);
    }

    public String getDetail() {
        return name() + ((msg == null) ? "" : (":" + msg));
    }
}
