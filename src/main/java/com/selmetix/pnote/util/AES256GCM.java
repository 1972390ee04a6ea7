/*
 * Encrypts and decrypts data with AES-GCM in two binary layouts: a single record whose 64-byte
 * header is authenticated as associated data and followed by ciphertext and tag, and a packet
 * stream of length-prefixed records. In the packet stream, a session record carries algorithm, IV
 * and key id, and each following packet carries a sequence number, ciphertext and tag. Reading
 * goes readEncrypted, then readRecord or readPacketStream, to build a RecordInfo; decryptRecord or
 * decryptPacketStream then consume it with a caller key, and decryptFile chains both steps.
 * Writing goes encryptFile through encryptPlain and buildHeader, or encryptFilePacket through
 * encryptPacketStream, buildPacketSession and packetRecord. Every multi-byte integer is
 * little-endian, and key ids are stored in 16 zero-padded bytes.
 */
package com.selmetix.pnote.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM encryption and decryption helper.
 *
 * Supports two formats:
 * 1) Record format (FSAESGCM)
 * 2) Packet stream format (RAGC session record followed by AES packet chunks)
 */
public class AES256GCM {

    /**
     * Written at header bytes 0..7 by buildHeader; the readers compare against the same text as a
     * string literal instead of this array.
     */
    private static final byte[] MAGIC = "FSAESGCM".getBytes(StandardCharsets.US_ASCII);
    /**
     * Occupies bytes 0..3 of a 36-byte session record; readPacketStream uses it to tell a session
     * record from a data packet.
     */
    private static final byte[] PACKET_SESSION_MAGIC = "RAGC".getBytes(StandardCharsets.US_ASCII);

    /**
     * Format version byte, stored at header offset 8 and at session offset 4, and checked on read
     * in both layouts.
     */
    private static final int VERSION = 1;
    /**
     * Record header size: both the total header length and the value stored in header byte 9,
     * which readRecord requires to be exactly 64.
     */
    private static final int HEADER_LEN = 64;
    private static final int TAG_LEN = 16;
    private static final int IV_LEN = 12;

    /**
     * Algorithm ids stored in one byte; getKeyLen maps 1 to a 16-byte key and 2 to a 32-byte key,
     * and any other id is rejected.
     */
    private static final int ALG_AES128_GCM = 1;
    private static final int ALG_AES256_GCM = 2;

    /**
     * Bit 0 of the record flags byte; decryptRecord refuses records without it, and encryptPlain
     * always sets it.
     */
    private static final int FLAG_FINAL = 1;

    /**
     * Session record layout: magic 0..3, version 4, algorithm 5, bytes 6..7 left zero, IV 8..19,
     * raw key id 20..35.
     */
    private static final int PACKET_SESSION_LEN = 36;
    private static final int PACKET_SEQ_LEN = 4;
    /**
     * Bytes a packet payload adds beyond its plaintext: 4-byte sequence number in front and
     * 16-byte tag at the end, 20 in total.
     */
    private static final int PACKET_OVERHEAD = PACKET_SEQ_LEN + TAG_LEN;
    /**
     * Upper bound on a whole packet payload (sequence, ciphertext, tag), so encryptPacketStream
     * allows at most 485 - 20 = 465 plaintext bytes per packet.
     */
    private static final int FILE_TRANS_BLE_PAYLOAD_MAX = 485;

    /**
     * Parse result shared by both formats; readRecord fills header, iv, rawKeyId, ciphertext, tag
     * and the flags, while readPacketStream fills sessions and packets, and both set format, data
     * and plainLen.
     */
    public static class RecordInfo {
        public String format;

        public byte[] data;
        public byte[] header;
        public byte[] iv;
        public byte[] rawKeyId;
        public byte[] ciphertext;
        public byte[] tag;

        public int algId;
        public int flags;
        public boolean finalized;
        public long plainLen;
        public String keyId;
        public String algName;
        /**
         * Initialized empty so toString and the decrypt loop work on record-format results, where
         * neither list is filled.
         */
        public List<PacketSession> sessions = new ArrayList<>();
        public List<PacketInfo> packets = new ArrayList<>();

