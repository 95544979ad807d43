package welroren.secsignersigg;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import welroren.mobile.portal.bo.AddressBookEntry;
import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.FolderAccess;
import welroren.mobile.portal.bo.MessageDraft;
import welroren.mobile.portal.bo.Note;
import welroren.mobile.portal.bo.SdeDocument;
import welroren.mobile.portal.bo.SdeMessage;
import welroren.mobile.portal.bo.SharedAccess;
import welroren.mobile.portal.bo.StatusHstry;

/**
 * A message of the binary portal protocol (see README, "Portal client protocol"): a request that
 * the client sends, whose {@link #read} takes its fields from the body, or a response, whose body
 * is its status and then the values added with {@link #add}, written in that order.
 */
public class PortalMessage {

    private final int type;

    private int status;

    private final List<Object> values = new ArrayList<>();

    public PortalMessage(int type, int version) {
        this.type = type;
    }

    public int getMessageType() {
        return type;
    }

    /**
     * Reads the fields of the request from its body.
     */
    public void read(MessageReader reader) throws ParseException {
    }

    // ---- responses ----

    protected void setStatusValue(int status) {
        this.status = status;
    }

    /**
     * Adds the next field of the response body.
     */
    protected PortalMessage add(Object value) {
        values.add(value);
        return this;
    }

    /**
     * Adds the fields that the response keeps apart, just before it is written.
     */
    protected void addFields() {
    }

    /**
     * Writes the body: the status, then each field.
     */
    void write(DataOutputStream out) throws IOException {
        // Fields from addFields follow those added earlier with add. Each call appends them to the
        // same list again, so a message is written only once.
        addFields();
        out.writeInt(status);
        for (Object value : values) write(out, value);
    }

    private static void write(DataOutputStream out, Object value) throws IOException {
        // Numbers are big-endian: an Integer takes 4 bytes, a Long 8, and a Boolean one byte of 1
        // or 0. The client reads the fields back in this same order.
        if (value instanceof Integer i) out.writeInt(i);
        else if (value instanceof Long l) out.writeLong(l);
        else if (value instanceof Boolean b) out.writeByte(b ? 1 : 0);
        else if (value instanceof byte[] bytes) {
            // Byte arrays and strings carry a 4-byte length first. A String is its UTF-8 bytes, so
            // "é" is written as length 2 and then two bytes.
            out.writeInt(bytes.length);
            out.write(bytes);
        } else if (value instanceof String s) write(out, s.getBytes(StandardCharsets.UTF_8));
        else if (value instanceof long[] longs) {
            out.writeInt(longs.length);
            for (long l : longs) out.writeLong(l);
        } else if (value instanceof Object[] array) writeAll(out, List.of(array));
        else if (value instanceof Collection<?> list) writeAll(out, list);
        else if (value instanceof Folder f) fields(out, l(f.getId()), l(f.getParentId()), l(f.getType()), t(f.getName()), t(f.getSender()),
                f.getDeletionDate() != null);
        else if (value instanceof SdeDocument d) fields(out, l(d.getId()), l(d.getFolderId()), t(d.getName()), l(d.getSize()), l(d.getVersion()),
                l(d.getFirstVersionId()), t(d.getOwner()), l(d.getCreationDate()), d.getDeletionDate() != null);
        else if (value instanceof SdeMessage m) fields(out, l(m.getId()), l(m.getFolderId()), t(m.getSender()), t(m.getSubject()),
                m.getText() == null ? new byte[0] : m.getText(), l(m.getCreationDate()), m.getDocuments() == null ? new SdeDocument[0] : m.getDocuments());
        else if (value instanceof MessageDraft m) fields(out, l(m.getId()), l(m.getMessageId()), t(m.getSubject()),
                m.getText() == null ? new byte[0] : m.getText(), l(m.getCreationDate()), m.getDocuments() == null ? new SdeDocument[0] : m.getDocuments());
        else if (value instanceof Note n) fields(out, l(n.getId()), l(n.getFolderId()), l(n.getDocumentId()), t(n.getSender()),
                n.getText() == null ? new byte[0] : n.getText(), l(n.getCreationDate()));
        else if (value instanceof SharedAccess s) fields(out, l(s.getId()), l(s.getDocumentId()), l(s.getFolderId()), l(s.getMessageId()), t(s.getName()),
                t(s.getUrl()), t(s.getSecret()), (long) s.getRetentionPeriod(), s.hasCompleteAccess(), s.isValid());
        else if (value instanceof FolderAccess a) fields(out, l(a.getFolderId()), t(a.getFolder() == null ? null : a.getFolder().getName()), t(a.getOwner()),
                t(a.getReceiver()), l(a.getAcceptState()), Boolean.TRUE.equals(a.canRead()), Boolean.TRUE.equals(a.canWrite()),
                Boolean.TRUE.equals(a.canDelete()), Boolean.TRUE.equals(a.canShare()));
        else if (value instanceof AddressBookEntry e) {
            // A missing contact still writes four fields, as empty strings.
            ContactEntry c = e.getContact() == null ? new ContactEntry() : e.getContact();
            fields(out, t(e.getSecSignId()), t(c.getFirstName()), t(c.getFamilyName()), t(c.getEmail()));
        } else if (value instanceof StatusHstry h) fields(out, t(h.getName()), l(h.getChangeType()), t(h.getModifiedBy()), l(h.getDate()), t(h.getDetail()));
        else if (value == null) out.writeInt(-1);
        else throw new IOException("Cannot write a " + value.getClass().getSimpleName());
    }

    private static void writeAll(DataOutputStream out, Collection<?> list) throws IOException {
        // An empty list writes only the count 0.
        out.writeInt(list.size());
        for (Object item : list) write(out, item);
    }

    private static void fields(DataOutputStream out, Object... fields) throws IOException {
        for (Object field : fields) write(out, field);
    }

    /**
     * @return the number of a record as a long, 0 for none.
     */
    private static Long l(Number n) {
        // An Integer id or type is widened, so every number field of a record takes 8 bytes.
        return n == null ? 0L : n.longValue();
    }

    /**
     * @return the time of a record's date in milliseconds, 0 for none.
     */
    private static Long l(Date d) {
        return d == null ? 0L : d.getTime();
    }

    /**
     * @return the text of a record, empty for none.
     */
    private static String t(String s) {
        return s == null ? "" : s;
    }
}
