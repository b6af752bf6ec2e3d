/*
 * Holds a song: sixteen per-channel event lists, a program slot, volume and enabled flag for each
 * channel, and the tempo, resolution and time signature. Track 0 also carries the global tempo and
 * time-signature chunks. Note edits go into the EventLists, and addNote and removeNote also record
 * to the UndoLog. Playback filtering uses the enabled flags through updateFilter and shouldPlay.
 * Seeking and position percent share their scroll state with NoteEditorCanvas as static fields.
 */
package com.dradanor;

public class Project {
    private String name;

    private EventList tracks[];
    private EventList defaultTrack;
    private Event pendingEvent;
    /**
     * End tick returned by the last removeNote, or EventList.NOT_FOUND when it removed nothing.
     */
    private int lastTick;

    public final static int CHANNEL_NONE = 0;
    private int clockRate;
    private int bpm;
    private int resolution;

    public final static int EMPTY_SLOT = -127;
    /**
     * Program per channel, indexed 0 to 15; EMPTY_SLOT marks a free channel.
     */
    private int slots[];
    private byte volumes[];
    public final static byte DEFAULT_VELOCITY = (byte)64;
    private boolean enabled[];
    /**
     * When true, shouldPlay lets through only the enabled channels.
     */
    private boolean filtered;

    private int beatsPerBar = 4;
    private int denominatorPower = 2;

    private BinaryChunk timeSignatureEvent = null;
    private UndoLog recorder;

    public Project(String name) {
        setName(name);
        tracks = new EventList[16];
        for (int i=0; i<16; ++i) {
            tracks[i] = new EventList();
        }

        slots = new int[16];
        volumes = new byte[16];
        enabled = new boolean[16];
        for (int n = 0; n < 16; n++) {
            slots[n] = EMPTY_SLOT;
            volumes[n] = (byte)32;
            enabled[n] = false;
        }
        // Channel 9 starts reserved for program -1, so allocateSlot hands program -1 nothing until
        // slot 9 is set back to EMPTY_SLOT.
        slots[9] = -1;
        filtered = false;
        clockRate = 1193046;
        bpm = 60;
        setResolution(240);
        // The undo log is built last, once the project's arrays exist.
        recorder = new UndoLog(this);
    }

    public Project() {
        this("new");
    }

    public void release() {
        // After this, every method that reaches a track throws NullPointerException.
        tracks = null;
    }

    public String[] getInstrumentNames() {
        String[] gmPatches = Config.instrumentNames;
        // First counts the used slots to size the array, then fills it in channel order.
        int nf = 0;
        for (int i = 0; i < 16; i++) {
            if (slots[i] != EMPTY_SLOT) {
                ++nf;
            }
        }
        String[] sns = new String[nf];
        for (int i = 0, k = 0; i < 16; i++) {
            if (slots[i] != EMPTY_SLOT) {
                // The +1 offset lets program -1 map to entry 0.
                sns[k++] = gmPatches[slots[i] + 1];
            }
        }
        return sns;
    }

    /**
     * Program -1 may only take channel 9 and other programs never do; returns -1 when no matching
     * slot is free.
     */
    public byte allocateSlot(int program) {
        if (program == -1) {
            if (slots[9] == EMPTY_SLOT) {
                slots[9] = program;
                return (byte)9;
            }
        } else {
            int channel = 0;
            // Reads as (channel < 16 && occupied) || channel == 9, so index 9 is skipped even when
            // empty.
            while (channel < 16 && slots[channel] != EMPTY_SLOT || channel == 9) {
                ++channel;
            }
            if (channel < 16) {
                slots[channel] = program;
                return (byte)channel;
            }
        }
        return (byte)-1;
    }

    public void setSlot(int i, int program) {
        if (i >= 0) {
            slots[i] = program;
        }
    }

    public int[] getSlots() {
        // Returns copies, so changes to the returned arrays don't reach the project.
        int[] g = new int[slots.length];
        for (int n = 0; n < slots.length; n++) {
            g[n] = slots[n];
        }
        return g;
    }

