/*
 * Checks the registration screen against the emulator's test SMS connection, whose static pays
 * field decides whether a send succeeds and whose sent field keeps the payload.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Screen 18: a play mode opens only once its registration message has been sent.
 */
public class RegistrationTest {

    @Test
    public void withoutAMessageServiceTheModeStaysLocked() throws Exception {
        // Both statics outlive earlier tests, so they are reset before the start.
        org.microemu.cldc.sms.Connection.pays = false;
        org.microemu.cldc.sms.Connection.sent = null;
        Phone.toMenu(true);
        Phone.keys("8545");
        Phone.waitFor(18, 1000);
        Phone.keys("L");
        assertEquals(18, GameCanvas.currentScreen);
        assertNull(org.microemu.cldc.sms.Connection.sent);
        Phone.keys("R");
        Phone.waitFor(2, 1000);
        // Mode 1 is still selected and still locked.
        Phone.keys("5");
        Phone.waitFor(18, 1000);
    }

    @Test
    public void aSentMessageRegistersTheModeForGoodEvenAfterARestartAndAReset() throws Exception {
        Phone.toMenu(true);
        Phone.keys("8545");
        Phone.buy(1);
        assertEquals("REG1", org.microemu.cldc.sms.Connection.sent);
        // From here a send would fail, so reaching screen 5 below shows that mode 1 stayed
        // registered through a restart and a confirmed reset, while mode 0 still leads to screen
        // 18.
        org.microemu.cldc.sms.Connection.pays = false;

        GameCanvas canvas = Phone.start();
        Phone.waitFor(0, 5000);
        ((PlayerRecord[]) Phone.get(canvas, "playerRecords"))[0].score = 10;
        Phone.keys("5L25");
        Phone.waitFor(14, 1000);
        Phone.keys("L45");
        Phone.waitFor(5, 1000);
        Phone.keys("R45");
        Phone.waitFor(18, 1000);
    }
}
