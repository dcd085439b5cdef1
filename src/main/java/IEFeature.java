/**
 * Declares an empty class; the applet test expects its compiled file in the classes folder.
 */
public class IEFeature {
}
