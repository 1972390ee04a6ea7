package com.selmetix.pnote;

import static org.junit.Assert.*;

import com.selmetix.pnote.bluetooth.instruction.InstructionEntity;
import com.selmetix.pnote.bluetooth.instruction.InstructionUtil;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Job 27: the legacy 0x55 … 0xAA frames and their checksums. */
public class InstructionEntityTest {

    @Test public void legacyFrameBuildsWithChecksumAndReadsBack() {
        byte[] frame = new InstructionEntity((byte) 0x10, new byte[]{1, 2, 3}).getBuffer();
        // 55, length 6, code, content, checksum 0x100 - (0x55+6+0x10+1+2+3) = 0x8F, AA
        assertArrayEquals(new byte[]{0x55, 6, 0x10, 1, 2, 3, (byte) 0x8F, (byte) 0xAA}, frame);

        InstructionEntity in = new InstructionEntity(frame);
        assertEquals(0x10, in.getCommandCode());
        assertArrayEquals(new byte[]{1, 2, 3}, in.getCommandContent());
        assertEquals((byte) 0x8F, in.getCheckCommand());
        assertEquals((byte) 0xAA, in.getEndCommand());

        // a length byte above 127 is read unsigned; a length that disagrees with the frame
        // gives way to the frame's size
        byte[] big = new InstructionEntity((byte) 1, new byte[200]).getBuffer();
        assertEquals((byte) 203, big[1]);
        assertEquals(200, new InstructionEntity(big).getCommandContent().length);
        big[1] = 9;
        assertEquals(200, new InstructionEntity(big).getCommandContent().length);

        // the other helpers: CRC-16/MODBUS of "123456789" (0x4B37) with its bytes swapped, and
        // the plain signed sum from index 2 up to the checksum's place
        assertEquals(0x374B, InstructionUtil.getCRC("123456789".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(0x10 + 1 + 2 - 1,
                com.selmetix.pnote.util.InstructionUtil.getCommandSum(new byte[]{0x55, 6, 0x10, 1, 2, -1, 0}, 6));
    }
}
