/*
 * Loads a whole archive into memory through ZipReader and answers lookups against the inherited
 * entries map. The bytes come from an array, from a class-loader resource, or, as a fallback, from
 * a file path, and every route ends in load with the full content. On top of that it offers entry
 * reads that may fail or must succeed, listings of class names or direct files under a folder, and
 * a static lookup of a manifest attribute in the archive that holds a given class.
 */
package welroren.secsignerext;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;

public final class JarResource extends ZipReader {
    /**
     * Set only by loadFile; it stays null after a byte-array load or a class-loader load.
     */
    private String path;

    public JarResource(byte[] data) throws IOException {
        super(data);
    }

    public JarResource(String name) throws FileNotFoundException, IOException {
        boolean found = false;
        // A class-loader hit wins. A null loader, a missing resource or a MalformedURLException
        // falls through to reading name as a file path, while any other IOException from the URL
        // load propagates to the caller.
        try {
            final ClassLoader cl = this.getClass().getClassLoader();
            if (null != cl) {
                final URL url = cl.getResource(name);
                if (null != url) {
                    loadUrl(url);
                    found = true;
                }
            }
        } catch (MalformedURLException ex) {}
        if (!found)
            loadFile(name);
    }

    private final void loadUrl(URL url) throws IOException {
        final URLConnection conn = url.openConnection();
        conn.setUseCaches(true);
        conn.setAllowUserInteraction(true);
        // The entire stream is read into memory before it is handed to load.
        final InputStream instr = conn.getInputStream();
        byte[] buf=StreamUtil.readAll(instr);
        load(buf);
    }

    private final void loadFile(String name) throws IOException, FileNotFoundException {
        final InputStream input;
        try {
            input = new FileInputStream(name);
        } catch (FileNotFoundException ex) {
            // Logged with the name here, then rethrown unchanged, so the caller still receives a
            // FileNotFoundException.
            Log.exception(ex, "Resource not found: "+name);
            throw ex;
        }
        this.path = name;
        byte[] buf=StreamUtil.readAll(input);
        load(buf);
    }

    public byte [] getEntry(String name) { 
        return super.readEntry(name); 
    }   

    public byte [] getRequiredEntry(String name) throws IOException { 
        byte[] ret = getEntry(name);
    	// A null from getEntry, meaning no such entry, becomes an IOException that names the
    	// entry.
    	if (null == ret) {
            throw new IOException("JAR does not contain " + name);
        } else {
            return ret;
        }
    }

    public Map<String,String> listClasses(String name) { 
        final String prefix = StringUtil.appendIfMissing(name, "/");
        final Map<String,String> out = new HashMap<String,String>();
        // Entries in deeper folders match the prefix too and are keyed by their simple name. For
        // example, a/b/c/Foo.class: the last slash is at 5, the remaining "/Foo.class" has
        // ".class" at 4, so "Foo" is stored under "FOO". A later class with the same uppercased
        // name overwrites the earlier one.
        for (String key : entries.keySet()) {
            if (key.startsWith(prefix)) {
                int pos = key.lastIndexOf('/');
                if (pos < 0) pos = 0;
                key = key.substring(pos);
                pos = key.indexOf(".class");
                if (pos > 0) {
                    key = key.substring(1, pos);
                    out.put(key.toUpperCase(), key);
                }
            }
        }
        return out;        
    }

    public HttpFile[] listEntries(String name) { 
        final String prefix = StringUtil.appendIfMissing(name, "/");
        final int plen = prefix.length();
        final List<HttpFile> res = new LinkedList<HttpFile>();
        for (Map.Entry<String,HttpFile> en:entries.entrySet()) {
            final String key=en.getKey();
            if (key.startsWith(prefix)) {
                final String rest = key.substring(plen);
                // Keeps only direct children. With prefix "web/", "web/index.html" leaves
                // "index.html" and is kept, while "web/css/a.css" leaves "css/a.css" and is
                // skipped. Each kept entry is copied with the short name in place of the full key.
                if (rest.indexOf('/') < 0) {
                    final HttpFile base = en.getValue();
                    res.add(new HttpFile(base.getContentType(), base.getLastModified(), base.getContent(), rest, 
                                              base.getEncoding(), null));
                }
            }
        }
        return res.toArray(new HttpFile[0]);
    }

    public static Object getManifestAttribute(Class<?> clazz, String name) {
    	if (clazz == null || name == null) {
    		return null;
    	}
        final java.net.URL url = clazz.getResource(clazz.getSimpleName() + ".class");
        // Early failures return a message string rather than null, so a non-null result is not
        // always an attribute value.
        if (url == null) return "no url for "+clazz.getSimpleName() + ".class";
        final String classUrl=url.toString();
        if (!classUrl.startsWith("jar")) return "class not in a jar";

        try {
    		int pos=classUrl.lastIndexOf('!');
    		// Everything up to and including the last '!' names the archive. For
    		// jar:<archive>!/pkg/Foo.class, the path becomes jar:<archive>!/META-INF/MANIFEST.MF.
    		String manifestPath = classUrl.substring(0, pos+1) + "/META-INF/MANIFEST.MF";
    		try (java.io.InputStream in = new java.net.URL(manifestPath).openStream()) {
    			Manifest manifest = new Manifest(in);
    			return manifest.getMainAttributes().getValue(name);
    		}
        } catch(Exception e) {
            Log.exception(e, "Cannot get access to manifest attributes "+
                  "for attribute '"+name+"'");
            // Null is also the result when the manifest has no such attribute, since getValue
            // returns null for a missing name.
            return null;
        }
    }
}
