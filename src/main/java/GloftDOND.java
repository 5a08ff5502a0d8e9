/*
 * Creates one shared GameCanvas on the first startApp and shows it, then passes later pauses and
 * resumes to that canvas through hideNotify and showNotify.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftDOND extends MIDlet {

    public static GloftDOND instance = null;
    public static GameCanvas screen = null;

    public GloftDOND() {
    }

    public final void startApp() {
        // A null screen means the first start or a start after destroyApp; otherwise the existing
        // canvas is shown again and showNotify is called directly to resume it.
        if (screen == null) {
            instance = this;
            screen = new GameCanvas();
            Display.getDisplay(this).setCurrent(screen);
        } else {
            Display.getDisplay(this).setCurrent(screen);
            screen.showNotify();
        }
    }

    public final void pauseApp() {
        if (screen != null) {
            screen.hideNotify();
        }
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
        // Statics are cleared so a later startApp in the same VM builds a new GameCanvas.
        instance = null;
        screen = null;
    }

    public static final void log(String message) {
        System.out.println(message);
    }
}
