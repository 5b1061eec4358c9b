/*
 * Reads and writes UTF-8 text files and builds device list entries, reporting file errors as "" or
 * false instead of throwing, so callers only need to check the result.
 */
package com.Player.web.websocket;

import com.Player.web.response.DevItemInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The local device list file and its entries. */
public class FileUtils {

	/** The file's text, or "" when it is missing or unreadable. */
	public static String readFile(String path) {
		if (path == null || path.length() == 0)
			return "";
		// isFile is false both for a missing path and for a directory, so both give "" without any
		// read being tried.
		File f = new File(path);
		if (!f.isFile())
			return "";
		try {
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	public static boolean writeFile(String path, String text) {
		if (path == null || path.length() == 0 || text == null)
			return false;
		File f = new File(path);
		// getAbsoluteFile lets a bare name such as "devs.json" resolve to the working directory
		// instead of a null parent; mkdirs then creates every missing level.
		File dir = f.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.isDirectory() && !dir.mkdirs())
			return false;
		try {
			// Files.write with no options creates the file or truncates an existing one.
			Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** A list entry with its connection parameters as JSON in conn_params. */
	public static DevItemInfo toDevItemInfo(String node_name, int parent_node_id, int node_type, int conn_mode,
			int vendor_id, int node_id, String dev_id, String ip, int port, String user, String passwd,
			int dev_ch_num, int dev_ch_no, int stream_no, String custom_param) {
		DevItemInfo item = new DevItemInfo();
		item.node_name = node_name;
		item.parent_node_id = parent_node_id;
		item.node_type = node_type;
		item.conn_mode = conn_mode;
		item.vendor_id = vendor_id;
		item.node_id = node_id;
		item.umid = dev_id;
		item.ip = ip;
		item.dev_user = user;
		item.dev_passaword = passwd;
		item.dev_ch_num = dev_ch_num;
		item.dev_ch_no = dev_ch_no;
		item.custom_param = custom_param;
		// dev_id is stored both as umid and inside conn_params, while port and stream_no are kept
		// only in conn_params.
		item.conn_params = DevItemInfo.toConnectParams(conn_mode, dev_id, ip, port, vendor_id, user, passwd,
				dev_ch_num, dev_ch_no, stream_no);
		return item;
	}
}
