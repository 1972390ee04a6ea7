/*
 * Carries one Bluetooth action or result, tagged by the BluetoothType given to the constructor.
 * Every other field stays null or false until its setter runs, so which fields are filled depends
 * on what the sender set.
 */
package com.selmetix.pnote.bluetooth;

import com.polidea.rxandroidble2.scan.ScanResult;

public class BluetoothEvent {

    private BluetoothType bluetoothType;

    private byte[] buffer;

    /**
     * RxAndroidBle scan result, filled only through setScanResult.
     */
    private ScanResult scanResult;

    /**
     * The start and end offsets are held as strings, not numbers.
     */
    private String startOffset;

    private boolean bufBoolean;

    private String endOffset;

    public BluetoothEvent(BluetoothType bluetoothType){
        this.bluetoothType = bluetoothType;
    }

    public BluetoothType getBluetoothType() {
        return bluetoothType;
    }

    public void setBluetoothType(BluetoothType bluetoothType) {
        this.bluetoothType = bluetoothType;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    public ScanResult getScanResult() {
        return scanResult;
    }

    public void setScanResult(ScanResult scanResult) {
        this.scanResult = scanResult;
    }

    public String getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(String startOffset) {
        this.startOffset = startOffset;
    }

    public boolean isBufBoolean() {
        return bufBoolean;
    }

    public void setBufBoolean(boolean bufBoolean) {
        this.bufBoolean = bufBoolean;
    }

    public String getEndOffset() {
        return endOffset;
    }

    public void setEndOffset(String endOffset) {
        this.endOffset = endOffset;
    }
}
