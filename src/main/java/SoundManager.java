/*
 * Plays MIDI sound effects stored in a resource pak through a one-slot request queue. init wraps
 * the pak entries in realized players at a fixed volume and starts the queue. playSound filters
 * requests by the sound switch, the slot range and a 150 ms gap, then enqueues them. Each
 * PlayQueue.run pass, on the thread started by start or through runQueue, hands the waiting
 * request to startSound, which switches sounds or declines within 450 ms of the last start.
 * currentSound and lastPlayTime are shared by all of these steps, and pause and resume stop and
 * restart the queue.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundManager {
  public final static SoundManager instance = new SoundManager();
  private PlayQueue playQueue = null;
  /**
   * One player per sound slot, indexed by sound number; a null slot means its player could not be
   * built or was dropped after a failed start.
   */
  private Player[] players = new Player[17];
  @SuppressWarnings("unused")
private boolean playing = false;
  /**
   * Slot of the last started sound, or -1 when none; startSound stops it before switching.
   */
  private int currentSound = -1;
  /**
   * Time in ms of the last successful start; stopSound pushes it far into the past so neither the
   * 150 ms nor the 450 ms gap blocks the next request.
   */
  private long lastPlayTime = 0;

  /**
   * Holds at most one waiting request and serves it one pass at a time; it is registered as
   * listener on each player built by createPlayer but ignores their events.
   */
  final class PlayQueue implements Runnable, PlayerListener {
    public PlayQueue() {
    }

    public void playerUpdate(Player player, String event, Object eventData) {
    }

    public void enqueue(int sound) {
      // Only enqueued while the queue is empty, so requests made while a sound is waiting are
      // dropped, as are requests made once a stopped queue has released its vector.
      if( pending == null )
        return;
      synchronized(pending) {
        if( pending.size() == 0 ) {
          pending.addElement( new Integer( sound ) );
        }
      }
    }

    /**
     * The new thread executes run once, so later requests are served only by further run calls
     * such as runQueue.
     */
    public void start() {
      if( !running ) {
        running = true;
        if( pending == null )
          pending = new Vector(5);
        new Thread(this).start();
      }
    }

    /**
     * Only clears the flag; the next run pass discards the waiting request and releases the
     * vector.
     */
    public void stop() {
      running = false;
    }

    private boolean running = false;
    private Vector pending;

    /**
     * A single pass with no loop, so it must be called repeatedly to keep the queue moving.
     */
    public void run() {
      if( running ) {
        int toPlay = -1;
        synchronized(pending) {
          if( pending.size() == 0 ) {
            Thread.yield();
          } else {
            try
            {
              toPlay = ((Integer)pending.firstElement()).intValue();
  
              if (toPlay < 17)
              {
                // The request is removed when startSound returns true or throws
                // IllegalStateException, since played then stays true; a false return, for example
                // within 450 ms of the previous start, keeps it for the next pass.
                boolean played = true;
                try {
                  played = SoundManager.this.startSound(toPlay);
                } catch (IllegalStateException ise) { System.out.println("play error"); }
                if (played)
                  pending.removeElementAt(0);
              }
            }
            catch (Exception e) { }
          }
        }
      } else if( pending != null ) {
        // When stopped, pending requests are discarded and the vector is released; start creates
        // a new one.
        pending.removeAllElements();
        pending = null;
      }
    }
  }

  /**
   * The queue is stopped first so no waiting request restarts a sound after stopSound.
   */
  public void pause() {
    if( playQueue != null ) {
      playQueue.stop();
      stopSound();
    }
  }

  /**
   * start acts only on a stopped queue and builds a fresh vector if a run pass already released
   * the old one.
   */
  public void resume() {
    if( playQueue != null )
      playQueue.start();
  }

  public void init() {
    loadSounds();
  }

  /**
   * Only the sound index reaches playSound; vol, count and interval have no effect.
   */
  public void play(int sound, int vol, int count, int interval) {
    playSound(sound, true, vol);
  }

  public void stop() {
    stopSound();
  }

  public boolean isEnabled() {
    return Resources.soundOn;
  }

  public boolean isMuted() { return false; }

  /**
   * Runs one queue pass on the caller's thread; before init has built the queue it does nothing.
   */
  public synchronized void runQueue() {
    if( playQueue != null )
      playQueue.run();
  }

  /**
   * Guarded by playQueue, so only the first init loads. Entries are read from entry 0 onward, each
   * fully into memory, until the first exception, which leaves later slots null; the pak stream is
   * closed and cleared either way.
   */
  private void loadSounds() {
    if( playQueue != null ) return;
    playQueue = new PlayQueue();
    currentSound = -1;
    playing = false;
    byte[] data = null;
    Resources.loadPak( "/sounds.pak" );
    Resources.seekEntry( 0 );

    try
    {
      for( int i=0; i<=17; ++i ) {
        data = new byte[ Resources.entrySizes[ i ] ];
        new DataInputStream( Resources.resourceStream ).readFully( data );
        ByteArrayInputStream bro = new ByteArrayInputStream( data );
        synchronized(players) {
          players[ i ] = createPlayer(bro);
          bro = null;
          data = null;
        }
      }
    } catch( Exception se ) {
    }
    finally
    {
      try {
        Resources.resourceStream.close();
        Resources.resourceStream = null;
      }
      catch(Exception e) {}
    }
    playQueue.start();
  }

  @SuppressWarnings("unused")
  public void playSound( int index, boolean doPlay, int vol ) {
    if( !isEnabled() || index < 0 || index >= 17 )
      return;
    // Example: a call 100 ms after the last start is dropped; at 150 ms it is enqueued, though
    // startSound may still hold it until 450 ms.
    long diff = System.currentTimeMillis() - lastPlayTime;
    if( diff >= 150L ) {
      playQueue.enqueue( index );
    }
  }

  /**
   * Stops the current player only while it is playing, without deallocating it; errors are
   * printed, not thrown.
   */
  private void stopSound() {
    try {
      if( currentSound >= 0 && currentSound < 17 ) {
        synchronized(players) {
        if( players[currentSound] != null && players[currentSound].getState() == Player.STARTED )
			    players[currentSound].stop();
        }
      }
      lastPlayTime = -1000000L;
    } catch(Exception e) {
      System.out.println("StopSound Error : " + e.toString());
    }
  }

  /**
   * Reads entries 0 through index, each into a new buffer, so the returned stream holds entry
   * index alone; if a read fails it wraps the last buffer allocated.
   */
  private InputStream loadSoundStream( int index ) {
    byte[] data = null;
    Resources.loadPak( "/sounds.pak" );
    Resources.seekEntry( 0 );

    try
    {
      for( int i=0; i<=index; ++i ) {
        data = new byte[ Resources.entrySizes[ i ] ];
        new DataInputStream( Resources.resourceStream ).readFully( data );
      }
    }
    catch( Exception se ) {
    }
    finally
    {
      try {
        Resources.resourceStream.close();
        Resources.resourceStream = null;
      }
      catch(Exception e) { }
    }

    ByteArrayInputStream bro = new ByteArrayInputStream( data );
    return bro;
  }

  /**
   * Builds a MIDI player, registers the queue as its listener, realizes it and sets level 35 on
   * the 0 to 100 VolumeControl scale; any exception yields null.
   */
  private Player createPlayer( InputStream in  ) {
    try {
      final Player player = Manager.createPlayer( in, "audio/midi" );
      player.addPlayerListener( playQueue );
      if( player.getState() != Player.CLOSED ) {
        try {
          player.realize();
        } catch( MediaException e ) { }
      }
      ((VolumeControl)player.getControl("VolumeControl")).setLevel(20+15);
      return player;
    } catch( Exception ex ) {
    }
    return null;
  }

  /**
   * Builds a player only for an empty slot, reloading its entry from the pak; an exception clears
   * the slot.
   */
  private void preload( int index ) {
    try {
      if( index < 0 && index >= 17 ) return;
      synchronized(players) {
        if( players[ index ] != null ) return;
        InputStream in = loadSoundStream( index );
        players[ index ] = createPlayer( in );
      }
    } catch( Exception ex ) {
      synchronized(players) {
        players[ index ] = null;
      }
    }
  }

  /**
   * Returns false to keep a request queued and true to drop it. A different current sound is
   * stopped, and its player is deallocated unless it is REALIZED; asking for the current sound
   * instead restarts its existing player.
   */
  public boolean startSound(int soundId)
  {
    if (soundId == -1) return false;
    long currTime = System.currentTimeMillis();
    boolean retry = false;
    try
    {
    try
    {
      if( currentSound >= 0 && currentSound < 17 ) {
        if( currTime - lastPlayTime < 450L )
          return false;
        stopSound();
        if( currentSound == soundId )
          retry = true;
        if( soundId >= 0 && soundId < 17 ) {
        synchronized(players) {
          if( !retry && players[currentSound] != null )
          {
            if( players[currentSound].getState() == Player.STARTED )
              players[currentSound].stop();
            if( players[currentSound].getState() != Player.REALIZED )
              players[currentSound].deallocate();
          }
        }
        currentSound = -1;
        }
      }
      if( soundId >= 0 && soundId < 17 ) {
        synchronized(players) {
        if( retry == false )
        {
          preload( soundId );
          if( players[soundId] == null )
          {
            return false;
          }
          // A player still UNREALIZED is not started, yet the method goes on to return true.
          if( players[soundId].getState() != Player.UNREALIZED )
          {
            try
            {
              players[soundId].start();
            }
            catch (MediaException me) { }
          }
        }
        else if( players[soundId] != null )
        {
          if( players[soundId].getState() == Player.STARTED )
          {
            try
            {
              players[soundId].stop();
            }
            catch (MediaException me) { }
            try
            {
              players[soundId].start();
            }
            catch (MediaException me) { }
          }
          if( players[soundId].getState() == Player.REALIZED )
          {
            try
            {
              players[soundId].stop();
            }
            catch (MediaException me) { }
            try
            {
              players[soundId].start();
            }
            catch (MediaException me) { }
          }
          if( players[soundId].getState() == Player.PREFETCHED )
          {
            try
            {
              players[soundId].start();
            }
            catch (MediaException me) { }
          }
        }
        }
      }
    }
    catch( Exception ex ) {
        // Other failures drop the slot's player so preload rebuilds it later, and return true so
        // the queue discards the request.
        synchronized(players) {
          if( players[soundId] != null )
            players[soundId] = null;
        }
        return true;
    }
    }
    catch( ArrayIndexOutOfBoundsException ex )  { }
    // Reached on success and after an index error; the new slot's start time gates the next
    // switch.
    currentSound = soundId;
    lastPlayTime = currTime;
    return true;
  }
}