        @Override
        public String toString() {
            // The format string chooses the branch: record results print their single header
            // fields, and anything else is printed as a stream with counts and the first session's
            // IV and key id.
            StringBuilder sb = new StringBuilder();
            sb.append("format: ").append(format).append("\n");
            if ("FSAESGCM".equals(format)) {
                sb.append("alg: ").append(algName).append("\n");
                sb.append("finalized: ").append(finalized).append("\n");
                sb.append("plain_len: ").append(plainLen).append("\n");
                sb.append("iv: ").append(bytesToHex(iv)).append("\n");
                sb.append("key_id: ").append(keyId).append("\n");
            } else {
                if (!sessions.isEmpty()) {
                    sb.append("sessions: ").append(sessions.size()).append("\n");
                }
                sb.append("packets: ").append(packets.size()).append("\n");
                sb.append("plain_len: ").append(plainLen).append("\n");
                if (!sessions.isEmpty()) {
                    sb.append("first_iv: ").append(bytesToHex(sessions.get(0).iv)).append("\n");
                    sb.append("first_key_id: ").append(sessions.get(0).keyId).append("\n");
                }
            }
            return sb.toString();
        }
    }

    /**
     * One parsed session record; every packet after it in the stream points to it until the next
     * session record appears.
     */
    public static class PacketSession {
        public int algId;
        public String algName;
        public byte[] rawKeyId;
        public String keyId;
        public byte[] iv;
        /**
         * Position of this session in RecordInfo.sessions, which is 0 for the first one, not a
         * byte offset in the file.
         */
        public int recordIndex;
    }

    /**
     * One parsed data packet: payload keeps the full record body so decryption can reuse its first
     * 4 bytes as the exact sequence bytes for nonce and AAD.
     */
    public static class PacketInfo {
        public int seq;
        public byte[] payload;
        public byte[] ciphertext;
        public byte[] tag;
        public PacketSession session;
    }

    /**
     * packetCount equals the number of data packets written, so an empty input yields 0 with only
     * the session record in encryptedData.
     */
    public static class EncryptResult {
        public byte[] encryptedData;
        public int packetCount;
    }

    /**
     * Loads the whole file into memory and dispatches on the first 8 bytes; anything not starting
     * with the record magic is parsed as a packet stream, whose first bytes are a length prefix
     * instead.
     */
    public static RecordInfo readEncrypted(File encryptedFile) throws Exception {
        byte[] data = readFileToBytes(encryptedFile);
        if (data.length < 8) {
            throw new Exception("File too small");
        }

        byte[] magicBuf = new byte[8];
        System.arraycopy(data, 0, magicBuf, 0, 8);
        String magic = new String(magicBuf, StandardCharsets.US_ASCII);

        if (magic.equals("FSAESGCM")) {
            return readRecord(data);
        }
        return readPacketStream(data);
    }

    /**
     * Parses the fixed header, checks version, header length, algorithm and total size, then
     * slices ciphertext and tag without decrypting anything.
     */
    private static RecordInfo readRecord(byte[] data) throws Exception {
        if (data.length < HEADER_LEN + TAG_LEN) {
            throw new Exception("File too small for FSAESGCM");
        }

        RecordInfo info = new RecordInfo();
        info.format = "FSAESGCM";
        info.data = data;
        info.header = new byte[HEADER_LEN];
        System.arraycopy(data, 0, info.header, 0, HEADER_LEN);

        byte[] magicBuf = new byte[8];
        System.arraycopy(data, 0, magicBuf, 0, 8);
        String magic = new String(magicBuf, StandardCharsets.US_ASCII);
        if (!magic.equals("FSAESGCM")) {
            throw new Exception("Missing FSAESGCM magic");
        }

        // Header byte 8 is the version and byte 9 the header length; both must match the constants
        // exactly, not just be supported.
        int version = data[8] & 0xFF;
        if (version != VERSION) {
            throw new Exception("Unsupported version: " + version);
        }

        int headerLen = data[9] & 0xFF;
        if (headerLen != HEADER_LEN) {
            throw new Exception("Unexpected header length: " + headerLen);
        }

        info.algId = data[10] & 0xFF;
        if (info.algId != ALG_AES128_GCM && info.algId != ALG_AES256_GCM) {
            throw new Exception("Unsupported algorithm: " + info.algId);
        }
        info.algName = getAlgName(info.algId);
        // Byte 11 holds flags; only bit 0 is interpreted, and the full flags value is kept in
        // info.flags.
        info.flags = data[11] & 0xFF;
        info.finalized = (info.flags & FLAG_FINAL) != 0;
        // Bytes 12..19 hold the plaintext length; bytes 20..31 hold the IV and 32..47 the raw key
        // id, while bytes 48..63 are not parsed here but still feed the AAD.
        info.plainLen = readLongLE(data, 12);
        info.iv = new byte[IV_LEN];
        System.arraycopy(data, 20, info.iv, 0, IV_LEN);
        info.rawKeyId = new byte[16];
        System.arraycopy(data, 32, info.rawKeyId, 0, 16);
        info.keyId = cleanKeyId(info.rawKeyId);

        // GCM output is as long as its input, so the file must be header, plainLen ciphertext
        // bytes and a 16-byte tag; for example, plainLen 100 requires exactly 64 + 100 + 16 = 180
        // bytes.
        long expectedTotal = HEADER_LEN + info.plainLen + TAG_LEN;
        if (data.length != expectedTotal) {
            throw new Exception("File size mismatch: actual=" + data.length + " expected=" + expectedTotal);
        }

        // The ciphertext is exactly plainLen bytes, lying between the header and the trailing tag.
        info.ciphertext = new byte[(int) info.plainLen];
        System.arraycopy(data, HEADER_LEN, info.ciphertext, 0, (int) info.plainLen);

        info.tag = new byte[TAG_LEN];
        System.arraycopy(data, data.length - TAG_LEN, info.tag, 0, TAG_LEN);

        return info;
    }

