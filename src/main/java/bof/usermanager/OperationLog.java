/*
 * Records user-management actions by passing the current user's name and alias, the session id,
 * the operation's message and a detail text to the log module, all obtained from the
 * UserManagerModule singleton on each call. One eagerly created instance is shared through
 * getInstance.
 */
package bof.usermanager;

import bof.repository.IOperationLogModule;

import org.apache.log4j.Logger;

public class OperationLog {

    @SuppressWarnings("unused")
    private static final String VERSION = "$Revision: 1.5 $";

    private static Logger log = Logger.getLogger(OperationLog.class);

    private static OperationLog operationLog = new OperationLog();

    public static OperationLog getInstance() {
        return operationLog;
    }

    private OperationLog() {
    }

    /**
     * Looks up the current user and session at call time, so it needs a logged-in user and an
     * active session.
     */
    public void addOperationLog(OperationType type, String detail) {
        IOperationLogModule operationLogModule =
                UserManagerModule.getInstance().getLogModule();
        String userName =
                UserManagerModule.getInstance().getStateModule().getCurrentUser()
                        .getName();
        String userAlias =
                UserManagerModule.getInstance().getStateModule().getCurrentUser()
                        .getAlias();
        String sessionId =
                UserManagerModule.getInstance().getStateModule().getSession().getId();

        operationLogModule.addOperationLog(userName, userAlias,
            type.getMsg(), detail, sessionId);
    }

    /**
     * Builds the detail text from id, name and alias, with labels for users, groups or roles
     * chosen by the operation type; LOGIN, LOGOUT, SETROLERIGHT and ASSIGNROLESTOUSER reach the
     * default branch and log an empty detail.
     */
    public void addOperationLog(OperationType type, String id, String name,
            String alias) {
        String detail = "";

        switch (type) {
            case ADDUSER :
            case UPDATEUSER :
            case DELETEUSER :
            case CHANGEPASSWORD :
                detail = "用户ID:" + id + ";用户名称:" + name + ";用户别名:" + alias;
                break;
            case ADDGROUP :
            case UPDATEGROUP :
            case DELETEGROUP :
                detail = "用户组ID:" + id + ";用户组名称:" + name + ";用户组别名:" + alias;
                break;
            case ADDROLE :
            case UPDATEROLE :
            case DELETEROLE :
                detail = "角色ID:" + id + ";角色名称:" + name + ";角色别名:"
                        + alias;
                break;
            default :
                break;
        }
        addOperationLog(type, detail);
    }
}
