/*
 * Static fields form the state shared between this connection and the tests: open hands out this
 * same object only while pays is true, newMessage builds an in-memory text message, and send
 * records its payload text in sent for the test to read.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * The tests' SMS connection, found by the emulator for sms:// addresses. Until a test sets it to
 * pay, it opens no connection, as the emulator's own does; then it takes the message.
 */
public class Connection implements MessageConnection, ClosedConnection {

    /**
     * Checked on each open call, and static, so it stays set across instances and tests until a
     * test resets it.
     */
    public static boolean pays;
    /**
     * Overwritten by each send, so it holds only the latest payload; it stays null until something
     * is sent.
     */
    public static String sent;

    public javax.microedition.io.Connection open(String name) throws IOException {
        return pays ? this : null;
    }

    public Message newMessage(String type) {
        // The type argument is ignored and every message is textual, with no timestamp.
        return new TextMessage() {
            private String text;
            private String address;

            public String getPayloadText() {
                return text;
            }

            public void setPayloadText(String text) {
                this.text = text;
            }

            public String getAddress() {
                return address;
            }

            public void setAddress(String address) {
                this.address = address;
            }

            public Date getTimestamp() {
                return null;
            }
        };
    }

    public Message newMessage(String type, String address) {
        // The address is dropped, so getAddress returns null until setAddress is called.
        return newMessage(type);
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("receives nothing");
    }

    public void send(Message message) {
        // A message that is not a TextMessage fails here with a ClassCastException.
        sent = ((TextMessage) message).getPayloadText();
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }
}
