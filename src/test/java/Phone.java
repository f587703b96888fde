import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game's MIDlet in the headless emulator and presses its keys as a player would.
 */
class Phone {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    /**
     * The first start on a phone whose record stores are empty.
     */
    static GameCanvas install() throws Exception {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        return start();
    }

    /**
     * Starts the MIDlet anew, with the game's statics as a new VM has them; the records stay.
     */
    static GameCanvas start() throws Exception {
        if (MIDletBridge.getCurrentMIDlet() instanceof _AMidlet) {
            MIDletBridge.notifyDestroyed();
            Thread.sleep(300);
        }
        setStatic("running", Boolean.TRUE);
        setStatic("exiting", Boolean.FALSE);
        Headless.main(new String[] {"--resizableDevice", "320", "240", "--appclassloader", "system", "--rms", "file", "_AMidlet"});
        for (int i = 0; i < 100 && !(current() instanceof GameCanvas); i++) {
            Thread.sleep(50);
        }
        return (GameCanvas) current();
    }

    /**
     * From a new start to the main menu, music on.
     */
    static GameCanvas toMenu(boolean fresh) throws Exception {
        GameCanvas canvas = fresh ? install() : start();
        waitFor(0, 5000);
        keys("5L");
        waitFor(1, 1000);
        return canvas;
    }

    static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    static Display display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay();
    }

    /**
     * Presses each key in turn: a digit, or L and R for the left and right soft keys.
     */
    static void keys(String keys) throws InterruptedException {
        for (int i = 0; i < keys.length(); i++) {
            char key = keys.charAt(i);
            press(key == 'L' ? LEFT_SOFT : key == 'R' ? RIGHT_SOFT : key);
        }
    }

    /**
     * Presses and releases the key, waits until the display has handled both, then gives the
     * game's loop a few frames to act on it.
     */
    static void press(int key) throws InterruptedException {
        down(key);
        up(key);
        CountDownLatch handled = new CountDownLatch(1);
        display().callSerially(handled::countDown);
        handled.await(5, TimeUnit.SECONDS);
        Thread.sleep(200);
    }

    static void down(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    static void up(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    static void waitFor(int screen, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (GameCanvas.currentScreen != screen && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        if (GameCanvas.currentScreen != screen) {
            throw new AssertionError("screen " + GameCanvas.currentScreen + " where " + screen + " was awaited");
        }
    }

    /**
     * Buys the mode on screen 18 through the tests' paying SMS connection, then opens its song
     * select from screen 16 or 17.
     */
    static void buy(int mode) throws InterruptedException {
        waitFor(18, 1000);
        org.microemu.cldc.sms.Connection.pays = true;
        press(LEFT_SOFT);
        waitFor(16 + mode, 1000);
        press('5');
        waitFor(6 - mode, 1000);
    }

    /**
     * Presses each key in turn and lists the owner's int field after each press.
     */
    static String trace(Object owner, String name, String keys) throws Exception {
        StringBuffer values = new StringBuffer();
        for (int i = 0; i < keys.length(); i++) {
            keys(keys.substring(i, i + 1));
            values.append(i == 0 ? "" : " ").append(field(owner.getClass(), name).get(owner));
        }
        return values.toString();
    }

    static Object get(Object owner, String name) throws Exception {
        return field(GameCanvas.class, name).get(owner);
    }

    static int getInt(Object owner, String name) throws Exception {
        return ((Integer) get(owner, name)).intValue();
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(GameCanvas.class, name).set(owner, value);
    }

    private static void setStatic(String name, Object value) throws Exception {
        field(GameCanvas.class, name).set(null, value);
    }

    private static Field field(Class type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }
}