    public int getSlot(int i) {
        return slots[i];
    }

    public void setVolume(int i, byte vol) {
        volumes[i] = vol;
    }

    public byte getVolume(int i) {
        return volumes[i];
    }

    public byte[] getVolumes() {
        byte ab[] = new byte[volumes.length];
        for (int i = 0; i < volumes.length; i++) {
            ab[i] = volumes[i];
        }

        return ab;
    }

    public boolean[] getEnabledFlags() {
        boolean ab[] = new boolean[enabled.length];
        System.arraycopy(enabled, 0, ab, 0, enabled.length);
        return ab;
    }

    public void setEnabled(int idx, boolean param) {
        enabled[idx] = param;
    }

    public void setFiltered(boolean flag) {
        filtered = flag;
    }

    public void updateFilter() {
        // Filtering is on exactly when at least one channel is enabled, so with none enabled every
        // channel plays.
        boolean flag = false;
        for (int i = 0; i < slots.length; i++) {
            if (enabled[i]) {
                flag = true;
            }
        }

        filtered = flag;
    }

    public boolean shouldPlay(int channel) {
        return !filtered || enabled[channel];
    }

    public boolean isFiltered() {
        return filtered;
    }

    public void addNote(int t, byte channel, byte pitch, byte vol, int duration,
            boolean saveToUndoLog) {
        tracks[channel].insert(new Event(t, channel, pitch, vol, duration));
        if (saveToUndoLog) {
            // The undo log gets its own Event rather than the one stored in the track.
            recorder.logAddedNote(
                    new Event(t, channel, pitch, vol, duration));
        }
    }

    public void endNote(int tx, byte channel, byte pitch) {
        // Closes an open note: a start at 480 ended at 720 gets duration 240, and a zero-velocity
        // event is added at 720. With no match, a zero-length zero-velocity event is still
        // inserted.
        Event ev = tracks[channel].findByChannel(channel, pitch);
        if (ev != null) {
            ev.duration = tx - ev.time;
            tracks[channel].insert(
                    new Event(tx, channel, pitch, (byte)0, ev.duration));
        } else {
            tracks[channel]
                    .insert(new Event(tx, channel, pitch, (byte)0, 0));
        }
    }

    public void addNoteOff(int tx, byte channel, byte pitch, int duration) {
        tracks[channel].insert(new Event(tx, channel, pitch, (byte)0, duration));
    }

    /**
     * The overlap window spans one grid cell: tx to tx + ticksPerCell - 1.
     */
    public void removeNote(int tx, byte channel, byte pitch, byte vol) {
        lastTick = tracks[channel].removeOverlapping(tx, tx
                + Config.ticksPerCell - 1, channel, pitch, vol, null);
        if (lastTick == EventList.NOT_FOUND) {
            return;
        }

        int duration;
        // -1 from removeOverlapping means no end was found, so the undo entry records a zero
        // duration.
        if (lastTick == -1) {
            duration = 0;
        } else {
            duration = lastTick - tx;
        }

        recorder.logRemovedNote(new Event(tx, channel, pitch, vol, duration));
    }

    /**
     * Channel -1 applies the range to all sixteen tracks.
     */
    public void removeNotes(int p1, int p2, byte channel, byte pitch, byte vol) {
        if (channel == -1) {
            for (int i = 0; i < 16; i++) {
                // The channel passed down stays -1, so each track's removal is not limited to one
                // channel value.
                tracks[i].removeOverlapping(p1, p2, channel, pitch, vol, null);
            }
        } else {
            tracks[channel].removeOverlapping(p1, p2, channel, pitch, vol, null);
        }
    }

    public Event getNoteAt(int t, int channel) {
        return tracks[channel].seek(t);
    }

