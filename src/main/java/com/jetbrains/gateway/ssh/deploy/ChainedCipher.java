package com.jetbrains.gateway.ssh.deploy;

import java.util.concurrent.ConcurrentHashMap;

public class ChainedCipher implements CipherStep {
    private static CipherStep sharedInstance = new ChainedCipher();
    private ConcurrentHashMap<CipherStep, CipherStep> delegates = new ConcurrentHashMap<>();
    private static boolean ready;
    private CipherStep next;
    private long counter;
    private int[] table;

    public ChainedCipher() {
        // table is still null here. The assignment below replaces it.
        fillTable();
        final int[] newTable = new int[64];
        newTable[0] = -7;
        newTable[1] = -61;
        newTable[2] = -58;
        newTable[3] = -27;
        newTable[4] = -13;
        newTable[5] = -13;
        newTable[6] = -36;
        newTable[7] = 7;
        newTable[8] = -38;
        newTable[9] = -19;
        newTable[10] = -27;
        newTable[11] = -28;
        newTable[12] = -43;
        newTable[13] = -12;
        newTable[14] = -7;
        newTable[15] = -29;
        newTable[16] = -25;
        newTable[17] = 13;
        newTable[18] = 13;
        newTable[19] = -24;
        newTable[20] = -4;
        newTable[21] = 7;
        newTable[22] = -28;
        newTable[23] = -11;
        newTable[24] = 4;
        newTable[25] = 12;
        newTable[26] = -31;
        newTable[27] = -6;
        newTable[28] = 19;
        newTable[29] = -16;
        newTable[30] = 27;
        newTable[31] = -20;
        newTable[32] = -24;
        newTable[33] = 6;
        newTable[34] = 11;
        newTable[35] = -26;
        newTable[36] = -2;
        newTable[37] = 27;
        newTable[38] = 2;
        newTable[39] = 28;
        newTable[40] = -18;
        newTable[41] = 25;
        newTable[42] = 36;
        newTable[43] = 24;
        newTable[44] = 29;
        newTable[45] = 16;
        newTable[46] = 38;
        newTable[47] = -12;
        newTable[48] = -5;
        newTable[49] = -5;
        newTable[50] = 28;
        newTable[51] = 20;
        newTable[52] = -11;
        newTable[53] = 5;
        newTable[54] = 5;
        newTable[55] = 43;
        newTable[56] = 24;
        newTable[57] = 31;
        newTable[58] = 18;
        newTable[59] = 12;
        newTable[60] = 58;
        newTable[61] = 26;
        newTable[62] = 61;
        newTable[63] = 11;
        table = newTable;
        // Runs after table is assigned, so the registry receives a fully built instance.
        CipherRegistry.reset(this);
    }

    static void setReady(boolean ready) {
        ChainedCipher.ready = ready;
    }

    /**
     * Every link goes through one static instance, so all chains share one delegate map.
     */
    static CipherStep link(CipherStep first, CipherStep second) {
        return sharedInstance.bindDelegate(first, second);
    }

    private CipherStep bindDelegate(CipherStep first, CipherStep second) {
        CipherStep delegate = delegates.get(first);
        if (delegate == null) {
            delegate = this;
        }
        // The lookup runs before the put, so the map records second -> first and a later
        // link(second, x) returns first. If first has no entry, the shared instance is returned.
        delegates.put(second, first);
        return delegate;
    }

    void release() {
        initTables();
        CipherRegistry.initTables(this);
    }

    void prepare() {
        prepareState();
        populateTable();
    }

    @Override
    public void addNext(CipherStep next) {
        if (this == next) {
            return;
        }
        // Appends at the tail, so steps run in the order added. Only a direct self-add is skipped.
        if (this.next == null) {
            this.next = next;
        } else {
            this.next.addNext(next);
        }
    }

    @Override
    public long transform(long key) {
        CipherStep cipher = CipherRegistry.getOrCreate(key);
        long result = cipher.transform(key);

        int[] shiftTable = cipher.getSharedTable();
        // Overwrites the chosen cipher's table only after its transform has produced the result,
        // so this call's result is unaffected; later steps see the copied values. The shared table
        // must hold at least 64 entries.
        System.arraycopy(table, 0, shiftTable, 0, 64);

        if (next != null) {
            // The next step's return value is discarded; only this step's result is returned.
            next.transform(key);
        }
        return result;
    }

    @Override
    public int[] getSharedTable() {
        return CipherRegistry.shiftTable;
    }

    @Override
    public boolean isBefore(CipherStep other) {
        if (this == other) {
            return true;
        } else if (other instanceof ChainedCipher) {
            // Orders instances of this class by identity hash
            return (System.identityHashCode(this) - System.identityHashCode(other)) <= 0;
        }
        // Steps of other classes are never ordered before this one.
        return false;
    }

    public void setCounter(long counter) {
        this.counter = counter;
    }
}
