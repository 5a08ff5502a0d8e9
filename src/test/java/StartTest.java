import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsTheCanvasAndItsThreadPaintsFrames() {
        Emulator.start();
        Object canvas = Emulator.field("GloftDOND", "screen");
        Emulator.waitFor("the canvas on screen", () -> Emulator.current() == canvas);
        int painted = Emulator.frames;
        Emulator.waitFor("frames painted", () -> Emulator.frames > painted + 5);
        assertSame(canvas, Emulator.current());
    }
}
