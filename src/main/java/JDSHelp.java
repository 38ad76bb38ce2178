import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.help.DefaultHelpBroker;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.swing.UIManager;


public class JDSHelp implements ActionListener {

    /**
     * Storage area to keep track of helpsets in use, one per
     * XxxHelp app.  Use the apps name as the key of the hashtable.
     *
     * JDSHelpData.downStartTime is initialized to 0L.  If the app's
     * help set is not showing (user has not invoked help for this
     * app yet), then downStartTime will be set to the current time.
     * If, after 1 minute, the app's help set is still not open, the
     * data for the app gets removed from the hashtable.
     * 
     */
    private Hashtable apps;


    /**
     * The timer causes actionPerformed to be called and this is the callback
     * for the major part of the daemon's functionality
     *
     */
    private Timer timer;

    ResourceBundle rb;

    /**
     * Tells whether the printers have changed.  If so, then
     * all helpsets that are not displayed get removed.
     */
    private boolean prns_changed = false;


    private void
    print_msg(String s) {

        try {
            // The file is opened in append mode, and any I/O error is dropped.
            FileOutputStream f =
                new FileOutputStream("/tmp/jdshelp", true);
            PrintWriter pw = new PrintWriter(f);
            pw.println(s);
            pw.close();
            f.close();

        } catch (Exception e) {
        }
    }

    public 
    JDSHelp() {

        apps = new Hashtable();

        // Ticks every 60000 ms, but the timer is not started until the first helpset is stored.
        timer = new Timer(60000, this);

        rb = ResourceBundle.getBundle("jdshelpmsg");

        try {
            // If the GTK look and feel cannot be set, the default one stays in use.
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.gtk.GTKLookAndFeel");
        } catch (Exception e) {
        }

    }


    /**
     * Tells the JDSHelp object that the printers have
     * changed.  If this is the case, then all helpsets
     * that are not displayed get removed.
     *
     */
    public void
    printersChanged() {

        prns_changed = true;

        boolean timer_running = true;
        // The 20 s replacement timer is started only if the old one was running. Otherwise
        // displayHelp starts it when a helpset is added.
        synchronized(timer) {
            if (timer.isRunning()) {
                timer.stop();
            } else {
                timer_running = false;
            }

            //
            // 60 seconds is too long to wait for the next call to
            // actionPerformed, so when actionPerformed runs, it will
            // find that there have been some changes in the printer
            // environment sooner.  Set the interval to 20 seconds.
            //
            timer = new Timer(20000, this);

            if (timer_running) {
                timer.start();
            }
        }
    }


    public boolean
    isActive() {

        // Besides answering, this stops the timer when no apps are held.
        synchronized (apps) {

            if (apps.isEmpty()) {

                synchronized(timer) {
                    timer.stop();
                }

                return false;
            } else {
                return true;
            }
        }
    }

    /*
     * Take a url like
     *
     *   /usr/share/help/adminsvr/C/book1.htm
     *
     * and convert it to
     *
     *   /usr/share/javahelp/adminsvr/C/jhelpset.hs
     */
    String
    getJavahelpURL(String url) {

        StringBuffer s =
            new StringBuffer(url.substring(
                                 0,
                                 url.lastIndexOf('/') + 1));

        // The index of the first "help" is taken from url, which is valid in s because s is a
        // prefix of url. For "/usr/share/help/adminsvr/C/book1.htm", s is
        // "/usr/share/help/adminsvr/C/". "help" at index 11 becomes "javahelp", giving
        // "/usr/share/javahelp/adminsvr/C/".
        s.replace(url.indexOf("help"),
                  url.indexOf("help") + 4,
                  "javahelp");

        /*
         * The jdstoc app uses its own helpset file name.
         */

        if (getAppName(url).equals("jdstoc")) {
            s.append("jdstoc.hs");
        } else {
            s.append("jhelpset.hs");
        }

        return new String(s);
    }


    /*
     * Take a url like
     *
     *   /usr/share/help/adminsvr/C/book1.htm#1234
     *
     * and convert it to
     *
     *   1234
     *
     * Returns null if there is no '#id' or '?id' on the end.
     */
    private String
    getJavahelpMapID(String url) {

        // '?' wins over '#', and the last one of each is used, so "a.htm#x?y" yields "y". A marker
        // at the very end yields "".
        if (url.lastIndexOf('?') != -1) {
            return url.substring(url.lastIndexOf('?') + 1);
        } else if (url.lastIndexOf('#') != -1) {
            return url.substring(url.lastIndexOf('#') + 1);
        } else {
            return null;
        }
    }


