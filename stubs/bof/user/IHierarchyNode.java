// Stand-in for the host framework's hierarchy node type.
package bof.user;

public interface IHierarchyNode {
}
