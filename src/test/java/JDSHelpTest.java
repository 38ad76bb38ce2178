/*
 * Tests JDSHelp on real Swing windows: each test copies the sample helpset into a temporary
 * folder, has JDSHelp show it on the event thread, then walks the window tree to the showing JHelp
 * and checks its topic, font or helpset. JDSHelp's private state, the apps table and each entry's
 * downStartTime, is read and set by reflection. Calling actionPerformed directly runs the timer's
 * checks without waiting for the timer. Every window is disposed after each test, so help() sees
 * only windows the current test opened.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.help.JHelp;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;


/*
 * The jobs of JDSHelp, on real windows (run under Xvfb).  Each
 * helpset is the repo's sample, copied to <tmp>/javahelp/<app>/<locale>.
 */
public class JDSHelpTest {

    /**
     * Gives each test a fresh root folder, which is deleted after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void
    closeWindows() {
        // Hidden windows are disposed too, since closing help only hides its window.
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
    }

    /*
     * Lays out the sample helpset for app/locale and returns the
     * GNOME help URL that names it.
     */
    private String
    ghelp(String app, String locale) throws Exception {
        File dir = new File(tmp.getRoot(), "javahelp/" + app + "/" + locale);
        dir.mkdirs();
        for (File f : new File("sample").listFiles()) {
            // Files.copy fails if the target exists, so each app/locale pair can be laid out only
            // once per test.
            Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
        }
        // The URL names a help directory while the files sit under javahelp; JDSHelp maps one to
        // the other, as helpsetNameFollowsTheApp checks.
        return "ghelp:" + tmp.getRoot() + "/help/" + app + "/" + locale + "/index.html";
    }

    /*
     * The JHelp of the showing help window of app, or null.
     */
    private JHelp
    help(String app) {
        for (Window w : Window.getWindows()) {
            // Only showing windows count, so a help window that was closed (hidden) is not found.
            JHelp jh = w.isShowing() ? find(w) : null;
            // The trailing slash keeps apps apart, so "/javahelp/one/" does not match a helpset
            // under "/javahelp/none/".
            if (jh != null && jh.getModel().getHelpSet().getHelpSetURL()
                    .getPath().contains("/javahelp/" + app + "/")) {
                return jh;
            }
        }
        return null;
    }

    private JHelp
    find(Component c) {
        // Depth-first search that returns the first JHelp found in the tree.
        if (c instanceof JHelp) {
            return (JHelp)c;
        }
        if (c instanceof Container) {
            for (Component child : ((Container)c).getComponents()) {
                JHelp jh = find(child);
                if (jh != null) {
                    return jh;
                }
            }
        }
        return null;
    }

    private String
    currentID(String app) {
        // Throws NullPointerException when no help window for app is showing, which fails the
        // calling test.
        return help(app).getModel().getCurrentID().id;
    }

    /*
     * Starts the program on the event thread: a second start in one
     * JVM, off that thread, can deadlock in Swing.
     */
    private void
    main(String url) throws Exception {
        SwingUtilities.invokeAndWait(() -> JDSHelp.main(new String[] { url }));
    }

