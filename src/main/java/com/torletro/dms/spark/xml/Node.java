package com.torletro.dms.spark.xml;

import java.util.Vector;

/**
 * An XML element: attributes, child elements and text, written out by toString(). Values are
 * written as given; callers escape them.
 */
public class Node {
	private String mName;
	private Vector<String[]> mAttributes = new Vector<String[]>();
	private Vector<Node> mNodes = new Vector<Node>();
	private StringBuilder mValue = new StringBuilder();

	public Node(String name) {
		mName = name;
	}

	public Node(String ns, String name) {
		this(ns + ":" + name);
	}

	/**
	 * Replaces the attribute's value, or adds it.
	 */
	public void setAttribute(String name, String value) {
		for (String[] attr : mAttributes) {
			if (attr[0].equals(name)) {
				attr[1] = value;
				return;
			}
		}
		addAttribute(name, value);
	}

	public void addAttribute(String name, String value) {
		mAttributes.add(new String[] {name, value});
	}

	public void addNode(Node node) {
		mNodes.add(node);
	}

	public int getNNodes() {
		return mNodes.size();
	}

	public void addValue(String value) {
		mValue.append(value);
	}

	/**
	 * Declares a namespace prefix: xmlns:ns="uri".
	 */
	public void setNameSpace(String ns, String uri) {
		setAttribute("xmlns:" + ns, uri);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('<').append(mName);
		for (String[] attr : mAttributes)
			sb.append(' ').append(attr[0]).append("=\"").append(attr[1]).append('"');
		sb.append('>');
		for (Node node : mNodes)
			sb.append(node.toString());
		sb.append(mValue);
		sb.append("</").append(mName).append('>');
		return sb.toString();
	}
}
