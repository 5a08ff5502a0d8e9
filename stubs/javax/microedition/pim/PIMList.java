// Stand-in for the JSR-75 (PIM) API type, which the machine lacks; only the members the game calls.
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {

    Enumeration items();

    void close();
}
