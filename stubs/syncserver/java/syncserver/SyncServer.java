/*
 * A small working replacement of the back-office sync server, which can't be had.
 * It serves the app's XML-RPC methods (see shared/sync-server.md) over HTTP on 127.0.0.1 for
 * any path, from the tables of its data folder (Tables: one tab-separated file per table), and
 * stores what the export sends it in the data folder's received/ subfolder. Any login passes.
 * It is also the licence server, and it always refuses: its licence answer is empty.
 *
 * Start: java syncserver.SyncServer PORT DATA_FOLDER
 */
package syncserver;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.webserver.WebServer;

public final class SyncServer {

	/** Import methods answered from one table each (the table file is named after the app's table). */
	private static final Map<String, String> TABLES = new HashMap<String, String>();
	/** Import methods answered with the rows of a table whose column is in a request parameter. */
	private static final Map<String, String[]> FILTERED = new HashMap<String, String[]>();
	/** Import methods answered with one column of a table: the id lists. */
	private static final Map<String, String[]> ID_LISTS = new HashMap<String, String[]>();

	static {
		String[][] tables = {
				{ "GetUsers", "users" }, { "GetPosesCategories", "poses_category" },
				{ "GetPosAttrsCategories", "posattrs_category" }, { "GetPosAttrs", "posattrs_base" },
				{ "GetDayRoutePoses", "dayroute_poses" }, { "GetDictionaries", "dictionaries" },
				{ "GetOperationTypes", "operation_types" },
				{ "GetOperationFailureReasons", "operation_failure_reasons" },
				{ "GetMerchTasksCategories", "merchtasks_category" }, { "GetPosesMemo", "poses_memo" },
				{ "GetPosesBalance", "poses_balance" }, { "GetStockVAT", "stock_vat" },
				{ "GetStockCategories", "stock_categories" }, { "GetStockBase", "stock" },
				{ "GetStockDiscountLimit", "stock_dsclimit" }, { "GetStockSpecPrice", "stock_spec_price" },
				{ "GetStockSpecPriceForm2", "stock_spec_price_f2" },
				{ "GetStockSpecPriceForm3", "stock_spec_price_f3" },
				{ "GetStockPriceLists", "stock_price_lists" },
				{ "GetStockPriceListValues", "stock_price_list_values" },
				{ "GetStockPriceListsByCategory", "stock_price_lists_category" },
				{ "GetStockPriceListsByCategoryForm2", "stock_price_lists_category_f2" },
				{ "GetStockPriceListsByCategoryForm3", "stock_price_lists_category_f3" },
				{ "GetStockPriceListsByPoses", "stock_price_lists_poses" },
				{ "GetStockPriceListsByPosesForm2", "stock_price_lists_poses_f2" },
				{ "GetStockPriceListsByPosesForm3", "stock_price_lists_poses_f3" },
				{ "GetOrdersForms", "orders_form" }, { "GetUserSms", "users_sms" } };
		for (String[] t : tables)
			TABLES.put(t[0], t[1]);
		// method, table, column, request key (a quoted id list, or one value)
		FILTERED.put("GetPosesFullAttrsValues", new String[] { "poses", "posid", "posid" });
		FILTERED.put("GetDictionaryValues", new String[] { "dictionary_value", "code_dictionary", "dictionary" });
		FILTERED.put("GetMerchTasksById", new String[] { "merchtasks", "id", "taskid" });
		FILTERED.put("GetMerchTasksPosesById", new String[] { "merchtasks_poses", "taskid", "taskid" });
		FILTERED.put("GetMerchTasksDefValById", new String[] { "merchtasks_defval", "taskid", "taskid" });
		FILTERED.put("GetMerchTasksNotesById", new String[] { "merchtasks_notes", "taskid", "taskid" });
		ID_LISTS.put("GetPosesID", new String[] { "poses", "posid" });
		ID_LISTS.put("GetMerchTasksId", new String[] { "merchtasks", "id" });
	}

	private static final Pattern QUOTED = Pattern.compile("'((?:[^']|'')*)'");

	private final File data;
	private final File received;
	private final WebServer webServer;

	private SyncServer(int port, File data) throws IOException {
		this.data = data;
		this.received = new File(data, "received");
		webServer = new WebServer(port, InetAddress.getByName("127.0.0.1"));
		webServer.getXmlRpcServer().setHandlerMapping(new XmlRpcHandlerMapping() {
			public XmlRpcHandler getHandler(String name) {
				return new XmlRpcHandler() {
					public Object execute(XmlRpcRequest request) throws XmlRpcException {
						try {
							return call(request.getMethodName(), request);
						} catch (IOException e) {
							throw new XmlRpcException(500, e.toString(), e);
						}
					}
				};
			}
		});
	}

	/**
	 * Starts a server on the port (0: a free one) of 127.0.0.1 over the data folder. Its threads
	 * are daemons (started from a daemon thread, whose state they take), so a server left running
	 * in a test run does not keep the JVM alive.
	 */
	public static SyncServer start(int port, File data) throws IOException {
		final SyncServer server = new SyncServer(port, data);
		final IOException[] failure = new IOException[1];
		Thread starter = new Thread(new Runnable() {
			public void run() {
				try {
					server.webServer.start();
				} catch (IOException e) {
					failure[0] = e;
				}
			}
		});
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		if (failure[0] != null)
			throw failure[0];
		return server;
	}

