// Stand-in for the host framework's extension attribute type.
package bof.user;

public interface IExtensionAttribute {
}
