// Stand-in for NetKernel's HDS node list (the host's API, see README).
package org.netkernel.layer0.representation;

import java.util.function.Predicate;

public interface IHDSNodeList extends Iterable<IHDSNode>
{
	int size();
	IHDSNode get(int aIndex);
	IHDSNodeList filter(Predicate<IHDSNode> aPredicate);
	IHDSNode getFirstNode();
	IHDSNode getFirstNode(String aPath);
	Object getFirstValue(String aPath);
}
