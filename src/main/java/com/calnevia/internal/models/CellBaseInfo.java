/*
 * Mutable holder filled one setter at a time, with no getters. Any field whose setter is never
 * called keeps Java's default of 0, false or null, so an absent value cannot be told from a real
 * zero.
 */
package com.calnevia.internal.models;

/**
 * One cell the radio sees, as AndroidSystemInfo.getCellInfos fills it; the meaning of id1 to id5
 * depends on the cell type.
 */
public class CellBaseInfo {

    /**
     * Free text: nothing here checks it against a fixed set of cell types.
     */
    private String cellType;
    private boolean connected;
    private int id1;
    private int id2;
    private int id3;
    private int id4;
    private int id5;
    private int strength;
    private int frequency;
    /**
     * The time is kept as text while ageMs is a plain long, and nothing checks that the two agree.
     */
    private String timestamp;
    private long ageMs;
    private int timingAdvance;

    public void setCellType(String cellType) { this.cellType = cellType; }

    public void setConnected(boolean connected) { this.connected = connected; }

    public void setId1(int id1) { this.id1 = id1; }

    public void setId2(int id2) { this.id2 = id2; }

    public void setId3(int id3) { this.id3 = id3; }

    public void setId4(int id4) { this.id4 = id4; }

    public void setId5(int id5) { this.id5 = id5; }

    public void setStrength(int strength) { this.strength = strength; }

    public void setFrequency(int frequency) { this.frequency = frequency; }

    public void setTimestamp(String timestamp) { this.timestamp = timestamp; }

    public void setAgeMs(long ageMs) { this.ageMs = ageMs; }

    public void setTimingAdvance(int timingAdvance) { this.timingAdvance = timingAdvance; }
}
