/*
 * Body of the node-list reply: the total field and the nodes.
 */
package com.Player.web.response;

import java.util.List;

public class ResponseDevListBody {
	public int total;
	public List<DevItemInfo> nodes;
}
