package com.selmetix.pnote.bluetooth;

public class CmdNameAndData extends BaseInstruct {
    private final byte[] data;
    private final StringBuilder cmdStr;

    /**
     * The key is the values joined as decimal text with no separator: {0, 12} gives "012", as does
     * {0, 1, 2}.
     */
    public CmdNameAndData(byte[] data, int... cmd){
        super(data);
        this.cmdStr = new StringBuilder();
        this.data = data;
        for (int c : cmd) {
            cmdStr.append(c);
        }
    }

    // The whole frame that Cmd.base built, which the service queues; the parsed fields come from super(data).
    public byte[] getData() {
        return data;
    }

    public StringBuilder getCmdStr() {
        return cmdStr;
    }
}
