// Stand-in for the phone book: the JSR-75 (PIM) entry point, which the machine lacks, with only the
// members the game calls. The contact list is read from a text file with one "name,number" line per
// contact: stubs/contacts.txt, or the file named by the system property "contacts". An empty name or
// number counts as a field without a value.
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class PIM {

    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    public static PIM getInstance() {
        return new PIM();
    }

    public PIMList openPIMList(int pimListType, int mode) throws IOException {
        final Vector items = new Vector();
        BufferedReader in = new BufferedReader(new FileReader(System.getProperty("contacts", "stubs/contacts.txt")));
        for (String line; (line = in.readLine()) != null;) {
            final String[] fields = (line + ",").split(",", -1);
            items.addElement(new Contact() {
                public int countValues(int field) {
                    return getString(field, 0).length() > 0 ? 1 : 0;
                }

                public String getString(int field, int index) {
                    return fields[field == TEL ? 1 : 0];
                }
            });
        }
        in.close();
        return new PIMList() {
            public Enumeration items() {
                return items.elements();
            }

            public void close() {
            }
        };
    }
}