    /*
     * Take a url like
     *
     *   /usr/share/help/adminsvr/C/book1.htm
     * or
     *   /usr/share/javahelp/adminsvr/C/jhelpset.hs
     *
     * and convert it to
     *
     *   adminsvr
     */
    private String
    getAppName(String url) {

        // Skipping "help/" (4 + 1 chars) works for both path forms, because "javahelp" also ends
        // in "help". "/usr/share/help/adminsvr/C/x" gives "adminsvr/C/x" and then "adminsvr". A
        // path with no '/' after the app segment throws StringIndexOutOfBoundsException.
        url = url.substring(url.indexOf("help") + 5);
        url = url.substring(0, url.indexOf('/'));

        return url;
    }


    /**
     * The passed in cmdline is just a docbook URL, and must be
     * converted to use the Javahelp equivalent helpset filename.
     *
     */
    private void
    displayDocbookURL(String cmdLine, String whichFont, int screen) {

        // Strips the 6-character "ghelp:" scheme so the path starts with '/'.
        if (cmdLine.startsWith("ghelp:")) {
            cmdLine = cmdLine.substring(6);
        }

        /*
         * Grab the appName from the URL like
         *
         *   ghelp:/usr/share/help/xtree/C/xtree.hlp
         *
         * to be "xtree".  The appName is used to identify the XxxHelp
         * window, so that we can support multiple helpset windows
         * for different XxxHelp apps.
         */
        String appName = getAppName(cmdLine);

        String hsFileName = getJavahelpURL(cmdLine);

        String mapID = getJavahelpMapID(cmdLine);

        displayHelp(appName, hsFileName, mapID, whichFont, screen);
    }

    private void
    displayHelp(String appName,
                String hsFileName,
                String mapID,
                String whichFont,
                int screen) {

        //
        // Synchronized on all apps.  Otherwise, some user hits help
        // for an already displayed app, and update the hashtable,
        // while we are trying to clear it out from under them.
        //
        synchronized (apps) {

            JDSHelpData appData =
                (JDSHelpData)apps.get(appName);
                
            HelpBroker hb = null;
            HelpSet hs = null;

            //
            // If there is currently no help set being displayed
            // for this appName, then create a new one.
            //
            if (appData == null) {

                hs = getHelpSet(hsFileName);
                if (hs == null) {
                    return;
                }

                hb = hs.createHelpBroker();

                Font font = null;
                try {
                    // On failure, nothing has been stored yet, so the next request retries from
                    // scratch.
                    font = hb.getFont();
                } catch (Exception e) {
                    return;
                }

                Font newfont = createNewFont(font, whichFont);
                if (newfont != null) {
                    hb.setFont(newfont);
                }


                appData = new JDSHelpData(appName, hsFileName, hb);
                apps.put(appName, appData);

                //
                // Since we added a helpset to the hashtable, start the
                // timer to begin its periodic checks
                synchronized(timer) {
                    if (!timer.isRunning()) {
                        timer.start();
                    }
                }
            } else {
                hb = appData.hb;

                // reuse existing help set if possible
                if (hsFileName.compareTo(appData.hsFileName) != 0) {
                    hs = getHelpSet(hsFileName);
                    if (hs != null) {
                        hb.setHelpSet(hs);
                        appData.hsFileName = hsFileName;
                    }
                }
            }
            if (mapID != null) {
                hb.setCurrentID(mapID);
            }

            // The screen is set before the window is shown.
            hb.setScreen(screen);

            hb.setDisplayed(true);

            return;
        }
    }


    /**
     * given a helpset name (file:/ filename), create a HelpSet object
     *
     */
    private HelpSet
    getHelpSet(String hsFileName) {

        HelpSet hs = null;

        try {
            // This builds a file URL with an empty host from the plain path.
            URL url = new URL("file", "", hsFileName);
            hs = new HelpSet(null, url);

        } catch (MalformedURLException ex) {
            // The error is reported in a dialog, and null tells the caller to show nothing.
            JOptionPane.showMessageDialog(null,
               rb.getString("jdshelp.msg.brokenpath") + " " + hsFileName);
            return null;

        } catch (HelpSetException ex) {
            JOptionPane.showMessageDialog(null,
               rb.getString("jdshelp.msg.brokenhelpset") + " " + hsFileName);
            return null;
        }

        return hs;
    }


