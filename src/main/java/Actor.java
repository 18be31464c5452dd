import javax.microedition.lcdui.Graphics;

/**
 * Plays one animation from a SpriteData at a pixel offset.
 */
public final class Actor
{
  public int animIndex;
  public int offsetX;
  public int offsetY;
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
  public final int update(SpriteData data, boolean actorCollision)
  {
    if (finished) {
      return 2;
    }
    int status = 0;
    int animId = data.animAFrames[animIndex][frameIndex];
    if (frameTick == 0)
    {
      status = 1;
      // With flag 0x400 and actorCollision set, each new frame adds its offset, so the movement
      // accumulates across frames.
      if ((actorCollision) && ((data.flags & 0x400) != 0))
      {
        offsetX += data.aframeOffsetX[animId];
        offsetY += data.aframeOffsetY[animId];
      }
    }
    frameTick += 1;
    // Durations count update calls. A duration of 3 holds the frame for 3 calls, and only the
    // first of them returns 1.
    if (frameTick >= data.aframeDurations[animId])
    {
      frameTick = 0;
      frameIndex += 1;
      if (frameIndex >= data.animAFrames[animIndex].length)
      {
        // Bit 0 of animFlags makes the animation loop. Otherwise the actor stays on the last frame
        // and returns 2 from then on.
        if ((data.animFlags[animIndex] & 0x1) == 0)
        {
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
  
  public final void draw(Graphics g, SpriteData data)
  {
    int partId = data.aframeFrames[data.animAFrames[animIndex][frameIndex]];
    int partCount = data.frameModules[partId].length;
    for (int p = 0; p < partCount; p++)
    {
      int i = data.frameModules[partId][p];
      byte flags = 0;
      // With flag 0x80, module bits 0x1 and 0x2 become drawRegion transforms 1 (vertical flip) and
      // 2 (mirror); both together give 3, a 180-degree rotation.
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
      int frame = data.fmoduleModules[i];
      // A failing module is logged and the remaining modules are still drawn.
      try
      {
        g.drawRegion(data.images[data.moduleImages[frame]], data.moduleX[frame], data.moduleY[frame], data.moduleWidth[frame], data.moduleHeight[frame], flags, offsetX + data.fmoduleX[i], offsetY + data.fmoduleY[i], 0);
      }
      catch (Exception e)
      {
        RallyGame.log(new StringBuffer().append("CActor.paint error:\n").append(e.toString()).toString());
      }
    }
  }
}
