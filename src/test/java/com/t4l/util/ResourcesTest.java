package com.t4l.util;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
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
