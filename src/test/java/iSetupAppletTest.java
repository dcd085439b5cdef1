/*
 * Exercises iSetupApplet through Browser.load, which runs init then start, against a temporary
 * home and codebase directory, then checks LastError, ErrorDescription and the files left in home.
 * setUp saves the system properties and points user.home and the class path at the temporaries.
 * tearDown restores the saved copy, so a property a test sets, such as netscape.security.grant,
 * does not reach the next test. serve and serveAnother place a package in the codebase, before or
 * after loading.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class iSetupAppletTest {

    /**
     * Base of the expected error codes; tests compare LastError with it and with it plus 2 or 3.
     * As a hex int literal above Integer.MAX_VALUE it is a negative int.
     */
    private static final int ERROR_CODE = 0x80048800;
    private Properties saved;
    private File home;
    private File codeBase;
    private File classes;

    @Before
    public void setUp() throws Exception {
        // A clone, because the live Properties object would also take the changes below and leave
        // nothing for tearDown to restore.
        saved = (Properties) System.getProperties().clone();
        home = Files.createTempDirectory("home").toFile();
        codeBase = Files.createTempDirectory("site").toFile();
        System.setProperty("user.home", home.getPath());
        // Netscape 4's own classes folder
        classes = new File(home, "java" + File.separator + "classes");
        classes.mkdirs();
        System.setProperty("java.class.path", System.getProperty("java.class.path") + File.pathSeparator + classes);
    }

    @After
    public void tearDown() {
        System.setProperties(saved);
    }

    // the engine package that the build made, served by the codebase
    private void serve() throws Exception {
        // Files.copy without REPLACE_EXISTING throws if isetup.zip is already in the codebase, so
        // a test can serve only once; the source path is relative to the working directory.
        Files.copy(new File("target/site/isetup.zip").toPath(), new File(codeBase, "isetup.zip").toPath());
    }

    // a package that the build did not make, with an engine in it
    private void serveAnother() throws Exception {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(codeBase, "isetup.zip")));
        // The only entry is iSetup.ver holding the same 1,0,0,0 that load passes as iSetupVer, yet
        // the test expects Update to reject this package.
        zip.putNextEntry(new ZipEntry("iSetup.ver"));
        zip.write("1,0,0,0".getBytes());
        zip.close();
    }

    private iSetupApplet load(String netscapeVer) throws Exception {
        Hashtable params = new Hashtable();
        params.put("NetscapeVer", netscapeVer);
        params.put("iSetupVer", "1,0,0,0");
        return Browser.load(codeBase.toURI().toURL(), params);
    }

    @Test
    public void startOnNetscape4CopiesTheClassesAndLoadsTheLibrary() throws Exception {
        iSetupApplet applet = load("4.7");
        assertEquals(0, applet.LastError);
        String[] names = {"ISUpdate", "ISPlayer", "ISEther", "IEFeatures", "IEFeature"};
        for (int i = 0; i < names.length; i++)
            assertTrue(names[i], new File(classes, names[i] + ".class").isFile());
        assertTrue(new File(home, "iSetupNI.dll").isFile());
    }

    @Test
    public void startRefusedAsksAgainOnALaterStart() throws Exception {
        // With this set to false the stub PrivilegeManager throws ForbiddenTargetException, as if
        // the user refused.
        System.setProperty("netscape.security.grant", "false");
        iSetupApplet applet = load("6");
        assertEquals(ERROR_CODE, applet.LastError);
        assertEquals("No permissions were granted.", applet.ErrorDescription);
        System.setProperty("netscape.security.grant", "true");
        serve();
        // The grant is now true and the package is served, so this second start is expected to
        // succeed.
        applet.start();
        assertEquals(0, applet.LastError);
    }

    @Test
    public void updateOnNetscape6UnpacksThePackageOnce() throws Exception {
        serve();
        iSetupApplet applet = load("6");
        assertEquals(0, applet.LastError);
        assertTrue(new File(home, "iSetup.ver").isFile());
        // With the package gone from the codebase, Update is still expected to return true, using
        // what load already unpacked.
        new File(codeBase, "isetup.zip").delete();
        assertTrue(applet.Update());
    }

    @Test
    public void updateFailsWithoutAPackageOrWithAnotherPackage() throws Exception {
        iSetupApplet applet = load("6");
        // Nothing is served, so the update that start ran during load has already failed.
        assertEquals(ERROR_CODE + 2, applet.LastError);
        serveAnother();
        assertFalse(applet.Update());
        assertEquals(ERROR_CODE + 2, applet.LastError);
        assertFalse(new File(home, "iSetup.ver").exists());
    }

    @Test
    public void openGivesAnEtherForAnIdAndTheErrorForNone() throws Exception {
        serve();
        iSetupApplet applet = load("4");
        assertNotNull(applet.Open("setup1"));
        assertEquals(0, applet.LastError);
        assertNull(applet.Open(""));
        assertTrue(applet.LastError != 0);
    }

    @Test
    public void openAfterAFailedUpdateCreatesNoPlayer() throws Exception {
        iSetupApplet applet = load("6");
        assertNull(applet.Open("setup1"));
        // This is the base plus 3, not the plus 2 that the failed update itself set.
        assertEquals(ERROR_CODE + 3, applet.LastError);
    }

    @Test
    public void cleanUpOnNetscape6DeletesThePackage() throws Exception {
        serve();
        iSetupApplet applet = load("6");
        // The package in home is named iSetup.zip, while the codebase serves isetup.zip.
        assertTrue(new File(home, "iSetup.zip").isFile());
        assertTrue(applet.NS6CleanUp());
        assertFalse(new File(home, "iSetup.zip").exists());
    }
}
