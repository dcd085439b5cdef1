/**
 * Declares an empty class, the type that ISPlayer's native Open gives for a setup id.
 */
public class ISEther {
}
