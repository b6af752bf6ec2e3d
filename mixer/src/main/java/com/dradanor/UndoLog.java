/*
 * Records one undoable edit to a project's tracks and replays it in either direction. A single
 * added or removed note is logged as an ENTER or LEAVE op with lastNote. Larger edits push up to
 * three ops with startStep and fill the inserted and removed note lists or the shift parameters.
 * applyOps runs the ops from last to first, then swapOps turns each op into its inverse, so the
 * next apply redoes what the previous one undid. Each apply toggles dirty and pending: after
 * startStep, applyIfDirty undoes and applyIfPending then redoes. A note with non-zero duration
 * stands for two events, the note and a velocity-0 event at time plus duration.
 */
package com.dradanor;

public class UndoLog {
    private Project project;
    /**
     * Target track; REINSERT and TAKE_OUT overwrite it with the track of the first note in their
     * list.
     */
    private byte track;
    private EventList removedNotes = null;
    private EventList insertedNotes = null;
    /**
     * Capacity is 3; a fourth startStep before reset or begin throws ArrayIndexOutOfBoundsException.
     */
    private byte ops[] = new byte[3];
    private int opCount = 0;
    public static final byte OP_REINSERT = 1;
    public static final byte OP_TAKE_OUT = 2;
    public static final byte OP_SHIFT = 3;
    public static final byte OP_ENTER = 4;
    public static final byte OP_LEAVE = 5;
    /**
     * Shift parameters for OP_SHIFT; swapOps negates length on every apply.
     */
    private int offset;
    private int length;
    /**
     * Used only by OP_ENTER and OP_LEAVE.
     */
    private Event lastNote;
    private boolean dirty;
    private boolean pending;
    private Event pendingNote;

    public UndoLog(Project project) {
        this.project = project;
        // begin ensures both note lists exist before any logInsert or logRemove.
        begin();
    }

    public void startStep(byte op) {
        // Appends the op and marks the log as ready to undo.
        ops[opCount++] = op;
        dirty = true;
        pending = false;
    }

    public EventList getRemovedNotes() {
        return removedNotes;
    }

    /**
     * Leaves both note lists null. begin must run before logRemove or logInsert.
     */
    public void reset() {
        removedNotes = null;
        insertedNotes = null;
        opCount = 0;
        return;
    }

    public void begin() {
        // Clears the op array and gives fresh, empty note lists.
        ops[0] = 0;
        opCount = 0;
        removedNotes = new EventList();
        insertedNotes = new EventList();
    }

    public void logAddedNote(final Event note) {
        track = note.track;
        // reset discards any earlier step, so this single-note op replaces the whole log.
        reset();
        startStep(OP_ENTER);
        lastNote = note;
    }

    public void logRemovedNote(final Event note) {
        track = note.track;
        reset();
        startStep(OP_LEAVE);
        lastNote = note;
    }

    public void logInsert(final int time, final byte track, final byte pitch, final byte velocity,
	                         final int length) {
        // Only the note itself is stored; its velocity-0 partner is derived from the duration when
        // ops are applied.
        insertedNotes.insert(new Event(time, track, pitch, velocity, length));
    }

    public void logRemove(final int time, final byte track, final byte pitch,  final byte velocity,
	                       final int length) {
        removedNotes.insert(new Event(time, track, pitch, velocity, length));
    }

    public void logShift(final int offset, final int length, final byte track) {
        this.track = track;
        this.offset = offset;
        this.length = length;
    }

