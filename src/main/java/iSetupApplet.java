/*
 * Installs native software from inside a browser applet and gives script callers a player object.
 * init copies helper classes and a native library out of the applet's own jar and loads the
 * library. Update asks the native side whether an install is due; if so, it downloads a package
 * from the code base, checks its digest, unpacks it and installs it. Open waits for init to
 * finish, runs Update on older versions, creates the shared static Player once and opens the given
 * id through it. Failures are recorded in LastError and ErrorDescription, with a separate offset
 * from ERROR_CODE for each stage.
 */
import java.applet.Applet;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import netscape.security.ForbiddenTargetException;
import netscape.security.PrivilegeManager;

public class iSetupApplet extends Applet {

    /**
     * Static, so every instance of the applet in the same JVM shares one player, which Open
     * creates lazily.
     */
    public static ISPlayer Player = null;

    /**
     * Base of the error codes: the base itself means privilege refused, +1 init, +2 Update, +3
     * player creation, +4 the Open call, +5 interrupted wait, +6 NS6CleanUp.
     */
    private final int ERROR_CODE = 0x80048800;
    public String NetscapeJavaClassesPath = "";
    public String UserHomeDir = "";
    private boolean bUpdateDone = false;
    private boolean bCreatePlayerDone = false;
    /**
     * Set on every exit path of init, success or failure, so the wait loop in Open ends as soon as
     * init returns.
     */
    private boolean bDoneInitialized = false;
    private boolean bPermissionsGranted = false;
    /**
     * Counts calls to init and start together; start uses it to tell the start that follows the
     * first init apart from later ones.
     */
    private int ninit;
    public int LastError;
    public String ErrorDescription = "";
    public String NSType = "";
    /**
     * Stays 4 when the NetscapeVer parameter is absent; values above 4 choose the path that
     * updates during init and cleans up via NS6CleanUp.
     */
    public int NSVersion = 4;

    public void init () {
        ninit++;
        try {
            // Nothing else can run without this privilege, so init marks itself done and returns,
            // leaving bPermissionsGranted false so a later start retries.
            PrivilegeManager.enablePrivilege("Netcaster");
        }
        catch (ForbiddenTargetException e) {
            LastError = ERROR_CODE;
            ErrorDescription = "No permissions were granted.";
            System.out.println(ErrorDescription);
            bDoneInitialized = true;
            return;
        };
        bPermissionsGranted = true;
        UserHomeDir = System.getProperty("user.home");
        showStatus("Please wait while the applet is initializing.");
        try {
            NSType = getParameter("NetscapeVer");
            if (NSType != null) {
                // Only the leading character counts: "6.2" gives 6 and "4.79" gives 4; a non-digit
                // first character yields a value outside 0 to 9.
                NSVersion = NSType.trim().charAt(0) - '0';
            }
            // On older versions the helper classes are copied into the class path directory ending
            // in java/classes, and any failed copy aborts init with ERROR_CODE + 1.
            if (NSVersion <= 4) {
                NetscapeJavaClassesPath = NetscapeJavaClassesDir();
                if (ExtractFromAppletJar("ISUpdate.class", NetscapeJavaClassesPath + "ISUpdate.class") == -1)
                    throw new Error("Failed to extract ISUpdate.class");
                if (ExtractFromAppletJar("ISPlayer.class", NetscapeJavaClassesPath + "ISPlayer.class") == -1)
                    throw new Error("Failed to extract ISPlayer.class");
                if (ExtractFromAppletJar("ISEther.class", NetscapeJavaClassesPath + "ISEther.class") == -1)
                    throw new Error("Failed to extract ISEther.class");
                if (ExtractFromAppletJar("IEFeatures.class", NetscapeJavaClassesPath + "IEFeatures.class") == -1)
                    throw new Error("Failed to extract IEFeatures.class");
                if (ExtractFromAppletJar("IEFeature.class", NetscapeJavaClassesPath + "IEFeature.class") == -1)
                    throw new Error("Failed to extract IEFeature.class");
            }
            (new File(UserHomeDir + File.separator + "iSetupNI.dll")).delete();
            // The result is not checked, so a missing library shows up as the error thrown by
            // System.load in the next step.
            ExtractFromAppletJar("iSetupNI.dll", UserHomeDir + File.separator + "iSetupNI.dll");
            // Loading the library links the native methods of ISUpdate, so it must happen before
            // any Update or NS6CleanUp call.
            System.load(UserHomeDir + File.separator + "iSetupNI.dll");
        }
        catch (Exception e) {
            LastError = ERROR_CODE + 1;
            ErrorDescription = e.toString();
            System.out.println(ErrorDescription);
            showStatus("Applet error.");
            bDoneInitialized = true;
            return;
        }
        catch (Error e) {
            LastError = ERROR_CODE + 1;
            ErrorDescription = e.toString();
            System.out.println(ErrorDescription);
            showStatus("Applet error.");
            bDoneInitialized = true;
            return;
        }
        LastError = 0;
        ErrorDescription = "";
        // Newer versions update at once; older ones leave it to the first Open.
        if (NSVersion > 4) Update();
        showStatus("Applet is ready.");
        System.out.println("iSetupApplet::init is okay");
        bDoneInitialized = true;
    }

