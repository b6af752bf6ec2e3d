package com.dradanor;

/**
 * Linked list of events storing the song in the internal DradaNor form.
 *
 */
public class EventList
{
    /**
     * The list is ordered by time. first() returns head, and link() sets it when a node has no
     * predecessor. current is a cursor shared by every method, so each
     * call may move it.
     */
    private Event current = null;
    private Event head = null;
    private Event found;
    private Event inserted;
    private int size = 0;
    private int lastTime = -1;
    private int lastFoundTime;
    private int currentTime;

    public static final int NOT_FOUND = -2;

    /**
     * Inserts the event in time order: note-ons go after the events
     * of the same time, note-offs before them.
     * @param event event to insert
     * @return the inserted event, or null if none was given
     */
    public Event insert( Event event ) {
        if( event == null )
            return null;

        currentTime = event.time;

        // The count is raised before linking, so every path below, including the new-head return,
        // keeps it right.
        size++;

        if( head == null ) { // first element becomes the head
            current = event;
            head = current;
        } else {
            inserted = event;

            if( current == null ) // start from the head
                current = head;

            // If the cursor already sits at the event's time, no search is needed.
            if( current.time != currentTime ) {
                if( currentTime < current.time ) { // searching backwards
                    found = current;

                    // we find the spot and go through notes
                    while( found != null && currentTime < found.time )
                        found = found.prev;

                    // Every event is later than the new one, so it becomes the new head in front
                    // of the old one.
                    if( found == null ) {
                        link( null, inserted, head );
                        return inserted;
                    } else
                        current = found;
                } else {
                    // searching on
                    found = current;

                    // we find the spot and go through notes
                    while( found.next != null && found.next.time < currentTime )
                        found = found.next;

                    current = found;
                }
            }

            // For times 0,10,10,20, a note-on at 10 goes after the second 10 and a note-off at 10
            // goes between 0 and the first 10. If the head itself has that time, a note-off lands
            // just after the head.
            if( event.velocity != 0 )
                while( current.next != null &&
                       currentTime == current.next.time )
                    current = current.next;
            else
                while( current.prev != null && currentTime == current.time )
                    current = current.prev;

            link( current, inserted, current.next );
            current = inserted;
        }

        return current;
    }

    private void link( Event current, Event inserted, Event next ) {
        inserted.next = next;
        if( next != null )
            next.prev = inserted;

        inserted.prev = current;
        if( current != null )
            current.next = inserted;
        else
            head = inserted;
    }

    public void removeMatch( int time, byte channel,
			     byte note, byte velocity ) {
        current = seek( time );

        while( current != null && current.time <= time ) {
            if( time  == current.time   &&
                channel == current.track &&
                note == current.pitch &&
                ( velocity != 0 ) ^ ( current.velocity == 0 ) ) {

                if( current.next != null )
                    current.next.prev = current.prev;

                if( current.prev != null )
                    current.prev.next = current.next;
                else
                    head = current.next;

                // The cursor is moved to a neighbour so it never points at the unlinked event.
                // Only the first match is removed.
                if( current.next != null )
                    current = current.next;
                else
                    current = current.prev;

                size--;
                return;
            }

            current = current.next;
        }
    }

    /**
     * Removes special event from the list.
     * @param event event to remove
     */
    public void remove( Event event ) {
        for( current = first();
             current != null;
             current = current.next )
            if( current == event ) {
                if( current.next != null )
                    current.next.prev = current.prev;

                if( current.prev != null )
                    current.prev.next = current.next;
                else
                    head = current.next;

                if( current.next != null )
                    current = current.next;
                else
                    current = current.prev;

                size--;
                return;
            }
    }

    public void removeSelected( UndoLog list )
    {
        for( current = first();
             current != null;
             current = current.next )
            if( current.selected == 1 )
            {
                // The unlinked node keeps its next pointer, so the loop can still step forward
                // from it.
                if( current.next != null )
                    current.next.prev = current.prev;

                if( current.prev != null )
                    current.prev.next = current.next;
                else
                    head = current.next;

                // Only note-ons go to the undo log.
                if( list != null && current.velocity != 0 )
                    list.logRemove( current.time, current.track,
                                     current.pitch, current.velocity,
                                     current.duration );
                size--;
            }
    }

