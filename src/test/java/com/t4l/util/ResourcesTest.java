package com.t4l.util;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

import com.t4l.Tech4Learning;
import com.t4l.audio.AudioEntry;
import com.t4l.ib.pixie.importPages.PixiePage;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.io.location.FileLocation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.themes.ThemeList;
import com.t4l.themes.ThemeReader;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;

/**
 * Walks the keys that the code asks the string table for, and the resource paths it names, and
 * finds each one there. A key may be a literal, a String constant or an element of a String array
 * constant (of the same file, or named through its class), or a prefix that the code completes at
 * run time.
 */
public class ResourcesTest {
	static final Path SOURCES = Paths.get("src/main/java");
	/** A literal, or a constant (Class.NAME, NAME, NAME[i]), maybe followed by "+". */
	static final String ARG = "(\"(?:[^\"\\\\]|\\\\.)*\"|[A-Za-z_][\\w.]*(?:\\[\\w+\\])?)(\\s*\\+)?";
	static final String HELD = "(?:[\\w.]*[sS]trings\\w*(?:\\(\\))?\\s*,\\s*)?";
	static final Pattern[] KEY_CALLS = {
		Pattern.compile("\\bStrings\\s*\\.\\s*(?:Get|DEFAULT\\s*\\.\\s*get)\\(\\s*" + ARG),
		Pattern.compile("\\b\\w*[sS]trings(?:\\(\\))?\\s*\\.\\s*(?:get|getString)\\(\\s*" + ARG),
		Pattern.compile("\\bnew\\s+Localized(?!TextField|FormattedTextField|String\\b)\\w*\\(\\s*" + HELD + ARG),
		Pattern.compile("\\bnew\\s+(?:LocalizedString\\s*\\.\\s*Basic|Transition|TransitionOption)\\(\\s*" + HELD + ARG),
		Pattern.compile("\\.append\\(\\s*[\\w.]*[sS]trings\\w*(?:\\(\\))?\\s*,\\s*" + ARG),
		Pattern.compile("\\bmakeAction\\(\\s*" + ARG),
		Pattern.compile("\\.set(?:Key|ToolTipKey|TextKey|ButtonKey|ButtonToolTipKey)\\(\\s*" + ARG),
		Pattern.compile("\\bshowSubpanel\\(\\s*[\\w.]+\\s*,\\s*" + ARG),
		Pattern.compile("\\bnew\\s+(?:ToolbarButton|ResourceMenuItem|PreferenceOptionValue|BricTransition)\\(\\s*[^,()]+(?:\\([^()]*\\))?\\s*,\\s*" + ARG),
		Pattern.compile("\\bnew\\s+(?:BooleanOption|ComboBoxOption)\\(\\s*[^,]+,\\s*" + ARG),
		Pattern.compile("\\bnew\\s+(?:BooleanOption|ComboBoxOption)\\(\\s*[^,]+,\\s*[^,]+,\\s*" + ARG),
		Pattern.compile("\\bString\\s+get(?!Library)\\w*Key\\(\\)\\s*\\{\\s*return\\s+" + ARG) };
	/** Keys handed to a held LocalizedComboBox or LocalizedTabbedPane, and to constructors of preferences. */
	static final Pattern RECEIVER = Pattern.compile("\\b(LocalizedComboBox|LocalizedTabbedPane)\\s+(\\w+)\\s*=");
	static final Pattern CONSTANT = Pattern.compile("\\bString\\s+(\\w+)\\s*=\\s*(\"(?:[^\"\\\\]|\\\\.)*\")\\s*;");
	static final Pattern ARRAY = Pattern.compile("\\bString\\s*\\[\\]\\s*(\\w+)\\s*=\\s*(?:new\\s+String\\s*\\[\\]\\s*)?\\{([^}]*)\\}");
	static final Pattern LITERAL = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");
	static final Pattern KEY_LIKE = Pattern.compile("[A-Za-z_][A-Za-z0-9_.\\-]*");
	static final Pattern CLASS_RESOURCE = Pattern.compile(
			"(\\w+)\\.class\\s*\\.\\s*getResource(?:AsStream)?\\(\\s*\"([^\"]+\\.(?:png|gif|jpg|xml|html|wbx|snippet|default))\"");
	static final Pattern T4L_IMAGE = Pattern.compile(
			"Tech4Learning\\s*\\.\\s*(?:getImage|getIcon|createCursor)\\(\\s*\"([^\"]+)\"");

