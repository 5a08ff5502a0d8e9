import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {

  public static volatile boolean send = false;
  public static volatile int sendStatus = 0;
  public static String messageText;
  public static String destinationUrl;

  public SmsSender() {
    // Every instance starts its own polling thread over the same static fields.
    Thread t = new Thread(this);
    t.start();
  }

  public void run() {
    // Polls the send flag every 500 ms; sendStatus is 2 on success, 3 on failure
    while (true) {
      // An exception escaping the inner loop, such as an interrupted sleep, restarts polling
      // rather than ending the thread.
      try {
        while (true) {
          if (send) {
            // Cleared before sending, so a request raised while this send is in progress is picked
            // up on the next pass instead of being lost.
            send = false;
            MessageConnection smsconn = null;
            try {
              String number = SmsSettings.phoneNumber;
              String message = SmsSettings.text;
              destinationUrl = "sms://" + number;
              SmsSettings.prepareMessage(message, number);
              messageText = SmsSettings.preparedText;
              smsconn = (MessageConnection)
              Connector.open(destinationUrl);
              TextMessage txt = (TextMessage)
              smsconn.newMessage(MessageConnection.TEXT_MESSAGE);
              txt.setPayloadText(messageText);
              smsconn.send(txt);
              sendStatus = 2;
            } catch (Exception e) {
              sendStatus = 3;
            } finally {
              try {
                if (smsconn != null) {
                  smsconn.close();
                }
              } catch (Exception e) {
              }
            }
          }
          Thread.sleep(500);
        }
      } catch (Exception e) {
      }
    }
  }
}
