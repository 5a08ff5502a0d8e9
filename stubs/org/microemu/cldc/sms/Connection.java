// Stand-in for the phone network's SMS service. MicroEmulator's Connector opens "sms://<number>" through
// the class org.microemu.cldc.<scheme>.Connection. A sent message is printed to System.out and kept in
// lastNumber/lastText; openConnections counts the connections opened and not yet closed. A number that
// is not digits with an optional leading '+' fails with IOException.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection, TextMessage {

    public static volatile String lastNumber;
    public static volatile String lastText;
    public static volatile int openConnections;

    private String number;
    private String text;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.number = name.substring("sms://".length());
        if (!connection.number.matches("\\+?[0-9]+")) {
            throw new IOException("malformed SMS number: " + connection.number);
        }
        openConnections++;
        return connection;
    }

    public Message newMessage(String type) {
        return this;
    }

    public void setPayloadText(String data) {
        text = data;
    }

    public void send(Message msg) {
        System.out.println("SMS to " + number + ": " + text);
        lastNumber = number;
        lastText = text;
    }

    public void close() {
        openConnections--;
    }
}
