/*
 * Stand-in for the JSR-184 (M3G) API, for hosts without one: it stores what it is given and
 * renders nothing. Not part of the MIDlet jar.
 */
package javax.microedition.m3g;

public abstract class Object3D {
    /**
     * Stays 0; no setUserID exists here.
     */
    private int userID;

    public int getUserID() {
        return userID;
    }

    /** Nothing is animated; the stand-in has no animation tracks. */
    public final int animate(int time) {
        return 0;
    }

    /** Finds this object or, in a group, a descendant by its user ID; null when none has it. */
    public Object3D find(int userID) {
        return this.userID == userID ? this : null;
    }
}
