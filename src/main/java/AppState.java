import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMList;

public final class AppState implements Runnable {

    // Rows of {name, number}. Row 0 is the entry for typing a new number.
    public static volatile String[][] contacts;
    public static volatile int contactCount;
    // 1 busy, 2 done, 3 failed
    public static volatile int status;
    public static volatile boolean contactsRequested;
    public static volatile boolean smsRequested;

    public AppState() {
        new SmsSender();
        Thread t = new Thread(this);
        t.start();
    }

    public static void release() {
        contacts = null;
    }

    public void run() {
        // Polls the request flags every 100 ms. Contacts and their count are published before the
        // status, which MenuScreen reads last.
        while (true) {
            try {
                Thread.sleep(100);
                if (contactsRequested) {
                    contactsRequested = false;
                    Vector rows = new Vector();
                    rows.addElement(new String[] {MenuScreen.getText(31), ""});
                    int result = 2;
                    try {
                        PIMList list = PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
                        for (Enumeration items = list.items(); items.hasMoreElements();) {
                            Contact contact = (Contact) items.nextElement();
                            if (contact.countValues(Contact.FORMATTED_NAME) > 0 && contact.countValues(Contact.TEL) > 0) {
                                rows.addElement(new String[] {contact.getString(Contact.FORMATTED_NAME, 0), contact.getString(Contact.TEL, 0)});
                            }
                        }
                        list.close();
                    } catch (Throwable e) {
                        // Without a phone book only row 0 is offered.
                        result = 3;
                    }
                    String[][] all = new String[rows.size()][];
                    rows.copyInto(all);
                    contacts = all;
                    contactCount = all.length;
                    status = result;
                }
                if (smsRequested) {
                    smsRequested = false;
                    // The message goes to the chosen contact's number and carries the sender's own
                    // number; SmsSender sends it and reports 2 or 3.
                    String number = contacts[MenuScreen.contactIndex][1];
                    MenuScreen.buildSmsText(MenuScreen.phoneNumber, number);
                    SmsSettings.phoneNumber = number;
                    SmsSettings.text = MenuScreen.smsText;
                    SmsSender.sendStatus = 1;
                    SmsSender.sendRequested = true;
                    while (SmsSender.sendStatus == 1) {
                        Thread.sleep(100);
                    }
                    status = SmsSender.sendStatus;
                }
            } catch (Throwable e) {
                status = 3;
            }
        }
    }
}