    public BinaryChunk createTempoEvent(int tx, int micros) {
        // Writing a tempo event also sets clockRate to 500000, whatever micros is.
        clockRate = 500000;
        byte data[] = { -1, 81, 3, 3, 4, 5 };

        // Stores micros big-endian in bytes 3 to 5: 500000, which is 0x07A120, becomes 0x07, 0xA1
        // and 0x20. Only the low 24 bits are kept.
        for (int i = 5; i >= 3; i--) {
            data[i] = (byte)(micros & 0xff);
            micros >>= 8;
        }

        BinaryChunk be = new BinaryChunk(tx, data);
        tracks[0].insert(be);
        return be;
    }

    public void removeGlobalEvent(Event ev) {
        tracks[0].remove(ev);
    }

    public static int bpmToMicros(int bpm) {
        // 120 bpm gives 500000. Zero throws ArithmeticException, and so does zero in microsToBpm.
        return 60000000 / bpm;
    }

    public static int microsToBpm(int micros) {
        return 60000000 / micros;
    }

    public void setResolution(int f) {
        // Config gets ticks per beat, which is resolution divided by 8; the default 240 gives 30.
        resolution = f;
        Config.applyResolution(getTicksPerBeat());
    }

    public short getShortResolution() {
        // A value above 32767 wraps when narrowed to a short.
        return (short)resolution;
    }

    public int getTicksPerBeat() {
        return resolution / 8;
    }

    public void setBpm(int bpm) {
        this.bpm = bpm;
    }

    public int getBpm() {
        return bpm;
    }

    public EventList getTrack(int i) {
        return tracks[i];
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void seekToPercent(int perc, byte track) {
        int p;
        if (perc == 0) {
            p = 0;
        } else {
            // Jumps to the start of the event found at that fraction of the song's length, or to
            // that fraction itself on a track with no events.
            p = getLastTick() * perc / 100;
            Event ev = getNoteAt(p, track);
            if (ev != null) {
                p = ev.time;
            }

            // The cursor column resets only for a nonzero percent; perc 0 leaves it unchanged.
            NoteEditorCanvas.cursorColumn = 0;
        }
        NoteEditorCanvas.scrollColumn = (short)(p / Config.ticksPerCell);
    }

    public int getPositionPercent() {
        int lastTick = getLastTick();
        // The divisor falls back to 1, so an empty song gives 0 rather than a division by zero.
        return NoteEditorCanvas.scrollColumn * Config.ticksPerCell * 100 /
                (lastTick > 0 ? lastTick : 1);
    }

    public int getLastTick() {
        int lastTick = 0;
        for (int i = 0; i < 16; i++) {
            // Seeking to the largest tick finds the last event of each track. Its time plus its
            // duration is that track's end, and the greatest end wins.
            Event lastNote = getNoteAt(Integer.MAX_VALUE, i);
            if (lastNote != null) {
                int tick = lastNote.time + lastNote.duration;
                if (tick > lastTick) {
                    lastTick = tick;
                }
            }
        }

		return lastTick;
	}

    public UndoLog getRecorder() {
        return recorder;
    }

    public int getBeatsPerBar() {
        return beatsPerBar;
    }

    public int getBeatPower() {
        return denominatorPower;
    }

    public void setTimeSignature(int beatsPerBar, int denomPow) {
        this.beatsPerBar = beatsPerBar;
        denominatorPower = denomPow;
        // The chunk is inserted at tick 0 on first use only. Later calls rewrite bytes 3 and 4 of
        // that same chunk, so the track never holds two of them.
        if (timeSignatureEvent == null) {
            byte data[] = { -1, 88, 4, 4, 2, 24, 8 };
            data[3] = (byte)beatsPerBar;
            data[4] = (byte)denomPow;

            BinaryChunk be = new BinaryChunk(0, data);
            tracks[0].insert(be);
            timeSignatureEvent = be;
        } else {
            timeSignatureEvent.data[3] = (byte)beatsPerBar;
            timeSignatureEvent.data[4] = (byte)denomPow;
        }
    }
}