    /**
     * Walks the buffer as a sequence of records, each a 2-byte little-endian length followed by
     * that many bytes, and classifies each record as a session or a data packet.
     */
    private static RecordInfo readPacketStream(byte[] data) throws Exception {
        RecordInfo info = new RecordInfo();
        info.format = "RAGC_PACKET_STREAM";
        info.data = data;

        int offset = 0;
        PacketSession currentSession = null;
        // The loop ends only when offset lands exactly on the end of the buffer; a partial length
        // prefix or a partial body throws.
        while (offset < data.length) {
            if (offset + 2 > data.length) {
                throw new Exception("Truncated packet-stream length");
            }
            // The & 0xFFFF is a no-op mask, since readShortLE already returns 0..65535; a zero
            // length is rejected so the loop always advances.
            int recordLen = readShortLE(data, offset) & 0xFFFF;
            offset += 2;
            if (recordLen == 0) {
                throw new Exception("Zero-length packet-stream record");
            }
            if (offset + recordLen > data.length) {
                throw new Exception("Truncated packet-stream record at offset " + (offset - 2));
            }

            byte[] payload = new byte[recordLen];
            System.arraycopy(data, offset, payload, 0, recordLen);
            offset += recordLen;

            // A record is a session only when it is exactly 36 bytes and starts with the session
            // magic; any other record, including a 36-byte one without the magic, falls through to
            // packet parsing.
            if (recordLen == PACKET_SESSION_LEN && payload.length >= 4) {
                byte[] magic = new byte[4];
                System.arraycopy(payload, 0, magic, 0, 4);
                if (new String(magic, StandardCharsets.US_ASCII).equals("RAGC")) {
                    // Session byte 4 must equal the version; byte 5 is the algorithm id and is
                    // validated the same way as in the record header.
                    if (payload[4] != VERSION) {
                        throw new Exception("Unsupported packet session version: " + (int) payload[4]);
                    }
                    int algId = payload[5] & 0xFF;
                    if (algId != ALG_AES128_GCM && algId != ALG_AES256_GCM) {
                        throw new Exception("Unsupported packet algorithm: " + algId);
                    }
                    currentSession = new PacketSession();
                    currentSession.algId = algId;
                    currentSession.algName = getAlgName(algId);
                    currentSession.iv = new byte[IV_LEN];
                    System.arraycopy(payload, 8, currentSession.iv, 0, IV_LEN);
                    currentSession.rawKeyId = new byte[16];
                    System.arraycopy(payload, 20, currentSession.rawKeyId, 0, 16);
                    currentSession.keyId = cleanKeyId(currentSession.rawKeyId);
                    // Sessions may repeat within one stream; each new one replaces currentSession
                    // for the packets that follow it.
                    currentSession.recordIndex = info.sessions.size();
                    info.sessions.add(currentSession);
                    continue;
                }
            }

            // A packet must follow at least one session, and its payload must hold at least the
            // 4-byte sequence and 16-byte tag, so a 20-byte payload carries zero ciphertext bytes.
            if (currentSession == null) {
                throw new Exception("Packet-stream data appears before RAGC session");
            }
            if (payload.length < PACKET_OVERHEAD) {
                throw new Exception("Packet-stream AES packet too short");
            }

            PacketInfo packet = new PacketInfo();
            packet.payload = payload;
            packet.session = currentSession;
            // The sequence number is read but not checked for order or gaps; packets stay in file
            // order.
            packet.seq = readIntLE(payload, 0);
            packet.ciphertext = new byte[payload.length - PACKET_OVERHEAD];
            System.arraycopy(payload, PACKET_SEQ_LEN, packet.ciphertext, 0, packet.ciphertext.length);
            packet.tag = new byte[TAG_LEN];
            System.arraycopy(payload, payload.length - TAG_LEN, packet.tag, 0, TAG_LEN);
            info.packets.add(packet);
        }

        if (info.sessions.isEmpty()) {
            throw new Exception("Missing packet-stream RAGC session");
        }

        // Because GCM keeps lengths unchanged, the plaintext total is the sum of the packet
        // ciphertext lengths, with tags and sequence numbers excluded.
        long plainTotal = 0;
        for (PacketInfo packet : info.packets) {
            plainTotal += packet.ciphertext.length;
        }
        info.plainLen = plainTotal;
        return info;
    }