    public void start() {
            // Retries init only when permissions were refused and this is not the start right
            // after the first init: that init leaves ninit at 1, so the first start skips, and a
            // later start sees 2 or more and retries.
            if (!bPermissionsGranted && (ninit != 1))
                    init();
            ninit++;
    }

    public boolean NS6CleanUp() {
        // Nothing to clean up on version 4 or lower, so it returns true without touching
        // LastError.
        if (NSVersion <= 4) return true;
        PrivilegeManager.enablePrivilege("Netcaster");
        try {
            ISUpdate update = new ISUpdate();
            if (update.CleanUp())
                System.out.println("iSetupApplet::CleanUp is good");
        }
        catch (Exception e) {
            LastError = ERROR_CODE + 6;
            ErrorDescription = e.toString();
            System.out.println(ErrorDescription);
            return false;
        }
        catch (Error e) {
            LastError = ERROR_CODE + 6;
            ErrorDescription = e.toString();
            System.out.println(ErrorDescription);
            return false;
        }
        LastError = 0;
        ErrorDescription = "";
        return true;
    }

    public boolean Update() {
        PrivilegeManager.enablePrivilege("Netcaster");
        try {
            String param = getParameter("iSetupVer");
            // A missing version parameter becomes "0,0,0,0", which is passed unchanged to the
            // native check.
            if (param == null)
                param = "0,0,0,0";
            ISUpdate update = new ISUpdate();
            if (update.NeedToUpdate(param)) {
                String url = getCodeBase().toString();
                // Makes sure exactly one slash joins the code base and isetup.zip.
                if (!url.endsWith("/")) url = url + "/";
                if (!downloadFile(url + "isetup.zip", UserHomeDir + File.separator + "iSetup.zip")) throw new Error("Unable to download iSetup");
                // The digest is checked before extraction, so a package that does not match is
                // never unpacked or installed.
                if (!CheckPackageDigest(UserHomeDir + File.separator + "iSetup.zip")) throw new Error("iSetup package is not the one this applet was built with");
                ISUncompress uncompress = new ISUncompress(UserHomeDir);
                uncompress.extract(UserHomeDir + File.separator + "iSetup.zip");
                // The native installer is given the home directory, where ISUncompress has just
                // written the package files.
                if (!update.InstalliSetup(UserHomeDir)) throw new Error("Unable to install iSetup");
            }
        }
        catch (Exception e) {
            LastError = ERROR_CODE + 2;
            ErrorDescription = e.toString();
            System.out.println(ErrorDescription);
            return false;
        }
        catch (Error e) {
            LastError = ERROR_CODE + 2;
            ErrorDescription = e.toString();
            System.out.println(ErrorDescription);
            return false;
        }
        LastError = 0;
        ErrorDescription = "";
        System.out.println("iSetupApplet::Update is okay");
        bUpdateDone = true;
        return true;
    }

