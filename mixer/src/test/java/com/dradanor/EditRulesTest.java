/*
 * Drives EventList, EventEditor and the Project's undo recorder directly, with no screen, and
 * checks each result by writing a track out as time:pitch:velocity words. The song helper fills
 * track 0 with note starts plus their ends 60 ticks later, so every expected string lists both.
 * The tests edit, undo through applyIfDirty and, in one case, redo through applyIfPending.
 */
package com.dradanor;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class EditRulesTest {
    /**
     * Builds a bare event on track 0; in the expected strings a zero velocity marks a note end.
     */
    static Event note(int time, int pitch, int velocity, int duration) {
        return new Event(time, (byte) 0, (byte) pitch, (byte) velocity, duration);
    }

    /** Events as "time:pitch:velocity" words. */
    static String events(EventList list) {
        StringBuffer s = new StringBuffer();
        for (Event e = list.first(); e != null; e = e.next)
            s.append(e.time).append(':').append(e.pitch).append(':').append(e.velocity).append(' ');
        return s.toString().trim();
    }

    @Test
    public void eventListKeepsTimeOrderWithEndsBeforeStarts() {
        // Insertion order is scrambled, yet the list sorts by time. At time 10 the end 10:2:0
        // lands before the two starts although it was inserted last, and the starts 10:1 and 10:4
        // keep their insertion order.
        EventList list = new EventList();
        list.insert(note(10, 1, 90, 0));
        list.insert(note(0, 2, 90, 10));
        list.insert(note(20, 3, 90, 0));
        list.insert(note(10, 4, 90, 0));
        list.insert(note(10, 2, 0, 10));
        assertEquals("0:2:90 10:2:0 10:1:90 10:4:90 20:3:90", events(list));
        assertEquals(5, list.size());
        // The expectations show seek returning the first event at or after the time (the time-10
        // event for 5) and, past the end, the last event instead of null.
        assertSame(list.first().next, list.seek(5));
        assertEquals(3, list.seek(99).pitch);

        // seek(20) picks the only event at 20. The new 0:5 note goes after 0:2:90, which was there
        // first, and removing by reference drops the 20:3 event.
        Event last = list.seek(20);
        list.insert(note(0, 5, 90, 0));
        list.remove(last);
        assertEquals("0:2:90 0:5:90 10:2:0 10:1:90 10:4:90", events(list));
        // Only an empty list gives null from seek.
        assertNull(new EventList().seek(0));
    }

    /** A project whose track 0 holds notes (with their ends) at these times, each 60 long. */
    static Project song(int resolution, int... times) {
        Project p = new Project();
        p.setResolution(resolution);
        for (int t : times) {
            p.addNote(t, (byte) 0, (byte) 60, (byte) 90, 60, false);
            p.addNoteOff(t + 60, (byte) 0, (byte) 60, 60);
        }
        return p;
    }

    @Test
    public void spreadInsertUndoesAndRedoes() {
        // Notes at 0 and 240, each with its end 60 ticks later.
        Project p = song(240, 0, 240);
        EventEditor clipboard = new EventEditor();
        clipboard.load(p, (byte) 0, 0, 60, true);
        clipboard.load(p, (byte) 0, 0, 60, false);
        // Spreading the 0..60 clip at 120 returns the 60-tick shift it made. The copy lands at
        // 120..180, and the note at 240 moves to 300 with its end at 360.
        assertEquals(60, clipboard.applyStretch(p, (byte) 0, 120, EventEditor.MODE_SPREAD));
        String spread = events(p.getTrack(0));
        assertEquals("0:60:90 60:60:0 120:60:90 180:60:0 300:60:90 360:60:0", spread);

        // The first applyIfDirty restores the track as it was before the spread. A second call
        // changes nothing, and applyIfPending then brings the spread back.
        p.getRecorder().applyIfDirty();
        assertEquals("0:60:90 60:60:0 240:60:90 300:60:0", events(p.getTrack(0)));
        p.getRecorder().applyIfDirty();
        assertEquals("0:60:90 60:60:0 240:60:90 300:60:0", events(p.getTrack(0)));
        p.getRecorder().applyIfPending();
        assertEquals(spread, events(p.getTrack(0)));
    }

    @Test
    public void deleteRangeClosesTheGapAndUndoes() {
        // Deleting 100..200 removes the note that starts at 120 and pulls the note at 240 back by
        // the 100-tick width, to 140 with its end at 200.
        Project p = song(240, 0, 120, 240);
        new EventEditor().deleteRange(p, (byte) 0, 100, 200);
        assertEquals("0:60:90 60:60:0 140:60:90 200:60:0", events(p.getTrack(0)));
        p.getRecorder().applyIfDirty();
        assertEquals("0:60:90 60:60:0 120:60:90 180:60:0 240:60:90 300:60:0", events(p.getTrack(0)));
    }

    @Test
    public void pasteRescalesBetweenResolutions() {
        // A 60-tick note at resolution 480 pasted into a 240 song is halved: 60*240/480 = 30, so
        // its end sits at 40 + 30 = 70.
        Project from = song(480, 0);
        EventEditor clipboard = new EventEditor();
        clipboard.load(from, (byte) 0, 0, 60, true);
        clipboard.load(from, (byte) 0, 0, 60, false);
        Project to = song(240);
        clipboard.applyStretch(to, (byte) 0, 40, EventEditor.MODE_OVERLAY);
        Event pasted = to.getTrack(0).first();
        assertEquals(40, pasted.time);
        assertEquals(30, pasted.duration);
        assertSame(pasted.next, to.getTrack(0).seek(70));
        assertEquals(0, pasted.next.velocity);
    }

    @Test
    public void modifyClampsTimeAndVelocity() {
        // The note starts at 30 and ends at 90; its velocity is raised to 120 before the edit.
        Project p = song(240, 30);
        p.getTrack(0).first().velocity = 120;
        new EventEditor().load(p, (byte) 0, 0, 100, true);
        EventEditor.removeSelected(p, (byte) 0);
        assertEquals("", events(p.getTrack(0)));
        // moveSelected puts the removed selection back, shifted. Time 30-50 = -20 clamps to 0,
        // pitch 60+2 = 62, and velocity 120+20 = 140 clamps to 127. The end is placed at 0 + 60 =
        // 60, not at 90-50.
        EventEditor.moveSelected(p, (byte) 0, -50, 2, 20);
        assertEquals("0:62:127 60:62:0", events(p.getTrack(0)));
        // One undo restores the note's original time, pitch and velocity.
        p.getRecorder().applyIfDirty();
        assertEquals("30:60:120 90:60:0", events(p.getTrack(0)));
    }
}
