/*
 * Drives the FileLock MIDlet end to end inside MicroEmulator against a temporary home directory.
 * start launches the app and waits until the emulator reports a new current MIDlet. press fires
 * the app's private Command fields straight into its commandAction, and await or awaitRow polls
 * until the expected screen or row shows. State that must outlive one test lives in static fields
 * and on disk: the stored password, the last folder and the files under root.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts FileLock in MicroEmulator as a phone does, each start with a class loader of its own,
// and presses FileLock's own commands on its screens. The tests run in order: each goes on from the last one's state.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FileLockTest {
    private static File root;
    private static String password;
    private MIDlet midlet;

    /**
     * Setting user.home before any start points the emulator's file roots into a fresh temp tree;
     * the docs folder gives c/ a subfolder to browse.
     */
    @BeforeClass
    public static void makeHome() throws Exception {
        File home = Files.createTempDirectory("filelock").toFile();
        root = new File(home, ".microemulator/filesystem/c");
        assertTrue(new File(root, "docs").mkdirs());
        System.setProperty("user.home", home.getPath());
    }

    /**
     * Noting the MIDlet shown before the launch lets the wait tell this start from the previous,
     * ended one; --rms file keeps Mem's stores between starts, which the later tests rely on.
     */
    private Form start(String title) throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem", "FileLock"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != before);
        midlet = MIDletBridge.getCurrentMIDlet();
        assertEquals("FileLock", midlet.getClass().getName());
        return (Form) await(title);
    }

    // logs in and lists the folder it opens in
    private List open(String folder) throws Exception {
        // The app opens in its last folder, so the list's title is that path.
        type(start("Password:"), password);
        press("ch_passok");
        return (List) await(folder);
    }

    private Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    // polls for up to 5 seconds; tells whether the condition came about
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 100 polls 50 ms apart make about 5 s; the check after the loop still counts a condition
        // that turns true at the deadline.
        for (int i = 0; i < 100; i++) {
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    private Displayable await(String title) throws Exception {
        if (!waitFor(() -> current() != null && title.equals(current().getTitle())))
            throw new AssertionError("no screen " + title + ", shown: " + current().getTitle());
        return current();
    }

    private List awaitRow(String row) throws Exception {
        if (!waitFor(() -> current() instanceof List && indexOf((List) current(), row) >= 0))
            throw new AssertionError("no row " + row + " in " + current().getTitle());
        return (List) current();
    }

    /**
     * Exact and first match only; a missing row gives -1.
     */
    private static int indexOf(List list, String row) {
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).equals(row))
                return i;
        return -1;
    }

    /**
     * Texts fill the form's items by position, so item i must be a TextField; e.g. "pw", "pw" go
     * into items 0 and 1 of the set-password form.
     */
    private static void type(Form form, String... texts) {
        for (int i = 0; i < texts.length; i++)
            ((TextField) form.get(i)).setString(texts[i]);
    }

    /**
     * Reflection reads the Command from the MIDlet's field of that name and hands it to
     * commandAction with the current screen as source, as a softkey press would.
     */
    private void press(String command) throws Exception {
        Field f = midlet.getClass().getDeclaredField(command);
        f.setAccessible(true);
        ((CommandListener) midlet).commandAction((Command) f.get(midlet), current());
    }

    /**
     * The row is selected first because the app's commands act on the selected row.
     */
    private void choose(String command, String row) throws Exception {
        List list = (List) current();
        list.setSelectedIndex(indexOf(list, row), true);
        press(command);
    }

    /**
     * Loading Mem through the MIDlet's own class loader reads the value through the same class the
     * running app uses.
     */
    private String storedPassword() throws Exception {
        return (String) midlet.getClass().getClassLoader().loadClass("Mem").getMethod("getPassword").invoke(null);
    }

    private void assertEnded() throws Exception {
        assertTrue(waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet));
    }

    /**
     * The alert text is the failure message, so a mismatch shows what appeared; a prefix match
     * allows trailing detail such as an exception text.
     */
    private static void assertAlert(Displayable d, String text) {
        assertTrue(((Alert) d).getString(), ((Alert) d).getString().startsWith(text));
    }

    @Test
    public void a_firstStartSetsThePassword() throws Exception {
        // Mismatched entries must store nothing; matching ones store the password and show the
        // root "/". The static field keeps it for later tests, because JUnit makes a new instance
        // for each test method.
        Form form = start("Set Password:");
        type(form, "one", "two");
        press("ch_passok");
        assertAlert(await("Error"), "Password confirmation isn't same as entered password.");
        assertEquals("", storedPassword());

        type(form, "pw", "pw");
        press("ch_passok");
        assertTrue(indexOf((List) await("/"), "c/") >= 0);
        assertEquals("pw", storedPassword());
        password = "pw";
        press("exit");
        assertEnded();
    }

    @Test
    public void b_logInBrowseAndExitWhereTheNextStartOpens() throws Exception {
        Form form = start("Password:");
        type(form, "wrong");
        press("ch_passok");
        assertAlert(await("Error"), "Password is wrong!");
        type(form, password);
        press("ch_passok");
        await("/");

        choose("view", "c/");
        List list = awaitRow("docs/");
        assertEquals("c/", list.getTitle());
        assertEquals("..", list.getString(0));
        for (int i = 0; i < list.size(); i++)
            assertNotNull(list.getImage(i));
        choose("view", "docs/");
        await("c/docs/");
        // Exiting in c/docs/ makes the next start open there. Climbing back to "/" before the next
        // exit leaves test c starting at the root.
        press("exit");
        assertEnded();

        open("c/docs/");
        choose("view", "..");
        await("c/");
        choose("view", "..");
        await("/");
        press("exit");
        assertEnded();

        start("Password:");
        press("ch_passca");
        assertEnded();
    }

    @Test
    public void c_lockUnlockAndToggle() throws Exception {
        // The files are written before the app starts, so the listing includes them.
        Files.write(new File(root, "a.txt").toPath(), "a".getBytes());
        File docs = new File(root, "docs");
        Files.write(new File(docs, "x.txt").toPath(), "x".getBytes());
        Files.write(new File(docs, "y.txt.lck").toPath(), "y".getBytes());
        assertTrue(new File(docs, "sub").mkdir());
        open("/");
        choose("view", "c/");
        awaitRow("a.txt");
        choose("hide", "a.txt");
        awaitRow("a.txt.lck");
        assertTrue(new File(root, "a.txt.lck").exists());
        choose("unhide", "a.txt.lck");
        awaitRow("a.txt");
        choose("view", "a.txt");
        awaitRow("a.txt.lck");
        choose("view", "a.txt.lck");
        awaitRow("a.txt");
        assertTrue(new File(root, "a.txt").exists());

        // Hiding a folder adds .lck to its files but skips y.txt.lck, which already has it, and
        // leaves sub as it is. Unhiding strips the suffix from both files.
        choose("hide", "docs/");
        waitFor(() -> new File(docs, "x.txt.lck").exists());
        assertEquals("[sub, x.txt.lck, y.txt.lck]", sorted(docs));
        choose("unhide", "docs/");
        waitFor(() -> new File(docs, "y.txt").exists());
        assertEquals("[sub, x.txt, y.txt]", sorted(docs));
        // Exiting in c/ makes test d open there.
        press("exit");
        assertEnded();
    }

    private static String sorted(File dir) {
        // File.list gives no fixed order, so the names are sorted for a stable comparison.
        String[] names = dir.list();
        Arrays.sort(names);
        return Arrays.toString(names);
    }

    @Test
    public void d_aboutChangePasswordAndLockError() throws Exception {
        Files.write(new File(root, "gone.txt").toPath(), "g".getBytes());
        open("c/");
        press("about");
        assertEquals("By Jane Doe", ((Alert) await("About FileLock:")).getString().split("\n")[0]);

        press("ch_pass");
        await("Set Password:");
        press("ch_passca");
        awaitRow("gone.txt");
        press("ch_pass");
        type((Form) await("Set Password:"), "new", "new");
        press("ch_passok");
        awaitRow("gone.txt");

        // With the file gone from disk but still listed, hiding it must fail with the "Error!"
        // alert, not the password "Error".
        assertTrue(new File(root, "gone.txt").delete());
        choose("hide", "gone.txt");
        assertAlert(await("Error!"), "Can not access file gone.txt in directory c/\nException: ");
        press("exit");
        assertEnded();

        // The new password is adopted only after that run ends, so the final login checks that the
        // change survived a restart.
        password = "new";
        open("c/");
    }
}