	public int getPort() {
		return webServer.getPort();
	}

	public void stop() {
		webServer.shutdown();
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: syncserver.SyncServer PORT DATA_FOLDER");
			System.exit(2);
		}
		File data = new File(args[1]).getAbsoluteFile();
		if (!new File(data, "users.tsv").isFile())
			throw new IOException("no data folder: " + data);
		SyncServer server = start(Integer.parseInt(args[0]), data);
		System.out.println("Sync server replacement on http://127.0.0.1:" + server.getPort() + "/ (any path), data "
				+ data + "; Ctrl+C stops it");
		Thread.currentThread().join();
	}

	private synchronized Object call(String method, XmlRpcRequest request) throws XmlRpcException, IOException {
		if (method.equals("GetVersion"))
			return version();
		if (TABLES.containsKey(method))
			return table(TABLES.get(method)).toArray();
		if (ID_LISTS.containsKey(method)) {
			String[] t = ID_LISTS.get(method);
			List<Object> ids = new ArrayList<Object>();
			for (Map<String, Object> row : table(t[0])) {
				Map<String, Object> id = new HashMap<String, Object>();
				id.put(t[1], row.get(t[1]));
				ids.add(id);
			}
			return ids.toArray();
		}
		if (FILTERED.containsKey(method)) {
			String[] t = FILTERED.get(method);
			Object wanted = param(request, 1).get(t[2]);
			List<String> values = new ArrayList<String>();
			Matcher m = QUOTED.matcher(wanted == null ? "" : wanted.toString());
			while (m.find())
				values.add(m.group(1).replace("''", "'"));
			if (values.isEmpty() && wanted != null)
				values.add(wanted.toString());
			List<Object> rows = new ArrayList<Object>();
			for (Map<String, Object> row : table(t[0]))
				if (values.contains(String.valueOf(row.get(t[1]))))
					rows.add(row);
			return rows.toArray();
		}
		if (method.startsWith("Put"))
			return put(method, request);
		throw new XmlRpcException(404, "No such method: " + method);
	}

	/** The server's version figures come from version.tsv; the licence is always refused. */
	private Object version() throws IOException {
		List<Map<String, Object>> rows = table("version");
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		if (!rows.isEmpty())
			reply.putAll(rows.get(0));
		reply.put("license", "");
		return reply;
	}

	private List<Map<String, Object>> table(String name) throws IOException {
		return Tables.read(new File(data, name + ".tsv"));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> param(XmlRpcRequest request, int index) {
		if (index < request.getParameterCount() && request.getParameter(index) instanceof Map)
			return (Map<String, Object>) request.getParameter(index);
		return new HashMap<String, Object>();
	}

	/**
	 * Stores a sent document: its head in received/METHOD.tsv, its item lines (second
	 * parameter) in METHOD_items.tsv and its categories (third) in METHOD_categories.tsv, each
	 * row with the operation_id the server gives it; a sent file's data in received/files/.
	 */
	private Object put(String method, XmlRpcRequest request) throws IOException {
		String operationId = nextId();
		Map<String, Object> reply = new HashMap<String, Object>();
		reply.put("operation_id", operationId);
		Map<String, Object> head = new LinkedHashMap<String, Object>();
		head.put("operation_id", operationId);
		for (Map.Entry<String, Object> e : param(request, 0).entrySet()) {
			if (e.getValue() instanceof byte[]) {
				File file = new File(new File(received, "files"), operationId + "_"
						+ new File(String.valueOf(param(request, 0).get("filename"))).getName());
				file.getParentFile().mkdirs();
				Files.write(file.toPath(), (byte[]) e.getValue());
				head.put(e.getKey(), "files/" + file.getName());
			} else
				head.put(e.getKey(), e.getValue());
		}
		if (method.equals("PutNewPosOperations")) {
			head.put("pos_id", "NP" + operationId);
			reply.put("pos_id", "NP" + operationId);
		}
		if (method.equals("PutOperationsExtFiles"))
			reply.put("file_id", operationId);
		Tables.append(new File(received, method + ".tsv"), head);
		String[] parts = { "_items", "_categories" };
		for (int i = 1; i < request.getParameterCount() && i <= parts.length; i++) {
			Object list = request.getParameter(i);
			Object[] rows = list instanceof Object[] ? (Object[]) list
					: list instanceof List ? ((List<?>) list).toArray() : new Object[0];
			for (Object row : rows) {
				Map<String, Object> line = new LinkedHashMap<String, Object>();
				line.put("operation_id", operationId);
				line.putAll(toMap(row));
				Tables.append(new File(received, method + parts[i - 1] + ".tsv"), line);
			}
		}
		return new Object[] { reply };
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> toMap(Object row) {
		return row instanceof Map ? (Map<String, Object>) row : new HashMap<String, Object>();
	}

	/** Operation ids run on from received/last_id, so they stay unique across restarts. */
	private String nextId() throws IOException {
		File counter = new File(received, "last_id");
		long last = 1000;
		if (counter.isFile())
			last = Long.parseLong(new String(Files.readAllBytes(counter.toPath()), StandardCharsets.UTF_8).trim());
		received.mkdirs();
		Files.write(counter.toPath(), String.valueOf(last + 1).getBytes(StandardCharsets.UTF_8));
		return String.valueOf(last + 1);
	}
}
