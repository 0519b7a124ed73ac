/*
 * Keeps two strings across runs of the MIDlet, each as record 1 of a MIDP record store of its own.
 * Every get or set opens the store, creating it when missing, and closes it again, so no store
 * stays open between calls. Any failure is rethrown as an unchecked RuntimeException that names
 * the store.
 */
import javax.microedition.rms.RecordStore;

// The app's memory across starts: the password and the last folder, each in a record store of its own.
public class Mem {
    private static final String PASSWORD = "FileLockPassword";
    private static final String LAST_URL = "FileLockLastURL";

    public static String getPassword() {
        return get(PASSWORD, "");
    }

    public static void setPassword(String password) {
        set(PASSWORD, password);
    }

    public static String getLastURL() {
        return get(LAST_URL, "/");
    }

    public static void setLastURL(String url) {
        set(LAST_URL, url);
    }

    /**
     * Gives `empty` only when the store has no record yet, so getLastURL before any setLastURL
     * gives "/"; a record that comes back null gives "" instead.
     */
    private static String get(String name, String empty) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            try {
                if (rs.getNumRecords() == 0)
                    return empty;
                byte[] data = rs.getRecord(1);
                return data == null ? "" : new String(data, "UTF-8");
            } finally {
                // Closing in finally pairs every open with a close, even when reading throws.
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            throw new RuntimeException("Can not read " + name + ": " + e);
        }
    }

    /**
     * The first set adds the record, which takes id 1 in a fresh store and so is the one get
     * reads; later sets overwrite record 1 in place.
     */
    private static void set(String name, String value) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            try {
                byte[] data = value.getBytes("UTF-8");
                if (rs.getNumRecords() == 0)
                    rs.addRecord(data, 0, data.length);
                else
                    rs.setRecord(1, data, 0, data.length);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            throw new RuntimeException("Can not store " + name + ": " + e);
        }
    }
}
