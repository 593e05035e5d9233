import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws tile layers revealed cell by cell from packed levels, plus snow, star and streak particle
 * effects. All state is static.
 */
public final class GameCanvas extends Canvas implements Runnable
{
  public static int pointerX;
  public static int pointerY;
  public static long elapsedTime = 0L;
  public static long elapsedTime3;
  public static int tickCount = 0;
  private static Graphics graphics;
  public static int screenId;
  private static SpriteSheet audioPlayer;
  public static String statusText;
  private static boolean needsRedraw;
  public static int doorCount;
  public static int blinkPhase;
  public static int chestCount;
  public static int cameraX;
  public static int cameraY;
  private static InputStream resourceStream;
  public static byte[][] compressedLevels;
  public static int currentFrame;
  public static int dataCount;
  public static int bufferSize;
  public static long nextFrameTime;
  public static int mapWidth;
  public static int hudTop;
  public static byte[] frameDataA;
  public static byte[] frameDataB;
  public static final int BRUSH_FRAMES = 3;
  public static final int SMALL_BRUSH = 11;
  public static final int LARGE_BRUSH = 11;
  public static final int FRAME_TIME = 50;
  /**
   * GRID_ROWS is the number of cells per row and the row stride in frameDataA/B; GRID_COLS is the
   * number of rows, so a layer holds 56*25 = 1400 cells.
   */
  public static final int GRID_ROWS = 56;
  public static final int GRID_COLS = 25;
  public static short[] inShorts;
  public static short[] orderB;
  public static int countA;
  public static int countB;
  public static Image[] effectImages;
  public static int[] frameTimes;
  public static int[] frameDurations;
  public static long nextEventTime;
  public static final short[] hitboxData;
  public static final short[] particleX;
  public static final short[] particleY;
  public static final byte[] particleColor;
  public static final byte[] particleSize;
  public static int drift;
  public static int driftTimer;
  public static final int[] particleColors;
  public static boolean isParticleOn;
  public static int blinkCounter;
  public static int centerX;
  public static int gridMargin;
  public static int gridStride;
  public static boolean cursorBlinkOn;
  private static int energy;
  private static Random random;

  // Turns each level's pixels into colour indices (-1 where transparent) and builds
  // BRUSH_FRAMES tile images for every distinct colour.
  private static void buildTiles(int[][] levels)
  {
    int[] colors = new int[64];
    int colorCount = 0;
    int level;
    int row;
    int col;
    for(level = 0; level < 8; ++level)
    {
      if(levels[level] != null)
      {
        setMapSize(levels[level]);
        // A packed level is width*height colour indices followed by three trailer bytes: width,
        // height and the mode later passed to placeTiles. Width and height are read back as signed
        // bytes, so they must stay below 128.
        compressedLevels[level] = new byte[mapWidth * hudTop + 3];
        compressedLevels[level][mapWidth * hudTop] = (byte)(mapWidth);
        compressedLevels[level][mapWidth * hudTop + 1] = (byte)(hudTop);
        compressedLevels[level][mapWidth * hudTop + 2] = (byte)(levels[level][levels[level].length - 1]);

        for(row = 0; row < hudTop; ++row)
        {
          for(col = 0; col < mapWidth; ++col)
          {
            int pixel;
            // Zero alpha marks a transparent cell.
            if(((pixel = levels[level][col + row * mapWidth]) & -16777216) == 0)
            {
              compressedLevels[level][col + row * mapWidth] = -1;
            }
            else if(colorCount == 0)
            {
              colors[colorCount] = pixel;
              compressedLevels[level][col + row * mapWidth] = (byte)(colorCount++);
            }
            else
            {
              int index;
              for(index = 0; index < colorCount && colors[index] != pixel; ++index)
              {
                ;
              }
              // When the colour table is full the search stops at 64, and writing colors[64] would
              // throw; such cells keep the default index 0.
              if(index < 64)
              {
                if(index >= colorCount)
                {
                  colors[index] = pixel;
                  ++colorCount;
                }
                compressedLevels[level][col + row * mapWidth] = (byte)(index);
              }
            }
          }
        }
      }
    }
    // loadImageData must have run first.
    int[] pixels = new int[frameTimes.length];
    effectImages = new Image[3 * colorCount];
    for(int color = 0; color < colorCount; ++color)
    {
      fillPixels(pixels, colors[color]);

      // The mask must hold 35x5 = 175 pixels; each colour's sheet is cut into three 11-pixel brush
      // frames at x = 0, 11 and 22.
      Image sheet = Image.createRGBImage(pixels, 35, 5, true);

      for(int frame = 0; frame < BRUSH_FRAMES; ++frame)
      {
          effectImages[color * BRUSH_FRAMES + frame] = Image.createImage(sheet, frame * SMALL_BRUSH, 0, SMALL_BRUSH, 5, 0);
      }
    }
    // The mask data is released here, so fillPixels cannot run again until loadImageData is called
    // anew.
    frameTimes = frameDurations = null;
  }

