package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads a ZIP archive into memory; its entries are kept by name, in the archive's order.
 */
public class ZipReader implements Iterable<String> {

    /**
     * LinkedHashMap keeps the archive's order. A repeated name keeps its first position but takes
     * the last entry's content.
     */
    protected Map<String, HttpFile> entries = new LinkedHashMap<>();

    public ZipReader() {
    }

    public ZipReader(byte[] data) throws IOException {
        load(data);
    }

    protected void load(byte[] data) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // Directory entries are skipped, so only files are kept and iterated.
                if (entry.isDirectory()) continue;
                // readAllBytes reads only the current entry. getTime is -1 when unknown, which
                // gives a date one millisecond before the epoch.
                entries.put(entry.getName(), new HttpFile(null, new Date(entry.getTime()), zip.readAllBytes(),
                        entry.getName(), null, null));
            }
        }
    }

    /**
     * @return the data of the entry, or null.
     */
    public byte[] readEntry(String name) {
        HttpFile entry = entries.get(name);
        return entry == null ? null : entry.getContent();
    }

    /**
     * The same as {@link #readEntry(String)}.
     */
    public byte[] getEntryData(String name) {
        return readEntry(name);
    }

    /**
     * @return the entry names.
     */
    @Override
    public Iterator<String> iterator() {
        return entries.keySet().iterator();
    }

    public void close() {
        // Only empties the map. The data was read completely in load, so no stream is left open.
        entries.clear();
    }
}
