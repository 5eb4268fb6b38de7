/*
 * Holds the channel, record key and uid for a session, clearable through reset.
 */
package com.syrivik.student.ShengWang;

public class EngineConfig {
    public String mChannel;
    public String mRecordKey;
    public int mUid;

    /**
     * Clears only the channel and record key; mUid keeps its previous value.
     */
    public void reset() {
        mChannel = null;
        mRecordKey = null;
    }

    EngineConfig() {
    }
}
