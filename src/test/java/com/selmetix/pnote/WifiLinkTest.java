/*
 * Checks the SDK's WiFi socket client against a loopback ServerSocket that plays the card's part.
 * Before each test, the singleton client is configured, pointed at the server's port and
 * connected. The accepted socket becomes the peer that the test writes to and reads from.
 * Delivered byte arrays collect in got and a disconnect sets a flag, both polled through
 * CardRig.until. The tests check the heartbeat bytes, that a frame written in two pieces arrives
 * as one array, and that the peer closing its output ends the link.
 */
package com.selmetix.pnote;

import static org.junit.Assert.*;

import com.selmetix.pnote.service.LongSocketClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 23's link under the SDK's WiFi client: a plain TCP peer in the card's place. */
@RunWith(RobolectricTestRunner.class)
public class WifiLinkTest {
    final LongSocketClient client = LongSocketClient.getInstance();
    final List<byte[]> got = new CopyOnWriteArrayList<>();
    volatile boolean disconnected;
    ServerSocket server;
    Socket peer;

    @Before public void up() throws Exception {
        // Port 0 lets the system pick a free port, which init then reads back, so runs never clash
        // on a fixed port.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        client.setPinCode(0).setHeartbeatConfig(30000, new byte[]{0x01});
        client.init("127.0.0.1", server.getLocalPort(), new LongSocketClient.SocketCallback() {
            @Override public void onConnectSuccess() { }
            @Override public void onSendSuccess(byte[] byteMsg) { }
            @Override public void onReceiveBytes(byte[] byteArray) { got.add(byteArray); }
            @Override public void onDisconnect() { disconnected = true; }
            @Override public void onError(String error) { }
            @Override public void onProgress(String progress) { }
        });
        client.connect();
        peer = server.accept();
        peer.setTcpNoDelay(true);
        // Bounds every blocking read on the peer, so a missing heartbeat fails the test after five
        // seconds instead of hanging it.
        peer.setSoTimeout(5000);
        CardRig.until(client::isConnected, 5000);
    }

    @After public void down() throws Exception {
        client.disconnect();
        peer.close();
        server.close();
        CardRig.run(300);   // the closed link's last reports land in this test, not the next
    }

    /** A frame as the card sends it: 0x5A, index, CRC, a 16-bit length, then that many bytes. */
    static byte[] frame(int len, int markAt) {
        // Six header bytes plus the payload; only the low length byte is set and the CRC bytes
        // stay zero, so len must stay under 256.
        byte[] f = new byte[6 + len];
        f[0] = 0x5A;
        f[4] = (byte) len;
        for (int i = 6; i < f.length; i++) f[i] = (byte) i;
        if (markAt > 0) f[markAt] = 0x5A;
        return f;
    }

    /**
     * Sums bytes across all delivered arrays, so a wait can end on the total whatever the split,
     * and got.size() then shows whether pieces were joined.
     */
    int received() { int n = 0; for (byte[] b : got) n += b.length; return n; }

    @Test public void heartbeatGoesOutOnceConnected() throws Exception {
        byte[] beat = new byte[2];
        new DataInputStream(peer.getInputStream()).readFully(beat);
        assertArrayEquals(new byte[]{0x01, '\n'}, beat);
    }

    @Test public void framesSplitAcrossReadsArriveWhole() throws Exception {
        OutputStream o = peer.getOutputStream();
        byte[] longer = frame(10, 0);   // its first read is 9 bytes
        o.write(longer, 0, 9);
        Thread.sleep(300);
        o.write(longer, 9, 7);
        // frame(10, 0) is 16 bytes written as 9 then 7, so 16 bytes in a single array means both
        // reads were joined.
        CardRig.until(() -> received() == 16, 5000);
        assertEquals(1, got.size());
        assertArrayEquals(longer, got.get(0));

        byte[] tail = frame(14, 11);    // its second read is 9 bytes that start with 0x5A
        o.write(tail, 0, 11);
        Thread.sleep(300);
        o.write(tail, 11, 9);
        // frame(14, 11) is 20 bytes whose second piece starts at index 11, the planted 0x5A; 16 +
        // 20 gives 36.
        CardRig.until(() -> received() == 36, 5000);
        assertEquals(2, got.size());
        assertArrayEquals(tail, got.get(1));
    }

    @Test public void peerClosingEndsTheLink() throws Exception {
        peer.shutdownOutput();
        CardRig.until(() -> disconnected, 5000);
        assertFalse(client.isConnected());
    }
}
