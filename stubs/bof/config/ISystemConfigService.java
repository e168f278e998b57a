// Stand-in for the host framework's system configuration service.
package bof.config;

public interface ISystemConfigService {
	String getValue(String key);
}