    /*
     * Shows help on the event thread, as the timer's checks run there.
     */
    private void
    show(JDSHelp jds, String url) throws Exception {
        // displayDocbookURL is private, so it is reached by reflection with a fixed "Sans 12" font
        // string and 0 as the int argument.
        Method m = JDSHelp.class.getDeclaredMethod(
            "displayDocbookURL", String.class, String.class, int.class);
        m.setAccessible(true);
        SwingUtilities.invokeAndWait(() -> {
            try {
                m.invoke(jds, url, "Sans 12", 0);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
    }

    private Hashtable
    apps(JDSHelp jds) throws Exception {
        Field f = JDSHelp.class.getDeclaredField("apps");
        f.setAccessible(true);
        return (Hashtable)f.get(jds);
    }

    @Test
    public void
    mainShowsTheTopicOfTheURL() throws Exception {
        main(ghelp("hash", "C") + "#second");
        // The topic after '#' becomes the current ID.
        assertEquals("second", currentID("hash"));
        Font font = help("hash").getFont();
        assertEquals(Font.ITALIC, font.getStyle());
        assertEquals(20, font.getSize());

        // The '?' form selects a topic the same way the '#' form does.
        main(ghelp("query", "C") + "?second");
        assertEquals("second", currentID("query"));

        main(ghelp("home", "C"));
        // With no topic in the URL, the window opens on "first".
        assertEquals("first", currentID("home"));
    }

    @Test
    public void
    helpsetNameFollowsTheApp() {
        JDSHelp jds = new JDSHelp();
        // The helpset is named jhelpset.hs here but jdstoc.hs for jdstoc, so the name depends on
        // the app.
        assertEquals("/usr/share/javahelp/adminsvr/C/jhelpset.hs",
            jds.getJavahelpURL("/usr/share/help/adminsvr/C/book1.htm"));
        assertEquals("/usr/share/javahelp/jdstoc/C/jdstoc.hs",
            jds.getJavahelpURL("/usr/share/help/jdstoc/C/book1.htm"));
    }

    @Test
    public void
    brokenHelpsetShowsTheMessage() throws Exception {
        String url = "ghelp:" + tmp.getRoot() + "/help/none/C/index.html#x";
        // main runs on a plain thread because it stays blocked while the message dialog is up, and
        // that would hang invokeAndWait.
        Thread t = new Thread(() -> JDSHelp.main(new String[] { url }));
        t.start();

        JDialog dialog = null;
        // Polls every 100 ms for at most 100 rounds, about ten seconds.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    dialog = (JDialog)w;
                }
            }
        }
        assertNotNull(dialog);
        JOptionPane pane = (JOptionPane)dialog.getContentPane().getComponent(0);
        // The expected message is the bundle text, a space, then the helpset path under javahelp.
        assertEquals(ResourceBundle.getBundle("jdshelpmsg")
                         .getString("jdshelp.msg.brokenhelpset") + " "
                     + tmp.getRoot() + "/javahelp/none/C/jhelpset.hs",
                     pane.getMessage());
        assertNull(help("none"));

        SwingUtilities.invokeAndWait(dialog::dispose);
        // main should return once the dialog goes away; the thread gets five seconds to finish.
        t.join(5000);
        assertFalse(t.isAlive());
    }

    @Test
    public void
    closedHelpIsForgotten() throws Exception {
        JDSHelp jds = new JDSHelp();
        String url = ghelp("keep", "C");
        show(jds, url);
        Object data = apps(jds).get("keep");
        Field down = data.getClass().getDeclaredField("downStartTime");
        down.setAccessible(true);

        // While the window shows, even an old down time is cleared.
        down.setLong(data, 1L);
        // A null event is enough to run one timer check.
        jds.actionPerformed(null);
        assertEquals(0L, down.getLong(data));
        assertTrue(jds.isActive());

        // The first check after closing marks the down time, a check
        // within the minute keeps the app, one over a minute later drops it.
        SwingUtilities.getWindowAncestor(help("keep")).setVisible(false);
        jds.actionPerformed(null);
        long marked = down.getLong(data);
        assertNotEquals(0L, marked);
        jds.actionPerformed(null);
        assertTrue(apps(jds).containsKey("keep"));
        // Moves the mark 61 seconds back, just past the one-minute limit.
        down.setLong(data, marked - 61000L);
        jds.actionPerformed(null);
        assertFalse(apps(jds).containsKey("keep"));
        assertFalse(jds.isActive());

        // Once the printers change, a closed window goes at the next check.
        show(jds, url);
        SwingUtilities.getWindowAncestor(help("keep")).setVisible(false);
        // After this call, the next check drops a hidden window without waiting out the minute.
        jds.printersChanged();
        jds.actionPerformed(null);
        assertFalse(jds.isActive());
    }

    @Test
    public void
    fontParametersReachEveryWindow() throws Exception {
        JDSHelp jds = new JDSHelp();
        show(jds, ghelp("one", "C"));
        show(jds, ghelp("two", "C"));

        // The bare "Sans" that follows is expected to keep the bold style while the size ends at
        // 12.
        jds.setFontParameters("Sans Bold 10");
        jds.setFontParameters("Sans");
        for (String app : new String[] { "one", "two" }) {
            assertEquals(Font.BOLD, help(app).getFont().getStyle());
            assertEquals(12, help(app).getFont().getSize());
        }
    }

    @Test
    public void
    anotherHelpsetReusesTheAppsWindow() throws Exception {
        JDSHelp jds = new JDSHelp();
        show(jds, ghelp("reuse", "C"));
        Window w = SwingUtilities.getWindowAncestor(help("reuse"));

        show(jds, ghelp("reuse", "de"));
        // The table is keyed by app, so a second locale reuses the entry and its window instead of
        // adding one.
        assertEquals(1, apps(jds).size());
        assertSame(w, SwingUtilities.getWindowAncestor(help("reuse")));
        assertTrue(help("reuse").getModel().getHelpSet().getHelpSetURL()
                       .getPath().endsWith("/de/jhelpset.hs"));
    }
}
