package com.valtarex.protocols.asmp;

public class AsmpFileData {
    private byte[] data = null;
    private int blockNumber = 0;

    public AsmpFileData(int block) {
        blockNumber = block;
    }

    public AsmpFileData(int block, byte[] value) {
        blockNumber = block;
        data = value;
    }

    /**
     * @return Returns the data.
     */
    public byte[] getData() {
        if(data == null) {
            return new byte[0];
        }
        return data;
    }

    /**
     * @param data The data to set.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * @return Returns the blockNumber.
     */
    public int getBlockNumber() {
        return blockNumber;
    }

    /**
     * @param blockNumber The blockNumber to set.
     */
    public void setBlockNumber(int blockNumber) {
        this.blockNumber = blockNumber;
    }

}
