// Stand-in for the JSR-120 (Wireless Messaging) API type, which the machine lacks; no members are called.
package javax.wireless.messaging;

public interface Message {
}
