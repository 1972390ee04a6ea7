/*
 * STAND-IN for the recorder card, the Bluetooth voice-recorder card that the app and its SDK
 * (com.selmetix.pnote) drive, which can't be had here. A plain stand-in device, written from the
 * SDK's own frame code (Cmd, BaseInstruct, the response classes and
 * WindBluetoothService.handlerInstruct), never from any maker's firmware or code:
 *
 * - It lives on the host's Bluetooth, that is Robolectric's Bluetooth shadows, with the real
 *   RxAndroidBle and the SDK unchanged in between: it advertises its name, MAC, the AE20 service and
 *   manufacturer data (first byte = product type XOR 0x35), and serves AE20 with AE21 (write),
 *   AE22 (notify: replies), AE23 (notify: live audio) and AE24 (write + notify: OTA).
 * - Each command frame ('Z', sequence, CRC-16/XMODEM, length, type, command, arguments) is
 *   reassembled by its length field when the phone splits it into 256-byte writes, checked by its
 *   CRC (a bad frame is dropped), and answered from the card's own state: its files (names, sizes,
 *   seconds, audio bytes), battery, SN, versions, capacity, clock, record state and time, the
 *   recording's name, key points, gain, low-power mode, transfer interval, OTA state and hotspot.
 * - Its microphone is a signal generator: while recording it sends 100 ms audio frames on AE23 and
 *   keeps them as the recording; a stopped recording becomes a file named after the card's clock.
 * - Its buttons (pressRecord, pressPause, pressMark) act on the card and report the event.
 * - WiFi: while its hotspot is on, the card is a TCP peer on 127.0.0.1:27689 (the SDK's port; the
 *   SDK's host setting "pnote.wifi.host" points at it). OTA data written there joins the image,
 *   the phone's ACK lines do not; file transfers go over it while a phone is connected.
 *
 * Test source root (it uses Robolectric's shadows): new RecorderCard().inRange(app) puts it next to
 * the phone. The README names it.
 */
