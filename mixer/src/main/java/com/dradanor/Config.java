/*
 * Holds the shared lookup tables and the one mutable setting of the editors: instrument names
 * indexed by slot plus one, so the drum slot -1 maps to entry 0; drum names indexed by key minus
 * 35; and ticksPerCell, the tick width of one grid cell. Every member is static, so a value set
 * through applyResolution is what every later reader of ticksPerCell gets.
 */
package com.dradanor;

/**
 * Shared tables and the grid scale of the editors.
 */
public class Config {
	/**
	 * Entry 0 is the drum kit (slot -1); entries 1..128 are the General MIDI programs 0..127.
	 */
	public static final String[] instrumentNames = {
		"Ударные",
		"Acoustic Grand Piano", "Bright Acoustic Piano", "Electric Grand Piano", "Honky-tonk Piano",
		"Electric Piano 1", "Electric Piano 2", "Harpsichord", "Clavinet",
		"Celesta", "Glockenspiel", "Music Box", "Vibraphone",
		"Marimba", "Xylophone", "Tubular Bells", "Dulcimer",
		"Drawbar Organ", "Percussive Organ", "Rock Organ", "Church Organ",
		"Reed Organ", "Accordion", "Harmonica", "Tango Accordion",
		"Acoustic Guitar (nylon)", "Acoustic Guitar (steel)", "Electric Guitar (jazz)", "Electric Guitar (clean)",
		"Electric Guitar (muted)", "Overdriven Guitar", "Distortion Guitar", "Guitar Harmonics",
		"Acoustic Bass", "Electric Bass (finger)", "Electric Bass (pick)", "Fretless Bass",
		"Slap Bass 1", "Slap Bass 2", "Synth Bass 1", "Synth Bass 2",
		"Violin", "Viola", "Cello", "Contrabass",
		"Tremolo Strings", "Pizzicato Strings", "Orchestral Harp", "Timpani",
		"String Ensemble 1", "String Ensemble 2", "Synth Strings 1", "Synth Strings 2",
		"Choir Aahs", "Voice Oohs", "Synth Voice", "Orchestra Hit",
		"Trumpet", "Trombone", "Tuba", "Muted Trumpet",
		"French Horn", "Brass Section", "Synth Brass 1", "Synth Brass 2",
		"Soprano Sax", "Alto Sax", "Tenor Sax", "Baritone Sax",
		"Oboe", "English Horn", "Bassoon", "Clarinet",
		"Piccolo", "Flute", "Recorder", "Pan Flute",
		"Blown Bottle", "Shakuhachi", "Whistle", "Ocarina",
		"Lead 1 (square)", "Lead 2 (sawtooth)", "Lead 3 (calliope)", "Lead 4 (chiff)",
		"Lead 5 (charang)", "Lead 6 (voice)", "Lead 7 (fifths)", "Lead 8 (bass + lead)",
		"Pad 1 (new age)", "Pad 2 (warm)", "Pad 3 (polysynth)", "Pad 4 (choir)",
		"Pad 5 (bowed)", "Pad 6 (metallic)", "Pad 7 (halo)", "Pad 8 (sweep)",
		"FX 1 (rain)", "FX 2 (soundtrack)", "FX 3 (crystal)", "FX 4 (atmosphere)",
		"FX 5 (brightness)", "FX 6 (goblins)", "FX 7 (echoes)", "FX 8 (sci-fi)",
		"Sitar", "Banjo", "Shamisen", "Koto",
		"Kalimba", "Bagpipe", "Fiddle", "Shanai",
		"Tinkle Bell", "Agogo", "Steel Drums", "Woodblock",
		"Taiko Drum", "Melodic Tom", "Synth Drum", "Reverse Cymbal",
		"Guitar Fret Noise", "Breath Noise", "Seashore", "Bird Tweet",
		"Telephone Ring", "Helicopter", "Applause", "Gunshot"
	};

	/**
	 * General MIDI drum names of keys 35..81: entry i names key 35 + i.
	 */
	public static final String[] labels = {
		"Acoustic Bass Drum", "Bass Drum 1", "Side Stick", "Acoustic Snare",
		"Hand Clap", "Electric Snare", "Low Floor Tom", "Closed Hi-Hat",
		"High Floor Tom", "Pedal Hi-Hat", "Low Tom", "Open Hi-Hat",
		"Low-Mid Tom", "Hi-Mid Tom", "Crash Cymbal 1", "High Tom",
		"Ride Cymbal 1", "Chinese Cymbal", "Ride Bell", "Tambourine",
		"Splash Cymbal", "Cowbell", "Crash Cymbal 2", "Vibraslap",
		"Ride Cymbal 2", "Hi Bongo", "Low Bongo", "Mute Hi Conga",
		"Open Hi Conga", "Low Conga", "High Timbale", "Low Timbale",
		"High Agogo", "Low Agogo", "Cabasa", "Maracas",
		"Short Whistle", "Long Whistle", "Short Guiro", "Long Guiro",
		"Claves", "Hi Wood Block", "Low Wood Block", "Mute Cuica",
		"Open Cuica", "Mute Triangle", "Open Triangle"
	};

	/**
	 * Ticks in one grid cell, a 32nd note.
	 */
	public static int ticksPerCell = 30;

	/**
	 * Stores the value as given, with no range check or conversion, so callers pass ticks per cell
	 * rather than per quarter. With the default 30, eight cells make the 240-tick quarter that a
	 * 32nd-note cell implies.
	 */
	public static void applyResolution(int ticks) {
		ticksPerCell = ticks;
	}
}
