/*
 * Scans the class path for the classes of one package that carry a given annotation. Jar resources
 * are read by listing their entries, directory resources through collect, and other protocols are
 * skipped. Names gather in a sorted set, so duplicates from several roots collapse and the result
 * comes in name order; each class is then loaded without initialising and kept only if the
 * annotation is present.
 */
package welroren.secsignerext;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Finds the classes of a package on the class path that carry an annotation.
 */
public final class ServiceLoader {

    private ServiceLoader() {
    }

    /**
     * Scans the class path for the classes of the package (and of its sub packages when recursive)
     * that carry the annotation.
     *
     * @throws ServiceException when the class path cannot be read.
     */
    public static <T> List<Class<T>> load(String pkg, Class<? extends Annotation> annotation, boolean recursive) throws ServiceException {
        // The context class loader is preferred; the class's own loader is the fallback when the
        // thread has none.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = ServiceLoader.class.getClassLoader();
        String path = pkg.replace('.', '/');
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> urls = loader.getResources(path);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
                        String entry = entries.nextElement().getName();
                        // When not recursive, no slash may follow the package prefix, so for
                        // package "a.b" the entry "a/b/C.class" passes but "a/b/c/D.class" does
                        // not.
                        if (entry.startsWith(path + "/") && entry.endsWith(".class")
                                && (recursive || entry.indexOf('/', path.length() + 1) < 0)) {
                            // Cutting 6 characters drops ".class", giving "a.b.C".
                            names.add(entry.substring(0, entry.length() - 6).replace('/', '.'));
                        }
                    }
                } else if ("file".equals(url.getProtocol())) {
                    // URL paths are percent-encoded, so decoding turns "%20" back into a space
                    // before the directory is opened.
                    collect(new File(URLDecoder.decode(url.getPath(), StandardCharsets.UTF_8)), pkg, recursive, names);
                }
            }
        } catch (IOException e) {
            throw new ServiceException("Cannot scan the class path for package " + pkg + ": " + e.getMessage(), e);
        }

        List<Class<T>> classes = new ArrayList<>();
        for (String name : names) {
            try {
                // The false argument loads the class without running its static initialisers.
                Class<?> cls = Class.forName(name, false, loader);
                if (cls.isAnnotationPresent(annotation)) classes.add((Class<T>) cls);
            } catch (ClassNotFoundException | LinkageError e) {
                // A class that cannot be loaded is logged and skipped instead of failing the whole
                // scan.
                Log.debug("Skipping class " + name + " while scanning for services: " + e);
            }
        }
        return classes;
    }

    private static void collect(File dir, String pkg, boolean recursive, TreeSet<String> names) {
        File[] files = dir.listFiles();
        // listFiles returns null when the path is no directory or cannot be read.
        if (files == null) return;
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                if (recursive) collect(file, pkg + "." + name, true, names);
            } else if (name.endsWith(".class")) {
                names.add(pkg + "." + name.substring(0, name.length() - 6));
            }
        }
    }
}
