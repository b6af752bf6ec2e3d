package com.dradanor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Reads and writes standard MIDI files through the bound FileSystem, and renders songs and single
 * notes into a temporary file that the playback Callback plays. Progress is the percent of the
 * bytes read or written.
 */
public class Sequencer implements ProgressSource {
	/** A bare name: each FileSystem keeps it in its own temporary place. */
	private static final String TEMP_NAME = "dradanor.mid";

	private CommandRunner runner;
	private FileSystem files;
	private int done = 0;
	/**
	 * Kept above zero so getValue never divides by zero. parseSong uses 1 when the length is
	 * unknown.
	 */
	private int total = 1;

	private byte[] data;
	private int pos;

	public Sequencer(CommandRunner runner, FileSystem files) {
		this.runner = runner;
		this.files = files;
	}

	public void setFileSource(FileSystem files) {
		this.files = files;
	}

	public int getValue() {
		// For example, 512 of 2048 bytes gives 25. With total at 1 for an unknown length, the
		// value can go past 100.
		return done * 100 / total;
	}

	public void refresh() {
		done = 0;
	}

	public void cancel() {
		stop();
	}

	/**
	 * Stops the playing player.
	 */
	public void stop() {
		runner.releasePlayer();
	}

	/**
	 * The last file written or read by the bound FileSystem, where prepareSong puts its output.
	 */
	public String getOutputUri() {
		return files.getDefaultFolder();
	}

	public Project parseSong(String uri) throws IOException {
		int handle = files.open2(uri, false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// The length may be unknown (-1): then the stream is read until it ends.
			int length = files.getLength2(handle);
			byte[] buf = new byte[1024];
			done = 0;
			total = length > 0 ? length : 1;
			int n = 1;
			// Stops at the end of the stream or once length bytes are in. Each read asks for no
			// more than what remains.
			while (n > 0 && (length < 0 || done < length)) {
				n = files.read(handle, buf, 0, length < 0 ? buf.length : Math.min(buf.length, length - done));
				if (n > 0) {
					out.write(buf, 0, n);
					done += n;
				}
			}
		} finally {
			files.close2(handle);
		}
		data = out.toByteArray();
		pos = 0;
		return parse();
	}

	private Project parse() throws IOException {
		if (readInt(4) != 0x4D546864) // "MThd"
			throw new IOException("not a MIDI file");
		// A header longer than six bytes is skipped by jumping to end.
		int end = readInt(4) + pos;
		int format = readInt(2);
		int chunks = readInt(2);
		int division = readInt(2);
		// Only formats 0 and 1 are taken. Division is read unsigned, so a value above 0x7FFF has
		// bit 15 set (the SMPTE form) and is rejected.
		if (format > 1 || division <= 0 || division > 0x7FFF)
			throw new IOException("unsupported MIDI file");
		pos = end;

		Project song = new Project();
		song.setResolution(division);
		// Fewer than eight bytes left cannot hold a chunk header, so a cut file keeps the tracks
		// read so far.
		for (int i = 0; i < chunks && pos + 8 <= data.length; i++) {
			boolean track = readInt(4) == 0x4D54726B; // "MTrk"
			end = readInt(4) + pos;
			if (track)
				parseTrack(song, Math.min(end, data.length));
			pos = end;
		}

		// A channel with notes and no program gets program 0 so that it is listed.
		for (byte ch = 0; ch < 16; ch++) {
			for (Event ev = song.getTrack(ch).first(); ev != null; ev = ev.next) {
				if (ev.track == ch && song.getSlot(ch) == Project.EMPTY_SLOT)
					song.setSlot(ch, 0);
			}
		}
		return song;
	}

	private void parseTrack(Project song, int end) throws IOException {
		int t = 0;
		int status = 0;
		while (pos < end) {
			t += readVarLen();
			// A data byte with the top bit clear reuses the previous status. With no status yet, 0
			// reaches the default case and throws.
			if ((data[pos] & 0x80) != 0)
				status = data[pos++] & 0xFF;
			byte ch = (byte) (status & 0x0F);
			switch (status & 0xF0) {
			case 0x80:
			case 0x90:
				byte pitch = data[pos++];
				byte velocity = data[pos++];
				// A note-on with velocity 0 counts as a note-off.
				if (status >= 0x90 && velocity != 0) {
					song.addNote(t, ch, pitch, velocity, 0, false);
					break;
				}
				// endNote searches back from the list's cursor, which a tempo or time signature
				// read into track 0 moves; from the end it finds the note-on that is still open.
				song.getTrack(ch).seek(Integer.MAX_VALUE);
				song.endNote(t, ch, pitch);
				break;
			case 0xC0:
				// Channel 9 keeps the drum kit.
				if (ch != 9)
					song.setSlot(ch, data[pos]);
				pos++;
				break;
			case 0xB0:
				if (data[pos] == 7)
					song.setVolume(ch, (byte) ((data[pos + 1] + 1) / 2));
				pos += 2;
				break;
			case 0xA0:
			case 0xE0:
				pos += 2;
				break;
			case 0xD0:
				pos++;
				break;
			case 0xF0:
				if (status == 0xFF) {
					int type = data[pos++];
					int length = readVarLen();
					if (type == 0x51)
						song.createTempoEvent(t, readInt(3));
					else if (type == 0x58)
						song.setTimeSignature(data[pos], data[pos + 1]);
					else if (type == 0x2F)
						return;
					// readInt(3) already consumed the tempo bytes, so only the rest is skipped.
					// The time signature was read without moving pos.
					pos += type == 0x51 ? length - 3 : length;
				} else {
					// Every other 0xF0-range status is skipped as a length-prefixed block.
					int length = readVarLen();
					pos += length;
				}
				// Meta and system events cancel the running status.
				status = 0;
				break;
			default:
				throw new IOException("bad MIDI data at " + pos);
			}
		}
	}