  private static void advanceFrame(boolean forward)
  {
    // A zero map size forces an immediate step instead of waiting for the timer.
    if(elapsedTime >= nextFrameTime || mapWidth == 0 || hudTop == 0)
    {
      int nextFrameIdx = nextIndex();

      // The last trailer byte is the reveal mode; the sequence moves on only once every pending
      // cell is placed.
      if(placeTiles(compressedLevels[nextFrameIdx], compressedLevels[nextFrameIdx][compressedLevels[nextFrameIdx].length - 1], forward))
      {
        nextFrameTime = elapsedTime + (long)(FRAME_TIME);
        currentFrame  = nextFrameIdx;
        prepareFrame(compressedLevels[currentFrame]);

        if(forward)
        {
            currentFrame -= 4;
        }
      }
    }
  }

  private static void fillLayers(byte[] bytes1, byte[] bytes2)
  {
    // This sets mapWidth and hudTop from bytes1, and both layers are indexed with that size, so
    // bytes2 must be at least as wide and tall.
    prepareFrame(bytes1);
    for(int i = 0; i < GRID_COLS; ++i)
    {
      for(int k = 0; k < GRID_ROWS; ++k)
      {
        if(k < mapWidth && i < hudTop)
        {
          setCell(k, i, bytes1[k + i * mapWidth], frameDataA);
          setCell(k, i, bytes2[k + i * mapWidth], frameDataB);
        }
        else
        {
          setCell(k, i, -1, frameDataA);
          setCell(k, i, -1, frameDataB);
        }
      }
    }
  }

  public static void setFrame(int startFrame, int frameCount)
  {
    nextFrameTime = elapsedTime + (long)(FRAME_TIME);
    dataCount     = startFrame;
    bufferSize    = frameCount;
    // The paired level is 4 away within 0..7: 2 pairs with 6, 5 with 1.
    fillLayers(compressedLevels[currentFrame = dataCount], compressedLevels[currentFrame + 4 < 8 ? currentFrame + 4 : currentFrame - 4]);
  }

  private static void setMapSize(int[] ints)
  {
    // Source pixel arrays end with width, height and mode, in that order.
    mapWidth = ints[ints.length - 3];
    hudTop = ints[ints.length - 2];
  }

  // Refills the pending cell lists (x << 8 | y) for the next frame and its paired layer.
  private static void prepareFrame(byte[] bytes)
  {
    mapWidth = bytes[bytes.length - 3];
    hudTop  = bytes[bytes.length - 2];
    int i   = nextIndex();
    byte[] bytesNext;
	if((bytesNext = compressedLevels[i]) != null )
	{
		int mapWidth1 = bytesNext[bytesNext.length - 3];
		int hudTop1   = bytesNext[bytesNext.length - 2];
		mapWidth1     = mapWidth1 >= mapWidth ? mapWidth1 : mapWidth;
		hudTop1       = hudTop1 >= hudTop ? hudTop1 : hudTop;

		// The list covers the larger of the two sizes, so cells of the old frame outside the new
		// one are visited and cleared too. Each entry packs x << 8 | y; x = 3, y = 2 gives 770. If
		// the level is null the count is left as it was.
		countA = mapWidth1 * hudTop1;
		for(int k = 0; k < countA; ++k)
		{
			inShorts[k] = (short)(k % mapWidth1 << 8 | k / mapWidth1 & 255);
		}
	}

    byte[] bytes2 = compressedLevels[i + 4 < 8 ? i + 4 : i - 4];
	if(bytes2 != null)
	{
        int mapWidth2 = bytes2[bytes2.length - 3];
        int hudTop2 = bytes2[bytes2.length - 2];
        mapWidth2   = mapWidth2 >= mapWidth ? mapWidth2 : mapWidth;
        hudTop2     = hudTop2 >= hudTop ? hudTop2 : hudTop;

        countB = mapWidth2 * hudTop2;
        for(int k = 0; k < countB; ++k) 
        {
            orderB[k] = (short)(k % mapWidth2 << 8 | k / mapWidth2 & 255);
        }
	}
     
  }

