// The message SmsSender sends next; AppState sets the destination number and the text.
public final class SmsSettings {

    public static String phoneNumber;
    public static String text;
    public static String preparedText;

    public static void prepareMessage(String message, String number) {
        preparedText = message;
    }
}