	private int readInt(int bytes) throws IOException {
		if (pos + bytes > data.length)
			throw new IOException("MIDI file is cut short");
		int value = 0;
		while (bytes-- > 0)
			value = (value << 8) | (data[pos++] & 0xFF);
		return value;
	}

	private int readVarLen() throws IOException {
		int value = 0;
		int b;
		do {
			b = readInt(1);
			// Each byte adds seven bits, and the top bit is set on all but the last, e.g. 0x81
			// 0x48 gives 200.
			value = (value << 7) | (b & 0x7F);
		} while ((b & 0x80) != 0);
		return value;
	}

	/**
	 * Writes the song as one format-0 file and returns the FileSystem's response. For playback
	 * only the channels that play are written, from startAt on, shifted to 0.
	 */
	public String renderSong(Project song, int startAt, boolean forPlayback, String name)
			throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int ch = 0; ch < 16; ch++) {
			if (song.getSlot(ch) != Project.EMPTY_SLOT && (!forPlayback || song.shouldPlay(ch))) {
				// A negative slot other than EMPTY_SLOT gets no program change, only volume.
				if (song.getSlot(ch) >= 0)
					writeEvent(out, 0, 0xC0 | ch, song.getSlot(ch), -1);
				// Volume is doubled back to the MIDI range and capped, e.g. 64 gives 127.
				writeEvent(out, 0, 0xB0 | ch, 7, Math.min(song.getVolume(ch) * 2, 127));
			}
		}

		// The sixteen tracks are merged in time order.
		Event[] heads = new Event[16];
		for (int ch = 0; ch < 16; ch++)
			heads[ch] = song.getTrack(ch).first();
		int last = 0;
		while (true) {
			int ch = -1;
			for (int i = 0; i < 16; i++)
				if (heads[i] != null && (ch < 0 || heads[i].time < heads[ch].time))
					ch = i;
			if (ch < 0)
				break;
			Event ev = heads[ch];
			heads[ch] = ev.next;
			int t = forPlayback ? ev.time - startAt : ev.time;
			if (ev instanceof BinaryChunk) {
				// Binary chunks before startAt are kept and written at time 0.
				t = Math.max(t, 0);
				writeVarLen(out, t - last);
				out.write(((BinaryChunk) ev).data, 0, ((BinaryChunk) ev).data.length);
			} else if (t >= 0 && (!forPlayback || song.shouldPlay(ch))) {
				writeEvent(out, t - last, 0x90 | ch, ev.pitch, ev.velocity);
			} else {
				// A skipped note leaves last unchanged, so the next delta still counts from the
				// last written event.
				continue;
			}
			last = t;
		}
		writeEvent(out, 0, 0xFF, 0x2F, 0);
		return write(name, midiFile(song.getShortResolution(), out.toByteArray()));
	}

	public void prepareSong(Project song, int startAt, boolean forPlayback) throws IOException {
		renderSong(song, startAt, forPlayback, TEMP_NAME);
	}

	/**
	 * Renders one note of the given instrument (negative: the drum kit on channel 9), a quarter
	 * long.
	 */
	public void prepareNote(byte instrument, byte note, byte velocity) throws IOException {
		int ch = instrument < 0 ? 9 : 0;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (instrument >= 0)
			writeEvent(out, 0, 0xC0 | ch, instrument, -1);
		writeEvent(out, 0, 0x90 | ch, note, velocity);
		// 96 ticks at division 96 is one quarter. A note-on with velocity 0 ends the note.
		writeEvent(out, 96, 0x90 | ch, note, 0);
		writeEvent(out, 0, 0xFF, 0x2F, 0);
		write(TEMP_NAME, midiFile((short) 96, out.toByteArray()));
	}

	private static byte[] midiFile(short division, byte[] track) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Header length 6, format 0 and one track, then the division and the track length, both
		// big-endian.
		byte[] header = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1,
				(byte) (division >> 8), (byte) division, 'M', 'T', 'r', 'k',
				(byte) (track.length >> 24), (byte) (track.length >> 16),
				(byte) (track.length >> 8), (byte) track.length };
		out.write(header, 0, header.length);
		out.write(track, 0, track.length);
		return out.toByteArray();
	}

	/**
	 * Hands the whole file to the FileSystem in one write.
	 */
	private String write(String name, byte[] file) throws IOException {
		done = 0;
		total = file.length;
		int handle = files.open2(name, true);
		try {
			files.write(handle, file, 0, file.length);
			done = file.length;
		} finally {
			files.close2(handle);
		}
		return files.getResponse();
	}

	/**
	 * Writes a delta time, a status and one or two data bytes (a negative second one is left out).
	 */
	private static void writeEvent(ByteArrayOutputStream out, int delta, int status, int data1, int data2) {
		writeVarLen(out, delta);
		out.write(status);
		out.write(data1);
		if (data2 >= 0)
			out.write(data2);
	}

	private static void writeVarLen(ByteArrayOutputStream out, int value) {
		int shift = 28;
		while (shift > 0 && (value >> shift) == 0)
			shift -= 7;
		for (; shift > 0; shift -= 7)
			out.write(0x80 | ((value >> shift) & 0x7F));
		out.write(value & 0x7F);
	}
}