  private static int nextIndex()
  {
    // Cycles dataCount .. dataCount + bufferSize - 1; dataCount 2 and bufferSize 3 give 2, 3, 4,
    // 2.
    return currentFrame < dataCount + bufferSize - 1 ? currentFrame + 1 : dataCount;
  }

  // In mode 1 reveals up to 30 randomly chosen pending cells per call;
  // returns true once no cells are left.
  private static boolean placeTiles(byte[] frame, int mode, boolean useB)
  {
    byte mapWidthLocal  = frame[frame.length - 3];
    byte hudTopLocal    = frame[frame.length - 2];
    byte steps  = 30;
    byte step   = 0;
    
    // Any other mode reveals nothing and returns false, so advanceFrame never moves past such a
    // level.
    if ( mode == 1 )
    {
      for(step = 0; step < steps; ++step)
      {
        int pick; // index into the pending cell list
        int cellX;
        int cellY;
        if(useB)
        {
          if(countB <= 0)
          {
            // If the previous call used all 30 steps on the last cells, true comes only on the
            // next call.
            return true;
          }
          pick = randomRange(0, countB - 1);
          cellX = orderB[pick] >> 8 & 255;
          cellY = orderB[pick] & 255;
          if(cellX < mapWidthLocal && cellY < hudTopLocal)
          {
            setCell(cellX, cellY, frame[cellX + cellY * mapWidthLocal], frameDataB);
          }
          else
          {
            setCell(cellX, cellY, -1, frameDataB);
          }

          // Closing the gap keeps the remaining entries in order, at O(n) per pick.
          for(int i = pick + 1; i < countB; i++)
          {
              orderB[i - 1] = orderB[i];
          }
          countB--;
        }
        else
        {
          if(countA <= 0)
          {
            return true;
          }

          pick = randomRange(0, countA - 1);
          cellX = inShorts[pick] >> 8 & 255;
          cellY = inShorts[pick] & 255;
          if(cellX < mapWidthLocal && cellY < hudTopLocal)
          {
            setCell(cellX, cellY, frame[cellX + cellY * mapWidthLocal], frameDataA);
          }
          else
          {
            setCell(cellX, cellY, -1, frameDataA);
          }

          for(int i = pick + 1; i < countA; i++)
          {
              inShorts[i - 1] = inShorts[i];
          }
          countA--;
        }
      }
    }
    return false;
  }

  private static void setCell(int x, int y, int tileId, byte[] data)
  {
    if(tileId != -1)
    {
        int variant = randomRange(0, BRUSH_FRAMES - 1);
        tileId = variant << 8 | tileId;
    }
    // A row stride of 56 is used; -1 marks an empty cell.
    data[x + y * GRID_ROWS] = (byte)(tileId);
  }