package standin.card;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.location.LocationManager;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class RecorderCard {
    public static final String NAME = "PNote-27D458";
    public static final String MAC = "FD:77:E9:27:D4:58";
    public static final int PRODUCT_TYPE = 3;
    public static final int WIFI_PORT = 27689;
    public static final String SSID = "REC-" + MAC.replace(":", "").substring(6);

    static final UUID SERVICE = uuid(0xAE20), WRITE = uuid(0xAE21), REPLY = uuid(0xAE22),
            AUDIO = uuid(0xAE23), OTA = uuid(0xAE24), CCC = uuid(0x2902);
    static final int AUDIO_BYTES_PER_FRAME = 60;   // 100 ms of the card's encoded audio
    static final int CHUNK = 480;                  // file bytes per transfer packet (MTU 515)
    static final int TOTAL_SPACE = 1 << 30, RESERVED = 16 << 20;
    static final long SPLIT_GAP_MS = 50;           // pieces of one frame come closer than this

    /** A recording kept on the card. */
    static final class CardFile {
        final String name; final byte[] data; final int seconds;
        CardFile(String name, byte[] data, int seconds) { this.name = name; this.data = data; this.seconds = seconds; }
    }

    // ── the card's state; touched on its own thread only ──
    private final String sn = String.format("AC3%s%04X", MAC.replace(":", ""), (System.nanoTime() >>> 10) & 0xFFFF);   // each card its own
    private final List<CardFile> files = new ArrayList<>();
    private long clockOffset;                       // card clock = wall clock + offset
    private int battery = 86;
    private String version = "V1.4.7", versionCode = "147", hdVersion = "BK-2.3.1", upgradeUrl = "";
    private int recordState;                         // 0 idle, 1 recording, 2 paused
    private String recordName = "";
    private ByteArrayOutputStream recorded = new ByteArrayOutputStream();
    private long recordedMs, sample, drained;
    private int gain = 2, lowPower, appShowState = -1, intervalMs = 20;
    private boolean otaMode;
    private ByteArrayOutputStream otaImage = new ByteArrayOutputStream();
    private int otaResult = -1;
    private int seq, refuse;
    private ScheduledFuture<?> transfer;
    private final Map<UUID, ByteArrayOutputStream> inbox = new HashMap<>();
    private long lastWriteAt;

    // ── radio ──
    private final ScheduledExecutorService cpu = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "recorder-card");
        t.setDaemon(true);
        return t;
    });
    private BluetoothDevice device;
    private BluetoothManager manager;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback phone;
    private volatile boolean linked;
    private final Map<UUID, BluetoothGattCharacteristic> twins = new HashMap<>();
    private ServerSocket wifiServer;
    private volatile Socket wifiPeer;
    private volatile int wifiFrames;

    public RecorderCard() {
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.JANUARY, 1, 8, 0, 0);   // factory clock, until the phone syncs it
        clockOffset = c.getTimeInMillis() - System.currentTimeMillis();
        files.add(recordOffline("20251219-221748.opus", 42));
        files.add(recordOffline("20251220-090511.opus", 27));
        cpu.scheduleAtFixedRate(this::microphoneTick, 100, 100, TimeUnit.MILLISECONDS);
    }

    /**
     * Switches the card on next to the phone: the host's Bluetooth adapter and location are on,
     * the card's advertisement is on air for every scan, and a GATT connection reaches the card.
     */
    public RecorderCard inRange(Context app) {
        manager = app.getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager.getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName(NAME);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device,
                ScanRecord.parseFromBytes(advertisement()), -52, SystemClock.elapsedRealtimeNanos()));
        shadowOf(device).setGattConnectionInterceptor(this::phoneConnects);
        return this;
    }

    byte[] advertisement() {
        byte[] maker = concat(new byte[]{(byte) (PRODUCT_TYPE ^ 0x35)}, sn.getBytes(StandardCharsets.US_ASCII));
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        return concat(new byte[]{2, 0x01, 0x06, 3, 0x03, 0x20, (byte) 0xAE},
                new byte[]{(byte) (maker.length + 1), (byte) 0xFF}, maker,
                new byte[]{(byte) (name.length + 1), 0x09}, name);
    }

    // ─────────────────────────── what a test can do with the card ───────────────────────────

    /** The record button: starts a recording when idle, otherwise stops and saves it. */
    public void pressRecord() {
        on(() -> { if (recordState == 0) { startRecording(); buttonEvent(1); } else { stopRecording(); buttonEvent(3); } return null; });
    }

    /** The pause button: pauses a running recording or resumes a paused one. */
    public void pressPause() {
        on(() -> {
            if (recordState == 1) { recordState = 2; buttonEvent(5); }
            else if (recordState == 2) { recordState = 1; buttonEvent(7); }
            return null;
        });
    }

    /** The mark button: a key point in the running recording, at its current second. */
    public void pressMark() {
        on(() -> {
            if (recordState != 0) {
                reply(REPLY, 0x01, 0x05, le((int) (recordedMs / 1000), 2));
            }
            return null;
        });
    }

    /** The link breaks from the card's side (out of range, switched off). */
    public void dropLink() {
        on(() -> {
            BluetoothGatt g = gatt;
            lost();
            if (g != null) shadowOf(g).notifyDisconnection(MAC);
            return null;
        });
    }

    /** The next n connection attempts fail (the card is busy), as a weak link does. */
    public void refuseConnections(int n) { on(() -> refuse = n); }

    /** Sends bytes as they are on the reply characteristic, e.g. a broken frame. */
    public void sendRaw(byte[] bytes) { on(() -> { notifyPhone(REPLY, bytes); return null; }); }

    public String sn() { return sn; }
    public boolean linked() { return linked; }
    public int recordState() { return on(() -> recordState); }
    public int gain() { return on(() -> gain); }
    public int lowPower() { return on(() -> lowPower); }
    public int appShowState() { return on(() -> appShowState); }
    public int transferInterval() { return on(() -> intervalMs); }
    public String upgradeUrl() { return on(() -> upgradeUrl); }
    public boolean hotspot() { return on(() -> wifiServer != null); }
    public boolean wifiPeer() { return wifiPeer != null; }
    /** Frames the card has sent over WiFi. */
    public int wifiFrames() { return wifiFrames; }
    public int otaResult() { return on(() -> otaResult); }
    public byte[] otaImage() { return on(() -> otaImage.toByteArray()); }
    /** The card's clock. */
    public Date clock() { return on(() -> new Date(System.currentTimeMillis() + clockOffset)); }
    public List<String> fileNames() { return on(() -> { List<String> l = new ArrayList<>(); for (CardFile f : files) l.add(f.name); return l; }); }
    public byte[] file(String name) { return on(() -> { CardFile f = find(name); return f == null ? null : f.data.clone(); }); }
    public int seconds(String name) { return on(() -> find(name).seconds); }

    /** Switches the card off: its thread and hotspot stop. */
    public void close() {
        on(() -> { hotspotOff(); return null; });
        cpu.shutdownNow();
    }

    private <T> T on(Callable<T> c) {
        try {
            return cpu.submit(c).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ─────────────────────────── GATT: the phone connects ───────────────────────────

    private void phoneConnects(BluetoothGatt g) {
        BluetoothGattCallback app = shadowOf(g).getGattCallback();
        boolean refused = on(() -> { if (refuse == 0) return false; refuse--; return true; });
        if (refused) {
            // Fails like a weak link: no answer, then the stack gives up with status 133.
            cpu.schedule(() -> app.onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED), 80, TimeUnit.MILLISECONDS);
            return;
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        for (UUID u : new UUID[]{REPLY, AUDIO, OTA}) {
            int props = BluetoothGattCharacteristic.PROPERTY_NOTIFY | (u == OTA ? BluetoothGattCharacteristic.PROPERTY_WRITE : 0);
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(u, props, BluetoothGattCharacteristic.PERMISSION_WRITE);
            ch.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(ch);
            shadowOf(g).allowCharacteristicNotification(ch);
            // Notifications go out through a twin, so a reply never overwrites a value being written.
            twins.put(u, new BluetoothGattCharacteristic(u, props, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        shadowOf(g).addDiscoverableService(service);
        shadowOf(g).setGattCallback(new Radio(app));
        hostSeesLink(true);
        gatt = g;
        phone = app;
        on(() -> { inbox.clear(); return linked = true; });
        shadowOf(g).notifyConnection(MAC);
    }

    /** What the card's radio sees of the phone's GATT calls; everything is passed on to the phone. */
    private final class Radio extends BluetoothGattCallback {
        final BluetoothGattCallback app;
        Radio(BluetoothGattCallback app) { this.app = app; }

        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            if (state == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                hostSeesLink(false);
                if (!cpu.isShutdown()) cpu.execute(RecorderCard.this::lost);
            }
            app.onConnectionStateChange(g, status, state);
        }
        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            byte[] piece = ch.getValue().clone();
            UUID from = ch.getUuid();
            app.onCharacteristicWrite(g, ch, status);
            if (!cpu.isShutdown()) cpu.execute(() -> received(from, piece));
        }
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) { app.onCharacteristicRead(g, ch, status); }
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) { app.onCharacteristicChanged(g, ch); }
        @Override public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) { app.onDescriptorRead(g, d, status); }
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { app.onDescriptorWrite(g, d, status); }
        @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) { app.onMtuChanged(g, mtu, status); }
        @Override public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) { app.onReadRemoteRssi(g, rssi, status); }
        @Override public void onReliableWriteCompleted(BluetoothGatt g, int status) { app.onReliableWriteCompleted(g, status); }
        @Override public void onPhyUpdate(BluetoothGatt g, int tx, int rx, int status) { app.onPhyUpdate(g, tx, rx, status); }
        @Override public void onPhyRead(BluetoothGatt g, int tx, int rx, int status) { app.onPhyRead(g, tx, rx, status); }
    }

    /** The host's Bluetooth manager lists the card's GATT link while it is up (the stack asks it on disconnect). */
    private void hostSeesLink(boolean up) {
        ShadowBluetoothManager.reset();
        if (up) shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
    }

    /** The link is gone: a running transfer stops, half-received frames are dropped. */
    private void lost() {
        linked = false;
        cancelTransfer();
        inbox.clear();
    }

    private void notifyPhone(UUID ch, byte[] bytes) {
        BluetoothGattCallback p = phone;
        if (!linked || p == null) return;
        BluetoothGattCharacteristic twin = twins.get(ch);
        twin.setValue(bytes);
        p.onCharacteristicChanged(gatt, twin);
    }

    // ─────────────────────────── frames ───────────────────────────

    /** A frame as the SDK's Cmd.base lays it out. */
    byte[] frame(byte[] payload) {
        byte[] f = new byte[payload.length + 6];
        f[0] = 'Z';
        f[1] = (byte) seq++;
        f[4] = (byte) payload.length;
        f[5] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, f, 6, payload.length);
        int crc = crc16(f, 4, payload.length + 2);
        f[2] = (byte) crc;
        f[3] = (byte) (crc >> 8);
        return f;
    }

    /** CRC-16/XMODEM (poly 0x1021, start 0) over the length bytes and the payload. */
    static int crc16(byte[] b, int off, int len) {
        int crc = 0;
        for (int i = off; i < off + len; i++) {
            crc ^= (b[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xFFFF;
    }

    private static boolean whole(byte[] f) {
        if (f.length < 8 || f[0] != 'Z') return false;
        int len = (f[4] & 0xFF) | (f[5] & 0xFF) << 8;
        return f.length == len + 6 && crc16(f, 4, len + 2) == ((f[2] & 0xFF) | (f[3] & 0xFF) << 8);
    }

    private void reply(UUID ch, int type, int cmd, byte[]... args) {
        notifyPhone(ch, frame(concat(new byte[]{(byte) type, (byte) cmd}, concat(args))));
    }

    private void buttonEvent(int event) { reply(REPLY, 0x03, event); }

    /** A piece written by the phone. AE21 pieces are joined by the frame's length; AE24 also takes raw OTA data. */
    private void received(UUID from, byte[] piece) {
        long now = System.currentTimeMillis();
        if (OTA.equals(from)) {
            if (whole(piece)) command(OTA, piece);
            else if (otaMode) otaImage.write(piece, 0, piece.length);
            return;
        }
        ByteArrayOutputStream box = inbox.computeIfAbsent(from, k -> new ByteArrayOutputStream());
        if (box.size() > 0 && now - lastWriteAt > SPLIT_GAP_MS) box.reset();   // a stale half frame
        lastWriteAt = now;
        box.write(piece, 0, piece.length);
        byte[] b = box.toByteArray();
        while (b.length >= 6) {
            if (b[0] != 'Z') { b = new byte[0]; break; }
            int total = ((b[4] & 0xFF) | (b[5] & 0xFF) << 8) + 6;
            if (b.length < total) break;
            byte[] f = Arrays.copyOf(b, total);
            if (whole(f)) command(from, f);                            // a bad CRC or length is dropped
            b = Arrays.copyOfRange(b, total, b.length);
        }
        box.reset();
        box.write(b, 0, b.length);
    }

    private void command(UUID from, byte[] f) {
        int type = f[6] & 0xFF, cmd = f[7] & 0xFF;
        byte[] a = Arrays.copyOfRange(f, 8, f.length);
        UUID out = OTA.equals(from) ? OTA : REPLY;
        switch (type << 8 | cmd) {
            case 0x0000: setClock(a); break;
            case 0x0001: {
                long used = RESERVED + recorded.size();
                for (CardFile c : files) used += c.data.length;
                reply(out, 0x00, 0x02, le((int) (TOTAL_SPACE - used), 4), le(TOTAL_SPACE, 4));
                break;
            }
            case 0x0003: reply(out, 0x00, 0x04, new byte[]{(byte) battery}); break;
            case 0x000A: reply(out, 0x00, 0x0B, ascii(version)); break;
            case 0x000C: reply(out, 0x00, 0x0D, ascii(sn)); break;
            case 0x0012: appShowState = a.length > 0 ? a[0] : -1; break;
            case 0x0013:
                try {
                    hotspotOn();
                    reply(out, 0x00, 0x14, new byte[]{0}, ascii(SSID));
                    reply(out, 0x00, 0x1E, new byte[]{1});               // pin 1: the phone acknowledges each read
                } catch (IOException e) {
                    reply(out, 0x00, 0x14, new byte[]{1});
                }
                break;
            case 0x0015: hotspotOff(); reply(out, 0x00, 0x16); break;
            case 0x0018: reply(out, 0x00, 0x17, new byte[]{(byte) (wifiServer != null ? 1 : 0)}); break;
            case 0x0019: reply(out, 0x00, 0x1A, new byte[]{(byte) lowPower}); break;
            case 0x001B: {
                boolean ok = a.length > 0 && (a[0] == 0 || a[0] == 1);
                if (ok) lowPower = a[0];
                reply(out, 0x00, 0x1C, new byte[]{(byte) (ok ? 1 : 0)});
                break;
            }
            case 0x0100: case 0x0302: startRecording(); reply(out, 0x01, 0x00, ascii(recordName)); break;
            case 0x0102: case 0x0304: stopRecording(); reply(out, 0x01, 0x04); break;
            case 0x0103: if (a.length > 0 && a[0] == 1) pause(); else resume(); break;
            case 0x0306: pause(); break;
            case 0x0308: resume(); break;
            case 0x0200: sendFileList(out); break;
            case 0x0202: transfer(text(a, 4), le(a, 0), -1); break;
            case 0x020C: transfer(text(a, 8), le(a, 0), le(a, 4)); break;
            case 0x0207:
                if (transfer != null) { cancelTransfer(); bulk(frame(new byte[]{0x02, 0x05, 1})); }
                break;
            case 0x0208: reply(out, 0x02, 0x0D, new byte[]{(byte) (delete(a) ? 1 : 0)}); break;
            case 0x0209: files.clear(); reply(out, 0x02, 0x0A, new byte[]{1}); break;
            case 0x0313: reply(out, 0x03, 0x14, new byte[]{(byte) recordState}); break;
            case 0x0315: reply(out, 0x03, 0x16, le((int) (recordedMs / 1000), 2), le(recorded.size(), 4)); break;
            case 0x0317: reply(out, 0x03, 0x18, ascii(recordState == 0 ? "" : recordName)); break;
            case 0x0319: reply(out, 0x03, 0x1A, new byte[]{(byte) gain}); break;
            case 0x031B: {
                boolean ok = a.length > 0 && a[0] >= 0 && a[0] <= 5;
                if (ok) gain = a[0];
                reply(out, 0x03, 0x1C, new byte[]{(byte) (ok ? 1 : 0)});
                break;
            }
            case 0x031D:
                if (a.length > 0) intervalMs = Math.max(13, a[0] & 0xFF);   // the card's floor is 13 ms
                reply(out, 0x03, 0x1E, new byte[]{(byte) intervalMs});
                break;
            case 0x0400: reply(OTA, 0x04, 0x01, ascii(versionCode)); break;
            case 0x0402:
                otaMode = recordState == 0;
                otaImage = new ByteArrayOutputStream();
                reply(OTA, 0x04, 0x03, new byte[]{(byte) (otaMode ? 1 : 0)});
                break;
            case 0x0405: {
                int expected = le(a, 0);
                otaResult = otaMode && otaImage.size() == expected ? 1 : 0;
                otaMode = false;
                reply(OTA, 0x04, 0x06, new byte[]{(byte) otaResult});
                break;
            }
            case 0x0500: reply(out, 0x05, 0x01, ascii(hdVersion)); break;
            case 0x0507: upgradeUrl = new String(a, StandardCharsets.UTF_8); reply(out, 0x05, 0x08, new byte[]{1}); break;
            default: break;                                                  // unknown: no answer
        }
    }

    // ─────────────────────────── clock, recording, files ───────────────────────────

    private void setClock(byte[] a) {
        if (a.length < 7) return;
        Calendar c = Calendar.getInstance();
        c.set((a[0] & 0xFF) | (a[1] & 0xFF) << 8, a[2] - 1, a[3], a[4], a[5], a[6]);
        c.set(Calendar.MILLISECOND, 0);
        clockOffset = c.getTimeInMillis() - System.currentTimeMillis();
    }

    private String stamp() {
        return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date(System.currentTimeMillis() + clockOffset));
    }

    private void startRecording() {
        if (recordState != 0) return;
        recordState = 1;
        recordName = stamp() + ".opus";
        recorded = new ByteArrayOutputStream();
        recordedMs = 0;
    }

    private void pause() { if (recordState == 1) recordState = 2; }
    private void resume() { if (recordState == 2) recordState = 1; }

    private void stopRecording() {
        if (recordState == 0) return;
        recordState = 0;
        files.add(new CardFile(recordName, recorded.toByteArray(), (int) Math.round(recordedMs / 1000.0)));
    }

    /** Every 100 ms: while recording, one frame of audio is kept and sent live on AE23. */
    private void microphoneTick() {
        if (recordState != 1) return;
        byte[] frame = audio(AUDIO_BYTES_PER_FRAME);
        recorded.write(frame, 0, frame.length);
        recordedMs += 100;
        drained += 100;
        if (drained >= 60_000 && battery > 0 && battery <= 100) { battery--; drained = 0; }
        reply(AUDIO, 0x01, 0x01, frame);
    }

    /** The microphone: syllable-like bursts of a tone over a little noise, scaled by the gain. */
    private byte[] audio(int n) {
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++, sample++) {
            double t = sample / 600.0;
            double burst = Math.sin(Math.PI * 2.3 * t);
            double amp = (burst > 0.25 ? 60 * burst : 3) * (gain + 1) / 3.0;
            long noise = (sample * 1103515245L + 12345L) >>> 16 & 7;
            out[i] = (byte) Math.max(-127, Math.min(127, Math.round(amp * Math.sin(2 * Math.PI * 47.3 * t)) + noise - 3));
        }
        return out;
    }

    private CardFile recordOffline(String name, int seconds) {
        return new CardFile(name, audio(seconds * 10 * AUDIO_BYTES_PER_FRAME), seconds);
    }

    private CardFile find(String name) {
        for (CardFile f : files) if (f.name.equals(name)) return f;
        return null;
    }

    /** 02 01 frames: count (4 bytes, low first like every number in a frame), then per file its seconds, size (4 bytes each) and 20-byte name; 02 12 ends. */
    private void sendFileList(UUID out) {
        int per = 17;                                                    // what fits a 515-byte MTU
        for (int i = 0; i < files.size(); i += per) {
            List<CardFile> part = files.subList(i, Math.min(files.size(), i + per));
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(0x02);
            b.write(0x01);
            b.writeBytes(le(part.size(), 4));
            for (CardFile f : part) {
                b.writeBytes(le(f.seconds, 4));
                b.writeBytes(le(f.data.length, 4));
                b.writeBytes(Arrays.copyOf(ascii(f.name), 20));
            }
            notifyPhone(out, frame(b.toByteArray()));
        }
        reply(out, 0x02, 0x12);
    }

    /** Name (02 03), data (02 04) every interval from the offset to the end, then the end (02 05 00; 03 when no such file). */
    private void transfer(String name, int from, int end) {
        cancelTransfer();
        CardFile f = find(name);
        if (f == null) { bulk(frame(new byte[]{0x02, 0x05, 3})); return; }
        int stop = end < 0 ? f.data.length : Math.min(end, f.data.length);
        int[] at = {Math.max(0, Math.min(from, stop))};
        bulk(frame(concat(new byte[]{0x02, 0x03}, ascii(name))));
        transfer = cpu.scheduleWithFixedDelay(() -> {
            int n = Math.min(CHUNK, stop - at[0]);
            if (n > 0) {
                bulk(frame(concat(new byte[]{0x02, 0x04}, Arrays.copyOfRange(f.data, at[0], at[0] + n))));
                at[0] += n;
            } else {
                bulk(frame(new byte[]{0x02, 0x05, 0}));
                cancelTransfer();
            }
        }, intervalMs, intervalMs, TimeUnit.MILLISECONDS);
    }

    private void cancelTransfer() {
        if (transfer != null) transfer.cancel(false);
        transfer = null;
    }

    /** 02 08: bytes 2..5 count names of 20 bytes each; 0 means one name running to the end. */
    private boolean delete(byte[] a) {
        if (a.length < 4) return false;
        int count = le(a, 0);
        List<String> names = new ArrayList<>();
        if (count == 0) names.add(text(a, 4));
        for (int i = 0; i < count && 4 + i * 20 < a.length; i++) names.add(text(Arrays.copyOfRange(a, 4 + i * 20, Math.min(a.length, 24 + i * 20)), 0));
        boolean any = false;
        for (String n : names) any |= files.remove(find(n));
        return any;
    }

    // ─────────────────────────── WiFi hotspot: a TCP peer on loopback ───────────────────────────

    private void hotspotOn() throws IOException {
        if (wifiServer != null) return;
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), WIFI_PORT));
        wifiServer = s;
        Thread t = new Thread(() -> {
            while (!s.isClosed()) {
                try (Socket peer = s.accept(); InputStream in = peer.getInputStream()) {
                    wifiPeer = peer;
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        byte[] piece = Arrays.copyOf(buf, n);
                        int from = 0;   // the phone's ACK lines are acknowledgements, never image data
                        while (n - from >= 5 && new String(piece, from, 5, StandardCharsets.US_ASCII).equals("ACK\r\n")) from += 5;
                        int start = from;
                        cpu.execute(() -> { if (otaMode) otaImage.write(piece, start, piece.length - start); });
                    }
                } catch (IOException ignored) {
                } finally {
                    wifiPeer = null;
                }
            }
        }, "recorder-card-wifi");
        t.setDaemon(true);
        t.start();
    }

    private void hotspotOff() {
        try {
            if (wifiServer != null) wifiServer.close();
            Socket p = wifiPeer;
            if (p != null) p.close();
        } catch (IOException ignored) {
        }
        wifiServer = null;
    }

    /** Bulk data (file transfers) takes WiFi while a phone is connected there, else Bluetooth. */
    private void bulk(byte[] frame) {
        Socket p = wifiPeer;
        if (p != null) {
            try {
                OutputStream o = p.getOutputStream();
                o.write(frame);
                o.flush();
                wifiFrames++;
                return;
            } catch (IOException ignored) {
            }
        }
        notifyPhone(REPLY, frame);
    }

    // ─────────────────────────── bytes ───────────────────────────

    static UUID uuid(int short16) {
        return UUID.fromString(String.format("0000%04X-0000-1000-8000-00805F9B34FB", short16));
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) b.writeBytes(p);
        return b.toByteArray();
    }

    static byte[] ascii(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    static byte[] le(int v, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (v >> (8 * i));
        return b;
    }

    static int le(byte[] a, int at) {
        if (a.length < at + 4) return 0;
        return (a[at] & 0xFF) | (a[at + 1] & 0xFF) << 8 | (a[at + 2] & 0xFF) << 16 | (a[at + 3] & 0xFF) << 24;
    }

    /** Text from index at, up to the first NUL. */
    static String text(byte[] a, int at) {
        int end = at;
        while (end < a.length && a[end] != 0) end++;
        return at >= a.length ? "" : new String(a, at, end - at, StandardCharsets.UTF_8);
    }
}
