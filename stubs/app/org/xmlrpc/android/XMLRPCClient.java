/*
 * Stand-in for the org.xmlrpc.android client library, which no registry serves.
 * It hands each call on to the served aXMLRPC client (de.timroes.axmlrpc): Java nulls
 * go out as empty values, arrays come back as Object[], structs as Map, a server fault
 * as XMLRPCFault, and a transport error as XMLRPCException with the cause the app tells
 * apart (HttpHostConnectException for a refused connection, SocketTimeoutException).
 */
package org.xmlrpc.android;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.conn.HttpHostConnectException;

import de.timroes.axmlrpc.XMLRPCServerException;
import de.timroes.axmlrpc.XMLRPCTimeoutException;

public class XMLRPCClient {

	private final String url;
	private final String user;
	private final String password;

	public XMLRPCClient(String url, String user, String password) {
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public Object callEx(String method, Object[] params) throws XMLRPCException {
		URL serverUrl;
		try {
			serverUrl = new URL(url);
		} catch (Exception e) {
			throw new XMLRPCException(e.getMessage(), e);
		}
		de.timroes.axmlrpc.XMLRPCClient client = new de.timroes.axmlrpc.XMLRPCClient(serverUrl,
				de.timroes.axmlrpc.XMLRPCClient.FLAGS_DEFAULT_TYPE_STRING);
		if (user != null && user.length() > 0)
			client.setLoginData(user, password == null ? "" : password);
		try {
			return client.call(method, (Object[]) withoutNulls(params));
		} catch (XMLRPCServerException e) {
			throw new XMLRPCFault(e.getMessage(), e.getErrorNr());
		} catch (XMLRPCTimeoutException e) {
			throw new XMLRPCException(e.getMessage(), new SocketTimeoutException(e.getMessage()));
		} catch (de.timroes.axmlrpc.XMLRPCException e) {
			Throwable cause = e.getCause();
			if (cause instanceof ConnectException)
				cause = new HttpHostConnectException((ConnectException) cause,
						new HttpHost(serverUrl.getHost(), serverUrl.getPort(), serverUrl.getProtocol()));
			throw new XMLRPCException(e.getMessage(), cause);
		}
	}

	/** Copies the parameters with every null, also inside lists, maps and arrays, as an empty value. */
	@SuppressWarnings("unchecked")
	private static Object withoutNulls(Object value) {
		if (value == null)
			return "";
		if (value instanceof Object[]) {
			Object[] array = (Object[]) value;
			Object[] copy = new Object[array.length];
			for (int i = 0; i < array.length; i++)
				copy[i] = withoutNulls(array[i]);
			return copy;
		}
		if (value instanceof List) {
			List<Object> copy = new ArrayList<Object>();
			for (Object item : (List<Object>) value)
				copy.add(withoutNulls(item));
			return copy;
		}
		if (value instanceof Map) {
			Map<String, Object> copy = new HashMap<String, Object>();
			for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet())
				copy.put(entry.getKey(), withoutNulls(entry.getValue()));
			return copy;
		}
		return value;
	}
}
