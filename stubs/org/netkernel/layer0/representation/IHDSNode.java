// Stand-in for NetKernel's HDS node (the host's API, see README): a tree of named nodes with values.
package org.netkernel.layer0.representation;

public interface IHDSNode
{
	Object getValue();
	IHDSNode[] getChildren();
	Object getFirstValue(String aPath);
	IHDSNode getFirstNode(String aPath);
	IHDSNodeList getNodes(String aPath);
	Object[] getValues(String aPath);
}