    private boolean
    isDisplayed(HelpBroker hb) {

        // This cast assumes the broker came from HelpSet.createHelpBroker. The window is null
        // until the help has been displayed once.
        Window w = ((DefaultHelpBroker)hb).getWindowPresentation().getHelpWindow();

        if (w != null && w.isShowing()) {
            return true;
        }

        return false;
    }



    /**
     * This gets called every one minute by default.  Go through the 
     * list of helpset windows and see if any of them have been down
     * for a long time.  If they have, remove them.
     *
     */
    public void
    actionPerformed(ActionEvent e) {

        synchronized (apps) {

            // The timer is stopped when no apps remain. displayHelp restarts it when the next
            // helpset is added.
            if (apps.isEmpty()) {

                synchronized(timer) {
                    timer.stop();
                }
                return;
            }

            Enumeration jdsHDs = apps.elements();

            while (jdsHDs.hasMoreElements()) {

                JDSHelpData jdsHD = (JDSHelpData)jdsHDs.nextElement();

                // Each entry goes through three states. While shown, its down time is reset. On
                // the first tick it is seen down, it is stamped. It is removed only on a later
                // tick more than 60000 ms after the stamp.
                if (isDisplayed(jdsHD.hb)) {

                    jdsHD.downStartTime = 0L;

                } else if (prns_changed) {

                    //
                    // If the printer info changed, and the helpset
                    // for this app is not being displayed, then
                    // remove it without the 'down time' check.
                    //
                    apps.remove(jdsHD.appName);

                } else if (jdsHD.downStartTime == 0) {

                    jdsHD.downStartTime = System.currentTimeMillis();

                } else if ((System.currentTimeMillis() - jdsHD.downStartTime) >
                            60000L) {

                    apps.remove(jdsHD.appName);
                }
            }
        }
    }


    private Font
    createNewFont(Font oldfont, String whichFont) {

        try {
            /*
             * Add 2 points to the font size given in the font
             * settings.
             */
            int fontStyle = Font.PLAIN;
            // The size is the last space-separated token plus 2, so "Sans Italic 18" gives 20.
            // With no space, the whole string is parsed. The family always comes from oldfont,
            // never from whichFont.
            int fontSize = Integer.parseInt(
                whichFont.substring(whichFont.lastIndexOf (' ') + 1)) + 2;


            if (whichFont.indexOf("Bold") != -1 &&
                whichFont.indexOf("Italic") != -1) {
                // BOLD and ITALIC are separate bits, so their sum is the combined style. The
                // matching is case-sensitive.
                fontStyle = Font.BOLD + Font.ITALIC;
            } else if (whichFont.indexOf("Bold") != -1) {
                fontStyle = Font.BOLD;
            } else if (whichFont.indexOf("Italic") != -1) {
                fontStyle = Font.ITALIC;
            }

            return new Font(oldfont.getFontName(),
                            fontStyle,
                            fontSize);

        } catch (NumberFormatException e) {
            return null;
        }
    }

    public void
    setFontParameters(String whichFont) {

        synchronized (apps) {

            Font newfont = null;

            Enumeration jdsHDs = apps.elements();

            while (jdsHDs.hasMoreElements()) {
                JDSHelpData jdsHD = (JDSHelpData)jdsHDs.nextElement();

                // The font is derived once, from the first entry's current font, and applied to
                // every entry. A bad spec returns before any entry changes.
                if (newfont == null) {
                    newfont = createNewFont(jdsHD.hb.getFont(), whichFont);
                    if (newfont == null) {
                        return;
                    }
                }

                jdsHD.hb.setFont(newfont);
            }
        }
    }

    public static void
    main(String[] args) {
        JDSHelp jh = new JDSHelp();
        // Needs one argument; with none, args[0] throws.
        jh.displayDocbookURL(args[0], "Sans Italic 18", 0);

        return;
    }


    /*
     * An inner class just to be the type of entries in the hashtable.
     */
    private class JDSHelpData {

        public String appName;
        public String hsFileName;
        public HelpBroker hb;
        public long downStartTime;

        public JDSHelpData(String appName, String hsFileName, HelpBroker hb) {
            this.appName = appName;
            this.hsFileName = hsFileName;
            this.hb = hb;
            // 0 means the window has not yet been seen down.
            this.downStartTime = 0;
        }
    }
}
