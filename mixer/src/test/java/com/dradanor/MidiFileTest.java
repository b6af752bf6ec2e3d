/*
 * Writes small MIDI files byte by byte into the emulator's /c folder and parses them with a
 * Sequencer bound to JsrFileStorage, checking slots, volumes, notes, tempo and time signature. One
 * test renders a parsed song back to a file and parses it again to compare. Others cover meta
 * events between a note's start and end, and files that must be refused. tempoAt and notes turn a
 * Project into values the assertions can compare.
 */
package com.dradanor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class MidiFileTest {
    /**
     * Shared by all tests; it keeps its parse position and progress between calls.
     */
    static Sequencer sequencer;

    @BeforeClass
    public static void boot() throws Exception {
        sequencer = new Sequencer(Phone.boot().getSongManager(), new JsrFileStorage());
    }

    static void write(String name, int... bytes) throws IOException {
        write(new File(MainMenuTest.C, name), bytes);
    }

    static void write(File file, int... bytes) throws IOException {
        file.getParentFile().mkdirs();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ByteArrayOutputStream keeps the low eight bits of each int, so literals above 127 need
        // no casts.
        for (int b : bytes)
            out.write(b);
        FileOutputStream f = new FileOutputStream(file);
        out.writeTo(f);
        f.close();
    }

    static void writeSample() throws IOException {
        writeSample(new File(MainMenuTest.C, "sample.mid"));
    }

    /** A format-1 file: a tempo track, then notes with running status and events to skip. */
    static void writeSample(File file) throws IOException {
        // Track 2 is 59 bytes. It holds program 40 and volume 100 on channel 1, a program on
        // channel 9, and a SysEx and a text meta to skip. Then come notes 60 and 62 on channel 1
        // (62 by running status), 64 on channel 2 and a pitch bend to skip. Ends follow at 48 and
        // 96, and the drum 36 runs from 48 to 96.
        write(file,
                'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 1, 0, 2, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 19,
                0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20,
                0, 0xFF, 0x58, 4, 3, 3, 24, 8,
                0, 0xFF, 0x2F, 0,
                'M', 'T', 'r', 'k', 0, 0, 0, 59,
                0, 0xC1, 40,
                0, 0xB1, 7, 100,
                0, 0xC9, 5,
                0, 0xF0, 2, 1, 0xF7,
                0, 0xFF, 0x03, 2, 'h', 'i',
                0, 0x91, 60, 80,
                0, 62, 70,
                0, 0x92, 64, 90,
                0, 0xE1, 0, 64,
                48, 0x81, 60, 0,
                0, 0x91, 62, 0,
                0, 0x99, 36, 100,
                48, 36, 0,
                0, 0x82, 64, 0,
                0, 0xFF, 0x2F, 0);
    }

    @Test
    public void readsChannelsNotesTempoAndTimeSignature() throws Exception {
        writeSample();
        Project song = sequencer.parseSong("/c/sample.mid");
        assertEquals(96, song.getShortResolution());
        // Channel 2 had notes but no program, so parse gives it slot 0. Channel 9 keeps the drum
        // slot -1 despite its program change, and channel 0 has nothing.
        assertEquals(40, song.getSlot(1));
        assertEquals(0, song.getSlot(2));
        assertEquals(-1, song.getSlot(9));
        assertEquals(Project.EMPTY_SLOT, song.getSlot(0));
        // Volume 100 is read as (100 + 1) / 2 = 50.
        assertEquals(50, song.getVolume(1));
        assertEquals(3, song.getBeatsPerBar());
        assertEquals(3, song.getBeatPower());
        // The sample's tempo bytes are expected to give 120 bpm.
        assertEquals(120, Project.microsToBpm(tempoAt(song, 0)));
        // Note 62 ends at 48 through a note-on of velocity 0, so both channel-1 notes last 48.
        assertEquals("0:60:80:48 0:62:70:48", notes(song, 1));
        assertEquals("0:64:90:96", notes(song, 2));
        assertEquals("48:36:100:48", notes(song, 9));
        // The whole file was read, so done equals total.
        assertEquals(100, sequencer.getValue());
    }

    @Test
    public void writesOneFormat0TrackThatReadsBackTheSame() throws Exception {
        writeSample();
        Project song = sequencer.parseSong("/c/sample.mid");
        // The string is the FileSystem's response, which renderSong returns.
        assertEquals("Файл сохранён", sequencer.renderSong(song, 0, false, "/c/copy.mid"));
        RandomAccessFile f = new RandomAccessFile(new File(MainMenuTest.C, "copy.mid"), "r");
        assertEquals(0x4D546864, f.readInt());
        f.readInt();
        // One format-0 file: format 0, one track, and division 96 as parsed.
        assertEquals(0, f.readShort());
        assertEquals(1, f.readShort());
        assertEquals(96, f.readShort());
        f.close();

        Project copy = sequencer.parseSong("/c/copy.mid");
        for (int ch = 0; ch < 16; ch++) {
            assertEquals(song.getSlot(ch), copy.getSlot(ch));
            assertEquals(notes(song, ch), notes(copy, ch));
        }
        assertEquals(tempoAt(song, 0), tempoAt(copy, 0));
        assertEquals(3, copy.getBeatsPerBar());

        // Every volume reads back as it was written.
        for (int volume = 0; volume <= 64; volume++) {
            // Volumes are written as min(v * 2, 127) and read as (x + 1) / 2. So 64 goes to 127
            // and back to 64, and 63 to 126 and back to 63: the clamp loses nothing.
            song.setVolume(2, (byte) volume);
            sequencer.renderSong(song, 0, false, "/c/copy.mid");
            assertEquals(volume, sequencer.parseSong("/c/copy.mid").getVolume(2));
        }
    }

    /** A time signature after a note starts, and a tempo change where the same pitch starts again. */
    @Test
    public void metaEventsDoNotChangeWhichNoteAnEndCloses() throws Exception {
        write("meta.mid",
                'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 35,
                0, 0x90, 60, 80,
                0, 0xFF, 0x58, 4, 3, 2, 24, 8,
                96, 0x80, 60, 0,
                0, 0x90, 60, 80,
                0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20,
                96, 0x80, 60, 0,
                0, 0xFF, 0x2F, 0);
        // Both notes last 96. Each end closes the open pitch-60 note even though the time
        // signature and the tempo, kept in track 0 with the notes, come between.
        assertEquals("0:60:80:96 96:60:80:96", notes(sequencer.parseSong("/c/meta.mid"), 0));
    }

    @Test
    public void refusesWhatIsNotAMidiFile() throws Exception {
        // The first four bytes are not the header tag.
        write("text.mid", 'h', 'e', 'l', 'l', 'o', ' ', 'w', 'o', 'r', 'l', 'd');
        try {
            sequencer.parseSong("/c/text.mid");
            fail();
        } catch (IOException e) {
            assertEquals("not a MIDI file", e.getMessage());
        }
        // The header stops after 12 bytes, so length, format and chunk count are read, but the
        // division read runs past the end.
        write("cut.mid", 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1);
        try {
            sequencer.parseSong("/c/cut.mid");
            fail();
        } catch (IOException e) {
            assertEquals("MIDI file is cut short", e.getMessage());
        }
    }

    /** The tempo change at this tick, in microseconds a quarter, or -1. */
    static int tempoAt(Project song, int tick) {
        // Only a BinaryChunk at exactly this tick whose second byte is the tempo type counts. Its
        // bytes 3..5 are joined big-endian into one 24-bit value.
        for (Event e = song.getTrack(0).first(); e != null; e = e.next)
            if (e instanceof BinaryChunk && e.time == tick && ((BinaryChunk) e).data[1] == 0x51) {
                byte[] d = ((BinaryChunk) e).data;
                return (d[3] & 0xFF) << 16 | (d[4] & 0xFF) << 8 | d[5] & 0xFF;
            }
        return -1;
    }

    /** Note-ons as "time:pitch:velocity:duration". */
    static String notes(Project song, int ch) {
        StringBuffer s = new StringBuffer();
        // Note ends and BinaryChunks are left out; each duration is what parse gave the note
        // start.
        for (Event e = song.getTrack(ch).first(); e != null; e = e.next)
            if (!(e instanceof BinaryChunk) && e.velocity != 0)
                s.append(e.time).append(':').append(e.pitch).append(':').append(e.velocity)
                        .append(':').append(e.duration).append(' ');
        return s.toString().trim();
    }
}
