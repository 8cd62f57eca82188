// Stand-in for NetKernel's HDS predicates (the host's API, see README): does a node have a named child
// with a given value?
package org.netkernel.layer0.representation.impl;

import java.util.Objects;
import java.util.function.Predicate;

import org.netkernel.layer0.representation.IHDSNode;

public class HDSPredicateFactory
{
	public static Predicate<IHDSNode> namedChildEquals(String aName, Object aValue)
	{
		return aNode -> aNode.getFirstNode(aName) != null && Objects.equals(aNode.getFirstValue(aName), aValue);
	}

	public static Predicate<IHDSNode> namedChildStringEquals(String aName, String aValue)
	{
		return aNode -> aValue != null && aValue.equals(String.valueOf(aNode.getFirstValue(aName)));
	}
}
