package com.selmetix.pnote;

import static org.junit.Assert.*;

import com.selmetix.pnote.ui.PNote;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.card.RecorderCard;

/** Job 19: search, connect, state, close through PNote against the card stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    RecorderCard card;
    final CardRig.Events ev = new CardRig.Events();

    @Before public void up() { card = CardRig.card(true); }
    @After public void down() { CardRig.tearDown(card); }

    @Test public void searchConnectAskAndClose() throws Exception {
        CardRig.connect(ev);
        JSONObject found = ev.data("1");
        assertEquals(RecorderCard.NAME, found.getString("name"));
        assertEquals(RecorderCard.MAC, found.getString("address"));
        assertEquals("3", found.getString("productType"));
        assertTrue(card.linked());
        ev.mark();
        PNote.isDeviceConnected();
        assertEquals("true", ev.data("2").getString("connect_state"));
        ev.mark();
        PNote.closeConnect();
        assertEquals("false", ev.data("2").getString("connect_state"));
        CardRig.until(() -> !card.linked(), 5000);
    }
}
