// Stand-in for the browser's privilege API (netscape.security): where a browser asks its user,
// this takes the user's answer from the system property netscape.security.grant.
package netscape.security;

public class PrivilegeManager {
    public static void enablePrivilege(String target) {
        if ("false".equals(System.getProperty("netscape.security.grant")))
            throw new ForbiddenTargetException(target);
    }
}