	static List<Path> sources() throws IOException {
		try (Stream<Path> s = Files.walk(SOURCES)) {
			return s.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList());
		}
	}

	static String read(Path file) throws IOException {
		// Comments name keys in passing; only code asks for them.
		String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		return text.replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("(?m)^\\s*//.*$", "");
	}

	/** The constants of each class: simple class name to constant name to its literals. */
	static Map<String, Map<String, List<String>>> constants(Map<Path, String> texts) {
		Map<String, Map<String, List<String>>> all = new HashMap<>();
		for (Map.Entry<Path, String> e : texts.entrySet()) {
			Map<String, List<String>> own = new HashMap<>();
			Matcher m = CONSTANT.matcher(e.getValue());
			while (m.find())
				own.put(m.group(1), literals(m.group(2)));
			m = ARRAY.matcher(e.getValue());
			while (m.find())
				own.put(m.group(1), literals(m.group(2)));
			all.put(e.getKey().getFileName().toString().replace(".java", ""), own);
		}
		return all;
	}

	static List<String> literals(String text) {
		List<String> l = new ArrayList<>();
		Matcher m = LITERAL.matcher(text);
		while (m.find())
			l.add(m.group(1));
		return l;
	}

	@Test
	public void everyKeyTheCodeAsksForHasText() throws IOException {
		Properties table = new Properties();
		table.load(new java.io.InputStreamReader(ResourcesTest.class.getResourceAsStream(Strings.RESOURCE_PATH),
				StandardCharsets.UTF_8));
		Map<Path, String> texts = new HashMap<>();
		for (Path file : sources())
			texts.put(file, read(file));
		Map<String, Map<String, List<String>>> constants = constants(texts);
		TreeSet<String> missing = new TreeSet<>();
		int walked = 0;
		for (Map.Entry<Path, String> e : texts.entrySet()) {
			String text = e.getValue();
			String owner = e.getKey().getFileName().toString().replace(".java", "");
			List<Pattern> calls = new ArrayList<>(List.of(KEY_CALLS));
			Matcher r = RECEIVER.matcher(text);
			while (r.find())
				calls.add(Pattern.compile("\\b" + r.group(2) + "\\s*\\.\\s*"
						+ (r.group(1).equals("LocalizedComboBox") ? "addItem\\(\\s*" : "add\\(\\s*[\\w.]+\\s*,\\s*") + ARG));
			if (text.contains("extends BasicPreference"))
				calls.add(Pattern.compile("\\bsuper\\(\\s*" + ARG));
			if (text.matches("(?s).*extends (?:BooleanOption|ComboBoxOption)\\b.*"))
				calls.add(Pattern.compile("\\bsuper\\(\\s*[^,]+,\\s*" + ARG + "\\s*,\\s*" + ARG));
			for (Pattern p : calls) {
				Matcher m = p.matcher(text);
				while (m.find()) {
					for (int g = 1; g + 1 <= m.groupCount(); g += 2) {
						List<String> keys = resolve(m.group(g), owner, constants);
						boolean prefix = m.group(g + 1) != null;
						for (String key : keys) {
							if (!KEY_LIKE.matcher(key).matches())
								continue;
							walked++;
							if (prefix ? table.stringPropertyNames().stream().noneMatch(k -> k.startsWith(key))
									: table.getProperty(key, "").trim().isEmpty())
								missing.add(prefix ? key + "*" : key);
						}
					}
				}
			}
		}
		assertTrue("walked " + walked, walked > 1500);
		assertTrue("keys without text: " + missing, missing.isEmpty());
	}

	/** The keys an argument stands for: a literal, or the literals of a constant. */
	static List<String> resolve(String arg, String owner, Map<String, Map<String, List<String>>> constants) {
		if (arg.startsWith("\""))
			return literals(arg);
		String name = arg.replaceAll("\\[\\w+\\]$", "");
		int dot = name.lastIndexOf('.');
		Map<String, List<String>> own = constants.get(dot < 0 ? owner : name.substring(name.lastIndexOf('.', dot - 1) + 1, dot));
		List<String> l = own == null ? null : own.get(name.substring(dot + 1));
		return l == null ? List.of() : l;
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

	interface Reader {
		boolean takes(File f) throws Exception;
	}

	/** Each media folder the code names holds an item of the kind its reader takes. */
	@Test
	public void everyMediaFolderHoldsWhatItsReaderTakes() throws Exception {
		PreferenceManager.roaming = new PreferenceManager("test", new Properties());
		ImageUtilities.initialize(false);
		Reader picture = f -> VisualMember.createVisualMember(f, null, null)[0] instanceof VisualImage;
		Reader shape = f -> VisualMember.createVisualMember(f, null, null)[0] instanceof VisualShape;
		Reader sound = f -> new AudioEntry(f).getNaturalDuration() > 0;
		Reader pages = f -> {
			List<PixiePage> dest = new ArrayList<>();
			PixiePage.getPages(new FileLocation(f), dest, null);
			return !dest.isEmpty();
		};
		// a template in a category folder of the themes folder, as ThemeList lists them
		Reader theme = f -> f.getParentFile().getParentFile().equals(ThemeList.getThemesDirectory())
				&& Tech4Learning.getWBTemplateFileFilter().accept(f.getParentFile(), f.getName())
				&& new ThemeReader(f.toURI().toURL(), (File) null).getMasterGroup() != null;
		Map<String, Reader> readers = new TreeMap<>();
		for (String s : new String[] { "Clip Art", "Photos", "Backgrounds", "Animations", "Buttons" })
			readers.put(s, picture);
		readers.put("Cool Shapes", shape);
		readers.put("Pixie 3 Shapes", shape);
		readers.put("Blenders", shape);
		readers.put("Sounds", sound);
		readers.put("Sounds" + File.separator + "Music", sound);
		readers.put("Music", sound);
		readers.put("Pixie 3 Activities", pages);
		readers.put("Pixie 3 Activities" + File.separator + "en", pages);
		readers.put("Templates", pages);
		readers.put("Tutorials" + File.separator + "Pixie", pages);
		readers.put("Themes", theme);

		TreeSet<String> unchecked = new TreeSet<>();
		Pattern media = Pattern.compile("getMediaDirectory\\(\\s*\"([^\"]+)\"\\s*\\)");
		for (Path file : sources()) {
			Matcher m = media.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
			while (m.find())
				if (!readers.containsKey(m.group(1)))
					unchecked.add(m.group(1));
		}
		assertTrue("media folders named in the code and not checked here: " + unchecked, unchecked.isEmpty());

		List<String> empty = new ArrayList<>();
		for (Map.Entry<String, Reader> e : readers.entrySet()) {
			File folder = MiscIO.getMediaDirectory(e.getKey());
			boolean taken = false;
			if (folder.isDirectory()) {
				try (Stream<Path> s = Files.walk(folder.toPath())) {
					for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
						try {
							taken = taken || e.getValue().takes(p.toFile());
						} catch (Exception x) {
							// not of this folder's kind
						}
					}
				}
			}
			if (!taken)
				empty.add(e.getKey());
		}
		assertTrue("media folders without an item their reader takes: " + empty, empty.isEmpty());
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
