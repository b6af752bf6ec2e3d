/*
 * One note with start time, track, pitch, velocity and duration, a selection flag starting at 0,
 * and next and prev links for chaining.
 */
package com.dradanor;

public class Event
{
  public int time;
  public byte pitch;
  public byte velocity;
  public byte track;
  public byte selected;
  public int duration;

  public Event next = null;
  public Event prev = null;

  public Event( int _time, byte _track, byte _pitch, byte _velocity, int _duration )
  {
    time = _time;
    pitch = _pitch;
    velocity = _velocity;
    track = _track;

    duration = _duration;

    selected = 0;
  }
}