    /**
     * Decrypts a parsed record; the key length must match the header's algorithm, so a 32-byte key
     * against algorithm 1 throws before any cipher work.
     */
    public static byte[] decryptRecord(RecordInfo info, byte[] key) throws Exception {
        if (!info.finalized) {
            throw new Exception("File is not finalized");
        }
        if (!"FSAESGCM".equals(info.format)) {
            throw new Exception("Unsupported format for record decryption: " + info.format);
        }

        int keyLen = getKeyLen(info.algId);
        if (key.length != keyLen) {
            throw new Exception("Key length must be " + keyLen + " bytes for " + info.algName);
        }

        try {
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            GCMParameterSpec spec = new GCMParameterSpec(TAG_LEN * 8, info.iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, spec);
            // The entire 64-byte header is the associated data, so any change to any header byte,
            // reserved ones included, makes tag verification fail.
            cipher.updateAAD(info.header);

            // The JCE GCM decrypt call expects the tag appended to the ciphertext, so the two
            // slices taken by readRecord are joined back together.
            byte[] combined = new byte[info.ciphertext.length + info.tag.length];
            System.arraycopy(info.ciphertext, 0, combined, 0, info.ciphertext.length);
            System.arraycopy(info.tag, 0, combined, info.ciphertext.length, info.tag.length);

            return cipher.doFinal(combined);
        } catch (Exception e) {
            // A wrong key or altered data surfaces here as a wrapped exception, with the original
            // cipher exception kept as the cause.
            throw new Exception("Decryption failed: " + e.getMessage(), e);
        }
    }

    /**
     * Decrypts every packet in file order and concatenates the plaintexts; a stream with a session
     * but no packets yields an empty array.
     */
    public static byte[] decryptPacketStream(RecordInfo info, byte[] key) throws Exception {
        if (!"RAGC_PACKET_STREAM".equals(info.format)) {
            throw new Exception("Unsupported format for packet stream decryption: " + info.format);
        }

        ByteArrayOutputStream plain = new ByteArrayOutputStream();

        for (PacketInfo packet : info.packets) {
            PacketSession session = packet.session;

            // The key check runs per packet because each packet may belong to a different session,
            // with a different algorithm and key size.
            int keyLen = getKeyLen(session.algId);
            if (key.length != keyLen) {
                throw new Exception("Key length must be " + keyLen + " bytes for " + session.algName);
            }

            byte[] seqBytes = new byte[4];
            System.arraycopy(packet.payload, 0, seqBytes, 0, 4);

            // AAD: little-endian sequence number followed by little-endian 16-bit plain length
            byte[] aad = new byte[6];
            System.arraycopy(seqBytes, 0, aad, 0, 4);
            // The AAD length must equal the plaintext length used at encryption; the ciphertext
            // length works because GCM does not change lengths.
            int packetPlainLen = packet.ciphertext.length;
            aad[4] = (byte) (packetPlainLen & 0xFF);
            aad[5] = (byte) ((packetPlainLen >> 8) & 0xFF);

            // Nonce: first 8 bytes of the session IV followed by the sequence number
            byte[] nonce = new byte[IV_LEN];
            // The nonce takes bytes 0..7 of the session IV plus the 4 sequence bytes, so IV bytes
            // 8..11 do not enter packet nonces; e.g. seq 2 gives nonce ending 02 00 00 00.
            System.arraycopy(session.iv, 0, nonce, 0, 8);
            System.arraycopy(seqBytes, 0, nonce, 8, 4);

            try {
                SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
                GCMParameterSpec spec = new GCMParameterSpec(TAG_LEN * 8, nonce);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, keySpec, spec);
                cipher.updateAAD(aad);

                byte[] combined = new byte[packet.ciphertext.length + packet.tag.length];
                System.arraycopy(packet.ciphertext, 0, combined, 0, packet.ciphertext.length);
                System.arraycopy(packet.tag, 0, combined, packet.ciphertext.length, packet.tag.length);
                // Any packet failing authentication aborts the whole call; plaintext already
                // produced for earlier packets is discarded.
                plain.write(cipher.doFinal(combined));
            } catch (Exception e) {
                throw new Exception("Decryption failed for packet seq " + packet.seq + ": " + e.getMessage(), e);
            }
        }