    public ISEther Open(String id) {
        ISEther result = null;
        long counter = 0;
        // wait up to a minute for init() to finish
        while ((!bDoneInitialized) && (counter < (60*1000))) {
            try {
                Thread.sleep(1000);
                counter += 1000;
            }
            catch (Exception e) {
                LastError = ERROR_CODE + 5;
                ErrorDescription = e.toString();
                System.out.println(ErrorDescription);
                return null;
            }
        };
        if (!bDoneInitialized) throw new Error("Applet not initalized");
        PrivilegeManager.enablePrivilege("Netcaster");
        // On older versions Update runs here; a failed Update leaves bUpdateDone false, so the
        // next Open tries again.
        if (!bUpdateDone && (NSVersion <= 4))
            if (!Update())
                return null;
        // The player is built once; if Initialize throws, the flag stays false and the next Open
        // builds a fresh one.
        if (!bCreatePlayerDone) {
            try {
                Player = new ISPlayer();
                Player.Initialize();
                Player.nLastError = 0;
            }
            catch (Exception e) {
                LastError = ERROR_CODE + 3;
                ErrorDescription = e.toString();
                System.out.println(ErrorDescription);
                return null;
            }
            catch (Error e) {
                LastError = ERROR_CODE + 3;
                ErrorDescription = e.toString();
                System.out.println(ErrorDescription);
                return null;
            }
            LastError = 0;
            ErrorDescription = "";
            bCreatePlayerDone = true;
        };
        try {
            result = Player.Open(id);
            // The player's own error code is passed through as is, and ErrorDescription is left
            // unchanged.
            LastError = Player.nLastError;
        }
        catch (Exception e) {
            LastError = ERROR_CODE + 4;
            ErrorDescription = e.toString();
            System.out.println(ErrorDescription);
            result = null;
        }
        catch (Error e) {
            LastError = ERROR_CODE + 4;
            ErrorDescription = e.toString();
            System.out.println(ErrorDescription);
            result = null;
        };
        // Printed whether or not the call succeeded.
        System.out.println("iSetupApplet::Open is okay");
        return result;
    }

    /**
     * Copies a resource from the applet's jar to toFile one byte at a time, returning 0 on success
     * and -1 when the resource is absent or the copy throws.
     */
    private int ExtractFromAppletJar(String from, String toFile) {
        PrivilegeManager.enablePrivilege("Netcaster");
        InputStream inputStream = getClass().getResourceAsStream(from);
        int nRead = 0;
        if (inputStream == null) nRead = -1;
        else {
            FileOutputStream outputStream = null;
            try	{
                outputStream = new FileOutputStream(new File(toFile));
                int read = 0;
                while ((read = inputStream.read()) != -1) {
                    outputStream.write(read);
                    nRead++;
                }
                inputStream.close();
                outputStream.close();
                // The finally block still closes both streams again, and Close ignores any error
                // from that second close.
                return 0;
            }
            catch (Exception e) {
                nRead = -1;
            }
            finally {
                Close(inputStream);
                Close(outputStream);
            }
        }
        return nRead;
    }

