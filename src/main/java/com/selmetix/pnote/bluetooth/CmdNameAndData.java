package com.selmetix.pnote.bluetooth;

public class CmdNameAndData {
    private final byte[] data;
    private final StringBuilder cmdStr;

    /**
     * The key is the values joined as decimal text with no separator: {0, 12} gives "012", as does
     * {0, 1, 2}.
     */
    public CmdNameAndData(byte[] data, int... cmd){
        this.cmdStr = new StringBuilder();
        this.data = data;
        for (int c : cmd) {
            cmdStr.append(c);
        }
    }

    public byte[] getData() {
        return data;
    }

    public StringBuilder getCmdStr() {
        return cmdStr;
    }
}