        return plain.toByteArray();
    }

    /**
     * Returns the ASCII text before the first zero byte, or all bytes when none is zero; for
     * example, 'a','b',0,... yields "ab". It reverses the zero padding applied by keyIdBytes.
     */
    public static String cleanKeyId(byte[] keyIdRaw) {
        int len = 0;
        for (int i = 0; i < keyIdRaw.length; i++) {
            if (keyIdRaw[i] == 0) {
                len = i;
                break;
            }
            len = i + 1;
        }
        return new String(keyIdRaw, 0, len, StandardCharsets.US_ASCII);
    }

    /**
     * Raw key returned by getDefaultKey for its key id; it is only handed out as a copy.
     */
    private static final byte[] DEFAULT_KEY_SHENGYUN_V1 = {
            (byte) 0x00, (byte) 0x01, (byte) 0x02, (byte) 0x03,
            (byte) 0x04, (byte) 0x05, (byte) 0x06, (byte) 0x07,
            (byte) 0x08, (byte) 0x09, (byte) 0x0A, (byte) 0x0B,
            (byte) 0x0C, (byte) 0x0D, (byte) 0x0E, (byte) 0x0F
    };

    private static final byte[] DEFAULT_KEY_SHENGYUN_V2 = {
            (byte) 0x00, (byte) 0x01, (byte) 0x02, (byte) 0x03,
            (byte) 0x04, (byte) 0x05, (byte) 0x06, (byte) 0x07,
            (byte) 0x08, (byte) 0x09, (byte) 0x0A, (byte) 0x0B,
            (byte) 0x0C, (byte) 0x0D, (byte) 0x0E, (byte) 0x0F,
            (byte) 0x10, (byte) 0x11, (byte) 0x12, (byte) 0x13,
            (byte) 0x14, (byte) 0x15, (byte) 0x16, (byte) 0x17,
            (byte) 0x18, (byte) 0x19, (byte) 0x1A, (byte) 0x1B,
            (byte) 0x1C, (byte) 0x1D, (byte) 0x1E, (byte) 0x1F
    };

    private static final byte[] DEFAULT_KEY_LEGACY_V1 = {
            (byte) 0x00, (byte) 0x01, (byte) 0x02, (byte) 0x03,
            (byte) 0x04, (byte) 0x05, (byte) 0x06, (byte) 0x07,
            (byte) 0x08, (byte) 0x09, (byte) 0x0A, (byte) 0x0B,
            (byte) 0x0C, (byte) 0x0D, (byte) 0x0E, (byte) 0x0F
    };

    public static byte[] getDefaultKey(String keyId, int algId) throws Exception {
        // Validates the algorithm id
        getKeyLen(algId);
        // Each known key id is pinned to exactly one algorithm, and a mismatch throws instead of
        // returning a key of the wrong length.
        byte[] key;
        switch (keyId) {
            case "shengyun-v1":
                if (algId != ALG_AES128_GCM) {
                    throw new Exception("key_id 'shengyun-v1' is not valid for " + getAlgName(algId));
                }
                // clone gives the caller a copy, so changes to the returned array cannot alter the
                // stored constant.
                key = DEFAULT_KEY_SHENGYUN_V1.clone();
                break;
            case "shengyun-v2":
                if (algId != ALG_AES256_GCM) {
                    throw new Exception("key_id 'shengyun-v2' is not valid for " + getAlgName(algId));
                }
                key = DEFAULT_KEY_SHENGYUN_V2.clone();
                break;
            case "legacy-v1":
                if (algId != ALG_AES128_GCM) {
                    throw new Exception("key_id 'legacy-v1' is not valid for " + getAlgName(algId));
                }
                key = DEFAULT_KEY_LEGACY_V1.clone();
                break;
            default:
                throw new Exception("Unknown key id: " + keyId);
        }
        return key;
    }

    /**
     * Display name only; unknown ids map to "Unknown" instead of throwing, unlike getKeyLen.
     */
    public static String getAlgName(int algId) {
        switch (algId) {
            case ALG_AES128_GCM:
                return "AES128-GCM";
            case ALG_AES256_GCM:
                return "AES256-GCM";
            default:
                return "Unknown";
        }
    }

    /**
     * Key length in bytes for an algorithm id; several callers rely on its exception to validate
     * the id.
     */
    public static int getKeyLen(int algId) throws Exception {
        switch (algId) {
            case ALG_AES128_GCM:
                return 16;
            case ALG_AES256_GCM:
                return 32;
            default:
                throw new Exception("Unsupported algorithm: " + algId);
        }
    }

    /**
     * Builds the 64-byte record header; bytes 48..63 stay zero, and the iv and rawKeyId arrays
     * must hold at least 12 and 16 bytes respectively or the copies throw.
     */
    public static byte[] buildHeader(long plainLen, byte[] iv, byte[] rawKeyId, int algId, int flags) throws Exception {
        if (algId != ALG_AES128_GCM && algId != ALG_AES256_GCM) {
            throw new Exception("Unsupported algorithm: " + algId);
        }
        byte[] header = new byte[HEADER_LEN];
        System.arraycopy(MAGIC, 0, header, 0, 8);
        header[8] = (byte) VERSION;
        header[9] = (byte) HEADER_LEN;
        header[10] = (byte) algId;
        header[11] = (byte) flags;
        writeLongLE(header, 12, plainLen);
        System.arraycopy(iv, 0, header, 20, IV_LEN);
        System.arraycopy(rawKeyId, 0, header, 32, 16);
        return header;
    }

    /**
     * Produces a finalized record: header, then ciphertext with the 16-byte tag appended, the same
     * layout readRecord requires.
     */
    public static byte[] encryptPlain(byte[] plainData, byte[] key, byte[] iv, byte[] rawKeyId, int algId) throws Exception {
        int keyLen = getKeyLen(algId);
        if (key.length != keyLen) {
            throw new Exception("Key must be " + keyLen + " bytes for " + getAlgName(algId));
        }
        byte[] header = buildHeader(plainData.length, iv, rawKeyId, algId, FLAG_FINAL);
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            GCMParameterSpec spec = new GCMParameterSpec(TAG_LEN * 8, iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, spec);
            // The header is built before encryption because it is the associated data; its
            // plainLen field must already match the data being encrypted.
            cipher.updateAAD(header);

            // In JCE GCM mode doFinal returns ciphertext followed by the tag, so the output is
            // plainData.length + 16 bytes.
            byte[] ciphertext = cipher.doFinal(plainData);
            byte[] result = new byte[header.length + ciphertext.length];
            System.arraycopy(header, 0, result, 0, header.length);
            System.arraycopy(ciphertext, 0, result, header.length, ciphertext.length);
            return result;
        } catch (Exception e) {
            throw new Exception("Encryption failed: " + e.getMessage(), e);
        }
    }

    /**
     * Builds the 36-byte session record body, validating sizes so that every copy fits exactly;
     * bytes 6 and 7 stay zero.
     */
    public static byte[] buildPacketSession(byte[] sessionIv, byte[] rawKeyId, int algId) throws Exception {
        if (algId != ALG_AES128_GCM && algId != ALG_AES256_GCM) {
            throw new Exception("Unsupported algorithm: " + algId);
        }
        if (sessionIv.length != IV_LEN) {
            throw new Exception("Session iv must be " + IV_LEN + " bytes");
        }
        if (rawKeyId.length != 16) {
            throw new Exception("Raw key id must be 16 bytes");
        }
        byte[] session = new byte[PACKET_SESSION_LEN];
        System.arraycopy(PACKET_SESSION_MAGIC, 0, session, 0, 4);
        session[4] = VERSION;
        session[5] = (byte) algId;
        System.arraycopy(sessionIv, 0, session, 8, IV_LEN);
        System.arraycopy(rawKeyId, 0, session, 20, 16);
        return session;
    }

    /**
     * Prefixes a payload with its 2-byte little-endian length; a 36-byte session becomes 0x24 0x00
     * followed by the 36 bytes, and lengths outside 1..65535 throw because they cannot be encoded.
     */
    public static byte[] packetRecord(byte[] payload) throws Exception {
        if (payload.length == 0 || payload.length > 0xFFFF) {
            throw new Exception("Packet-stream payload length must be 1..65535");
        }
        byte[] result = new byte[2 + payload.length];
        result[0] = (byte) (payload.length & 0xFF);
        result[1] = (byte) ((payload.length >> 8) & 0xFF);
        System.arraycopy(payload, 0, result, 2, payload.length);
        return result;
    }

    /**
     * Writes one session record, then one packet per chunk of at most packetPlainLen bytes,
     * numbering chunks from 0. For example, 1000 bytes with packetPlainLen 400 gives chunks of
     * 400, 400 and 200 bytes with sequence numbers 0, 1 and 2, and 38 + 422 + 422 + 222 = 1104
     * output bytes.
     */
    public static EncryptResult encryptPacketStream(
            byte[] plainData,
            byte[] key,
            byte[] sessionIv,
            byte[] rawKeyId,
            int algId,
            int packetPlainLen) throws Exception {
        int keyLen = getKeyLen(algId);
        if (key.length != keyLen) {
            throw new Exception("Key must be " + keyLen + " bytes for " + getAlgName(algId));
        }
        // The first check bounds the value to what the 16-bit AAD length field can hold; the
        // second, tighter one enforces the payload cap, allowing at most 465 plaintext bytes.
        if (packetPlainLen <= 0 || packetPlainLen > 0xFFFF) {
            throw new Exception("Packet plain length must be 1..65535");
        }
        if (packetPlainLen + PACKET_OVERHEAD > FILE_TRANS_BLE_PAYLOAD_MAX) {
            throw new Exception("Packet plain length " + packetPlainLen + " exceeds BLE payload cap " + (FILE_TRANS_BLE_PAYLOAD_MAX - PACKET_OVERHEAD));
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The session record goes first because readPacketStream rejects any packet that appears
        // before a session.
        byte[] session = buildPacketSession(sessionIv, rawKeyId, algId);
        output.write(packetRecord(session));

        int offset = 0;
        int seq = 0;
        while (offset < plainData.length) {
            // Only the last chunk can be shorter than packetPlainLen; its real length goes into
            // the AAD, which decryption rebuilds from the ciphertext length.
            int chunkLen = Math.min(packetPlainLen, plainData.length - offset);
            byte[] chunk = new byte[chunkLen];
            System.arraycopy(plainData, offset, chunk, 0, chunkLen);

            byte[] seqBytes = new byte[4];
            writeIntLE(seqBytes, 0, seq);

            byte[] aad = new byte[6];
            System.arraycopy(seqBytes, 0, aad, 0, 4);
            aad[4] = (byte) (chunk.length & 0xFF);
            aad[5] = (byte) ((chunk.length >> 8) & 0xFF);

            byte[] nonce = new byte[IV_LEN];
            // The nonce and AAD are built the same way decryptPacketStream rebuilds them, so any
            // change here must be mirrored there.
            System.arraycopy(sessionIv, 0, nonce, 0, 8);
            System.arraycopy(seqBytes, 0, nonce, 8, 4);

            try {
                SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
                GCMParameterSpec spec = new GCMParameterSpec(TAG_LEN * 8, nonce);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, spec);
                cipher.updateAAD(aad);
                byte[] cipherText = cipher.doFinal(chunk);

                // Payload = sequence bytes followed by ciphertext with the tag appended, matching
                // the 20-byte overhead that readPacketStream strips.
                byte[] packetPayload = new byte[4 + cipherText.length];
                System.arraycopy(seqBytes, 0, packetPayload, 0, 4);
                System.arraycopy(cipherText, 0, packetPayload, 4, cipherText.length);
                output.write(packetRecord(packetPayload));
            } catch (Exception e) {
                throw new Exception("Encryption failed for packet seq " + seq + ": " + e.getMessage(), e);
            }

            seq++;
            // Advancing by the full chunk size also ends the loop correctly after the short final
            // chunk, because offset then passes the data length.
            offset += packetPlainLen;
        }

        EncryptResult result = new EncryptResult();
        result.encryptedData = output.toByteArray();
        // After the loop, seq equals the number of packets written.
        result.packetCount = seq;

        return result;
    }

    /**
     * Parses two hex digits per byte; for example, "0aff" becomes {0x0a, 0xff}. Odd-length input
     * throws here, and non-hex characters make Integer.parseInt throw.
     */
    public static byte[] hexStringToBytes(String hex) throws Exception {
        if (hex == null || hex.length() % 2 != 0) {
            throw new Exception("Invalid hex string");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int index = i * 2;
            int val = Integer.parseInt(hex.substring(index, index + 2), 16);
            bytes[i] = (byte) val;
        }
        return bytes;
    }

    /**
     * Lowercase, two digits per byte, so the output is always twice the input length.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Reads the whole file in 8 KB steps into memory; the stream is closed by try-with-resources
     * even when a read fails.
     */
    private static byte[] readFileToBytes(File file) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = fis.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
        }
        return bos.toByteArray();
    }

    /**
     * Creates or overwrites targetFile with exactly the given bytes.
     */
    public static void writeBytesToFile(byte[] data, File targetFile) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(targetFile)) {
            fos.write(data);
        }
    }

    /**
     * Little-endian readers: byte at offset is least significant; masking with 0xFF or 0xFFL stops
     * sign extension of negative bytes.
     */
    private static int readShortLE(byte[] data, int offset) {
        return (data[offset] & 0xFF) |
                ((data[offset + 1] & 0xFF) << 8);
    }

    private static int readIntLE(byte[] data, int offset) {
        return (data[offset] & 0xFF) |
                ((data[offset + 1] & 0xFF) << 8) |
                ((data[offset + 2] & 0xFF) << 16) |
                ((data[offset + 3] & 0xFF) << 24);
    }

    private static long readLongLE(byte[] data, int offset) {
        return ((data[offset] & 0xFFL)) |
                ((data[offset + 1] & 0xFFL) << 8) |
                ((data[offset + 2] & 0xFFL) << 16) |
                ((data[offset + 3] & 0xFFL) << 24) |
                ((data[offset + 4] & 0xFFL) << 32) |
                ((data[offset + 5] & 0xFFL) << 40) |
                ((data[offset + 6] & 0xFFL) << 48) |
                ((data[offset + 7] & 0xFFL) << 56);
    }

    /**
     * Little-endian writers mirroring the readers; writeLongLE stores plainLen at header offset
     * 12.
     */
    private static void writeIntLE(byte[] data, int offset, int value) {
        data[offset] = (byte) (value & 0xFF);
        data[offset + 1] = (byte) ((value >> 8) & 0xFF);
        data[offset + 2] = (byte) ((value >> 16) & 0xFF);
        data[offset + 3] = (byte) ((value >> 24) & 0xFF);
    }

    private static void writeLongLE(byte[] data, int offset, long value) {
        data[offset] = (byte) (value & 0xFF);
        data[offset + 1] = (byte) ((value >> 8) & 0xFF);
        data[offset + 2] = (byte) ((value >> 16) & 0xFF);
        data[offset + 3] = (byte) ((value >> 24) & 0xFF);
        data[offset + 4] = (byte) ((value >> 32) & 0xFF);
        data[offset + 5] = (byte) ((value >> 40) & 0xFF);
        data[offset + 6] = (byte) ((value >> 48) & 0xFF);
        data[offset + 7] = (byte) ((value >> 56) & 0xFF);
    }

    /**
     * Makes a fresh 12-byte random IV on each call, which the encrypt wrappers use for every new
     * file.
     */
    public static byte[] generateRandomIV() {
        byte[] iv = new byte[IV_LEN];
        new SecureRandom().nextBytes(iv);
        return iv;
    }

    /**
     * Encodes the id as ASCII and zero-pads it to 16 bytes; for example, "abc" gives 3 bytes then
     * 13 zeros. Ids longer than 16 bytes throw.
     */
    public static byte[] keyIdBytes(String keyId) throws Exception {
        byte[] raw = keyId.getBytes(StandardCharsets.US_ASCII);
        if (raw.length > 16) {
            throw new Exception("Key id must be at most 16 ASCII bytes");
        }
        byte[] out = new byte[16];
        System.arraycopy(raw, 0, out, 0, raw.length);
        return out;
    }

    /**
     * Full read path: parse by magic, then decrypt with the method matching the detected format.
     */
    public static byte[] decryptFile(File encryptedFile, byte[] key) throws Exception {
        RecordInfo info = readEncrypted(encryptedFile);
        if ("FSAESGCM".equals(info.format)) {
            return decryptRecord(info, key);
        } else if ("RAGC_PACKET_STREAM".equals(info.format)) {
            return decryptPacketStream(info, key);
        } else {
            throw new Exception("Unsupported format: " + info.format);
        }
    }

    /**
     * Record encryption with a new random IV and the key id padded to 16 bytes.
     */
    public static byte[] encryptFile(byte[] plainData, byte[] key, String keyId, int algId) throws Exception {
        byte[] iv = generateRandomIV();
        byte[] rawKeyId = keyIdBytes(keyId);
        return encryptPlain(plainData, key, iv, rawKeyId, algId);
    }

    /**
     * Packet-stream encryption with a new random session IV, whose first 8 bytes prefix every
     * packet nonce.
     */
    public static EncryptResult encryptFilePacket(
            byte[] plainData, byte[] key, String keyId, int algId, int packetPlainLen) throws Exception {
        byte[] iv = generateRandomIV();
        byte[] rawKeyId = keyIdBytes(keyId);
        return encryptPacketStream(plainData, key, iv, rawKeyId, algId, packetPlainLen);
    }

}