  // Draws a 56x25 cell layer as a skewed grid of tile images starting at (x, y).
  private static void drawFrame(int x, int y, int effectall, byte[] data)
  {
      try
      {
        int shift   = 0;
        int iSpareInc;
        int xInc;
        int xInc24;
        int yInc;
        // (iSpareInc, xInc) is the screen step between cells of a row, and (xInc24, yInc) the step
        // between row starts. Mode 0 moves 6 right and 2 down per cell, and 3 left and 3 down per
        // row.
        if(effectall == 1)
        {
            iSpareInc = 8;
            xInc = -3;
            xInc24 = 6;
            yInc = 2;
        }
        else if(effectall == 2)
        {
          iSpareInc = 8;
          xInc = -3;
          xInc24 = 3;
          yInc = 3;
        }
        else
        {
          iSpareInc = 6;
          xInc = 2;
          xInc24 = -3;
          yInc = 3;
        }

        int xaux = x;
        int yaux = y;
        // x now holds the offset of row i in data, i * 56.
        x = 0;

        for(int i = 0; i < GRID_COLS; ++i)
        {
          int xa = xaux;
          int ya = yaux;
          for(int j = 0; j < GRID_ROWS; ++j)
          {
            byte tileId;
            if((tileId = data[j + x]) != -1)
            {
              // Cells off the left or bottom are skipped, but the position still advances so later
              // cells land in place.
              if(xa + LARGE_BRUSH < 0 || ya + 24 >= 320)
              {
                xa += iSpareInc;
                ya += xInc;
                continue;
              }

              // Once a non-empty cell lies past the right edge or above y 24, the rest of the row
              // is dropped.
              if(xa >= 240 || ya + 5 < 24)
              {
                break;
              }
              if(effectall == 1)
              {
                  // Mode 1 always uses the middle brush frame.
                  graphics.drawImage(effectImages[((tileId & 255) >> shift) * BRUSH_FRAMES + 1], xa, ya, 20);
              }
              else
              {
                  graphics.drawImage(effectImages[((tileId & 255) >> shift) * BRUSH_FRAMES + ((tileId & 3584) >> 8)], xa, ya, 20);
              }
            }
            xa += iSpareInc;
            ya += xInc;
          }

          xaux += xInc24;
          yaux += yInc;
          x       += GRID_ROWS;
        }

      }
      catch (Exception ex)
      {
          // Any exception, such as an out-of-range image index, ends drawing of this layer
          // silently.
          ;
      }
  }

  // Reads a palettised, run-length encoded image: per-colour brightness levels go to
  // frameDurations, per-pixel colour indices to frameTimes.
  private static void loadImageData(String path) throws Exception
  {
    DataInputStream stream;
    (stream = new DataInputStream(path.getClass().getResourceAsStream(path))).skipBytes(8);
    int width = readUnsignedShortLE(stream);
    int height = readUnsignedShortLE(stream);
    stream.skipBytes(10);
    stream.readUnsignedByte();
    int colorCount;
    // shift is the bit width of a colour index: 8 colours give shift 3 and mask 7, and 1 colour
    // gives shift 0. A count of 0 makes bits -1, which >>= never brings to 0, so the count must be
    // at least 1.
    int bits = (colorCount  = stream.readUnsignedByte()) - 1;
    int mask = 1;
    int shift = 0;

    while(bits != 0)
    {
      bits >>= 1;
      mask <<= 1;
      shift++;
    }

    mask--;
    int[] alphas = new int[colorCount];
    int maxLevel = 0;

    for(int k = 0; k < colorCount; ++k)
    {
      int packed;
      int level;
      if(((packed = readIntLE(stream)) & -16777216) == 0)
      {
        level = -1;
      }
      else
      {
        if(maxLevel < ( level = (packed & 65280) >> 8 ))
        {
          maxLevel = level;
        }
      }
      alphas[k] = level;
    }

    frameDurations = new int[colorCount];

    for(int k = 0; k < colorCount; ++k)
    {
      if(alphas[k] == -1)
      {
        frameDurations[k] = -1;
      }
      else
      {
        // Levels scale to 0..256: 128 with a maximum of 255 gives 128. The opaque entries need a
        // nonzero maximum level here.
        frameDurations[k] = (alphas[k] << 8) / maxLevel;
      }
    }
    stream.skipBytes(4);
    int filled = 0;
    frameTimes = new int[width * height];

    while(filled < frameTimes.length)
    {
      int value;
      // The high bits hold a run length and the low bits a colour index, and each run writes count
      // + 1 pixels. With shift 3, byte 21 writes index 5 three times. Runs must end exactly at
      // width*height.
      int count = (value = stream.readUnsignedByte() & 255) >> shift;
      int remaining = count;

      while(true)
      {
        int current = remaining;
        remaining = current - 1;

        if(current < 0)
        {
          break;
        }
        frameTimes[filled++] = value & mask;
      }
    }
    stream.close();
  }

  // Tints the loaded brightness mask with the given colour.
  private static void fillPixels(int[] pixels, int color)
  {
    for(int i = 0; i < pixels.length; ++i)
    {
      int factor;
      if((factor = frameDurations[frameTimes[i]]) != -1)
      {
          // Red and blue scale together under 0xFF00FF, green alone. 0xFF8040 at factor 128 gives
          // 0x7F4020, and factor 256 leaves the colour unchanged. Alpha is forced opaque, while
          // transparent entries become 0.
          pixels[i] = (color & 16711935) * factor >> 8 & 16711935 | (color & 65280) * factor >> 8 & 65280 | -16777216;
      }
      else
      {
        pixels[i] = 0;
      }
    }
  }

