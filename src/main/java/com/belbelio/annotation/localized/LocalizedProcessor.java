/*
 * Generates localization support for every class or enum marked with Localized, using its LS
 * entries. Entries are checked and de-duplicated by key, then sorted by key so both outputs come
 * out in a stable order. For each element it first writes a Java source `<Name>_LS`, whose static
 * initializer fills one String field per key from property resources next to that class. It then
 * writes the default `<Name>_LS.properties` into the class output, holding each key's escaped
 * default message. Problems are reported through the Messager against the element, and processing
 * moves on to the next element.
 */
package com.belbelio.annotation.localized;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Filer;
import javax.annotation.processing.Messager;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.Name;
import javax.lang.model.element.PackageElement;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;
import javax.tools.FileObject;
import javax.tools.JavaFileObject;
import javax.tools.StandardLocation;

/**
 * Processes the Localized annotation.
 */
@SupportedAnnotationTypes(value = { "com.belbelio.annotation.localized.Localized" })
@SupportedSourceVersion(SourceVersion.RELEASE_6)
public class LocalizedProcessor extends AbstractProcessor {

	@Override
	public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment env) {
		Filer filer = processingEnv.getFiler();
		Messager messager = processingEnv.getMessager();
		for (Element element : env.getElementsAnnotatedWith(Localized.class)) {
			final Name name = element.getSimpleName();
			// isClass() is true for both CLASS and ENUM, so interfaces and annotation types get an
			// error and are skipped.
			if (!element.getKind().isClass()) {
				messager.printMessage(Diagnostic.Kind.ERROR, name + " is not a class or enum", element);
				continue;
			}
			HashMap<String,LS> id2ls = new HashMap<String,LS>();
			boolean error = false;
			final LS[] keys = element.getAnnotation(Localized.class).value();
			for (LS ls : keys) {
				try {
					// Touch every member so that unresolved annotation values surface here
					ls.key().compareTo(ls.msg());
					ls.external();
					// put returns the entry it replaces, so with a duplicate key the later LS wins
					// and the earlier one is dropped; this is only a warning.
					if (id2ls.put(ls.key(), ls) != null) {
						messager.printMessage(Diagnostic.Kind.WARNING, "Duplicate message key: " + ls.key(), element);
					}
				} catch (Throwable t) {
					// Any failure while reading an entry skips the whole element without writing
					// either file, and no diagnostic is printed.
					error = true;
					break;
				}
			}
			if (error) {
				continue;
			}
			// HashMap order is arbitrary, so sorting by key keeps the field order, assignment
			// order and properties lines the same across builds.
			final LS[] sortedKeys = id2ls.values().toArray(new LS[id2ls.size()]);
			Arrays.sort(sortedKeys, new Comparator<LS>() {
				@Override
				public int compare(LS lhs, LS rhs) {
					return lhs.key().compareTo(rhs.key());
				}
			});

			final String className = name + "_LS";

			// first file
			try {
				// The generated class is public only if at least one entry is external; otherwise
				// it stays package-private.
				boolean external = false;
				for (LS key : sortedKeys) {
					if (key.external()) {
						external = true;
						break;
					}
				}
				// Named from the package and the simple name, as type parameters and outer classes
				// have no place in it.
				final PackageElement pkg = processingEnv.getElementUtils().getPackageOf(element);
				// For example, Foo in package com.x gives com.x.Foo_LS, and Foo in the unnamed
				// package gives Foo_LS; passing the element records it as the originating element.
				JavaFileObject jfo = filer.createSourceFile((pkg.isUnnamed() ? "" : pkg.getQualifiedName() + ".") + className, element);
				PrintWriter pw = new PrintWriter(jfo.openWriter());
				pw.println("/***********************************");
				pw.println(" *       AUTO-GENERATED CODE       *");
				pw.println(" * Any changes will be overwritten *");
				pw.println(" ***********************************/");
				if (!pkg.isUnnamed()) {
					pw.println("package " + pkg.getQualifiedName() + ";");
				}
				pw.println();
				pw.println("import java.io.IOException;");
				pw.println("import java.io.InputStream;");
				pw.println("import java.util.ArrayList;");
				pw.println("import java.util.Properties;");
				pw.println("import java.util.Locale;");
				pw.println();
				pw.println("@SuppressWarnings(\"nls\")");
				if (external) {
					pw.print("public ");
				}
				pw.println("class " + className + " {");
				for (LS key : sortedKeys) {
					pw.print("\t");
					if (key.external()) {
						pw.print("public ");
					}
					// The key is written verbatim as a field name, so the generated source
					// compiles only if each key is a valid Java identifier.
					pw.println("static final String	" + key.key() + ";");
				}
				pw.println();
				pw.println("	static {");
				// The emitted loop builds suffixes from general to specific: for locale en_US it
				// yields ".properties", "_en.properties", "_en_US.properties".
				pw.println("		String nl = Locale.getDefault().toString();");
				pw.println("		ArrayList<String> variants = new ArrayList<String>(4);");
				pw.println("		while (true) {");
				pw.println("			variants.add(0, \"_\" + nl + \".properties\");");
				pw.println("			int lastSeparator = nl.lastIndexOf('_');");
				pw.println("			if (lastSeparator == -1) {");
				pw.println("				break;");
				pw.println("			}");
				pw.println("			nl = nl.substring(0, lastSeparator);");
				pw.println("		}");
				pw.println("		variants.add(0, \".properties\");");
				pw.println("		String root = " + className + ".class.getName().replace('.', '/');");
				pw.println("		ClassLoader loader = " + className + ".class.getClassLoader();");
				pw.println("		Properties props = null;");
				pw.println("		for (String extension : variants) {");
				pw.println("			String variant = root + extension;");
				// A null class loader means the class came from the bootstrap loader, so the
				// lookup falls back to the system class loader.
				pw.println("			InputStream input = loader != null ? loader.getResourceAsStream(variant) : ClassLoader.getSystemResourceAsStream(variant);");
				pw.println("			if (input != null) {");
				pw.println("				try {");
				// Each file found wraps the previous Properties as its defaults, so more specific
				// locale files override general ones, and keys they lack fall through to the base
				// file.
				pw.println("					props = new Properties(props);");
				pw.println("					props.load(input);");
				pw.println("				} catch (IOException ioe) {");
				pw.println("					System.err.println(\"Error: Unable to load resource bundle: \" + variant);");
				pw.println("				} finally {");
				pw.println("					try {");
				pw.println("						input.close();");
				pw.println("					} catch (IOException exception) {");
				pw.println("						// Ignore");
				pw.println("					}");
				pw.println("				}");
				pw.println("			}");
				pw.println("		}");
				// If no resource was found, an empty Properties makes every field take the
				// missing-message text.
				pw.println("		if (props == null) {");
				pw.println("			props = new Properties();");
				pw.println("		}");
				// And now, the proper messages
				HashSet<String> keyNames = new HashSet<String>();
				for (LS key : sortedKeys) {
					String keyName = key.key();
					keyNames.add(keyName);
					pw.println("		" + keyName + " = getLocalizedMessage(\"" + keyName + "\", props);");
				}
				pw.println("	}");
				pw.println();
				pw.println("	private static final String getLocalizedMessage(String key, Properties properties) {");
				// A missing key yields, e.g., "Warning: Missing message for greeting in:
				// com.x.Foo_LS" rather than null.
				pw.println("		return properties.getProperty(key, \"Warning: Missing message for \" + key + \" in: \" + " + className + ".class.getName());");
				pw.println("	}");
				// For enums, a toString helper maps each constant to the field of the same name
				// and falls back to name() for constants without a key.
				if (element.getKind() == ElementKind.ENUM) {
					pw.println();
					pw.println("	static final String toString(" + element + " which) {");
					pw.println("		switch (which) {");
					final String elementType = element.toString();
					for (Element member : element.getEnclosedElements()) {
						if (member.getKind() == ElementKind.ENUM_CONSTANT) {
							// Only constants whose type string equals the enum's own name become
							// cases.
							if (elementType.equals(member.asType().toString())) {
								final String constantName = member.getSimpleName().toString();
								if (keyNames.contains(constantName)) {
									pw.println("			case " + constantName + ":");
									pw.println("				return " + constantName + ";");
								}
							}
						}
					}
					pw.println("			default:");
					pw.println("				return which.name();");
					pw.println("		}");
					pw.println("	}");
				}
				pw.println("}");
				pw.close();
			} catch (IOException ioe) {
				messager.printMessage(Diagnostic.Kind.ERROR, ioe.getMessage(), element);
			}

			// next file
			try {
				// This file lands at com/x/Foo_LS.properties, the same path the generated static
				// block tries first with the bare ".properties" suffix.
				FileObject fo = filer.createResource(StandardLocation.CLASS_OUTPUT, processingEnv.getElementUtils().getPackageOf(element).getQualifiedName(), className + ".properties",
				    element);
				PrintWriter pw = new PrintWriter(fo.openWriter());
				pw.println("###################################");
				pw.println("#          AUTO-GENERATED         #");
				pw.println("# Any changes will be overwritten #");
				pw.println("###################################");
				StringBuilder sb = new StringBuilder();
				for (LS ls : sortedKeys) {
					String dflt = ls.msg();
					int length = dflt.length();
					sb.setLength(0);
					for (int c = 0; c < length; c++) {
						char single = dflt.charAt(c);
						// Backslashes are doubled so Properties.load does not read them as
						// escapes.
						if (single == '\\') {
							sb.append("\\\\");
						} else if (single > '\u0020' && single <= '\u007E') {
							sb.append(single);
						} else if (single == '\u0020') {
							if (sb.length() > 0) {
								sb.append(' ');
							} else {
								// Properties.load skips whitespace at the start of a value, so a
								// leading space is escaped to survive.
								sb.append("\\ ");
							}
						} else if (single == '\n') {
							sb.append("\\n");
						} else if (single == '\t') {
							sb.append("\\t");
						} else {
							sb.append("\\u");
							String hex = Integer.toHexString(single);
							int padding = 4 - hex.length();
							for (int i = 0; i < padding; i++) {
								sb.append('0');
							}
							sb.append(hex);
						}
					}
					length = sb.length();
					// A trailing space becomes "\ ", e.g. "Hello " gives "Hello\ ". Values of two
					// characters or fewer are left alone, so a lone space stays the "\ " written
					// above.
					if (length > 2) {
						if (sb.charAt(length - 1) == ' ') {
							sb.setLength(length - 1);
							sb.append("\\ ");
						}
					}
					pw.println(ls.key() + " = " + sb.toString());
				}
				pw.close();
			} catch (IOException ioe) {
				messager.printMessage(Diagnostic.Kind.ERROR, ioe.getMessage(), element);
			}
		}
		// Returning true claims Localized, so no later processor is asked to handle it.
		return true;
	}
}
