/*
 * Wraps an ArrayList of XmlNode so callers can append, clear, count and fetch nodes by index.
 * Every method tolerates the public list field being set to null, treating it as an empty list.
 */
package net.obratec.android;

import java.util.ArrayList;

/**
 * Simple XML document node list.
 */
public class XmlNodeList {
	public ArrayList<XmlNode> nodes = null;
	
	public XmlNodeList() {
		nodes = new ArrayList<XmlNode>();
	}
	
	/**
	 * Appends a node to the node list.
	 *
	 * @param value XmlNode to append to the list.
	 */
	public void add(XmlNode value) {
		if(nodes != null) {
			nodes.add(value);
		}
	}
	
	/**
	 * Clears the node list.
	 */
	public void clear() {
		if(nodes != null) {
			nodes.clear();
		}
	}
	
	/**
	 * Returns a single node object from the list by node index.
	 * 
	 * @param idx Zero-based node index. 
	 * @return XmlNode object or null if not found.
	 */
	public XmlNode get(int idx) {
		XmlNode node = null;
		
		// An index outside 0..count()-1, such as 3 on a three-node list, returns null instead of
		// throwing IndexOutOfBoundsException.
		if(nodes != null && (idx >= 0 && idx < this.count())) {
			node = nodes.get(idx);
		}
		
		return node;
	}
	
	/**
	 * Returns the number of nodes in the list.
	 * 
	 * @return Number of nodes, or 0 if there is no list.
	 */
	public int count() {
		return nodes != null ? nodes.size() : 0;
	}
}