    /**
     * Returns true or throws: any failure, such as a bad URL or a write error, is rethrown as an
     * Error with the original message, which Update records as ERROR_CODE + 2.
     */
    private boolean downloadFile (String source, String destination) {
        PrivilegeManager.enablePrivilege("UniversalFileAccess");
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            URL url = new URL(source);
            url.openConnection();
            inputStream = url.openStream();
            outputStream = new FileOutputStream(new File(destination));
            int read = 0;
            while ((read = inputStream.read()) != -1) {
                outputStream.write(read);
            }
            inputStream.close();
            outputStream.close();
        }
        catch (Exception e) {
            throw new Error(e.toString());
        }
        finally {
            Close(inputStream);
            Close(outputStream);
        }
        return true;
    }

    // the package must be the one whose SHA-256 the build put beside this class
    private boolean CheckPackageDigest(String file) throws Exception {
        // The whole downloaded file is hashed in 4096-byte chunks.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        InputStream inputStream = new FileInputStream(file);
        InputStream expected = getClass().getResourceAsStream("isetup.zip.sha256");
        try {
            byte[] buffer = new byte[4096];
            int read = 0;
            while ((read = inputStream.read(buffer)) != -1)
                digest.update(buffer, 0, read);
            // Only the first line of the resource is used, trimmed; a missing or empty resource
            // throws here, and Update reports it as ERROR_CODE + 2.
            String pinned = new BufferedReader(new InputStreamReader(expected)).readLine().trim();
            // Signum 1 makes the digest an unsigned number, which drops leading zero bytes; %064x
            // pads it back to 64 hex digits, so a digest starting 00 0f prints as "000f…", and the
            // comparison ignores case.
            return String.format("%064x", new BigInteger(1, digest.digest())).equalsIgnoreCase(pinned);
        }
        finally {
            Close(inputStream);
            Close(expected);
        }
    }

    /**
     * Closes a stream if it is non-null and ignores any exception, so finally blocks can pass
     * streams that were never opened or are already closed.
     */
    private static void Close(Closeable stream) {
        try {
            if (stream != null) stream.close();
        }
        catch (Exception e) {
        }
    }

    /**
     * Returns the first class path entry ending in java/classes plus a separator, e.g.
     * "C:\Browser\java\classes" gives "C:\Browser\java\classes\"; with no match it uses the last
     * entry, and an empty class path gives just the separator.
     */
    private String NetscapeJavaClassesDir() {
        String entry = "";
        PrivilegeManager.enablePrivilege("UniversalPropertyRead");
        String path = System.getProperty("java.class.path");
        String path_separator = System.getProperty("path.separator");
        String file_separator = System.getProperty("file.separator");
        String classes = "java" + file_separator + "classes";
        StringTokenizer st = new StringTokenizer(path, path_separator);
        while (st.hasMoreElements()) {
            entry = st.nextToken();
            if (entry.endsWith(classes)) break;
        }
        entry = entry + file_separator;
        return entry;
    }

    private class ISUncompress {
        private String outDir;
        public ISUncompress(String Dir) throws Exception {
            // A null or empty destination is rejected before any extraction.
            if ((Dir == null) || (Dir.length() <= 0)) throw new Exception("Invalid Destination");
            outDir = Dir;
        }

        public int extract(String fromZipFile) throws Exception {
            ZipInputStream zipInputStream = null;
            FilterOutputStream bos = null;
            try
                {
                    PrivilegeManager.enablePrivilege("UniversalFileAccess");
                    // First pass: entry sizes are read through ZipFile, because ZipInputStream
                    // reports -1 for entries whose size is stored after their data.
                    Hashtable zipEntryName2Size = new Hashtable();
                    if ((fromZipFile == null) || (fromZipFile.length() <= 0)) throw new Exception("Invalid compressed file");
                    ZipFile zipFile = new ZipFile(fromZipFile);
                    Enumeration entries = zipFile.entries();
                    while (entries.hasMoreElements())
                        {
                            ZipEntry entry = (ZipEntry) entries.nextElement();
                            zipEntryName2Size.put(entry.getName(), new Integer ((int) entry.getSize()));
                        }
                    zipFile.close();
                    FileInputStream inputStream = new FileInputStream(new File(fromZipFile));
                    zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));
                    ZipEntry zipEntry = null;
                    while ((zipEntry = zipInputStream.getNextEntry()) != null)
                        {
                            int size = (int) zipEntry.getSize();
                            // Falls back on the size from the first pass when the stream does not
                            // know it.
                            if (size == -1) size = ((Integer) (zipEntryName2Size.get(zipEntry.getName()))).intValue();
                            byte[] unzipFile = new byte[size];
                            String zipEntryName = zipEntry.getName();
                            // Drops any directory part after the last slash or backslash, so
                            // "bin/sub\setup.dll" becomes "setup.dll" directly in outDir; entries
                            // with the same base name overwrite each other.
                            String name = zipEntryName.substring(Math.max(zipEntryName.lastIndexOf("\\"), zipEntryName.lastIndexOf("/")) + 1);
                            String outFile = outDir + File.separator + name;
                            FileOutputStream outputStream = new FileOutputStream(new File(outFile));
                            bos = new BufferedOutputStream(outputStream);
                            int nRead = 0;
                            int read = 0;
                            // Loops because a read may return fewer bytes than asked; it stops
                            // early at the end of the entry, and the whole buffer is written
                            // either way, so a short entry leaves trailing zero bytes.
                            while ((size-nRead) > 0)
                                {
                                    read = zipInputStream.read(unzipFile, nRead, size-nRead);
                                    if (read == -1) break;
                                    nRead +=read;
                                }
                            bos.write(unzipFile);
                            bos.close();
                            zipInputStream.closeEntry();
                        }
                    inputStream.close();
                    zipInputStream.close();
                }
            catch (Exception e)
                {
                    // Rethrown unchanged; the finally block still closes the last output stream
                    // and the zip stream.
                    throw e;
                }
            finally
                {
                    Close(bos);
                    Close(zipInputStream);
                }
            return 0;
        }
    }


}
