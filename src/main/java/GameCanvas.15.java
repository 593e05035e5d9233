import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GameCanvas — главный класс игры: отрисовка, обработка ввода и общее состояние.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	public static long elapsedTime = 0L;
	public static long elapsedTime3;
	public static int gameState = 1;
	public static int subState = 0;
	public static boolean isActive = true;
	private static Graphics graphics;
	public static boolean needsRepaint;
	public static int frameCount;
	public static int[] keyMap;
	public static GameObject playerObject;
	public static int hudState;
	public static int screenId;
	private static SpriteSheet audioPlayer;
	private static Image backBuffer;
	private static Image iconImage2;
	public static int infoStage;
	public static Unit activeUnit;
	public static String statusText;
	private static int cameraY2;
	private static String messageText;
	/** Ограничивать ли вывод текста полосой clipLeft..clipRight. */
	private static boolean clipEnabled;
	public static int clipLeft;
	public static int clipRight;
	public static int animStep2;
	private static int blinkCounter2;
	public static int currentTrack;
	public static int cameraX;
	public static int cameraY;
	public static int selectedIndex;
	public static int gameMode;
	public static int cardIndex;
	public static int menuCategory;
	public static int menuItemCount;
	public static int menuCursor;
	public static int menuPage;
	public static int commandCursor;
	public static int saveSlot;
	public static int touchX;
	public static int touchY;
	public static int dragX;
	public static int dragY;
	public static int animPhase;
	public static int animFrame;
	public static boolean isDialogDone;
	public static int itemCount;
	public static int listStart;
	public static int achievementCount;
	public static boolean isPause;
	public static int bestScore2;
	public static int currentScore;
	public static boolean cursorDirty;
	public static final int digitBase;
	public static final int maxLevels;
	public static final int lowerBase;
	public static int fontCounter;
	public static final byte[] charSpacing;
	public static byte[] fontMetrics;
	public static byte[] fontHeights;
	public static boolean isLoaded;
	public static int activeLevel;
	public static int coinCount;
	public static int bottomEdge;

	/** Кольцевой буфер записанных команд отрисовки. */
	private static short[] commandRing;
	public static int centerX;
	public static int gridMargin;
	public static int gridStride;
	public static boolean isHinting;
	private static short[] commandBuffer;
	private static int commandLength;
	public static boolean cursorBlinkOn;
	private static int energy;
	public static int centerY;
	public static int bitmapIndex;
	private static int actionMask;
	public static int bulletCount2;
	public static int gemCount;
	public static int frameCounter2;
	public static int emptyKeyState;
	private static int[] bonusScores;
	private static long[] bonusTimes;
	private static byte bonusKind;
	private static byte bonusLevel2;
	public static int layoutVariant;

	/**
	 * In gameState 2 the tutorial sprite is used, with animation 21 + buttonSelector, and selector
	 * 0 is drawn 2 px lower. Otherwise each selector has a pressed/released animation pair.
	 */
	private static void drawSoftKeyIcon(int screenX, int screenY, int buttonSelector, boolean isDown)
	{
		GameObject mSpr = GameObject.softKeyObject;

		if (gameState == 2)
		{
			mSpr = GameObject.tutorialObject;

			mSpr.setAnimation(21 + buttonSelector, true);

			if (buttonSelector == 0)
			{
				screenY += 2;
			}
		} else
		{
			if (buttonSelector == 0)
			{
				mSpr.setAnimation(isDown ? 1 : 6, false);
			} else if (buttonSelector == 1)
			{
				mSpr.setAnimation(isDown ? 4 : 9, false);
			} else if (buttonSelector == 2)
			{
				mSpr.setAnimation(isDown ? 3 : 8, false);
			} else
			{
				mSpr.setAnimation(isDown ? 2 : 7, false);
			}
		}

		// A pressed key advances its animation. In the tutorial this happens only on screen 51,
		// and only while blinkCounter2 % 4 is 2 or 3, so the press blinks.
		if (isDown && (gameState != 2 || (blinkCounter2 % 4 > 1 && screenId == 51)))
		{
			mSpr.advance();
		}

		mSpr.sprite.drawFrame(graphics, screenX, screenY, false, false, mSpr.spriteFrame, 0);
	}

	private static void drawDialog(int type, int boxX, int boxY, int boxW, int boxH)
	{
		graphics.setColor(0xffffff);

		drawDoubleRect(boxX, boxY, boxW, boxH);
		// Any type other than 0 or 1 draws only the frame.
		switch (type)
		{
			case 0:
			{
				GameObject.tutorialObject.sprite.drawAnimation(graphics, 0x10, 0, 18, 29, 0, 0);
				GameObject.tutorialObject.sprite.drawAnimation(graphics, 0x0d, 0, 66, 31, 0, 0);
			}
			break;

			case 1:
			{
				GameObject.tutorialObject.sprite.drawAnimation(graphics, 0x25, 0, 18, 28, 0, 0);

				drawDoubleRect(boxX + 45, boxY, 132, 60);

				drawDoubleRect(boxX + 84, boxY, 54, 18);

				graphics.drawArc(boxX + 87, boxY + 47, 50, 22, 0, -180);

				graphics.drawArc(boxX + 81, boxY + boxH - 27 - 1, 60, 54, 0, 180);
			}
			break;
		}
	}

	/**
	 * Draws a 2 px outline: the inner rectangle is inset by 1 on every side.
	 */
	private static void drawDoubleRect(int x, int y, int width, int height)
	{
		graphics.drawRect(x, y, width, height);

		graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
	}

	/**
	 * anchor is passed on as the font id and flags as the alignment bits. Null text draws nothing
	 * and returns 0.
	 */
	private static int drawText(Graphics g, String text, int x, int y, int anchor, int flags, int color)
	{
		if (text == null)
		{
			return 0;
		}

		return drawTextAligned(g, text, 0, text.length(), x, y, flags, anchor, color);
	}

	/**
	 * '^' separates lines, so the result is the separator count plus one: "a^b" gives 2, and an
	 * empty string gives 1.
	 */
	private static int countLines(String wrappedText)
	{
		int i = 1, j = -1;

		while ((j = wrappedText.indexOf('^', ++j)) > 0)
		{
			i++;
		}

		return i;
	}

	private static void drawInfoBox()
	{
		int b = -1;
		if (infoStage < 2)
		{
			b = 99;
		} else
		{
			b = 100;
		}

		drawBars(b, false);

		// animPhase cycles through 0..15.
		if (++animPhase > 15)
		{
			animPhase = 0;
		}

		int x2 = 5;

		String title = getString(GameState.messageId);

		String body = title;

		// Text starts 10 px right of the icon and is wrapped to width 223. The box height reserves
		// one extra line beyond the text.
		int oy = iconImage2.getWidth() + 5 + 5;

		body = fitTextWidth(body, oy, 223);

		int nLines = countLines(body) + 1;
		int h = nLines * fontMetrics[2];

		if (animStep2 < 44)
		{
			scrollLine(255 - h + 22, h, 50);

			// animStep2 is held at 43 so the scroll stops at its final position.
			if (animStep2 >= 44)
			{
				animStep2 = 43;
			}
		}

		drawTextLine(body, oy, 262 - h + 20, 9, 1, 1, 0, -1);

		drawCursor(x2, 286 - cameraY2 - h + 15, 0);
	}

	private static void drawBars(int titleResId, boolean animLoadingBars)
	{
		graphics.setClip(0, 0, 240, 320);

		graphics.setColor(0);

		// The 24 px top bar and the bottom bar (26 px, or 24 when animLoadingBars) are skipped in
		// gameState 9.
		if (gameState != 9)
		{
			graphics.fillRect(0, 0, 240, 24);

			graphics.fillRect(0, 320 - (animLoadingBars ? 24 : 26), 240, animLoadingBars ? 24 : 26);
		}

		{
			if (titleResId != -1)
			{
				// Font 2 with alignment 12 (right | bottom) puts these titles flush right at x
				// 232. Other titles use alignment 9 (bottom) at x 8.
				if (titleResId == 99 || titleResId == 100 || titleResId == 219)
				{
					drawText(graphics, getString(titleResId), 232, 313, 2, 12, 0);
				} else
				{
					drawText(graphics, getString(titleResId), 8, 313, 2, 8 + 1, 0);
				}
			}

			if (titleResId == 100 || GameState.selectAvailable || (layoutVariant == 6 && (GameState.messageId == 413 || GameState.messageId == 402)))
			{
				drawText(graphics, getString(430), 8, 313, 2, 8 + 1, 0);

			}
		}
	}

	private static void drawMenuBar()
	{
		if (GameState.state == 11 || GameState.state == 16)
		{
			drawBars(-1, true);
		} else
		{
			if (GameState.state == 12)
			{
				drawBars(-1, false);
			}
		}
	}

	private static void drawProgressBar()
	{
		int fillEnd, noFillStart, rightWidth;
		int fillStart;

		int shift = 0;

		if (layoutVariant == 6)
		{
			shift = 10 * 2;
		}

		// The bar is shown only with a ready player unit, a non-empty range and no selected unit
		// outside mode 0.
		isPause = (((GameState.state == 0 && currentTrack != 99) || GameState.overlayActive) && (Unit.selectedUnit == null || Unit.selectedUnit.controller.mode == 0) && (Unit.playerUnit != null && Unit.playerUnit.isReady()) && Unit.rangeStart != Unit.rangeEnd);

		if (layoutVariant == 6 && GameState.stageId != 11 && GameState.stageId != 29)
		{
			isPause = false;
		}

		if (isPause)
		{
			int lineThickness = audioPlayer.heights[2] - 2;

			achievementCount = 110;
			if (GameState.isExtended() && GameState.compactBar)
			{
				achievementCount -= 44;
			}

			// ww is the world span mapped onto the bar, and 1 guards the divisor. Example: range
			// 0..36864 with width 110 gives totalBarWidth 55 and x = itemCount - 27.
			int ww = Unit.rangeEnd - Unit.rangeStart;

			if (ww == 0)
			{
				ww = 1;
			}

			final int ACT_START = -9216;
			final int actualHpAreaWidth = 18432;

			int totalBarWidth = actualHpAreaWidth * achievementCount / ww;

			int x = itemCount + (ACT_START - Unit.rangeStart) * achievementCount / ww;

			if (GameState.isExtended() && GameState.compactBar)
			{
				x += 22;
			}

			// The visible window is clipped to itemCount..itemCount+110 and kept at least 2 px
			// wide.
			if (x + totalBarWidth <= itemCount + 110)
			{
				rightWidth = totalBarWidth;
			} else
			{
				rightWidth = itemCount + 110 - x;
			}

			fillStart = x;
			if (fillStart < itemCount)
			{
				rightWidth = fillStart + rightWidth - itemCount;
				fillStart = itemCount;
			}

			if (rightWidth < 2)
			{
				rightWidth = 2;
			}

			if (fillStart - itemCount > 110)
			{
				fillStart = 110 + itemCount;
			}

			graphics.setClip(itemCount, listStart - shift, audioPlayer.widths[2], audioPlayer.heights[2]);

			audioPlayer.drawModule(graphics, 2, itemCount, listStart - shift, 0);

			graphics.setClip(0, 0, 240, 320);

			graphics.setColor(0);

			// Black is painted left and right of the window, so only the window shows the module
			// drawn beneath.
			graphics.fillRect(itemCount + 1, listStart + 1 - shift, fillStart - itemCount - 1, lineThickness + 0);

			fillEnd = fillStart + rightWidth;
			noFillStart = fillEnd + 1;
			rightWidth = itemCount + audioPlayer.widths[2] - noFillStart;
			graphics.fillRect(fillEnd, listStart + 1 - shift, rightWidth, lineThickness + 0);

			rightWidth = audioPlayer.widths[4];
			audioPlayer.drawModule(graphics, 4, animFrame - (rightWidth + 1) / 2, listStart - shift, 0);

			if (!(Unit.phase == 3 || (Unit.playerUnit != null && Unit.playerUnit.actionState == 4)) || (GameState.state != 0 && GameState.subState != 10))
			{
				// The marker moves 9 px per frame and reverses at either end; isDialogDone holds
				// its direction.
				animFrame += (isDialogDone) ? 9 : -9;

				if (animFrame >= itemCount + 110)
				{
					animFrame = itemCount + 110;
					isDialogDone = false;
				} else if (animFrame <= itemCount)
				{
					animFrame = itemCount;
					isDialogDone = true;
				}
			}
		} else
		{
			if (GameState.state == 0)
			{
				isDialogDone = true;
				// When hidden in state 0, the marker is parked mid-bar (itemCount + 55), moving
				// right.
				animFrame = itemCount + 110 / 2;
			}
		}
	}

	private static void drawOptionsMenu()
	{
		final int MENU_MARGIN = 4;

		if (GameState.overlayDepth != 0)
		{
			return;
		}

		// Holds up to four string ids.
		int[] l = { 0, 0, 0, 0 };
		int cnt = 0;

		switch (GameState.subState)
		{
			case 5:
			{
				if (GameState.isExtended())
				{
					l[cnt++] = 286;
					l[cnt++] = 287;
					l[cnt++] = 288;
					l[cnt++] = 289;
				}
			}
			break;

			case 6:
			{
				l[cnt++] = 296;
				l[cnt++] = 297;

				if (GameState.isExtended())
				{
					l[cnt++] = 291;
				} else
				{
					if (GameState.pendingMessage != -1)
					{
						// A pending message is shown once and then cleared.
						drawBars(GameState.config.messageIds[GameState.pendingMessage], true);
						GameState.pendingMessage = -1;
					}
				}
			}
			break;

			case 9:
			{
				l[cnt++] = 292;
				l[cnt++] = 290;
			}
			break;
		}

		if (cnt > 0)
		{
			// Lines are 14 px apart, and the last item sits at y 262. Example: cnt 2 puts the
			// header at 234 and the items at 248 and 262.
			drawText(graphics, getString(248), MENU_MARGIN, 276 - (cnt + 1) * 14, 2, 1, 0);

			for (int i = 0; i < cnt; i++)
			{
				drawText(graphics, getString(l[i]), MENU_MARGIN, 276 + (i - cnt) * 14, 2, 1, 0);
			}
		}
	}

	private static void drawPendingCursor()
	{
		if (cursorDirty)
		{
			GameObject.cursorObject.offsetX = bestScore2;
			GameObject.cursorObject.offsetY = currentScore;

			GameObject.cursorObject.draw(graphics, cameraX, cameraY);
			GameObject.cursorObject.advance();

			cursorDirty = false;
		}
	}

	/**
	 * maxChars must be at least 1. A longer string is cut to maxChars characters ending in '.':
	 * ("Hello", 3) gives "He.".
	 */
	private static String truncateText(String s, int maxChars)
	{
		if (s.length() <= maxChars)
		{
			return s;
		}

		return s.substring(0, maxChars - 1) + ".";
	}

	/**
	 * len is the end index, not a count. Alignment bits: 4 right, 2 horizontal centre, 8 bottom,
	 * 0x10 vertical centre. Returns the measured width, not the distance drawn.
	 */
	private static int drawTextAligned(Graphics g, String text, int offset, int len, int x, int y, int alignment, int fontId, int color)
	{
		if (fontId == 0)
			color = 0;

		SpriteSheet font = SpriteSheet.sheets[17 + fontId];

		int currentFontBaseRowIndex = 0;
		int totalStringWidth = 0;

		g.setClip(0, 0, 240, 320);

		font.color = color;

		int fontHeight = fontMetrics[fontId];

		totalStringWidth = measureText(text, fontId);

		fontCounter = totalStringWidth;

		if ((alignment & 4) != 0)
		{
			x -= totalStringWidth;
		} else if ((alignment & 2) != 0)
		{
			x -= totalStringWidth >> 1;
		}

		if ((alignment & 8) != 0)
		{
			y -= fontHeight;
		} else if ((alignment & 0x10) != 0)
		{
			y -= (fontMetrics[fontId] - fontHeights[fontId]) >> 1;
		}

		for (int i = offset; i < len; i++)
		{
			char ch = text.charAt(i);

			// '~' and '$' draw icons and '|' draws a marker; none of them move x.
			if (ch == '~' || ch == '$' || ch == '|')
			{
				g.setClip(0, 0, 240, 320);

				if (ch == '|')
				{
					if (!clipEnabled || (x - 3 > clipLeft && x - 3 + 6 < clipRight))
					{
						drawMarker(x - 2, y + 2, 0xffa400, 0xff7100);
					}
				} else
				{
					boolean t = (ch == '~');

					GameObject.iconObject.sprite.drawAnimationFrame(g, t ? 13 : 33, 0, x + 2 + (t ? 0 : 3), y + (t ? 9 : 2), 0, 0, 0);
				}
			} else
			{
				int f = charToGlyphIndex(ch);

				// A character with no glyph advances 4 px plus the font spacing.
				if (f == -1)
				{
					x += 4 + charSpacing[fontId];
				} else
				{
					int characterWidth = getGlyphWidth(font, f) + charSpacing[fontId];

					if (clipEnabled)
					{
						if (x <= clipLeft || (x + characterWidth >= clipRight))
						{
							x += characterWidth;

							continue;
						}
					}

					// Glyphs not fully on the 240x320 screen, or touching the clip band edges, are
					// skipped, but x still advances, so later glyphs keep their place.
					if ((x + characterWidth < 240) && x > 0 && y > 0 && (y + fontHeight < 320) && x > 0)
					{
						font.drawGlyph(g, f, x, y, 0, 0, 0);
					}

					x += characterWidth;
				}
			}
		}

		return fontCounter;
	}

	/**
	 * Letters and digits map through their base offsets. Anything else uses its position in the
	 * map string, or -1 if absent.
	 */
	private static int charToGlyphIndex(char c)
	{
		int f = 0;

		if (c >= 'A' && c <= 'Z')
		{
			f = maxLevels + (c - 'A');
		} else if (c >= 'a' && c <= 'z')
		{
			f = lowerBase + (c - 'a');
		} else if (c >= '0' && c <= '9')
		{
			f = digitBase + (c - '0');
		} else
		{
			final String fontCharMapBase = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789" +
			",.;:!?+-/>\"'%#*=\u00A9@\u00C0\u00C1\u00C2\u00C3\u00C4\u00C5\u00C6\u00C7\u00C8\u00C9" +
			"\u00CA\u00CB\u00CC\u00CD\u00CE\u00CF\u00D1\u00D2\u00D3\u00D4\u00D5\u00D6\u00D9\u00DA\u00DB\u00DC" +
			"\u00E0\u00E1\u00E2\u00E3\u00E4\u00E6\u00E7\u00E8\u00E9\u00EA\u00EB\u00EC\u00ED\u00EE\u00EF\u00F1" +
			"\u00F2\u00F3\u00F4\u00F5\u00F6\u00F9\u00FA\u00FB\u00FC\u00A1\u00bf\u00df" +
			"\u06ff\u011e\u0130\u015e\u011f\u0131\u015f" +
			"\u0104\u0106\u0118\u0141\u0143\u015a\u0179\u017b\u0105\u0107\u0119\u0142\u0144\u015b\u017a\u017c" +
			"\u010C\u010E\u011A\u0147\u0158\u0160\u0164\u016E\u00DD\u017D" +
			"\u010D\u010F\u011B\u0148\u0159\u0161\u0165\u016F\u00FD\u017E" +
			"&";

			f = fontCharMapBase.indexOf(c);
		}

		return f;
	}

	/**
	 * Sums each glyph width plus spacing, then removes the trailing spacing, so empty text returns
	 * -charSpacing.
	 */
	private static int measureText(String text, int fontId)
	{
		int w = 0;

		final int len = text.length();

		SpriteSheet font = SpriteSheet.sheets[17 + fontId];

		int f = -1;
		char ch;

		for (int i = 0; i < len; i++)
		{
			ch = text.charAt(i);

			if ((f = charToGlyphIndex(ch)) == -1)
			{
				w += 4 + charSpacing[fontId];
			} else
			{
				w += getGlyphWidth(font, f) + charSpacing[fontId];
			}
		}

		w -= charSpacing[fontId];

		return w;
	}

	/**
	 * rects holds four entries per glyph, and the third is the width: glyph 5 reads rects[22].
	 */
	private static int getGlyphWidth(SpriteSheet font, int glyphIndex)
	{
		int w = font.rects[(glyphIndex << 2) + 2];

		return w;
	}

	/**
	 * Рисует панель сведений о текущем режиме, пока не истечёт счётчик показа.
	 */
	private static void drawStatsPanel()
	{
		int fc = 0;

		GameObject mSpr = GameObject.statsObject;

		// The animation is chosen once per show, and the panel then stays up for 100 calls.
		if (!isLoaded)
		{
			mSpr.setAnimation(gameMode + 1, true);

			isLoaded = true;

			activeLevel = 100;
		}

		if (activeLevel-- > 0)
		{
			if (mSpr.animation == 0)
			{
				{
					SpriteSheet.sheets[14].drawAnimation(graphics, mSpr.animation, mSpr.animationFrame, 63, 24, 0, 0);

					drawText(graphics, getString(126 + cardIndex), 152, 39, 1, 18, 0);
				}
			} else
			{
				drawText(graphics, getString(126 + cardIndex), 1, 278, 2, 17, 0);

				SpriteSheet.sheets[14].drawAnimation(graphics, mSpr.animation, mSpr.animationFrame, 85, 267, 0, 0);

				drawText(graphics, getString(141 + gameMode), 115, 278, 2, 17, 0);

				drawText(graphics, "" + coinCount, 180, 278, 2, 17, 0);

				drawText(graphics, "" + bottomEdge + " C", 236, 278, 2, 20, 0);

				graphics.setColor(0xFF);

				graphics.fillRoundRect(224, 272, 5, 5, 3, 3);

				graphics.setColor(0xFFFFFF);

				graphics.drawRoundRect(225, 273, 3, 3, 2, 2);
			}
		}
	}

	/**
	 * Returns false only in gameState 4 during state 0, subState 11, or state 1 subState 0 up to
	 * loadStep 14. Recording runs only then.
	 */
	private static boolean isActiveFrame()
	{
		if (gameState == 4)
		{
			if ((GameState.state == 0 || GameState.subState == 11) || (GameState.state == 1 && GameState.subState == 0 && GameState.loadStep <= 14))
			{
				return false;
			}
		}

		return true;
	}

	private static void beginCommandRecord()
	{
		if (isActiveFrame())
		{
			return;
		}

		// Slots 0..2 are the header: slot 0 gets the length at the end, and slots 1 and 2 hold the
		// camera position cut to a short.
		commandLength = 3;
		commandBuffer[1] = (short) cameraX;
		commandBuffer[2] = (short) cameraY;
	}

	/**
	 * @param sheetIndex SpriteSheet index
	 * @param x          X position
	 * @param y          Y position
	 * @param flipH      Flip horizontal
	 * @param flipV      Flip vertical
	 * @param sheet      Frame index
	 * @param pal        Palette index
	 */
	public static void recordCommand(int sheetIndex, int x, int y, boolean flipH, boolean flipV, int sheet, int pal)
	{
		if (isActiveFrame())
		{
			return;
		}

		// Four shorts per command. pal must fit 0..255, and x and y must fit 15 bits because the
		// low bit carries the flip flag.
		commandBuffer[commandLength++] = (short) (((sheetIndex) << 8) + (pal));
		commandBuffer[commandLength++] = (short) (((x) << 1) + (flipH ? 1 : 0));
		commandBuffer[commandLength++] = (short) (((y) << 1) + (flipV ? 1 : 0));
		commandBuffer[commandLength++] = (short) (sheet);
	}

	private static void endCommandRecord()
	{
		if (isActiveFrame())
		{
			return;
		}

		// The frame length is written at both ends of a record, so replay can step forward from
		// the head or back from the tail.
		int CommandBuffer_Read;

		if (centerX >= gridMargin && isHinting)
		{
			CommandBuffer_Read = centerX - gridMargin;
		} else
		{
			CommandBuffer_Read = 2580 - gridMargin + centerX;
		}

		// Reserves the trailing length slot.
		commandLength++;
		// Drops the oldest records, advancing centerX by each head length, until the free space is
		// larger than the new record. The write position thus never reaches the oldest record
		// exactly.
		while (CommandBuffer_Read <= commandLength)
		{
			CommandBuffer_Read += commandRing[centerX];
			centerX += commandRing[centerX];

			if (centerX >= 2580)
			{
				centerX -= 2580;
			}
		}

		commandBuffer[0] = (short) commandLength;
		commandBuffer[commandLength - 1] = (short) commandLength;

		// Wrapped write. Example: gridMargin 2570 with length 23 puts 10 shorts at the end and 13
		// at the start, leaving gridMargin 13.
		if (gridMargin + commandLength < 2580)
		{
			System.arraycopy(commandBuffer, 0, commandRing, gridMargin, commandLength);
			gridMargin += commandLength;
		} else
		{
			final int cb_length_supp = 2580 - gridMargin;

			System.arraycopy(commandBuffer, 0, commandRing, gridMargin, cb_length_supp);
			System.arraycopy(commandBuffer, cb_length_supp, commandRing, 0, commandLength - cb_length_supp);

			gridMargin = commandLength - cb_length_supp;
		}

		// The ring now holds at least one record, so later free-space checks use the centerX >=
		// gridMargin case.
		isHinting = true;
	}

	/**
	 * Воспроизводит один записанный кадр команд отрисовки.
	 * Клавиша 4 переходит к следующей записи, клавиша 64 — к предыдущей.
	 *
	 * @return true, если воспроизведение достигло конца записи; иначе false
	 */
	private static boolean replayCommands()
	{
		try
		{
			// In auto-play each frame is held for 80 ms by a busy wait.
			if (cursorBlinkOn)
			{
				final long delta = 80;

				final long timeout = System.currentTimeMillis() + delta;

				while (System.currentTimeMillis() < timeout)
				{
				}
			}

			if (!cursorBlinkOn && (isKeyPressed(4) || isKeyHeld(4)) || cursorBlinkOn)
			{
				// Reaching the write position ends playback and stops auto-play.
				if (gridStride == gridMargin)
				{
					cursorBlinkOn = false;

					return true;
				}

				commandLength = commandRing[gridStride];
				// energy counts forward steps, which bounds how far back playback may go.
				energy++;

				if (gridStride + commandLength < 2580)
				{
					System.arraycopy(commandRing, gridStride, commandBuffer, 0, commandLength);
				} else
				{
					final int cBufLengthSupp = 2580 - gridStride;

					System.arraycopy(commandRing, gridStride, commandBuffer, 0, cBufLengthSupp);
					System.arraycopy(commandRing, 0, commandBuffer, cBufLengthSupp, commandLength - cBufLengthSupp);
				}

				gridStride += commandLength;

				if (gridStride >= 2580)
				{
					gridStride -= 2580;
				}
			} else if (!cursorBlinkOn && (isKeyPressed(64) || isKeyHeld(64)))
			{
				// Backward steps stop at the oldest record.
				if (gridStride == centerX)
				{
					return false;
				} else if (energy <= 0)
				{
					return false;
				}

				energy--;

				int prevIndex;

				if ((prevIndex = gridStride - 1) < 0)
				{
					prevIndex += 2580;
				}

				// Reads the length from the previous record's tail slot.
				commandLength = commandRing[prevIndex];

				if (gridStride - commandLength >= 0)
				{
					System.arraycopy(commandRing, gridStride - commandLength, commandBuffer, 0, commandLength);
				} else
				{
					System.arraycopy(commandRing, 0, commandBuffer, 0 + (commandLength - gridStride), gridStride);

					System.arraycopy(commandRing, 2580 - (commandLength - gridStride), commandBuffer, 0, commandLength - gridStride);
				}

				gridStride -= commandLength;

				if (gridStride < 0)
				{
					gridStride += 2580;
				}
			}

			drawMapAt(commandBuffer[1], commandBuffer[2]);

			// Stops before the trailing length slot.
			for (int i = 3; i < (commandLength - 1); i += 4)
			{
				int sheetIndex = commandBuffer[i] >> 8;
				int pal = commandBuffer[i] & 0xFF;
				int x = commandBuffer[i + 1] >> 1;
				int y = commandBuffer[i + 2] >> 1;

				boolean flipH = (commandBuffer[i + 1] & 1) == 1;
				boolean flipV = (commandBuffer[i + 2] & 1) == 1;

				short pat = commandBuffer[i + 3];

				SpriteSheet.sheets[sheetIndex].drawFrame(graphics, x, y, flipH, flipV, pat, pal);
			}
		}
		catch (Exception e)
		{
		}

		return false;
	}

	private static void renderCommands()
	{
		drawMapAt(commandBuffer[1], commandBuffer[2]);

		for (int i = 3; i < (commandLength - 1); i += 4)
		{
			int sheetIndex = commandBuffer[i] >> 8;
			int pal = commandBuffer[i] & 0xFF;
			int x = commandBuffer[i + 1] >> 1;
			int y = commandBuffer[i + 2] >> 1;

			boolean flipH = (commandBuffer[i + 1] & 1) == 1;
			boolean flipV = (commandBuffer[i + 2] & 1) == 1;

			short pat = commandBuffer[i + 3];

			SpriteSheet.sheets[sheetIndex].drawFrame(graphics, x, y, flipH, flipV, pat, pal);
		}
	}

	public static void resetInputState()
	{
		centerY = 0;
		bitmapIndex = 0;
		actionMask = 0;
		frameCounter2 = 0;
		gemCount = 0;
		bulletCount2 = 0;
		emptyKeyState = 0;

		// Clears the key queue and all edge states.
		for (int i = 0; i < 6; i++)
		{
			bonusScores[i] = 0;
			bonusTimes[i] = 0L;
		}

		bonusLevel2 = 0;
		bonusKind = 0;
	}

	private static boolean queueKeyState(int keyCode)
	{
		// One slot is kept free to tell full from empty, so the queue holds at most 5 states. A
		// state is dropped, returning false, when the queue is full.
		if ((bonusKind + 1) % 6 == bonusLevel2)
		{
			return false;
		}

		bonusScores[bonusKind] = keyCode;
		bonusKind = (byte) ((bonusKind + 1) % 6);

		return true;
	}

	private static int popKeyState()
	{
		// An empty queue repeats emptyKeyState.
		if (bonusKind == bonusLevel2)
		{
			return emptyKeyState;
		}

		int nKey = bonusScores[bonusLevel2];

		bonusLevel2 = (byte) ((bonusLevel2 + 1) % 6);

		return nKey;
	}

	/**
	 * Берёт следующее состояние клавиш из очереди и вычисляет нажатия,
	 * отпускания и двойные нажатия.
	 */
	private static void updateKeyEdges()
	{
		int keys_cur = popKeyState();

		// bitmapIndex gets the newly pressed bits and actionMask the released ones.
		bitmapIndex = ~centerY & keys_cur;
		actionMask = centerY & ~keys_cur;
		centerY = keys_cur;

		bulletCount2++;

		if (bitmapIndex != 0)
		{
			// A double press is the same key pressed again within 5 frames, or within 10 for key
			// 256. Clearing gemCount keeps a third press from counting again.
			if (gemCount != 0 && (bitmapIndex == 256 && (bulletCount2 < 10) || (bulletCount2 < 5)) && gemCount == bitmapIndex)
			{
				frameCounter2 = gemCount = bitmapIndex;

				gemCount = 0;
			} else
			{
				frameCounter2 = 0;
				bulletCount2 = 0;
				gemCount = bitmapIndex;
			}
		} else
		{
			// The double-press bits last a single frame.
			if (frameCounter2 != 0)
			{
				frameCounter2 = 0;
			}
		}
	}

	/**
	 * Проверяет, удерживается ли клавиша.
	 */
	public static boolean isKeyHeld(int key)
	{
		// On screen 50 in gameState 2, keys 1, 4, 0x10 and 0x40 also match their alias bits
		// 0x4000..0x20000.
		if (gameState == 2 && screenId == 50)
		{
			if ((key & 1) != 0)
				key |= 0x00004000;

			if ((key & 4) != 0)
				key |= 0x00008000;

			if ((key & 0x10) != 0)
				key |= 0x00010000;

			if ((key & 0x40) != 0)
				key |= 0x00020000;
		}

		return ((centerY & key) != 0);
	}

	/**
	 * Проверяет, нажата ли в этом кадре какая-либо клавиша.
	 */
	public static boolean hasAnyKeyPressed()
	{
		return (bitmapIndex != 0);
	}

	/**
	 * Проверяет двойное нажатие клавиши.
	 */
	public static boolean isKeyRepeating(int key)
	{
		return ((frameCounter2 & key) != 0);
	}

	/**
	 * Проверяет, нажата ли клавиша.
	 */
	public static boolean isKeyPressed(int key)
	{
		// The same aliases apply everywhere except gameState 4 in state 0.
		if (!(gameState == 4 && GameState.state == 0))
		{
			if ((key & 1) != 0)
			{
				key |= 0x00004000;
			}
			
			if ((key & 4) != 0)
				key |= 0x00008000;
			if ((key & 0x10) != 0)
				key |= 0x00010000;
			if ((key & 0x40) != 0)
				key |= 0x00020000;
			
		}

		// In gameState 2 a press that includes a 0x2100 bit plays track 3, except on screens 120
		// and 105.
		if (gameState == 2 && (bitmapIndex & key) != 0 && ((bitmapIndex & 0x2100) != 0 && screenId != 120 && !(gameState == 2 && screenId == 105)))
		{
			playTrack(3);
		}

		if (((bitmapIndex & key) != 0))
		{
			return true;
		}

		return false;
	}

}
