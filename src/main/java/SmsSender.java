/*
 * Runs a background thread that sends one SMS text each time another thread sets the shared
 * request flag, taking the number and text from SmsSettings and reporting the outcome in
 * sendStatus. Constructing an instance starts the thread at once.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {

  public static volatile boolean sendRequested = false;
  public static volatile int sendStatus = 0;
  public static String messageText;
  public static String destinationUrl;

  public SmsSender() {
    Thread t = new Thread(this);
    t.start();
  }

  public void run() {
    // Polls the send flag every 500 ms; sendStatus is 2 on success, 3 on failure
    while (true) {
      // Any exception escaping the inner loop, such as an interrupt during sleep, is swallowed and
      // the outer loop resumes polling, so the thread never ends.
      try {
        while (true) {
          if (sendRequested) {
            // Clearing the flag before sending lets a request made during a send be picked up on
            // the next poll.
            sendRequested = false;
            MessageConnection connection = null;
            try {
              String number = SmsSettings.phoneNumber;
              String message = SmsSettings.text;
              destinationUrl = "sms://" + number;
              // messageText is read from preparedText only after prepareMessage has been called.
              SmsSettings.prepareMessage(message, number);
              messageText = SmsSettings.preparedText;
              connection = (MessageConnection)
              Connector.open(destinationUrl);
              TextMessage textMessage = (TextMessage)
              connection.newMessage(MessageConnection.TEXT_MESSAGE);
              textMessage.setPayloadText(messageText);
              connection.send(textMessage);
              sendStatus = 2;
            } catch (Exception e) {
              sendStatus = 3;
            } finally {
              // A failure while closing is ignored, so it cannot change the status already
              // recorded.
              try {
                if (connection != null) {
                  connection.close();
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
