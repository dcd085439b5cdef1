/**
 * Native calls the applet uses to decide on, run and clean up an installation.
 */
public class ISUpdate {
    public native boolean NeedToUpdate(String version);
    public native boolean InstalliSetup(String path);
    public native boolean CleanUp();
}
