// Stand-in for NetKernel's HDS builder (the host's API, see README): builds a tree below an unnamed root,
// at a cursor.
package org.netkernel.layer0.representation.impl;

import org.netkernel.layer0.representation.IHDSNode;

public class HDSBuilder
{
	private final HDSNode mRoot = new HDSNode(null, null, null);
	private HDSNode mCursor = mRoot;

	public void pushNode(String aName)
	{
		pushNode(aName, null);
	}

	public void pushNode(String aName, Object aValue)
	{
		mCursor = new HDSNode(aName, aValue, mCursor);
	}

	public void addNode(String aName, Object aValue)
	{
		new HDSNode(aName, aValue, mCursor);
	}

	public void popNode()
	{
		if (mCursor.getParent() != null)
		{
			mCursor = mCursor.getParent();
		}
	}

	public IHDSNode getRoot()
	{
		return mRoot;
	}

	public void importChildren(IHDSNode aNode)
	{
		for (IHDSNode child : aNode.getChildren())
		{
			importNode(child);
		}
	}

	public void importNode(IHDSNode aNode)
	{
		pushNode(((HDSNode)aNode).getName(), aNode.getValue());
		importChildren(aNode);
		popNode();
	}

	public void setCursor(IHDSNode aNode)
	{
		mCursor = (HDSNode)aNode;
	}

	public void setValue(Object aValue)
	{
		mCursor.mValue = aValue;
	}
}