    // выполняет записанные операции с конца, затем обращает их для следующего вызова
    private void applyOps() {
        // Ops are executed in reverse order: [SHIFT, REINSERT] runs REINSERT first, then SHIFT.
        for (int k = opCount - 1; k >= 0; k--)
            switch (ops[k]) {
            case OP_REINSERT:
                EventList list = null;
                Event note = removedNotes.first();
                if (note != null)
                    track = note.track;
                list = project.getTrack(track);
                note = removedNotes.first();
                Event pair;
                for (; note != null; note = note.next) {
                    list.insert(new Event(note.time, note.track, note.pitch, note.velocity, note.duration));
                    if (note.duration != 0) {
                        // For a note at time 100 with duration 20, the partner velocity-0 event
                        // goes in at time 120.
                        pair = new Event(note.time + note.duration, note.track, note.pitch, (byte) 0,
						                 note.duration);
                        list.insert(pair);
                    }
                }

                break;

            case OP_TAKE_OUT:
                list = null;
				note = insertedNotes.first();
                if (note != null)
                    track = note.track;
                list = project.getTrack(track);
				note = insertedNotes.first();
                for (; note != null; note = note.next) {
                    // Removal matches on time, track, pitch and velocity, then also removes the
                    // velocity-0 partner when the duration is non-zero.
                    list.removeMatch(note.time, note.track, note.pitch, note.velocity);
                    if (note.duration != 0)
                        list.removeMatch(note.time + note.duration, note.track, note.pitch, (byte) 0);
                }

                break;

            case OP_SHIFT:
                // Shifts by -length; because swapOps negates length, the next apply shifts back by
                // the same amount.
                EventEditor.shiftEvents(project.getTrack(track), offset, -length, null);
                break;

            case OP_ENTER:
                project.getTrack(track).removeMatch(lastNote.time, lastNote.track, lastNote.pitch, lastNote.velocity);
                if (lastNote.duration != 0)
                    project.getTrack(track).removeMatch(lastNote.time + lastNote.duration, lastNote.track,
													 lastNote.pitch, (byte) 0);
                break;

            case OP_LEAVE:
                project.getTrack(track).insert(new Event(lastNote.time, lastNote.track, lastNote.pitch,
														 lastNote.velocity, lastNote.duration));
                if (lastNote.duration != 0)
                    project.getTrack(track).insert(new Event(lastNote.time + lastNote.duration, lastNote.track,
															 lastNote.pitch, (byte) 0, lastNote.duration));
                break;

            default:
                break;
        }
        // Inverting after execution makes the log ready for the opposite direction.
        swapOps();

        // Toggling both flags means only one of applyIfDirty and applyIfPending fires next.
        dirty = !dirty;
        pending = !pending;
    }

    // заменяет каждую операцию обратной и меняет списки нот местами
    private void swapOps() {
        // switched[i] is taken from ops[opCount-1-i], so the order is reversed as well as
        // inverted: [SHIFT, REINSERT] becomes [TAKE_OUT, SHIFT].
        final byte switched[] = new byte[3];
        EventList tempList = insertedNotes;
        EventList tempList2 = removedNotes;
        for (int i = 0; i < opCount; i++)
            switch (ops[opCount - 1 - i]) {
            case OP_REINSERT:
                switched[i] = OP_TAKE_OUT;
                // The notes just reinserted become the ones the inverse TAKE_OUT removes.
                tempList = removedNotes;
                break;

            case OP_TAKE_OUT:
                switched[i] = OP_REINSERT;
                tempList2 = insertedNotes;
                break;

            case OP_SHIFT:
                switched[i] = OP_SHIFT;
                // For length 4, the first apply shifts by -4; length becomes -4, so the next apply
                // shifts by +4.
                length = -length;
                break;

            case OP_ENTER:
                switched[i] = OP_LEAVE;
                break;

            case OP_LEAVE:
                switched[i] = OP_ENTER;
                break;
        }

        // A list is replaced only if its op was present; otherwise the original list is kept.
        insertedNotes = tempList;
        removedNotes = tempList2;
        ops = switched;
    }

	public void applyIfDirty() {
        // Undo entry point: runs the ops only if no undo has happened since the last startStep or
        // redo.
        if (dirty)
            applyOps();
	}

    public void applyIfPending() {
        // Redo entry point: runs the ops only after an undo has made pending true.
        if (pending)
            applyOps();
    }
}