  // Every few time units moves the player object to a random spot and triggers it.
  private static void updateSequence()
  {
      if(elapsedTime < nextEventTime)
      {
         return;
      }

      int first;
      int range;

      // Picks a random spot in the visible 240x320 window and reads pointerX/Y as set by
      // unprojectPoint. Outside the range nextEventTime stays as is, so another spot is tried on
      // the next call.
      if( GameState.state < 12 && cameraY + 320 < 393) 
      {
          GameObject.player.posX = randomRange(cameraX, cameraX + 240 - 1);
          GameObject.player.posY = randomRange(cameraY, cameraY + 320 - 1);
          unprojectPoint(GameObject.player.posX, GameObject.player.posY);
          if((-528 < GameCanvas.pointerX && GameCanvas.pointerX < 528) && (-672 < GameCanvas.pointerY && GameCanvas.pointerY < -426))
          {
              nextEventTime = elapsedTime + (long)(randomRange(1, 5));
              GameObject.player.trigger(0, true);
              return;
          }
      }
      else
      {
        if(GameState.state == 11)
        {
            first = 0;
            range = 3;
        }
        else
        {
            // State 11 uses spots 0-2. Otherwise: cameraX below 600 uses 24-31, below 1392 uses
            // 3-11, below 2184 uses 18-23, else 12-17. hitboxData holds x,y pairs and needs at
            // least 64 entries.
            if(cameraX < 600)
            {
                first = 24;
                range = 8;
            }
            else if(cameraX < 1392)
            {
                first = 3;
                range = 9;
            }
            else if(cameraX < 2184)
            {
                first = 18;
                range = 6;
            }
            else
            {
                first = 12;
                range = 6;
            }
        }

        int spot = randomRange(first, first + range - 1);
        GameObject.player.posX = hitboxData[spot * 2 + 0];
        GameObject.player.posY = hitboxData[spot * 2 + 1];
        nextEventTime = elapsedTime + randomRange(1, 5);
        GameObject.player.trigger(0, true);
      }
  }

  private static void initParticles()
  {
    for(int i = 0; i < 60; i++)
    {
       // nextInt can be negative, so % 100 spans -99..99: X -237..237, Y -316..316, particleColor
       // 1..11, particleSize -1..7.
       particleX[i]      = (short)(random.nextInt() % 100 * 240 / 100);
       particleY[i]      = (short)(random.nextInt() % 100 * 320 / 100);
       particleColor[i]  = (byte)(6 + random.nextInt() % 100 * 6   / 100);
       particleSize[i]   = (byte)(3 + random.nextInt() % 100 * 5   / 100);
       particleColors[i] = randomRange(0, 16777215);
    }
  }

  private static void updateSnow()
  {
      isParticleOn = true;
      int seed = 0;
      if(driftTimer > 1)
      {
        --driftTimer;
      }
      else
      {
          // Retimed every 121..279 calls, with drift in -9..9.
          driftTimer = 200 + random.nextInt() % 100 * 80 / 100;
          drift = random.nextInt() % 100 / 10;
      }

      for(int i = 0; i < 60; ++i)
      {
        if(i % 9 == 0)
        {
            // One random int supplies a decimal digit to each of 9 particles. A negative seed
            // gives digits -9..0, which all count as below 2.
            seed = random.nextInt();
        }
        // particleColor acts as fall speed and particleSize as sideways speed. Positions are
        // screen coordinates with no camera offset.
        particleY[i] += particleColor[i];
        if(particleY[i] > 320)
        {
             particleY[i] = 0;
        }

        particleX[i] += particleSize[i] + drift;
        if(particleX[i] > 240)
        {
            particleX[i] = 0;
        }

        if(particleX[i] < 0)
        {
          particleX[i] += 240;
        }

        int digit = seed % 10;
        seed /= 10;

        if(digit > 8)
        {
            particleSize[i]++;
        }

        if(digit < 2)
        {
            particleSize[i]--;
        }

        if(particleSize[i] < 0)
        {
            particleSize[i] = 0;
        }

        if(particleSize[i] > 5)
        {
            particleSize[i] = 4;
        }

        graphics.setColor(particleColors[i]);

        int w = randomRange(1, 4);
        int h = randomRange(1, 4);

        graphics.fillRect(particleX[i], particleY[i], w, h);
      }
  }

