/*
 * A small working replacement of the back-office sync server, which can't be had.
 * Its tables are plain tab-separated files in the data folder: one file per table, named
 * after the app's table (users.tsv ...), a header row of column names, then one row per
 * record. Lines starting with '#' are comments. In a value \t, \n and \\ stand for a tab, a
 * line break and a backslash, and {today}, {today+N}, {today-N} (optionally with a date
 * pattern, {today+1:yyyy-MM-dd}; dd.MM.yyyy without one) stand for dates around today.
 */
package syncserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Tables {

	private static final Pattern TODAY = Pattern.compile("\\{today([+-]\\d+)?(?::([^}]+))?\\}");

	private Tables() {
	}

	/** The rows of a table file, each a map of column to value (empty cells as ""). */
	public static List<Map<String, Object>> read(File file) throws IOException {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		if (!file.isFile())
			return rows;
		String[] header = null;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.trim().length() == 0)
				continue;
			String[] cells = line.split("\t", -1);
			if (header == null) {
				header = cells;
				continue;
			}
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			for (int i = 0; i < header.length; i++)
				row.put(header[i].trim(), i < cells.length ? dates(unescape(cells[i])) : "");
			rows.add(row);
		}
		return rows;
	}

	/**
	 * Appends a row to a table file, writing the header first for a new file. A key the header
	 * lacks extends the header (the file is written anew with an empty cell in the old rows).
	 */
	public static void append(File file, Map<String, Object> row) throws IOException {
		List<String> header = new ArrayList<String>();
		List<String> lines = new ArrayList<String>();
		if (file.isFile()) {
			lines.addAll(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
			for (int i = 0; i < lines.size(); i++)
				if (!lines.get(i).startsWith("#")) {
					for (String name : lines.get(i).split("\t", -1))
						header.add(name);
					lines.remove(i);
					break;
				}
		} else
			lines.add("# Received by the sync server replacement: " + file.getName());
		int oldColumns = header.size();
		for (String key : row.keySet())
			if (!header.contains(key))
				header.add(key);
		List<String> out = new ArrayList<String>();
		for (String line : lines) {
			if (line.startsWith("#"))
				out.add(line);
			else {
				StringBuilder sb = new StringBuilder(line);
				for (int i = oldColumns; i < header.size(); i++)
					sb.append('\t');
				out.add(sb.toString());
			}
		}
		int headerAt = out.isEmpty() || !out.get(0).startsWith("#") ? 0 : 1;
		out.add(headerAt, String.join("\t", header));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < header.size(); i++) {
			if (i > 0)
				sb.append('\t');
			Object value = row.get(header.get(i));
			sb.append(value == null ? "" : escape(value.toString()));
		}
		out.add(sb.toString());
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), out, StandardCharsets.UTF_8);
	}

	static String escape(String value) {
		return value.replace("\\", "\\\\").replace("\t", "\\t").replace("\r", "").replace("\n", "\\n");
	}

	static String unescape(String value) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' && i + 1 < value.length()) {
				char n = value.charAt(++i);
				sb.append(n == 't' ? '\t' : n == 'n' ? '\n' : n);
			} else
				sb.append(c);
		}
		return sb.toString();
	}

	static String dates(String value) {
		Matcher m = TODAY.matcher(value);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			Calendar day = Calendar.getInstance();
			if (m.group(1) != null)
				day.add(Calendar.DATE, Integer.parseInt(m.group(1).replace("+", "")));
			String pattern = m.group(2) != null ? m.group(2) : "dd.MM.yyyy";
			m.appendReplacement(sb, Matcher.quoteReplacement(new SimpleDateFormat(pattern).format(day.getTime())));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
