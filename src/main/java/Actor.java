/*
 * Steps one animation through its frames and draws the current frame's parts from SpriteManager's
 * tables. The constructor, reset or setAnimation choose the animation and clear the frame
 * counters; update is then called once per tick to advance frameTick and frameIndex, and draw
 * blits each module of the current frame at offsetX, offsetY. Both read the same SpriteManager
 * arrays, so animIndex must be a valid row of animFrames.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Plays one animation from a SpriteManager at a pixel offset.
 */
public final class Actor
{
  public int animIndex;
  public int offsetX;
  public int offsetY;
  /**
   * Ticks spent on the current frame; 0 means the frame is just starting.
   */
  public int frameTick;
  public int frameIndex;
  public boolean finished;
  
  public Actor()
  {
    offsetX = 0;
    offsetY = 0;
    finished = false;
  }
  
  public Actor(int animIndex, int posX, int posY)
  {
    this.animIndex = animIndex;
    offsetX = posX;
    offsetY = posY;
    frameTick = 0;
    frameIndex = 0;
    finished = false;
  }
  
  public final void reset(int anim, int posX, int posY)
  {
    animIndex = anim;
    offsetX = posX;
    offsetY = posY;
    frameTick = 0;
    frameIndex = 0;
    finished = false;
  }
  
  public final void setAnimation(int anim)
  {
    animIndex = anim;
    frameTick = 0;
    frameIndex = 0;
    finished = false;
  }
  
  // Returns 0 while a frame is held, 1 when a new frame starts, 2 once a non-looping animation has ended
  public final int update(SpriteManager data, boolean actorCollision)
  {
    if (finished) {
      return 2;
    }
    int status = 0;
    // This id indexes the frame's duration in aframeExtra. Example with duration 3: three calls
    // return 1, 0, 0, and the third moves on to the next frame.
    int animId = data.animFrames[animIndex][frameIndex];
    if (frameTick == 0)
    {
      status = 1;
      // Offsets add up over time, so with flag 0x400 the actor drifts by the frame's aframeX and
      // aframeY each time that frame starts.
      if ((actorCollision) && ((data.flags & 0x400) != 0))
      {
        offsetX += data.aframeX[animId];
        offsetY += data.aframeY[animId];
      }
    }
    frameTick += 1;
    if (frameTick >= data.aframeExtra[animId])
    {
      frameTick = 0;
      frameIndex += 1;
      if (frameIndex >= data.animFrames[animIndex].length)
      {
        if ((data.animFlags[animIndex] & 0x1) == 0)
        {
          // Steps back to the last frame so draw still gets a valid index after the animation
          // ends.
          frameIndex -= 1;
          finished = true;
          status = 2;
        }
        else
        {
          frameIndex = 0;
          status = 1;
        }
      }
    }
    return status;
  }
  
  public final void draw(Graphics g, SpriteManager data)
  {
    int partId = data.aframeIndex[data.animFrames[animIndex][frameIndex]];
    int partCount = data.frameData[partId].length;
    for (int p = 0; p < partCount; p++)
    {
      int i = data.frameData[partId][p];
      byte flags = 0;
      // Bits 0x1 and 0x2 of the module flag pass through as drawRegion's transform argument;
      // without SpriteManager flag 0x80 the transform stays 0.
      if ((data.flags & 0x80) != 0)
      {
        byte f = data.fmoduleFlags[i];
        if ((f & 0x1) != 0) {
          flags = 1;
        }
        if ((f & 0x2) != 0) {
          flags = (byte)(flags | 0x2);
        }
      }
      int frame = data.fmoduleIndex[i];
      try
      {
        g.drawRegion(data.images[data.moduleFlags[frame]], data.moduleX[frame], data.moduleY[frame], data.moduleW[frame], data.moduleH[frame], flags, offsetX + data.fmoduleA[i], offsetY + data.fmoduleB[i], 0);
      }
      catch (Exception e)
      {
        GameCanvas.log("CActor.paint error:\n" + e.toString());
      }
    }
  }
}
