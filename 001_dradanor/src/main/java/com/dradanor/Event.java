package com.dradanor;

/**
 * Node of a doubly linked event list. Links start null and flags start at zero.
 */
public class NoteEvent
{
  public int tick;
  public byte pitch;
  public byte velocity;
  public byte channel;
  public byte flags;
  public int duration;

  public NoteEvent next = null;
  public NoteEvent previous = null;

  public NoteEvent( int _tick, byte _pitch, byte _velocity, byte _channel, int _duration )
  {
    tick = _tick;
    pitch = _pitch;
    velocity = _velocity;
    channel = _channel;

    duration = _duration;

    flags = 0;
  }
}
