// Stand-in for the JSR-75 (PIM) API type, which the machine lacks; only the members the game calls
// (countValues and getString are PIMItem's in the real API, which Contact extends).
package javax.microedition.pim;

public interface Contact {

    int FORMATTED_NAME = 105;
    int TEL = 115;

    int countValues(int field);

    String getString(int field, int index);
}