    /**
     * Removes overlapping notes.
     * @param from first time to clear
     * @param until last time to clear
     * @param channel channel, or -1 for all channels
     * @param note note, or -1 for all notes
     * @param auto nonzero to also remove note-ons and clear up to the ends of their notes
     * @param list receives the removed note-ons, or null
     * @return time of the last removed note-off, NOT_FOUND if nothing was removed
     */
    public int removeOverlapping( int from, int until,
				  byte channel, byte note, byte auto,
				  UndoLog list )
    {
        boolean found = false;
        int latestCover;

        // An empty range is widened to one tick.
        if( from == until )
            until++;

        latestCover = until;
        lastFoundTime = -1;

        for( current = seek( from );
             current != null && current.time <= until;
             current = current.next )
        {
            // With auto set, the range is [from, until) and note-ons are removed along with
            // note-offs whose note starts at or after from. Without auto, the range is (from,
            // until] and only note-offs are removed whose note starts before from and not before
            // lastTime. For a note-off, time - length is taken as its note's start.
            if( ( ( current.track == channel || channel == -1 ) &&
                  ( ( current.time > from ) ||
                    ( auto != 0 && current.time == from ) ) &&
                  ( ( current.time < until ) ||
                    ( auto == 0 && current.time == until ) ) &&
                  ( ( current.pitch == note || note == -1 ) &&
                    (
                      ( auto != 0 &&
                        ( ( current.velocity != 0 ) ||
                          ( current.time -current.duration >= from ) ) )
                      ||
                      ( auto == 0 &&
                        ( current.velocity == 0 ) &&
                        ( lastTime <= current.time -current.duration ) &&
                          ( current.time -current.duration < from ) ) ) ) ) )
            {
                found = true;

                if( current.next != null )
                    current.next.prev = current.prev;

                if( current.prev != null )
                    current.prev.next = current.next;
                else
                    head = current.next;

                size--;

                if( auto != 0 &&
                    latestCover < current.time +current.duration )
                    latestCover = current.time + current.duration;
                if( auto != 0 && list != null && current.velocity != 0 )
                    list.logRemove(
                        current.time, current.track,
                        current.pitch, current.velocity,
                        current.duration );

                // remember the time of the removed note-off
                if( current.velocity == 0 )
                    lastFoundTime = current.time;
            }
        }

        // A second pass removes the note-offs of notes that began in the range but end after it.
        // With from 10, until 20 and a note-on at 15 of length 30, the pass covers 20..45 and
        // removes the note-off at 45.
        if( auto != 0 && latestCover > until ) {
            lastTime = from;
            removeOverlapping( until, latestCover, channel, note, (byte) 0, null);
        } else
            lastTime = -1;

        // After a second pass, lastFoundTime holds that pass's value. -1 means only note-ons were
        // removed.
        if( found == false )
            return NOT_FOUND;
        else
            return lastFoundTime;
    }

    public Event findByChannel( byte channel, byte note ) {
        if( current == null )
            return null;

        // Searches backwards from the cursor only, through found, so current is not moved.
        found = current;

        while( found != null &&
               ( found.track != channel || found.pitch != note ) )
            found = found.prev;

        return found;
    }

    /**
     * Move pointer to event with specified time.
     * @param time time to move pointer to
     * @return null if it's empty, a note's address if it's found,
     * or the last element of the list
     */
    public Event seek( int time ) {
        if( current == null ) {
            if( head == null )
                return null;

            current = head;
        }

        // Returns the first event at or after time, the head if all events are at or after it, or
        // the tail if all are earlier. For times 5,10,10,20: seek(10) gives the first 10, and
        // seek(25) gives 20.
        if( time <= current.time ) {
            found = current;

            while( found.prev != null && time <= found.time )
                found = found.prev;

            if( found.time < time && found.next != null )
                found = found.next;

            current = found;
        } else {
            found = current;

            while( found.next != null && found.time < time )
                found = found.next;

            current = found;
        }

        return current;
    }

    /**
     * Gets the size of the list.
     * @return size
     */
    public int size() {
        return size;
    }

    public Event first() {
        current = head;
        return current;
    }

    public Event next() {
        // At the end of the list the cursor stays null.
        if( current != null )
            current = current.next;

        return current;
    }
}
