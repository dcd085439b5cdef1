// Stand-in for the browser's privilege API (netscape.security): thrown when the user refuses a privilege.
package netscape.security;

public class ForbiddenTargetException extends RuntimeException {
    public ForbiddenTargetException(String target) {
        super(target);
    }
}
