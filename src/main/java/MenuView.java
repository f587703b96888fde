import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Screen 18: the registration of each play mode, bought with one text message. The registered
 * modes are kept in a record store of their own, so resetting or saving the game leaves them.
 */
public class MenuView {

    private static final String STORE = "jwydreg";
    private static final String ADDRESS = "sms://0000";
    private static final String[] MODE_NAMES = {"舞林争霸", "乐神传说"};

    private boolean[] registered = new boolean[2];
    private int mode;
    /**
     * 0 while the offer waits for an answer, 1 once paid, 2 once the message failed.
     */
    private int answer;
    private Image top;
    private Image body;

    public MenuView(GameCanvas canvas) {
        byte[] data = GameCanvas.readRecord(STORE);
        for (int i = 0; data != null && i < data.length; i++) {
            this.registered[i] = data[i] != 0;
        }
    }

    public boolean isUnlocked(int mode) {
        this.mode = mode;
        this.answer = 0;
        return this.registered[mode];
    }

    /**
     * The dialog is laid out like the exit dialog of screen 1, on a screen of its own. Once paid,
     * the success line stays on screen 16 or 17, which draw nothing of their own.
     */
    public void draw(Graphics g) {
        try {
            if (this.top == null) {
                this.top = Image.createImage("/sui1.png");
                this.body = Image.createImage("/sui2.png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        g.setClip(0, 0, 320, 240);
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        g.drawImage(this.top, 85, 66, 0);
        g.drawRegion(this.top, 0, 0, 150, 13, Sprite.TRANS_MIRROR_ROT180, 85, 169, 0);
        for (int i = 0; i < 10; i++) {
            g.drawImage(this.body, 85, 79 + i * 9, 0);
        }
        g.setFont(GameCanvas.font);
        g.setColor(16777215);
        drawCentred(g, "开通" + MODE_NAMES[this.mode] + "模式", 85);
        drawCentred(g, "需发送一条短信，是否开通？", 85 + GameCanvas.lineHeight);
        switch (this.answer) {
            case 0:
                g.drawString("是", 95, 156, 0);
                g.drawString("否", 207, 156, 0);
                break;
            case 1:
                drawCentred(g, "开通成功！", 125);
                GameCanvas.currentScreen = 16 + this.mode;
                break;
            case 2:
                drawCentred(g, "短信发送失败，未开通", 125);
                break;
        }
    }

    private static void drawCentred(Graphics g, String text, int y) {
        g.drawString(text, (320 - text.length() * GameCanvas.charWidth) >> 1, y, 0);
    }

    /**
     * Right soft goes back to mode select; left soft or 5 sends the message.
     */
    public void handleKey(int key) {
        switch (key) {
            case 1:
                GameCanvas.currentScreen = 2;
                break;
            case 0:
            case 6:
                this.answer = buy() ? 1 : 2;
                break;
        }
    }

    /**
     * Sent is paid: the mode is stored as registered. Any failure, such as a phone without a
     * messaging service, leaves it locked.
     */
    private boolean buy() {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open(ADDRESS);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText("REG" + this.mode);
            connection.send(message);
        } catch (Exception e) {
            System.out.println(e);
            return false;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.registered[this.mode] = true;
        GameCanvas.saveRecord(new byte[] {(byte) (this.registered[0] ? 1 : 0), (byte) (this.registered[1] ? 1 : 0)}, STORE);
        return true;
    }
}
