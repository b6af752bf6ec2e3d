package com.dradanor;

public class EventEditor
{
	EventList buffer = null;
	private byte sourceTrack = 0;
	private int sourceTicksPerUnit;

	public static final int

	MODE_OVERLAY = 0,
			MODE_REPLACE = 1,
			MODE_SPREAD = 2;

	public static final byte STATE_ON = 0x01, STATE_OFF = 0x00;

	public void load(Project project, byte track, int start,
						  int end, boolean includeEvents)
	{
		buffer = new EventList();
		sourceTicksPerUnit = project.getShortResolution();

		// Copy the selected events of the track, or mark the events in range as selected.
		if (!includeEvents)
			copySelected(buffer, project.getTrack(track));
		else scaleEvents(buffer, sourceTicksPerUnit, track, 0,
						  project.getTrack(track), sourceTicksPerUnit, track, start,
						  end, null, includeEvents);

		// Recorded so applyStretch can match buffer events by their original track.
		sourceTrack = track;
	}

	public int applyStretch(Project project, byte track, int time,
						int mode)
	{
		int result = 0;
		// An empty clipboard, such as a copy with nothing selected, inserts nothing.
		if (buffer != null && buffer.first() != null)
		{
			EventList result_list = project.getTrack(track);
			short ticks_per_unit = project.getShortResolution();
			UndoLog undo = project.getRecorder();

			// Each mode opens undo steps in a fixed order: removal, shift, insertion.
			undo.begin();

			switch (mode)
			{
			case MODE_SPREAD: // Make room by shifting later events.
				undo.startStep(UndoLog.OP_REINSERT);
				undo.startStep(UndoLog.OP_SHIFT);
				undo.startStep(UndoLog.OP_TAKE_OUT);
				// The buffer holds times from zero, so the time of its last event is its length in
				// source ticks.
				int end = buffer.seek(Integer.MAX_VALUE).time;
				// Length is rescaled to the target resolution, e.g. 960 source ticks at 480 per
				// unit into a 240-per-unit project gives 480. Integer division truncates.
				int delta = end * ticks_per_unit / sourceTicksPerUnit;

				shiftEvents(result_list, time, delta, undo);
				undo.logShift(time, delta, track);
				result = end;

				break;
			case MODE_REPLACE: // Clear the range the buffer will cover.
				undo.startStep(UndoLog.OP_REINSERT);
				undo.startStep(UndoLog.OP_TAKE_OUT);
				result_list.removeOverlapping(time, time + buffer.seek(Integer.MAX_VALUE).time * ticks_per_unit
						/ sourceTicksPerUnit, track, (byte) -1, (byte) 0x7F, undo);
				break;
			case MODE_OVERLAY: // Insert only.
				undo.startStep(UndoLog.OP_TAKE_OUT);
				break;
			}

			// Stretch events in time.
			scaleEvents(result_list, ticks_per_unit, track, time,
					buffer, sourceTicksPerUnit, sourceTrack, 0, Integer.MAX_VALUE, undo, false);
		}

		return result;
	}

	public static void copySelected(EventList destination,
								 EventList source)
	{
		// Marks that no selected event has been seen yet; the first selected event sets the
		// origin, so copied times start at zero.
		int origin_time = -1;

		// Copy all selected events in source to destination and
		// keep their relative paces.
		Event ptr = source.first();
		while (ptr != null)
		{
			if (ptr.selected == STATE_ON)
			{
				if (origin_time == -1)
					origin_time = ptr.time;

				destination.insert(
						new Event(ptr.time - origin_time, ptr.track,
								ptr.pitch, ptr.velocity, ptr.duration));
			}
			ptr = ptr.next;
		}
	}

	public static void scaleEvents(EventList destination, int destination_ticks_per_unit,
			byte destination_track, int destination_time,
			EventList source, int source_ticks_per_unit,
			byte source_track, int source_start_time, int source_end_time,
			UndoLog undo, boolean include_events)
	{
		Event ptr = source.seek(source_start_time);

		while (ptr != null && ptr.time <= source_end_time)
		{
			if (ptr.track == source_track)
			{
				// Only handle events whose counterpart lies within the
				// scope of the operation.
				if (((ptr.velocity == 0) &&
						(ptr.time - ptr.duration >= source_start_time)) ||
						((ptr.velocity != 0) &&
								(ptr.time + ptr.duration <= source_end_time)))
				{
					// Off events are only marked, never copied.
					if (ptr.velocity != 0 || include_events)
					{
						if (!include_events)
						{
							// Converts the offset from the range start into destination ticks,
							// e.g. offset 300 at 480→240 ticks per unit gives 150, added to
							// destination_time.
							int new_time = destination_time
							+ (ptr.time - source_start_time)
							* destination_ticks_per_unit
							/ source_ticks_per_unit;
							int new_duration = ptr.duration
							* destination_ticks_per_unit
							/ source_ticks_per_unit;

							destination.insert(new Event(
									new_time, destination_track, ptr.pitch,
									ptr.velocity, new_duration));

							// A zero-length note gets no off event.
							if (new_duration > 0)
								destination.insert(new Event(new_time
										+ new_duration, destination_track,
										ptr.pitch,
										(byte) 0,
										new_duration));

							if (undo != null)
								undo.logInsert(new_time, destination_track,
										ptr.pitch, ptr.velocity, new_duration);
						}
						else
						{
							ptr.selected = STATE_ON;
						}
					}
				}
			}

			ptr = ptr.next;
		}
	}