  private static void updateStars()
  {
    if(driftTimer > 1)
    {
      --driftTimer;
    }
    else
    {
      driftTimer = 200 + random.nextInt() % 100 * 80 / 100;
      drift  = random.nextInt() % 100 / 10;
    }

    graphics.setColor(-1);
    int dx;
    int dy;
    int speed;
    // On screen 50, motion follows key 64 (reversed) or key 4. It stops when neither is held, when
    // gridStride equals gridMargin or centerX, or when energy is spent. drawStreaks uses the same
    // rules.
    if(screenId == 50 && !cursorBlinkOn)
    {
      if(gridStride != gridMargin && gridStride != centerX && energy > 0)
      {
        if(!isKeyHeld(64) && !isKeyPressed(64))
        {
          if(!isKeyHeld(4) && !isKeyPressed(4))
          {
            dx = 0;
            dy = 0;
            speed = 0;
          }
          else
          {
            dx = 1;
            dy = 1;
            speed = drift;
          }
        }
        else
        {
          dx = -1;
          dy = -1;
          speed = -drift;
        }
      }
      else
      {
        dx = 0;
        dy = 0;
        speed = 0;
      }
    }
    else
    {
      dx = 1;
      dy = 1;
      speed = drift;
    }

    // blinkCounter must not exceed the 60 particles initParticles fills.
    for(int i = 0; i < blinkCounter; ++i)
    {
      // The sign of particleSize picks the sideways direction.
      if(particleSize[i] > 0)
      {
        particleX[i] += dx;
      }
      else
      {
        particleX[i] -= dx;
      }

      // >> 1 rounds down: drift -9 gives -5.
      particleX[i] += speed >> 1;
      particleY[i] += dy;

      // Wraps into the camera's 240x320 world window; the loops cover jumps of more than one
      // screen.
      while(particleY[i] < cameraY)
      {
         particleY[i] += 320;
      }

      while(particleY[i] > cameraY + 320)
      {
        particleY[i] -= 320;
      }

      while(particleX[i] > cameraX + 240)
      {
        particleX[i] -= 240;
      }

      while(particleX[i] < cameraX)
      {
        particleX[i] += 240;
      }

      graphics.fillRect(particleX[i] - cameraX, particleY[i] - cameraY, 1, 1);
      // The tail sits at (28, 36) from the dot and wraps only once.
      int tailX = particleX[i] + 28;
      int tailY = particleY[i] + 36;

      if(tailX > cameraX + 240)
      {
        tailX -= 240;
      }

      if(tailY > cameraY + 320)
      {
        tailY -= 320;
      }

      graphics.fillRect(tailX - cameraX, tailY - cameraY, 2, 2);
    }
  }

  private static void drawStreaks()
  {
    graphics.setColor(-2368549);
    int half  = blinkCounter >> 1;
    int dx;
    int dy;
    if(screenId == 50 && !cursorBlinkOn)
    {
      if(gridStride != gridMargin && gridStride != centerX && energy > 0)
      {
        if(!isKeyHeld(64) && !isKeyPressed(64))
        {
          if(!isKeyHeld(4) && !isKeyPressed(4))
          {
            dx = 0;
            dy = 0;
          }
          else
          {
            dx = -9;
            dy = 15;
          }
        }
        else
        {
          dx = 9;
          dy = -15;
        }
      }
      else
      {
        dx = 0;
        dy = 0;
      }
    }
    else
    {
      dx = -9;
      dy = 15;
    }

    // Only the first half of the particles draw streaks, each a line 2 left and 5 down.
    for(int i = 0; i < half; ++i)
    {
      particleX[i] += dx;
      particleY[i] += dy;

      while(particleY[i] < cameraY)
      {
        particleY[i] += 320;
      }

      while(particleY[i] > cameraY + 320)
      {
        particleY[i] -= 320;
      }

      while(particleX[i] > cameraX + 240)
      {
        particleX[i] -= 240;
      }

      while(particleX[i] < cameraX)
      {
        particleX[i] += 240;
      }

      graphics.drawLine(particleX[i] - cameraX, particleY[i] - cameraY, particleX[i] - cameraX - 2, particleY[i] - cameraY + 5);
    }
  }

}
