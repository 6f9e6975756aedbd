package com.t4l.util;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

/** Walks the keys and resource paths that the code names as literals and finds each one loadable. */
public class ResourcesTest {
	static final Path SOURCES = Paths.get("src/main/java");
	static final String KEY = "\"([A-Za-z_][A-Za-z0-9_.\\-]*)\"";
	static final Pattern[] KEY_CALLS = {
		Pattern.compile("Strings\\.Get\\(\\s*" + KEY),
		Pattern.compile("getDefaultStrings\\(\\)\\s*\\.\\s*(?:get|getString)\\(\\s*" + KEY),
		Pattern.compile("getDefaultStrings\\(\\)\\s*,\\s*" + KEY),
		Pattern.compile("new Localized[A-Za-z]*\\(\\s*" + KEY),
		Pattern.compile("makeAction\\(\\s*" + KEY) };
	static final Pattern CLASS_RESOURCE = Pattern.compile(
			"(\\w+)\\.class\\s*\\.\\s*getResource(?:AsStream)?\\(\\s*\"([^\"]+\\.(?:png|gif|jpg|xml|html|wbx|snippet|default))\"");
	static final Pattern T4L_IMAGE = Pattern.compile(
			"Tech4Learning\\s*\\.\\s*(?:getImage|getIcon|createCursor)\\(\\s*\"([^\"]+)\"");

	static List<Path> sources() throws IOException {
		try (Stream<Path> s = Files.walk(SOURCES)) {
			return s.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList());
		}
	}

	@Test
	public void everyLiteralKeyHasText() throws IOException {
		Strings strings = Strings.getDefaultStrings();
		TreeSet<String> missing = new TreeSet<>();
		for (Path file : sources()) {
			String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
			for (Pattern p : KEY_CALLS) {
				Matcher m = p.matcher(text);
				while (m.find()) {
					String value = strings.get(m.group(1));
					if (value == null || value.trim().isEmpty())
						missing.add(m.group(1));
				}
			}
		}
		assertTrue("keys without text: " + missing, missing.isEmpty());
	}

	@Test
	public void everyLiteralResourcePathLoads() throws IOException {
		List<String> missing = new ArrayList<>();
		for (Path file : sources()) {
			String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
			String pkg = SOURCES.relativize(file.getParent()).toString().replace('\\', '/');
			Matcher m = CLASS_RESOURCE.matcher(text);
			while (m.find()) {
				String owner = m.group(1);
				String base = owner.equals(file.getFileName().toString().replace(".java", "")) ? pkg
						: packageOf(owner, text, pkg);
				check(m.group(2).startsWith("/") ? m.group(2) : "/" + base + "/" + m.group(2), file, missing);
			}
			m = T4L_IMAGE.matcher(text);
			while (m.find())
				check(m.group(1).startsWith("/") ? m.group(1) : "/com/t4l/" + m.group(1), file, missing);
		}
		assertTrue("resources not found: " + missing, missing.isEmpty());
	}

	static String packageOf(String simpleName, String text, String pkg) {
		Matcher m = Pattern.compile("import ([\\w.]+)\\." + simpleName + ";").matcher(text);
		return m.find() ? m.group(1).replace('.', '/') : pkg;
	}

	static void check(String path, Path file, List<String> missing) {
		if (ResourcesTest.class.getResource(path) == null)
			missing.add(path + " (" + file.getFileName() + ")");
	}
}
