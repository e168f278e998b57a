// Stand-in for the host framework's operation log module.
package bof.repository;

public interface IOperationLogModule {
	void addOperationLog(String userName, String userAlias, String message, String detail, String sessionId);
}
