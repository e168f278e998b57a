// Stand-in for the host framework's module contract: the framework calls activate() once the
// module's services are set.
package bof.framework;

public interface IModule {
	void activate();
}
