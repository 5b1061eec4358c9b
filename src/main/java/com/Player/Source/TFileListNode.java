package com.Player.Source;

/**
 * A node of the old-format device tree: 0 and 1 are folders/devices that have children, 2 is a
 * channel.
 */
public class TFileListNode {
	public int dwNodeId;
	public int dwParentNodeId;
	public String sNodeName = "";
	public int iNodeType;
	public int iConnMode;
}
