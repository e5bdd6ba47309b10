// Stand-in for the app's ring server (test and local-run host set-up, not app code): the catalogue
// of rings and soft entries read from stubs/data, and the XML / text / JSON answers built from it.
package ringserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

class Catalogue {
	/** Where the ring audio is served; every host the app names reaches this server. */
	static final String FILE_BASE = "http://m.5577.com/ringfiles/";

	/** A ring's own audio address under FILE_BASE: its id, "_", its file. */
	static String address(Ring r) {
		return r.id + "_" + r.file;
	}

	static class Ring {
		int id, classId, share, hits, grade, seconds;
		long size;
		String file, title, author;
	}

	private final List<Ring> rings = new ArrayList<>();
	private final List<String[]> softs = new ArrayList<>();

	Catalogue(Path dataDir, Path filesDir) throws IOException {
		for (String[] c : rows(dataDir.resolve("rings.tsv"))) {
			Ring r = new Ring();
			r.id = Integer.parseInt(c[0]);
			r.classId = Integer.parseInt(c[1]);
			r.share = Integer.parseInt(c[2]);
			r.hits = Integer.parseInt(c[3]);
			r.grade = Integer.parseInt(c[4]);
			r.seconds = Integer.parseInt(c[5]);
			r.file = c[6];
			r.title = c[7];
			r.author = c[8];
			r.size = Files.size(filesDir.resolve(r.file));
			rings.add(r);
		}
		softs.addAll(rows(dataDir.resolve("soft.tsv")));
	}

	static List<String[]> rows(Path file) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#"))
				rows.add(line.split("\t"));
		}
		return rows;
	}

	/** a=0 (filter f/i) and a=3 (search c); order o, page PageSize / p. */
	synchronized String ringList(Map<String, String> q) {
		Predicate<Ring> match;
		if ("3".equals(q.get("a"))) {
			String c = q.getOrDefault("c", "").trim().toLowerCase();
			match = r -> r.title.toLowerCase().contains(c);
		} else if ("ClassId".equalsIgnoreCase(q.get("f"))) {
			int i = Integer.parseInt(q.get("i"));
			match = r -> r.classId == i;
		} else if ("RingType".equalsIgnoreCase(q.get("f"))) {
			int i = Integer.parseInt(q.get("i"));
			match = r -> r.share == i;
		} else {
			match = r -> true;
		}
		Comparator<Ring> order;
		String o = q.getOrDefault("o", "id");
		if (o.equalsIgnoreCase("Hits"))
			order = Comparator.comparingInt(r -> -r.hits);
		else if (o.equalsIgnoreCase("Grade"))
			order = Comparator.comparingInt(r -> -r.grade);
		else
			order = (a, b) -> 0;
		order = order.thenComparingInt(r -> -r.id);

		List<Ring> found = new ArrayList<>();
		for (Ring r : rings)
			if (match.test(r))
				found.add(r);
		found.sort(order);
		int pageSize = Math.max(1, Integer.parseInt(q.getOrDefault("PageSize", "50")));
		int page = Math.max(1, Integer.parseInt(q.getOrDefault("p", "1")));
		int from = Math.min(found.size(), (page - 1) * pageSize);
		int to = Math.min(found.size(), from + pageSize);

		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rings>\n");
		sb.append("<count>").append(found.size()).append("</count>\n");
		for (Ring r : found.subList(from, to)) {
			sb.append("<Ring id=\"").append(r.id).append("\">\n");
			element(sb, "RingName", FILE_BASE + address(r));
			element(sb, "TitleName", r.title);
			element(sb, "RingSize", "" + r.size);
			element(sb, "author", r.author);
			element(sb, "DownloadTimes", "" + r.hits);
			element(sb, "Grade", "" + r.grade);
			element(sb, "SongTime", "" + r.seconds);
			sb.append("</Ring>\n");
		}
		return sb.append("</rings>\n").toString();
	}

	/** a=2: the titles, those of the most played rings first, joined by "||". */
	synchronized String hotKeys() {
		List<Ring> byHits = new ArrayList<>(rings);
		byHits.sort(Comparator.comparingInt(r -> -r.hits));
		Set<String> keys = new LinkedHashSet<>();
		for (Ring r : byHits) {
			keys.add(r.title);
		}
		return String.join("||", keys);
	}

	/** a=1: counts one play; false for an unknown id. */
	synchronized boolean hit(int id) {
		for (Ring r : rings) {
			if (r.id == id) {
				r.hits++;
				return true;
			}
		}
		return false;
	}

	/** The file in stubs/files of the ring at this address; null when no ring has it. */
	synchronized String ringFile(String address) {
		for (Ring r : rings)
			if (address(r).equals(address))
				return r.file;
		return null;
	}

	/** The soft entry of a kind ("market" or "app"), columns as in soft.tsv without the kind. */
	String[] soft(String kind) {
		for (String[] s : softs)
			if (s[0].equals(kind))
				return s;
		throw new IllegalStateException("no soft entry " + kind);
	}

	/** up.asp / ring/up.asp: one kind element; vercode and softVersion may be overridden. */
	String softXml(String[] s, int vercode, String version) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<list>\n<count>1</count>\n<kind>\n");
		element(sb, "softid", s[1]);
		element(sb, "title", s[2]);
		element(sb, "pname", s[3]);
		element(sb, "softVersion", version);
		element(sb, "vercode", "" + vercode);
		element(sb, "size", s[6]);
		element(sb, "time", s[7]);
		element(sb, "url", s[8]);
		element(sb, "imgurl", s[9]);
		element(sb, "Content", s[10]);
		return sb.append("</kind>\n</list>\n").toString();
	}

	/** sound_version: the app entry as the JSON the update check reads. */
	String versionJson(String[] s, int vercode, String version) {
		return "{\"status\":true,\"data\":{\"versionCode\":\"" + vercode + "\",\"version\":" + json(version)
				+ ",\"updateLog\":" + json(s[10].replace("||", "\n")) + ",\"download\":" + json(s[8]) + "}}";
	}

	private static void element(StringBuilder sb, String name, String text) {
		String t = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		sb.append('<').append(name).append('>').append(t).append("</").append(name).append(">\n");
	}

	private static String json(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}
}
