package com.sysara.framework.util;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class contains utility methods related to XML and XML elements
 */
public class XmlUtil
{
	/**
	 * Returns a list of all child elements to an element at the specified
	 * path. If the path is null, the list will contain all child
	 * elements to the specified element node 'node'.
	 */
	public static ArrayList<Element> getChildren(Node node, String atPath)
	{
		// A null atPath means the direct children of node. An empty atPath is not treated like
		// null: traversePath rejects it with an AssertionError.
		if (node == null) { throw new IllegalArgumentException("Argument must not be null!"); }

		// Traverse down to the supplied node
		if (atPath != null)
		{
			node = traversePath(node, atPath);
		}

		// Return the list of all child nodes which are elements
		ArrayList<Element> list = new ArrayList<Element>();
		NodeList nodes = node.getChildNodes();

		for (int i = 0; i < nodes.getLength(); ++i)
		{
			Node n = nodes.item(i);
			// Only element nodes are kept, so text, whitespace and comment nodes between tags
			// never appear. No element children gives an empty list.
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				list.add((Element)n);
			}
		}

		return list;
	}

	/**
	 * Returns a list of all child elements to an element node.
	 */
	public static ArrayList<Element> getChildren(Node node)
	{
		return getChildren(node, null);
	}

	/**
	 * Returns a list of all child elements with the specified
	 * tag name to an element at the specified path. If the path
	 * is null, the list will contain all matching child elements
	 * to the specified element node 'node'.
	 */
	public static ArrayList<Element> getChildrenByTag(Node node, String tag, String atPath)
	{
		if (node == null) { throw new IllegalArgumentException("Argument must not be null!"); }
		// A null tag throws NullPointerException here, not the IllegalArgumentException below.
		if (tag.isEmpty()) { throw new IllegalArgumentException("Tag must not be empty!"); }

		// Traverse down to the supplied node
		if (atPath != null)
		{
			node = traversePath(node, atPath);
		}

		// Return the list of all child nodes which are elements
		ArrayList<Element> list = new ArrayList<Element>();
		NodeList nodes = node.getChildNodes();

		for (int i = 0; i < nodes.getLength(); ++i)
		{
			Node n = nodes.item(i);
			// Tag names compare exactly and case-sensitively with getTagName(), which includes any
			// namespace prefix.
			if (n.getNodeType() == Node.ELEMENT_NODE && ((Element)n).getTagName().equals(tag))
			{
				list.add((Element)n);
			}
		}

		return list;
	}

	/**
	 * Returns a list of all child elements with the specified tag to an
	 * element node.
	 */
	public static ArrayList<Element> getChildrenByTag(Node node, String tag)
	{
		return getChildrenByTag(node, tag, null);
	}

	/**
	 * Returns the first child element to an element at the specified
	 * path. If the path is null, the first child element of the
	 * specified element node 'node' is returned.
	 */
	public static Element getFirstChild(Node node, String atPath)
	{
		// With no element child this throws IllegalStateException instead of returning null.
		if (node == null) { throw new IllegalArgumentException("Argument must not be null!"); }

		// Traverse down to the supplied node
		if (atPath != null)
		{
			node = traversePath(node, atPath);
		}

		// Return the first child element
		NodeList nodes = node.getChildNodes();

		for (int i = 0; i < nodes.getLength(); ++i)
		{
			Node n = nodes.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				return (Element)n;
			}
		}

		// No children available
		throw new IllegalStateException("No child elements exists!");
	}

	/**
	 * Returns the first child element to an element node.
	 */
	public static Element getFirstChild(Node node)
	{
		return getFirstChild(node, null);
	}

	/**
	 * Returns the first child element with a certain tag name to
	 * an element at the specified path. If the path is null, the
	 * first matching child element of the specified element node
	 * 'node' is returned.
	 */
	public static Element getFirstChildWithTag(Node node, String tag, String atPath)
	{
		// With no matching child this throws; use hasChildWithTag first when absence is expected.
		if (node == null) { throw new IllegalArgumentException("Argument must not be null!"); }
		if (tag.isEmpty()) { throw new IllegalArgumentException("Tag must not be empty!"); }

		// Traverse down to the supplied node
		if (atPath != null)
		{
			node = traversePath(node, atPath);
		}

		// Return the first child element
		NodeList nodes = node.getChildNodes();

		for (int i = 0; i < nodes.getLength(); ++i)
		{
			Node n = nodes.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE && ((Element)n).getTagName().equals(tag))
			{
				return (Element)n;
			}
		}

		// Child with tag doesn't exist
		throw new IllegalStateException("No child element with tag '" + tag + "' exists!");
	}

	/**
	 * Returns the first child element with a certain tag name to an
	 * element node.
	 */
	public static Element getFirstChildWithTag(Node node, String tag)
	{
		return getFirstChildWithTag(node, tag, null);
	}

	/**
	 * Checks if the node has a child element with the specified tag
	 * at the specified path. If the path is null, the parent
	 * element will be the supplied element node 'node'.
	 */
	public static boolean hasChildWithTag(Node node, String tag, String atPath)
	{
		if (node == null) { throw new IllegalArgumentException("Argument must not be null!"); }
		if (tag.isEmpty()) { throw new IllegalArgumentException("Tag must not be empty!"); }

		// Traverse down to the supplied node
		if (atPath != null)
		{
			node = traversePath(node, atPath);
		}

		// Try to locate the wanted child
		NodeList nodes = node.getChildNodes();

		for (int i = 0; i < nodes.getLength(); ++i)
		{
			Node n = nodes.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE && ((Element)n).getTagName().equals(tag))
			{
				return true;
			}
		}

		// Couldn't find a matching child element
		return false;
	}

	/**
	 * Checks if an element has a certain child element by tag name.
	 */
	public static boolean hasChildWithTag(Node node, String tag)
	{
		return hasChildWithTag(node, tag, null);
	}

	/**
	 * Returns the number of child elements with a certain tag name
	 * to an element at the specified path. If the path is null, the
	 * parent element will be the supplied element node 'node'.
	 */
	public static int numChildrenWithTag(Node node, String tag, String atPath)
	{
		if (node == null) { throw new IllegalArgumentException("Argument must not be null!"); }
		if (tag.isEmpty()) { throw new IllegalArgumentException("Tag must not be empty!"); }

		// Traverse down the path to the wanted child
		if (atPath != null)
		{
			node = traversePath(node, atPath);
		}

		// Calculate number of children with tag
		int num = 0;
		NodeList nodes = node.getChildNodes();

		for (int i = 0; i < nodes.getLength(); ++i)
		{
			Node n = nodes.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE && ((Element)n).getTagName().equals(tag))
			{
				num++;
			}
		}

		return num;
	}

	/**
	 * Returns the number of child elements with a certain tag name
	 * to the supplied element node.
	 */
	public static int numChildrenWithTag(Node node, String tag)
	{
		return numChildrenWithTag(node, tag, null);
	}

	/**
	 * Checks if an element exists at the specified path or not.
	 */
	public static boolean pathExists(Node node, String path)
	{
		// Only a missing step gives false. A null node, or a null or empty path, still throws,
		// because traversePath raises AssertionError or NullPointerException for those.
		try
		{
			traversePath(node, path);
			return true;
		}
		catch (IllegalArgumentException e)
		{
			return false;
		}
	}

	/**
	 * Traverses down from a supplied "parent" node through
	 * "grand-child" nodes and returns the element at the
	 * end of the specified element path.
	 */
	private static Element traversePath(Node node, String path)
	{
		// The path is slash-separated tag names, and each step takes the first child element with
		// that tag. 'level/tiles' returns the first tiles inside the first level, and fails even
		// if a later level has one.
		if (node == null) { throw new AssertionError(); }
		if (path.isEmpty()) { throw new AssertionError(); }

		// Parse path to see which tags we should look for
		String[] tagSequence = path.split("/");

		// Traverse down all tags in the sequence given to the node
		int currTag = 0;

		do
		{
			NodeList nodes = node.getChildNodes(); // Gets all nodes/tags for the parent

			int i = 0;
			while (i < nodes.getLength())
			{
				Node n = nodes.item(i);
				if (n.getNodeType() == Node.ELEMENT_NODE &&
					((Element)n).getTagName().equals(tagSequence[currTag]))
				{
					node = n;
					break;
				}

				i++;
			}

			// Did we reach the end of the child list without
			// finding the next in the sequence? this means that
			// the path isn't valid.
			if (i == nodes.getLength())
			{
				throw new IllegalArgumentException("Couldn't traverse down XML path '" + path + "'");
			}

			currTag++;
		}
		while (currTag < tagSequence.length);

		// node is only ever replaced by an element node and at least one step runs, so the cast
		// holds.
		return (Element)node;
	}
}
