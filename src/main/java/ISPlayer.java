/**
 * Declares native Initialize and Open, which gives an ISEther, beside an nLastError field.
 */
public class ISPlayer {
    public int nLastError;
    public native void Initialize();
    public native ISEther Open(String id);
}
