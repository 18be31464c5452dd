/*
 * Loads MIDI players for music and sound effects into one array and plays them on a worker thread
 * that the constructor starts. playMusic and playSound map an index into that array and pass it to
 * requestPlay, which stores it in pendingIndex and pendingLoop under the instance lock and
 * notifies the worker. run starts that player if no other is playing, records it in playingIndex,
 * and waits again. The constructor must run before loadPlayers, which reads midlet and registers
 * instance as each player's listener, and setEnabled(true) must be called before any request is
 * kept.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

// Plays music and sound effects on a background thread
public final class SoundManager implements Runnable, PlayerListener
{   
   /**
    * Used only to reach getClass().getResourceAsStream when loading the audio files.
    */
   private static MIDlet midlet;
   
   private static String music[] = null;
   private static String sfx[] = null;
   private static String primaryType = null;
   private static String primaryExt = null;
   private static String secondaryType = null;
   private static String secondaryExt = null;
   
   /**
    * Starts false, so requestPlay drops every request until setEnabled(true) is called.
    */
   private static boolean playbackEnabled;
   /**
    * Read here only by playSound; sound effect requests are dropped while it is false, music
    * requests are not.
    */
   public static boolean ready;
   
   /**
    * Index into players of the request the worker has not served yet, or -1 for none; a newer
    * request overwrites an older unserved one.
    */
   public static int pendingIndex = -1;
   public static boolean pendingLoop = false;
   
   private static int musicCount;
   private static int sfxCount;   
   /**
    * Last player the worker started, or -1 before the first start; isPlaying and stop use it.
    */
   private static int playingIndex;
   
   public static SoundManager instance;
   
   /**
    * Music takes slots 0 to musicCount-1 and sound effects follow, e.g. with 3 music files sound
    * effect 1 is players[4].
    */
   private static Player players[];
         
   // Construct the class
   public SoundManager(MIDlet m)
   {
      midlet = m;
      
      playingIndex = -1;
      musicCount = 0;
      sfxCount = 0;
      
      playbackEnabled = false;
      ready = false;
      
      instance = this;
      // The thread runs while GameCanvas.gameState is not 0, and finds pendingIndex at -1 unless a
      // request was left over, so it goes straight to waiting.
      new Thread(instance).start();
   }
         
   /**
    * PlayerListener callback
    */
   public final void playerUpdate(Player player, String event, Object eventData)
   {
      if (event == PlayerListener.END_OF_MEDIA)
      {
         try{
            player.stop();
         } catch (MediaException e) { e.printStackTrace(); }   
      }
   }
   
   // Load all music and sound effects
   public static void loadPlayers(String musicFiles[], int numMusic, String sfxFiles[], int numSfx)
   {
      // Determine the audio types
      primaryType = "audio/midi";
      primaryExt = ".mid";
      
      secondaryType = "audio/midi";
      secondaryExt = ".mid";
      
      musicCount = numMusic;
      sfxCount = numSfx;
      
      players = new Player[musicCount + sfxCount];
      int i = 0;
      try
      {
         for(; i < numMusic; ++i)
         {
            try
            {
               // load up the actual music files
               players[i] = Manager.createPlayer
               (
                  midlet.getClass().getResourceAsStream("/" + musicFiles[i] + primaryExt), primaryType
               );
               
               try
               {
                  // A failed prefetch is only logged; the player is still kept and gets the
                  // listener.
                  players[i].prefetch();
               }
               catch(Exception exc)
               {
                  System.out.println("prefetch 1");
                  exc.printStackTrace();
               }
               
               players[i].addPlayerListener(instance);
               
            }
            catch(Exception exc)
            {
               System.out.println("plm1");
               exc.printStackTrace();
            }
         }
         
         try
         {
            // load up the sound effect files
            for(i=0; i < numSfx; ++i)
            {
               // Unlike the music loop, one failure here ends the whole sound effect loop, since
               // its try encloses the loop.
               players[musicCount + i] = Manager.createPlayer
               (
                  midlet.getClass().getResourceAsStream("/" + sfxFiles[i] + secondaryExt), secondaryType
               );
               try
               {
                  players[musicCount + i].prefetch();
               }
               catch(Exception exc)
               {
                  System.out.println("prefetch 2");
                  exc.printStackTrace();
               }
               
               players[musicCount + i].addPlayerListener(instance);
            }
         }
         catch(Exception exc) 
         {
            System.out.println("plm3");
            exc.printStackTrace();
            
            // Keep no sound effect names if loading them failed
            numSfx = 0;
         }
      }
      catch(Exception e) { e.printStackTrace(); }
      
      music = new String[numMusic];
      sfx = new String[numSfx];
      
      for(i=0; i<numMusic; ++i)
         music[i] = musicFiles[i];
         
      for(i=0; i<numSfx; ++i)
         sfx[i] = sfxFiles[i];
   }
   
   // Set if the player should be able to play music
   public static void setEnabled(boolean mode)
   {
      playbackEnabled = mode;
   }
   
   public static boolean isEnabled()
   {
      return playbackEnabled;
   }
   
   // Play the specified music by index
   public static void playMusic(int index, boolean loop)
   {
      // loop true sets a loop count of -1 in run, so the track repeats until stopped; false plays
      // it once.
      if( index < 0 || index >= musicCount )
         return;
         
      requestPlay(index, loop);
   }
   
   // Play the specified sound effect by index
   public static void playSound(int index, boolean loop)
   {
      if(index < 0 || index >= sfxCount || !ready)
         return;
         
      requestPlay(index + musicCount, loop);
   }
   
   // Find out if we're currently playing
   public static boolean isPlaying()
   {
      if( playingIndex >= 0 && players[playingIndex].getState() == Player.STARTED )
         return true;
      return false;
   }
   
   // Stop playback
   public static void stop()
   {
      if(playingIndex >= 0)
      {
         try
         {
            players[playingIndex].stop();
         }
         catch(MediaException e) 
         {
            e.printStackTrace();
         }
      }
   }
   
   // Notify that we should start playing
   private static void requestPlay(int index, boolean loop)
   {
      // A request made while disabled is discarded, not saved for later.
      if(!playbackEnabled) return;
      
      // notify wakes the worker if it is waiting on the same lock in run.
      synchronized(instance)
      {
         pendingIndex = index;
         pendingLoop = loop;
         instance.notify();
      }
   }
   
   public final void run()
   {
      // gameState is checked only after the worker wakes, so a waiting thread stays blocked until
      // the next notify.
      while(GameCanvas.gameState != 0)
      {
         if(pendingIndex > -1 && players[pendingIndex] != null)
         {
            try
            {
               // If another player is still STARTED the request is dropped, as pendingIndex is
               // reset below; e.g. while looping music plays, every sound effect request is
               // discarded.
               if(playingIndex < 0 || players[playingIndex].getState() != Player.STARTED)
               {
                  // Assign the loop count
                  if(pendingLoop)
                     players[pendingIndex].setLoopCount(-1);
                  else
                     players[pendingIndex].setLoopCount(1);
                  
                  // Deallocate a prefetched player before starting it
                  if(players[pendingIndex].getState() == Player.PREFETCHED)
                     players[pendingIndex].deallocate();
                  
                  // Play the sound
                  players[pendingIndex].start();
                  // Recorded only after start succeeds, so a failed start keeps the previous
                  // player as current.
                  playingIndex = pendingIndex;
               }
               
               // No longer pending
               pendingIndex = -1;
               synchronized(instance)
               {
                  try
                  {
                     // Skips the wait when a request arrived after the reset, since its notify
                     // came while the worker was not waiting and would be lost.
                     if(pendingIndex < 0)
                        instance.wait();
                  }
                  catch(InterruptedException e) 
                  {
                     e.printStackTrace();
                  }
               }               
            }
            catch(Exception e)
            {
               // On a failure pendingIndex is not cleared; the next requestPlay replaces it and
               // wakes the worker.
               synchronized(instance)
               {
                  try
                  {
                     instance.wait();
                  }
                  catch(InterruptedException ie) 
                  {
                     ie.printStackTrace();
                  }
               }               
            }
         }
         else
         {
            synchronized(instance)
            {
               try
               {
                  // A request made since the check above is played without waiting.
                  if(pendingIndex < 0 || players[pendingIndex] == null)
                     instance.wait();
               }
               catch(InterruptedException e) 
               {
                  e.printStackTrace();
               }
            }            
         }
      }
   }    
}
