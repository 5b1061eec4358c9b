package com.Player.Core;

import com.Player.Source.TDevNodeInfor;
import com.Player.Source.TFileListNode;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK client object. It holds the old-format device tree, read from the old SDK's list file:
 * one node a line, "nodeId|parentId|type|name|connMode|vendorId|devId|address|port|user|pwd|chNo|streamType"
 * (type 0 folder, 1 device, 2 channel). DevListQuery lists the children of one node; its handle is
 * a cursor that DevListGetNextNode walks and DevListRelease frees.
 */
public class PlayerClient {
	private final List<TFileListNode> nodes = new ArrayList<TFileListNode>();
	private final Map<Integer, TDevNodeInfor> infos = new HashMap<Integer, TDevNodeInfor>();
	private final Map<Long, List<TFileListNode>> queries = new HashMap<Long, List<TFileListNode>>();
	private final Map<Long, Integer> cursors = new HashMap<Long, Integer>();
	private long nextHandle = 1;

	public PlayerClient() {
	}

	/** Reads the old SDK's device list file; a missing file gives an empty tree. */
	public PlayerClient(String oldListFile) {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(oldListFile), StandardCharsets.UTF_8))) {
			String line;
			while ((line = r.readLine()) != null) {
				String[] f = line.split("\\|", -1);
				if (f.length < 13 || line.startsWith("#")) {
					continue;
				}
				TFileListNode n = new TFileListNode();
				n.dwNodeId = num(f[0]);
				n.dwParentNodeId = num(f[1]);
				n.iNodeType = num(f[2]);
				n.sNodeName = f[3];
				n.iConnMode = num(f[4]);
				nodes.add(n);
				TDevNodeInfor i = new TDevNodeInfor();
				i.iConnMode = n.iConnMode;
				i.dwVendorId = num(f[5]);
				i.pDevId = f[6];
				i.pAddress = f[7];
				i.devport = num(f[8]);
				i.pDevUser = f[9];
				i.pDevPwd = f[10];
				i.iChNo = num(f[11]);
				i.streamtype = num(f[12]);
				infos.put(n.dwNodeId, i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static int num(String s) {
		return s.trim().isEmpty() ? 0 : Integer.parseInt(s.trim());
	}

	/** A handle over the children of srcId, or 0 when it has none. */
	public synchronized long DevListQuery(int srcId) {
		List<TFileListNode> l = new ArrayList<TFileListNode>();
		for (TFileListNode n : nodes) {
			if (n.dwParentNodeId == srcId && n.dwNodeId != srcId) {
				l.add(n);
			}
		}
		if (l.isEmpty()) {
			return 0;
		}
		long h = nextHandle++;
		queries.put(h, l);
		cursors.put(h, 0);
		return h;
	}

	/** Back to the first node; the number of nodes, or -1 for an unknown handle. */
	public synchronized int DevListMoveFirst(long lDevList) {
		List<TFileListNode> l = queries.get(lDevList);
		if (l == null) {
			return -1;
		}
		cursors.put(lDevList, 0);
		return l.size();
	}

	/** A copy of the next node, or null at the end. */
	public synchronized TFileListNode DevListGetNextNode(long lDevList) {
		List<TFileListNode> l = queries.get(lDevList);
		if (l == null) {
			return null;
		}
		int i = cursors.get(lDevList);
		if (i >= l.size()) {
			return null;
		}
		cursors.put(lDevList, i + 1);
		TFileListNode s = l.get(i), n = new TFileListNode();
		n.dwNodeId = s.dwNodeId;
		n.dwParentNodeId = s.dwParentNodeId;
		n.iNodeType = s.iNodeType;
		n.sNodeName = s.sNodeName;
		n.iConnMode = s.iConnMode;
		return n;
	}

	public synchronized void DevListRelease(long lDevList) {
		queries.remove(lDevList);
		cursors.remove(lDevList);
	}

	/** Connection data of a device or channel node; null for folders and unknown nodes. */
	public synchronized TDevNodeInfor QueryDevNodeInfo(TFileListNode node) {
		if (node == null || node.iNodeType == 0) {
			return null;
		}
		return infos.get(node.dwNodeId);
	}
}
