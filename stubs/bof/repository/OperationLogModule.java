// Stand-in for the host framework's operation log module: keeps each entry in memory and logs it.
package bof.repository;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class OperationLogModule implements IOperationLogModule {
	private static final Logger log = Logger.getLogger(OperationLogModule.class);
	private final List<String[]> entries = new ArrayList<String[]>();

	/**
	 * Each entry is { userName, userAlias, message, detail, sessionId }.
	 */
	public void addOperationLog(String userName, String userAlias, String message, String detail, String sessionId) {
		entries.add(new String[] { userName, userAlias, message, detail, sessionId });
		log.info(userName + "(" + userAlias + ") " + message + ": " + detail + " [" + sessionId + "]");
	}

	public List<String[]> getEntries() {
		return entries;
	}
}