	public static void shiftEvents(EventList list, int start_time,
								int delta, UndoLog undo)
	{
		/*
		 * Walk backwards from the last event, fixing the durations of notes
		 * that start before the start time before shifting their off events.
		 */
		Event ptr = list.seek(Integer.MAX_VALUE);

		// The walk runs from the last event back toward start_time, so with a positive delta each
		// event moves into space already vacated by later events.
		while (ptr != null && ptr.time >= start_time)
		{
			if (ptr.velocity == 0)
			{
				// An off event stores its note's length in duration, so this is the time of the
				// matching on event.
				int on_time = ptr.time - ptr.duration;

				if (on_time < start_time)
				{
					Event on_ptr = ptr.prev;

					while (on_ptr != null && (on_ptr.track != ptr.track ||
							on_ptr.pitch != ptr.pitch)) on_ptr = on_ptr.prev;
					if (on_ptr != null && (on_ptr.track == ptr.track &&
									on_ptr.pitch == ptr.pitch))
					{
						// If there is a matching ON event, then transfer
						// information to OFF event.

						// Delete ON.
						if (undo != null)
							undo.logRemove(
									on_ptr.time, on_ptr.track,
									on_ptr.pitch, on_ptr.velocity,
									on_ptr.duration);

						// Calculate new duration.
						on_ptr.duration = ptr.time -
									on_ptr.time + delta;

						// A negative delta can pull the off edge before start_time; the note is
						// then clamped to end exactly at start_time.
						if (on_ptr.time + on_ptr.duration < start_time)
						{
							on_ptr.duration = start_time - on_ptr.time;
						}

						// The on and off edges share one duration value, so the off event is kept
						// in step with the new length.
						ptr.duration = on_ptr.duration;

						// Place new ON (Over write old)
						if (undo != null)
							undo.logInsert(on_ptr.time, on_ptr.track,
									on_ptr.pitch, on_ptr.velocity,
									on_ptr.duration);
					}
				}
			}

			// Shift pointed event.
			ptr.time += delta;

			/*
             * If shifted event moves earlier than the desired start time,
             * put at the desired start time.
             */
			if (ptr.time < start_time)
			{

				/*
                 * If Event is an ON event, its move is recorded in the undo log.
                 */
				if (undo != null && ptr.velocity != 0)
				{
					/*
					 * Delete the edge that's being shifted
					 * and place one at the start time.
					 */
					undo.logRemove(ptr.time - delta, ptr.track,
							ptr.pitch, ptr.velocity, ptr.duration);

					undo.logInsert(start_time, ptr.track,
							ptr.pitch, ptr.velocity, ptr.duration);
				}

				// Events pulled earlier than start_time by a negative delta are piled up at
				// start_time rather than crossing it.
				ptr.time = start_time;
			}
			ptr = ptr.prev;
		}
	}

	public void deleteRange(Project project, byte track, int from, int to)
	{
		EventList list = project.getTrack(track);
		UndoLog undo = project.getRecorder();

		undo.begin();

		undo.startStep(UndoLog.OP_REINSERT);
		list.removeOverlapping(from, to, (byte) -1, (byte) -1, (byte) 0x7F, undo);
		undo.startStep(UndoLog.OP_SHIFT);
		undo.startStep(UndoLog.OP_TAKE_OUT);
		// from - to is negative when to > from, pulling the later events back to close the gap
		// left by the removed range.
		shiftEvents(list, from, from - to, undo);
		// Record the shift itself, with the track: the list may start with another track's event.
		undo.logShift(from, from - to, track);
	}

	public static void clearSelection(Project project, byte track)
	{
		Event begin = project.getTrack(track).first();
		while (begin != null)
		{
			begin.selected = STATE_OFF;
			begin = begin.next;
		}
	}

	public static void removeSelected(Project project, byte track)
	{
		UndoLog undo = project.getRecorder();
		undo.begin();
		undo.startStep(UndoLog.OP_REINSERT);
		project.getTrack(track).removeSelected(undo);
	}

	public static void moveSelected(Project project, byte track,
							  int time_shift, int pitch_shift, int velocity_shift)
	{
		UndoLog undo = project.getRecorder();
		// Re-insert the logged events of the track with the given offsets.
		undo.startStep(UndoLog.OP_TAKE_OUT);
		EventList events = project.getTrack(track);
		Event ptr = undo.getRemovedNotes().first();
		while (ptr != null)
		{
			if (ptr.track == track && ptr.velocity != 0)
			{
				int new_time, new_duration, new_level;
				byte new_pitch, new_velocity;

				new_time = (ptr.time + time_shift);

				// Times shifted below zero are clamped to zero.
				if (new_time < 0)
					new_time = 0;

				// The byte cast wraps on overflow rather than clamping.
				new_pitch = (byte) (ptr.pitch + pitch_shift);

				new_level = ptr.velocity + velocity_shift;
				// Levels are clamped to 1..127 so the result never becomes 0, which would turn an
				// on event into an off event.
				if (new_level < 1)
					new_level = 1;
				else if (new_level > 127)
					new_level = 127;
				new_velocity = (byte) new_level;
				new_duration = ptr.duration;

				// Add the adjusted on event.
				events.insert(new Event(
						new_time, track, new_pitch,
						new_velocity, new_duration));

				// Add its off event.
				if (ptr.duration > 0)
					events.insert(new Event(new_time + new_duration,
										track, new_pitch,
										(byte) 0, new_duration));

				// Log the inserted event.
				if (undo != null && ptr.velocity != 0)
					undo.logInsert(new_time, track, new_pitch,
							new_velocity, new_duration);
			}

			ptr = ptr.next;
		}
	}
}
