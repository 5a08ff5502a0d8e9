// Stand-in for the JSR-120 (Wireless Messaging) API type, which the machine lacks; only the members the game calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {

    void setPayloadText(String data);
}
