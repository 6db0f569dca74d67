/*
 * Tests an annotation processor by writing each sample source into a temporary folder, compiling
 * it with the system javac, and loading the generated *_LS classes from the output folder in a new
 * class loader. Static fields are then read reflectively. compile stores its output folder in the
 * shared out field, so each load reads the output of the latest compile. Diagnostics pile up
 * across every compile in one test.
 */
package com.belbelio.annotation.localized;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Locale;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Compiles samples in package p with the built classes on the class path, so the processor is found
 * through its registration, then reads the generated classes in a fresh class loader.
 */
public class LocalizedProcessorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit makes a new instance per test, so this collector holds the messages of all compiles in
	 * one test, earlier ones included.
	 */
	private final DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();

	/**
	 * Output folder of the most recent compile. Used by load and by tests that add properties
	 * files beside the generated ones.
	 */
	private File out;

	private boolean compile(String name, String source) throws Exception {
		return compile("p/" + name, "package p;\n", source);
	}

	/**
	 * newFolder gives each compile fresh source and output folders. mkdir creates the p package
	 * folder, or does nothing when path has no folder part.
	 */
	private boolean compile(String path, String header, String source) throws Exception {
		File file = new File(tmp.newFolder(), path + ".java");
		file.getParentFile().mkdir();
		write(file, header + "import com.belbelio.annotation.localized.*;\n" + source);
		out = tmp.newFolder();
		// Location of the code holding Localized, i.e. the built classes. Put on -cp so javac
		// finds the processor through its registration.
		String classes = new File(Localized.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		StandardJavaFileManager files = javac.getStandardFileManager(null, null, null);
		// call returns true only when there are no errors, so warnings still pass.
		return javac.getTask(null, files, diagnostics, Arrays.asList("-cp", classes, "-d", out.getPath()), null, files.getJavaFileObjects(file)).call();
	}

	private static void write(File file, String text) throws IOException {
		FileOutputStream stream = new FileOutputStream(file);
		stream.write(text.getBytes("ISO-8859-1"));
		stream.close();
	}

	private Class<?> load(String name) throws Exception {
		// A new loader on every call gives a fresh copy of the class, and true runs its static
		// initializer at once.
		return Class.forName("p." + name, true, new URLClassLoader(new URL[] { out.toURI().toURL() }));
	}

	private static Object read(Class<?> type, String field) throws Exception {
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	@Test
	public void generatesOneFieldPerKeyInTheSamePackage() throws Exception {
		assertTrue(compile("Messages", "@Localized({@LS(key=\"hello\", msg=\"Hello\"), @LS(key=\"bye\", msg=\"Bye\")}) class Messages {}"));
		Class<?> ls = load("Messages_LS");
		assertEquals(2, ls.getDeclaredFields().length);
		assertEquals("Hello", read(ls, "hello"));
		assertEquals("Bye", read(ls, "bye"));
		assertTrue(compile("G", "@Localized({@LS(key=\"a\", msg=\"A\")}) class G<T> { @Localized({@LS(key=\"X\", msg=\"Ex\")}) enum Kind { X } }"));
		assertEquals("A", read(load("G_LS"), "a"));
		assertEquals("Ex", read(load("Kind_LS"), "X"));
		assertTrue(compile("U", "", "@Localized({@LS(key=\"u\", msg=\"U\")}) class U {}"));
		// With an empty header the class is in the default package, so it is loaded by its bare
		// name.
		assertEquals("U", read(Class.forName("U_LS", true, new URLClassLoader(new URL[] { out.toURI().toURL() })), "u"));
	}

	@Test
	public void escapedMessagesComeBackExactly() throws Exception {
		// The Java literal decodes to a message with leading and trailing spaces, a backslash,
		// newline, tab, carriage return and é. All of them must come back unchanged.
		assertTrue(compile("Odd", "@Localized({@LS(key=\"odd\", msg=\" a\\\\b\\n\\t\\r\\u00e9 \")}) class Odd {}"));
		assertEquals(" a\\b\n\t\r\u00e9 ", read(load("Odd_LS"), "odd"));
	}

	@Test
	public void localeFilesOverrideTheDefaults() throws Exception {
		assertTrue(compile("M", "@Localized({@LS(key=\"a\", msg=\"A\"), @LS(key=\"b\", msg=\"B\"), @LS(key=\"c\", msg=\"C\")}) class M {}"));
		// With default locale de_CH, a resolves to de_CH, b falls back to de, and c to the
		// generated defaults.
		write(new File(out, "p/M_LS_de.properties"), "a = de\nb = de\n");
		write(new File(out, "p/M_LS_de_CH.properties"), "a = de_CH\n");
		Locale before = Locale.getDefault();
		try {
			Locale.setDefault(new Locale("de", "CH"));
			Class<?> ls = load("M_LS");
			assertEquals("de_CH", read(ls, "a"));
			assertEquals("de", read(ls, "b"));
			assertEquals("C", read(ls, "c"));
			// Removes the generated defaults as well. A fresh load then shows the warning text for
			// the missing key.
			for (String name : new String[] { "M_LS", "M_LS_de", "M_LS_de_CH" }) {
				assertTrue(new File(out, "p/" + name + ".properties").delete());
			}
			assertEquals("Warning: Missing message for a in: p.M_LS", read(load("M_LS"), "a"));
		} finally {
			Locale.setDefault(before);
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Test
	public void enumToStringGivesTheMessageOfKeyedConstants() throws Exception {
		assertTrue(compile("Color", "@Localized({@LS(key=\"RED\", msg=\"Red\")}) enum Color { RED, BLUE }"));
		Class<?> ls = load("Color_LS");
		// Loaded through the same loader so it matches the parameter type of the generated
		// toString.
		Class color = ls.getClassLoader().loadClass("p.Color");
		Method toString = ls.getDeclaredMethod("toString", color);
		toString.setAccessible(true);
		assertEquals("Red", toString.invoke(null, Enum.valueOf(color, "RED")));
		// BLUE has no key, so its constant name is returned.
		assertEquals("BLUE", toString.invoke(null, Enum.valueOf(color, "BLUE")));
	}

	@Test
	public void externalEntriesArePublic() throws Exception {
		assertTrue(compile("E", "@Localized({@LS(key=\"pub\", msg=\"P\", external=true), @LS(key=\"own\", msg=\"O\")}) class E {}"));
		Class<?> ls = load("E_LS");
		assertTrue(Modifier.isPublic(ls.getModifiers()));
		assertTrue(Modifier.isPublic(ls.getDeclaredField("pub").getModifiers()));
		assertFalse(Modifier.isPublic(ls.getDeclaredField("own").getModifiers()));
		assertTrue(compile("I", "@Localized({@LS(key=\"own\", msg=\"O\")}) class I {}"));
		assertFalse(Modifier.isPublic(load("I_LS").getModifiers()));
	}

	@Test
	public void interfacesFailAndRepeatedKeysWarn() throws Exception {
		assertFalse(compile("Api", "@Localized({@LS(key=\"k\", msg=\"K\")}) interface Api {}"));
		assertTrue(diagnostics.getDiagnostics().toString().contains("Api is not a class or enum"));
		// A repeated key only warns, and the later message wins.
		assertTrue(compile("D", "@Localized({@LS(key=\"k\", msg=\"first\"), @LS(key=\"k\", msg=\"later\")}) class D {}"));
		assertTrue(diagnostics.getDiagnostics().toString().contains("Duplicate message key: k"));
		assertEquals("later", read(load("D_LS"), "k"));
	}
}
