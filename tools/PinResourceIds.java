/*
 * Reads the id constants of a generated R.java and the resource names that a res directory
 * defines, then writes two resource XML files so that aapt keeps those ids. readR gives a map of
 * type to name to hex id, and readRes with readValues gives a map of type to the set of defined
 * names. main joins the two, and a public entry is written only for a name found in both. TreeMap
 * and TreeSet order the types and names, so the output is sorted and the same on every run.
 */
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Build step: keeps aapt's resource ids equal to the committed R.java.
 * Usage: java PinResourceIds.java R.java res/ outDir
 * Writes outDir/values/public.xml, pinning every resource that res/ defines to its R.java id, and
 * outDir/values/ids.xml, defining every R.id name.
 */
public class PinResourceIds {
	/**
	 * The captured class name is taken as the resource type for the constant lines that follow it,
	 * for example "drawable" or "id".
	 */
	private static final Pattern TYPE = Pattern.compile("public static final class (\\w+)");
	/**
	 * Only int constants with a hex literal match, so int[] arrays and decimal values are never
	 * recorded.
	 */
	private static final Pattern ENTRY = Pattern.compile("public static final int (\\w+) = (0x[0-9a-fA-F]+);");

	public static void main(String[] args) throws Exception {
		Map<String, Map<String, String>> ids = readR(new File(args[0]));
		Map<String, Set<String>> defined = readRes(new File(args[1]));
		// Every R.id name counts as defined even if no file under res declares it, so each one
		// gets a public entry; ids.xml below declares the same names.
		defined.computeIfAbsent("id", k -> new TreeSet<>()).addAll(ids.getOrDefault("id", Map.of()).keySet());
		File values = new File(args[2], "values");
		values.mkdirs();
		try (PrintWriter pub = new PrintWriter(new File(values, "public.xml"), StandardCharsets.UTF_8);
				PrintWriter idx = new PrintWriter(new File(values, "ids.xml"), StandardCharsets.UTF_8)) {
			pub.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>");
			idx.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>");
			for (Map.Entry<String, Set<String>> type : defined.entrySet()) {
				// A type that R.java lacks gives an empty map. A name that res defines but R.java
				// lacks gets no entry, and aapt numbers it freely.
				Map<String, String> known = ids.getOrDefault(type.getKey(), Map.of());
				for (String name : type.getValue()) {
					String id = known.get(name);
					if (id != null) {
						pub.printf("  <public type=\"%s\" name=\"%s\" id=\"%s\" />%n", type.getKey(), name, id);
					}
				}
			}
			// All R.id names are written, whether or not res defines them.
			for (String name : ids.getOrDefault("id", Map.of()).keySet()) {
				idx.printf("  <item type=\"id\" name=\"%s\" />%n", name);
			}
			pub.println("</resources>");
			idx.println("</resources>");
		}
	}

	static Map<String, Map<String, String>> readR(File r) throws IOException {
		Map<String, Map<String, String>> ids = new TreeMap<>();
		String type = null;
		for (String line : Files.readAllLines(r.toPath(), StandardCharsets.UTF_8)) {
			Matcher t = TYPE.matcher(line);
			if (t.find()) {
				type = t.group(1);
				continue;
			}
			Matcher e = ENTRY.matcher(line);
			// Constant lines before the first class header are skipped because type is still null.
			// Names under styleable are never recorded. A repeated name in one type keeps the last
			// id seen.
			if (type != null && !type.equals("styleable") && e.find()) {
				ids.computeIfAbsent(type, k -> new TreeMap<>()).put(e.group(1), e.group(2));
			}
		}
		return ids;
	}

	static Map<String, Set<String>> readRes(File res) throws Exception {
		Map<String, Set<String>> defined = new TreeMap<>();
		// A missing or unreadable res directory makes listFiles return null, so only the R.id
		// names get pinned.
		File[] dirs = res.listFiles(File::isDirectory);
		if (dirs == null) {
			return defined;
		}
		for (File dir : dirs) {
			// The qualifiers after the first dash are dropped, so "drawable-hdpi" and "drawable"
			// feed one set, and "values-v21" is read as "values".
			String type = dir.getName().split("-")[0];
			File[] files = dir.listFiles(File::isFile);
			if (files == null) {
				continue;
			}
			for (File f : files) {
				if (type.equals("values")) {
					readValues(f, defined);
				} else {
					// The extension is stripped, along with a nine-patch ".9": "btn.9.png" becomes
					// "btn" and "main.xml" becomes "main". A name with no dot stays whole.
					String name = f.getName().replaceFirst("(\\.9)?\\.[^.]+$", "");
					defined.computeIfAbsent(type, k -> new TreeSet<>()).add(name);
				}
			}
		}
		return defined;
	}

	static void readValues(File f, Map<String, Set<String>> defined) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) {
				continue;
			}
			Element e = (Element) n;
			String tag = e.getTagName();
			// Only children that carry a format attribute are counted as attr definitions, under
			// their name attribute. Children without one are skipped.
			if (tag.equals("declare-styleable")) {
				for (Node a = e.getFirstChild(); a != null; a = a.getNextSibling()) {
					if (a instanceof Element && ((Element) a).hasAttribute("format")) {
						defined.computeIfAbsent("attr", k -> new TreeSet<>()).add(((Element) a).getAttribute("name"));
					}
				}
				continue;
			}
			// For example, <item type="id" name="x"/> counts as type "id", string-array and
			// integer-array both become "array", and any other tag is used as its own type. An
			// item without a type attribute gives "" and is dropped by the next check.
			String type = tag.equals("item") ? e.getAttribute("type") : tag.replaceFirst("^(string|integer)-array$", "array");
			// Only direct children of the root are read, so elements nested inside a style or
			// plurals are not counted.
			if (tag.equals("eat-comment") || type.isEmpty()) {
				continue;
			}
			defined.computeIfAbsent(type, k -> new TreeSet<>()).add(e.getAttribute("name"));
		}
	}
}
