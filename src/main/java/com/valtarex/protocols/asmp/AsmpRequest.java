/*
 * Tracks one request. It starts in STATE_WAITING holding the outgoing data, command ID and
 * sequence number. setResponse overwrites all three with the reply's values and switches to
 * STATE_DONE.
 */
package com.valtarex.protocols.asmp;

public class AsmpRequest {

    public static final int STATE_WAITING = 1;
    public static final int STATE_DONE = 2;

    private int state = STATE_WAITING;
    private int sequence = 0;
    private int commandID = 0;
    private byte[] data = null;

    public AsmpRequest(byte[] data, int commandID, int sequence) {
        this.data = data;
        this.commandID = commandID;
        this.sequence = sequence;
    }

    public int getState() {
        return state;
    }

    /**
     * After this call, getData, getCommandID and getSequence return the reply's values. The
     * outgoing data is no longer held.
     */
    public void setResponse(AsmpRequest response) {
        data = response.getData();
        commandID = response.getCommandID();
        sequence = response.getSequence();
        state = STATE_DONE;
    }

    public byte[] getData() {
        return data;
    }

    public int getSequence() {
        return sequence;
    }

    public int getCommandID() {
        return commandID;
    }
}
