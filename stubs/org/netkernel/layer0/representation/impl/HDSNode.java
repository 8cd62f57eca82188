// Stand-in for NetKernel's HDS (the host's API, see README): a named node with a value and children.
// Paths: "/a/b" from the root, "a/b" from the node, "*" any child, "[n]" the n-th match (from 1).
package org.netkernel.layer0.representation.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import org.netkernel.layer0.representation.IHDSNode;
import org.netkernel.layer0.representation.IHDSNodeList;

public class HDSNode implements IHDSNode
{
	private final String mName;
	Object mValue;
	private final HDSNode mParent;
	private final List<IHDSNode> mChildren = new ArrayList<IHDSNode>();

	public HDSNode(String aName, Object aValue, HDSNode aParent)
	{
		mName = aName;
		mValue = aValue;
		mParent = aParent;
		if (aParent != null)
		{
			aParent.mChildren.add(this);
		}
	}

	public String getName()
	{
		return mName;
	}

	public Object getValue()
	{
		return mValue;
	}

	HDSNode getParent()
	{
		return mParent;
	}

	public IHDSNode[] getChildren()
	{
		return mChildren.toArray(new IHDSNode[0]);
	}

	public IHDSNodeList getNodes(String aPath)
	{
		List<IHDSNode> current = new ArrayList<IHDSNode>();
		HDSNode start = this;
		while (aPath.startsWith("/") && start.mParent != null)
		{
			start = start.mParent;
		}
		current.add(start);
		for (String step : aPath.split("/"))
		{
			if (step.isEmpty())
			{
				continue;
			}
			int n = 0;
			// Only a numeric index such as "[2]" is read here, and a non-numeric one makes
			// parseInt throw, whereas NetKernel's HDS paths are XPath expressions that accept full
			// predicates.
			int bracket = step.indexOf('[');
			if (bracket > 0)
			{
				n = Integer.parseInt(step.substring(bracket + 1, step.length() - 1));
				step = step.substring(0, bracket);
			}
			List<IHDSNode> next = new ArrayList<IHDSNode>();
			for (IHDSNode node : current)
			{
				int i = 0;
				for (IHDSNode child : ((HDSNode)node).mChildren)
				{
					if ((step.equals("*") || step.equals(((HDSNode)child).mName)) && (n == 0 || ++i == n))
					{
						next.add(child);
					}
				}
			}
			current = next;
		}
		return new NodeList(current);
	}

	public IHDSNode getFirstNode(String aPath)
	{
		return getNodes(aPath).getFirstNode();
	}

	public Object getFirstValue(String aPath)
	{
		IHDSNode node = getFirstNode(aPath);
		return node == null ? null : node.getValue();
	}

	public Object[] getValues(String aPath)
	{
		List<Object> values = new ArrayList<Object>();
		for (IHDSNode node : getNodes(aPath))
		{
			values.add(node.getValue());
		}
		return values.toArray();
	}

	private static class NodeList implements IHDSNodeList
	{
		private final List<IHDSNode> mNodes;

		NodeList(List<IHDSNode> aNodes)
		{
			mNodes = aNodes;
		}

		public Iterator<IHDSNode> iterator()
		{
			return mNodes.iterator();
		}

		public int size()
		{
			return mNodes.size();
		}

		public IHDSNode get(int aIndex)
		{
			return mNodes.get(aIndex);
		}

		public IHDSNodeList filter(Predicate<IHDSNode> aPredicate)
		{
			List<IHDSNode> result = new ArrayList<IHDSNode>();
			for (IHDSNode node : mNodes)
			{
				if (aPredicate.test(node))
				{
					result.add(node);
				}
			}
			return new NodeList(result);
		}

		public IHDSNode getFirstNode()
		{
			return mNodes.isEmpty() ? null : mNodes.get(0);
		}

		public IHDSNode getFirstNode(String aPath)
		{
			for (IHDSNode node : mNodes)
			{
				IHDSNode found = node.getFirstNode(aPath);
				if (found != null)
				{
					return found;
				}
			}
			return null;
		}

		public Object getFirstValue(String aPath)
		{
			IHDSNode node = getFirstNode(aPath);
			return node == null ? null : node.getValue();
		}
	}
}
