/*
 * Robolectric tests of how the SDK handles failure around a RecorderCard: a connect to an address
 * the search did not return, frames too short to parse, and a link dropped mid-transfer followed
 * by a transfer resumed at the received length. Each test gets a fresh card in up() and releases
 * it in down(). Replies are read through ev, with ev.mark() before each step whose reply must be
 * told apart from earlier ones.
 */
package com.selmetix.pnote;

import static org.junit.Assert.*;

import com.selmetix.pnote.ui.PNote;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import standin.card.RecorderCard;

/** The service's error paths the device jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ServiceErrorPathsTest {
    RecorderCard card;
    final CardRig.Events ev = new CardRig.Events();

    @Before public void up() { card = CardRig.card(true); }
    @After public void down() { CardRig.tearDown(card); }

    @Test public void connectToAnAddressNotScannedReportsItUnconnected() throws Exception {
        // Init and search by hand instead of CardRig.connect, so the card is found but never
        // connected.
        PNote.init(RuntimeEnvironment.getApplication(), ev);
        CardRig.run(100);
        PNote.startSearch();
        ev.data("1");
        ev.mark();
        PNote.connectDevice("other", "00:11:22:33:44:55");
        JSONObject d = ev.data("2");
        // The unknown address comes back as connect_state false with that address, and 500 ms
        // later the card is still unlinked.
        assertEquals("false", d.getString("connect_state"));
        assertEquals("00:11:22:33:44:55", d.getString("address"));
        CardRig.run(500);
        assertFalse(card.linked());
    }

    @Test public void malformedFramesAreDroppedAndTheLoopGoesOn() throws Exception {
        CardRig.connect(ev);
        CardRig.run(300);
        ev.mark();
        card.sendRaw(new byte[]{0x5A, 0x01, 0x00});                         // shorter than a header
        card.sendRaw(new byte[]{0x5A, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00});  // type byte, no command
        card.sendRaw(new byte[]{0x5A, 0x03, 0x00, 0x00, 0x02, 0x00, 0x03});  // ACK group, command missing
        PNote.getCBC();
        assertEquals("86", ev.data("6").getString("cbc"));
        // Exactly one raw event since the mark, the CBC reply; the three bad frames produced none,
        // and the reply still came through.
        assertEquals(1, ev.raw.size() - ev.from);
    }

    @Test public void disconnectMidTransferThenResumeFromTheOffset() throws Exception {
        CardRig.connect(ev);
        String name = card.fileNames().get(0);
        byte[] whole = card.file(name);
        PNote.sendFileTimeInterval((byte) 60);
        // The card must report the new interval before the transfer starts.
        CardRig.until(() -> card.transferInterval() == 60, 5000);
        ev.mark();
        PNote.startGetFile(name, 0);
        CardRig.until(() -> ev.file.size() >= 2000, 10000);
        // The link is dropped only after at least 2000 bytes have arrived, so the drop falls
        // mid-file.
        card.dropLink();
        ev.await("2", o -> "false".equals(o.optJSONObject("data").optString("connect_state")));
        CardRig.run(500);
        byte[] part = ev.file.toByteArray();
        assertTrue(part.length < whole.length);
        // What arrived is a prefix of the file, and no completion state was reported.
        assertArrayEquals(Arrays.copyOf(whole, part.length), part);
        assertTrue(ev.raw.stream().noneMatch(s -> s.contains("record_file_state\":\"0")));

        ev.mark();
        PNote.connectDevice(RecorderCard.NAME, RecorderCard.MAC);   // the service rescanned on the drop
        ev.await("2", o -> "true".equals(o.optJSONObject("data").optString("connect_state")));
        ev.mark();
        // ev.file is not reset, so the remainder fetched from part.length is appended and the
        // whole must equal the file.
        PNote.startGetFile(name, part.length);
        ev.await("5", o -> "0".equals(o.optJSONObject("data").optString("record_file_state")));
        assertArrayEquals(whole, ev.file.toByteArray());
    }
}
