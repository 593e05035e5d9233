import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   public static long elapsedTime = 0L;
   public static long elapsedTime3;
   public static int gameState = 1;
   public static boolean musicOn = true;
   public static GameObject boardView;
   private static Graphics graphics;
   public static int cursor;
   public static int counter;
   public static int screenId;
   private static Image buttonImage;
   private static Image bgImage2;
   private static Image enemyImage;
   private static Image iconImage2;
   private static Image arrowImage2;
   public static int difficulty;
   public static boolean cursorHidden;
   public static int highlightIndex2;
   public static int actionCount;
   private static int rotation;
   private static int stepCounter;
   private static int textWidthResult;
   public static final int[] barColors;
   public static int[] keyStates;
   public static int activeSlot;
   /**
    * 16 entries per team. Each cell normally holds its own index; a row 0-10 holding 11-15 is
    * linked to that spare slot, a spare slot holding a value below 11 is taken, and 32 or above
    * marks it closed.
    */
   public static byte[] cellColors;
   public static byte[] slotOrder;
   public static byte[] slotCounts;
   public static byte[] endMarks;
   public static byte[] bonusFlags;
   public static byte[] cellFlags;
   public static Unit activeUnit;
   private static int choiceRows;
   private static int anchorY;
   private static int fadeLevel;
   private static boolean gameOver;
   public static String statusText;
   public static int animFrame4;
   private static int cameraX2;
   private static int cameraY2;
   private static int blinkTimer;
   private static int lastTextWidth;
   private static String statusText2;
   private static boolean clipEnabled;
   public static int clipLeft;
   public static int clipRight;
   public static int animStep2;
   public static int lastTouchY;
   private static int blinkCounter2;
   private static int menuIndex;
   private static int[] defaultSlots;
   public static int lastKey;
   private static StringBuffer textBuffer;
   public static boolean fastMode;
   public static boolean inDialog;
   private static boolean needsRedraw;
   public static int bulletCount;
   public static boolean isLevelDone;
   public static int cameraX;
   public static int cameraY;
   public static Image backBuffer;
   private static InputStream resourceStream;
   public static String dialogText;
   public static byte[] fontMetrics;
   private static byte[] messageBytes;
   private static String[] cellLabels;
   public static String[] playerNames;
   public static String[][] menuLabels;
   // 13 bytes per card, 16 cards per team
   public static byte[] cardData;
   private static byte[] cellNumbers;
   private static int choiceCount;
   private static byte[] choiceTable;
   private static int boardSize;
   private static int menuMode;
   private static int variant;
   private static boolean firstMoveDone;

   private static void drawCardSlots() {
      int fitness = 0;
      int rowY = 82;
      if (needsRedraw) {
         drawPanel(-3, 43, 247, 247);
         drawSunkenFrame(136, 43, 136, 287);
         GameObject.icons.sprite.drawFrame(graphics, 54, 0, 0, 30, 0, 0);
         if (buttonImage != null) {
            drawCellIcon(graphics, menuMode == 0 ? defaultSlots[0] : cellNumbers[defaultSlots[0]], 9, 34);
         } else {
            drawIconAt(0, 9, 34);
         }

         drawText(graphics, playerNames[0], 34, 35, 1, 1, 0);
      }

      int percentWidth = measureText("99%", 2);

      // lastKey is the first listed row; 11 rows are drawn from it, and the card shown is the cell
      // value mod 16.
      for (int row = lastKey; row < lastKey + 11; ++row) {
         int card = cellColors[row] % 16;
         if (row == menuIndex && (!cursorHidden || fastMode)) {
            measureText(menuLabels[0][card], 2);
         }

         if (needsRedraw) {
            graphics.setClip(0, 0, 240, 320);
            if (row > 10) {
               graphics.setColor(2695209);
               graphics.fillRect(0, rowY - 4, 136, 17);
            } else if (GameState.playerTeam.units[row].status == 1) {
               graphics.setColor(11084328);
               graphics.fillRect(-2, rowY - 4, 137, 18);
            }

            if (screenId == 51) {
               if (row == highlightIndex2) {
                  graphics.setColor(13109496);
                  graphics.setColor(13109496);
                  graphics.fillRect(-2, rowY - 4, 137, 18);
               } else if (row == menuIndex && (!cursorHidden || fastMode)) {
                  graphics.setColor(1846243);
                  graphics.fillRect(-2, rowY - 4, 137, 18);
               }
            }

            int roleText = 0;
            if (row < 11) {
               roleText = 221 + GameState.teams[0].units[row].role;
            } else {
               for (int bit = 0; bit < 4; ++bit) {
                  if ((cardData[0 + row * 13 + 7] & 7) == 0 && bit == 0) {
                     roleText = 221;
                     break;
                  }

                  // Minus binds tighter than shift, so bit n tests 1 << (n - 1): bits 0 to 2 of
                  // byte 7 select role strings 222 to 224.
                  if ((cardData[0 + row * 13 + 7] & 1 << bit - 1) != 0) {
                     roleText = 221 + bit;
                     break;
                  }
               }
            }

            drawText(graphics, getString(roleText), 4, rowY + 1, 2, 1, 0);
            // a long name in the selected row scrolls inside the clip from x 28 to 109
            if (row != menuIndex || cursorHidden && !fastMode || measureText(menuLabels[0][card], 2) <= 75) {
               clipLeft = 28;
               clipRight = 109;
               clipEnabled = true;
               drawText(graphics, menuLabels[0][card].trim(), 29, rowY + 1, 2, 1, 0);
               clipEnabled = false;
            } else {
               clipLeft = 28;
               clipRight = 109;
               clipEnabled = true;
               textWidthResult = drawText(graphics, menuLabels[0][card].trim(), stepCounter, rowY + 1, 2, 1, 0);
               // Moves 3 px left per frame; once the text's right edge passes x 28 it restarts at
               // 109 and isLevelDone marks one full pass.
               stepCounter -= 3;
               clipEnabled = false;
               if (stepCounter + textWidthResult < 28) {
                  stepCounter = clipRight;
                  isLevelDone = true;
               }
            }

            textBuffer.delete(0, textBuffer.length());
            if (row < 11) {
               // Fatigue is clamped to 0-99 and halved, so a unit shows 50 to 99; fatigue 60 gives
               // 69. Cells holding 11 or more read as 99.
               if ((fitness = 99 - (cellColors[row] > 10 ? 0 : clampInt(GameState.playerTeam.units[row].fatigue, 0, 99) >> 1)) > 99) {
                  fitness = 99;
               }

               if (fitness < 10) {
                  fitness = 0;
               }
            }

            drawGauge(130, rowY - 1, fitness);
            // Equals 139 minus the width of "99%".
            int iconX = 135 - percentWidth - 4 - 12 + 20;
            // This decrement is never undone, so while redrawing, rows step 17 px apart: 82, 99,
            // 116 and so on.
            --rowY;
            graphics.setClip(iconX + 1, rowY + 1, 10, 10);
            byte iconRow = cardData[0 + card * 13 + 4];
            // arrowImage2 is a column of 12 px cells seen through a 10x10 clip, and the y offset
            // picks the cell: 5 for more than one card, 4 for one, else icon row 0-2, or 3 for any
            // other value. Anchor 20 is TOP | LEFT.
            if (row < 11 && cellColors[row] < 11 && GameState.playerTeam.units[row].cards > 0) {
               graphics.drawImage(arrowImage2, iconX, rowY - 12 * (GameState.playerTeam.units[row].cards > 1 ? 5 : 4), 20);
            } else if (iconRow == 0) {
               graphics.drawImage(arrowImage2, iconX, rowY, 20);
            } else if (iconRow == 1) {
               graphics.drawImage(arrowImage2, iconX, rowY - 12, 20);
            } else if (iconRow == 2) {
               graphics.drawImage(arrowImage2, iconX, rowY - 24, 20);
            } else {
               graphics.drawImage(arrowImage2, iconX, rowY - 36, 20);
            }
         }

         rowY += 18;
      }

      GameObject.hud.sprite.drawFrame(graphics, 42, 0, 185, 242, 0, 0);
      drawFramedPanel(158, 199, 58, 65, 0, true);
      resetClip();
      int selectedCard = cellColors[menuIndex] & 31;
      int cardBase = selectedCard * 13;
      if (needsRedraw) {
         if (rotation == 0) {
            boolean isKeeper = (cardData[0 + menuIndex * 13 + 7] & 7) == 0;

            for (int stat = 0; stat < 6; ++stat) {
               if (isKeeper && stat == 0) {
                  drawText(graphics, getString(168 + stat), 142, 54 + stat * 15 + 30, 2, 1, 0);
               } else {
                  drawText(graphics, getString(162 + stat), 142, 54 + stat * 15 + 30, 2, 1, 0);
               }

               // Display order differs from storage: stats 0-5 read bytes 2, 3, 0, 1, 10, 11 of
               // the card record.
               int statOffset = 0;
               if (stat == 0) {
                  statOffset = 2;
               } else if (stat == 1) {
                  statOffset = 3;
               } else if (stat == 2) {
                  statOffset = 0;
               } else if (stat == 3) {
                  statOffset = 1;
               } else if (stat == 4) {
                  statOffset = 10;
               } else {
                  statOffset = 11;
               }

               // Stored stat bytes count down, so a lower byte scores higher; byte 3 with roll 5
               // gives 65. Cards 0 and 11 get +25 below 70 and +15 from 70 to 79, so 65 becomes 90
               // and 75 also becomes 90.
               int value = (9 - cardData[cardBase + statOffset]) * 10 + keyStates[stat];
               if ((selectedCard != 0 && selectedCard != 11) || value >= 70) {
                  if ((selectedCard == 0 || selectedCard == 11) && value < 80) {
                     value += 15;
                  }
               } else {
                  value += 25;
               }

               drawText(graphics, "" + value, 235, 54 + stat * 15 + 30, 2, 4, 0);
            }
         } else if (rotation == 1) {
            drawText(graphics, getString(170), 144, 59, 2, 1, 0);
            int line = 0;

            for (int bit = 0; bit < 8; ++bit) {
               if ((cardData[cardBase + 6] & 1 << bit) != 0) {
                  drawText(graphics, getString(226 + bit), 144, 89 + line++ * 15, 2, 1, 0);
               }
            }
         } else if (rotation == 2) {
            drawText(graphics, getString(449), 141, 188, 2, 1, 0);
            String roles = "";

            for (int bit = 0; bit < 4; ++bit) {
               if ((cardData[0 + selectedCard * 13 + 7] & 7) == 0 && bit == 0) {
                  roles = roles + ' ' + getString(221);
               } else if ((cardData[0 + selectedCard * 13 + 7] & 1 << bit - 1) != 0) {
                  if (roles != getString(449)) {
                     roles = roles + ' ';
                  }

                  roles = roles + getString(221 + bit);
               }
            }

            drawText(graphics, roles, 231, 188, 2, 4, 0);
            int shapeBase = 0 + (cellColors[menuIndex] & 31) * 13;
            drawHexBoard(192, 130, 23);
            drawShape(192, 130, 2, cardData, shapeBase, 1, 197631);
            if (highlightIndex2 != -1) {
               int highlightBase = 0 + (cellColors[highlightIndex2] & 31) * 13;
               drawShape(192, 130, 2, cardData, highlightBase, 2, 2145452068);
            }
         }
      }

      drawSideFrame(190, 34, 37, 1);
      drawSideFrame(63, 172, 98, 0);
      drawText(graphics, getString(171 + rotation), 190, 35, 1, 2, 0);
   }

   /**
    * percent must stay within 0-99: percent / 20 gives level 0-4, and 100 would index past
    * emptyHeights. The level colour fills the bar, then barColors[1] repaints the top 10 -
    * emptyHeights[level] px; for 69, level 3 keeps 7 px of barColors[4] at the bottom.
    */
   private static void drawGauge(int x, int y, int percent) {
      graphics.setColor(barColors[0]);
      graphics.fillRect(x, y, 5, 12);
      int[] emptyHeights = new int[]{0, 2, 5, 7, 10};
      int level = percent / 20;
      graphics.setColor(barColors[level + 1]);
      graphics.fillRect(x + 1, y + 1, 3, 10);
      graphics.setColor(barColors[1]);
      graphics.fillRect(x + 1, y + 1, 3, 10 - emptyHeights[level]);
   }

   private static void rollStats() {
      for (int stat = 0; stat < 6; ++stat) {
         int roll;
         // Zeros are rerolled, so every stored value is nonzero.
         for (roll = randomRange(0, 9); roll == 0; roll = randomRange(0, 9)) { }

         keyStates[stat] = roll;
      }
   }

   public static void swapCards(int team, int first, int second) {
      // Each team owns 208 bytes, 16 records of 13; for team 1, card 3 starts at 208 + 39 = 247.
      int firstBase = team * 208 + first * 13;
      int secondBase = team * 208 + second * 13;

      for (int offset = 0; offset < 13; ++offset) {
         byte swap = cardData[firstBase + offset];
         cardData[firstBase + offset] = cardData[secondBase + offset];
         cardData[secondBase + offset] = swap;
      }

      String label = menuLabels[team][first];
      menuLabels[team][first] = menuLabels[team][second];
      menuLabels[team][second] = label;
      if (first < 11) {
         Unit firstUnit = GameState.teams[team].units[first];
         if (second < 11) {
            Unit secondUnit = GameState.teams[team].units[second];
            activeUnit = new Unit();
            activeUnit = secondUnit;
            GameState.teams[team].units[second] = firstUnit;
            GameState.teams[team].units[first] = activeUnit;
            GameState.teams[team].units[second].slot = second;
            GameState.teams[team].units[first].slot = first;
            GameState.swapUnits(firstUnit, secondUnit);
            // Slot 0 holds the keeper: the new occupant becomes the team's keeper reference with
            // AI state 14, radius 1536 and sprite sheet 1, and the displaced unit goes back to
            // sheet 0.
            if (first == 0) {
               GameState.teams[team].keeper = GameState.teams[team].units[0];
               GameState.teams[team].keeper.aiState = 14;
               GameState.teams[team].keeper.radius = 1536;
               GameState.teams[team].units[first].keeperFlag = 1;
               GameState.teams[team].units[first].sprite = SpriteSheet.sheets[1];
               GameState.teams[team].units[second].keeperFlag = 0;
               GameState.teams[team].units[second].sprite = SpriteSheet.sheets[0];
            }

            if (fastMode) {
               byte firstFlag = -1;
               byte secondFlag = -1;

               // Both slot numbers are expected among the team's 16 entries; the entries holding
               // them trade places.
               for (byte index = 0; index < 16; ++index) {
                  if (cellFlags[team * 16 + index] == first) {
                     firstFlag = index;
                  }

                  if (cellFlags[team * 16 + index] == second) {
                     secondFlag = index;
                  }
               }

               byte swap = cellFlags[team * 16 + firstFlag];
               cellFlags[team * 16 + firstFlag] = cellFlags[team * 16 + secondFlag];
               cellFlags[team * 16 + secondFlag] = swap;
            }
         } else {
            byte firstFlag = -1;
            byte secondFlag = -1;
            if (gameState != 2 || fastMode) {
               for (byte index = 0; index < 16; ++index) {
                  if (cellFlags[team * 16 + index] == first) {
                     firstFlag = index;
                  }

                  if (cellFlags[team * 16 + index] == second) {
                     secondFlag = index;
                  }
               }

               byte swap = cellFlags[team * 16 + firstFlag];
               cellFlags[team * 16 + firstFlag] = cellFlags[team * 16 + secondFlag];
               cellFlags[team * 16 + secondFlag] = swap;
            }

            // A unit moved to a slot of 11 or above has its cards cleared and is reset to the
            // current tick.
            firstUnit.cards = 0;
            firstUnit.resetAt(bulletCount);
         }

         // Runs for both branches so the moved unit is resynced from the current tick.
         firstUnit.lastTick = bulletCount - 1;
         firstUnit.syncTo(bulletCount);
      }
   }

   public static boolean hasChanged() {
      // True when either team's slotCounts differs from its endMarks.
      return endMarks[0] != slotCounts[0] || endMarks[1] != slotCounts[1];
   }

   public static void moveCard(int team, int from, int to) {
      if (from != to && (from < 11 || to < 11)) {
         // Ordering the pair makes from the lower slot, so only to can be a spare slot (11 and
         // up); two spare slots were rejected above.
         if (from > to) {
            int swap = from;
            from = to;
            to = swap;
         }

         int base = 16 * team;
         // Moving into a spare slot needs swaps left, an open slot (below 32) and a unit whose
         // status is 0.
         if (to >= 11 && (slotCounts[team] == 0 || cellColors[base + to] >= 32 || GameState.teams[team].units[from].status != 0)) {
            return;
         }

         // keeper cards only trade places with keeper cards
         boolean fromIsKeeper = (cardData[0 + from * 13 + 7] & 7) == 0;
         boolean toIsKeeper = (cardData[0 + to * 13 + 7] & 7) == 0;
         if (fromIsKeeper) {
            if (!toIsKeeper) {
               return;
            }
         } else if (toIsKeeper) {
            return;
         }

         if (team != 1 && !fastMode) {
            swapCards(team, from, to);
            return;
         }

         // In fastMode, team 0 moves between rows 0-10 carry any links: a row holding 11 or more
         // keeps its link and that spare slot is pointed at the new row.
         if (team != 1 && to < 11) {
            byte fromCard = cellColors[from];
            byte toCard = cellColors[to];
            swapCards(0, from, to);
            if (fromCard >= 11) {
               cellColors[fromCard] = (byte) to;
               cellColors[to] = fromCard;
               cellColors[from] = toCard >= 11 ? toCard : (byte) from;
            }

            if (toCard >= 11) {
               cellColors[toCard] = (byte) from;
               cellColors[from] = toCard;
               cellColors[to] = fromCard >= 11 ? fromCard : (byte) to;
            }

            GameState.playerTeam.units[from].refreshStats();
            GameState.playerTeam.units[to].refreshStats();
            return;
         }

         // Counts spare slots already taken (below 11) or closed (32 and up), stopping past two;
         // with more than two, an unlinked row cannot be paired with a spare slot.
         byte usedBench = 0;

         for (int slot = 0; slot < 5; ++slot) {
            if (cellColors[base + 11 + slot] < 11 || cellColors[base + 11 + slot] >= 32) {
               ++usedBench;
            }

            if (usedBench > 2) {
               break;
            }
         }

         if (usedBench > 2 && cellColors[base + from] < 11 && cellColors[base + to] > 10) {
            return;
         }

         byte linked;
         // A row already linked to a different spare slot first undoes that link, putting both
         // cells back to their own values.
         if ((linked = cellColors[base + from]) > 10 && linked != to) {
            cellColors[base + from] = cellColors[base + linked];
            cellColors[base + linked] = linked;
         }

         // Two plain rows swap their card records; otherwise only the cell values trade, which
         // makes or moves a link.
         if (linked != to && cellColors[base + to] < 11) {
            swapCards(team, cellColors[base + from], cellColors[base + to]);
         } else {
            byte swap = cellColors[base + from];
            cellColors[base + from] = cellColors[base + to];
            cellColors[base + to] = swap;
         }

         activeSlot = team;
      }
   }

   /**
    * Commits a team's pending links. Each taken spare slot is recorded and closed as 43 + slot, so
    * later moves into it are refused; untaken ones reset to their own index. With slotCounts at 3,
    * spare-slot entries go to slotOrder 3, 4, 5 and linked rows to 0, 1, 2; every row then holds
    * its own index again.
    */
   public static void discardSlotCards(int team) {
      int remaining = slotCounts[team];
      int base = 16 * team;

      for (int slot = 0; slot < 5; ++slot) {
         if (cellColors[base + 11 + slot] < 11) {
            bonusFlags[3 * team + 3 - slotCounts[team]] = cellColors[base + 11 + slot];
            slotOrder[6 * team + 6 - slotCounts[team]] = cellColors[base + 11 + slot];
            slotCounts[team]--;
            cellColors[base + 11 + slot] = (byte) (43 + slot);
         } else if (cellColors[base + 11 + slot] < 32) {
            cellColors[base + 11 + slot] = (byte) (11 + slot);
         }
      }

      for (int row = 0; row < 11; ++row) {
         if (cellColors[base + row] > 10) {
            slotOrder[6 * team + 3 - remaining] = cellColors[base + row];
            --remaining;
         }

         cellColors[base + row] = (byte) row;
      }
   }

   private static void drawChoiceList() {
      graphics.setClip(0, 0, 240, 320);
      drawPanel(11, 70, 217, 155);
      graphics.setColor(1846243);
      graphics.fillRect(11, 55, 217, 18);
      String title;
      if (menuMode == 1) {
         int unusedIndex = 0;
         int firstRound;
         if (screenId == 115 && (variant != 2 || !firstMoveDone)) {
            firstRound = 4;
         } else {
            firstRound = 3;
         }

         if (!gameOver) {
            title = getString(204);
         } else {
            // choiceCount 5 with firstRound 3 picks string 207.
            title = getString(205 + choiceCount - firstRound);
         }
      } else {
         title = getString(29);
      }

      drawText(graphics, title, 120, 59, 2, 2, 0);
      choiceRows = 0;

      // Entries are 4 bytes, two cell indexes then two numbers. The list ends at the first entry
      // starting with -1, or after boardSize / 2 entries.
      while (choiceRows < boardSize >> 1 && choiceTable[choiceRows * 4] != -1) {
         ++choiceRows;
      }

      fadeLevel = anchorY;

      for (int row = 0; row < choiceRows; ++row) {
         // In mode 1 before the end, every two rows share a header labelled A, B and so on, adding
         // 36 px.
         if (row % 2 == 0 && !gameOver && menuMode == 1) {
            fadeLevel += 32;
            if (fadeLevel > 80 + fontMetrics[2] && fadeLevel < 199 - fontMetrics[2]) {
               drawText(graphics, getString(203) + " " + (char) (65 + (row >> 1)), 34, fadeLevel + 3, 2, 1, 0);
            }

            fadeLevel += 4;
         }

         fadeLevel += 23;
         // Rows are drawn only between y 92 and 199.
         if (fadeLevel > 92 && fadeLevel < 199) {
            // which of the two entries is drawn on the left
            int side = 0;
            if (variant == 2) {
               if (screenId == 115) {
                  if (firstMoveDone && choiceCount >= 3 || choiceCount == 1 && !firstMoveDone || choiceCount == 2 || choiceCount == 7) {
                     side = 0;
                  } else {
                     side = 1;
                  }
               } else if (firstMoveDone && choiceCount < 6) {
                  side = 1;
               } else {
                  side = 0;
               }
            }

            // The entry equal to defaultSlots[0] blinks: drawn for 5 of every 10 counts.
            if (choiceTable[row * 4 + side] != defaultSlots[0] || blinkCounter2 % 10 < 5) {
               drawCellIcon(graphics, cellNumbers[choiceTable[row * 4 + side]], 34, fadeLevel);
               drawCellBox(graphics, 34, fadeLevel);
            }

            drawText(graphics, cellLabels[cellNumbers[choiceTable[row * 4 + side]]], 60, fadeLevel + 3, 2, 1, 0);
            if (choiceTable[row * 4 + (1 - side)] != defaultSlots[0] || blinkCounter2 % 10 < 5) {
               drawCellIcon(graphics, cellNumbers[choiceTable[row * 4 + (1 - side)]], 185, fadeLevel);
               drawCellBox(graphics, 185, fadeLevel);
            }

            drawText(graphics, cellLabels[cellNumbers[choiceTable[row * 4 + (1 - side)]]], 180, fadeLevel + 3, 2, 4, 0);
            if (screenId == 115) {
               // The two numbers follow side so each stays next to its own entry.
               drawText(graphics, choiceTable[row * 4 + 2 + side] + getString(445) + choiceTable[row * 4 + 3 - side], 121, fadeLevel + 3, 2, 2, 0);
            } else {
               drawText(graphics, getString(446), 120, fadeLevel + 3, 2, 2, 0);
            }
         }
      }

      --anchorY;
      // anchorY scrolls up 1 px per call and restarts at 187 once the list has passed y 56; 4 rows
      // with headers give 4 * 3 * 26 / 2 = 156, so the reset comes when anchorY drops below -100.
      if (anchorY + choiceRows * (!gameOver && menuMode == 1 ? 3 : 2) * 26 / 2 < 56) {
         anchorY = 187;
      }
   }

   public static void updateStatusText() {
      int record;
      // The latest record of 6 bytes: with 3 goals in total it reads bytes 12-17. At least one
      // goal is needed, or the index is -1.
      if ((record = GameState.playerTeam.goals + GameState.opponentTeam.goals - 1) > 99) {
         record = 99;
      }

      // When bytes 0 and 2 differ, byte 2 picks the team and string 427 is appended.
      if (messageBytes[record * 6] != messageBytes[record * 6 + 2]) {
         if (messageBytes[record * 6 + 2] == 0) {
            animFrame4 = 0;
            statusText = getCardName(record, animFrame4);
         } else {
            animFrame4 = 1;
            statusText = menuLabels[1][messageBytes[record * 6 + 1]];
         }

         statusText = statusText + getString(427);
      } else if (messageBytes[record * 6] == 0) {
         animFrame4 = 0;
         statusText = getCardName(record, animFrame4);
      } else {
         animFrame4 = 1;
         statusText = menuLabels[1][messageBytes[record * 6 + 1]];
      }

      statusText = statusText + " " + messageBytes[record * 6 + 3] + "'";
   }

   /**
    * Matches byte 1 of the record against byte 8 of team 0's 16 card records; a match for a team
    * other than the player's side gives dialogText, and no match gives an empty string.
    */
   private static String getCardName(int record, int team) {
      for (int card = 0; card < 16; ++card) {
         if (messageBytes[record * 6 + 1] == cardData[0 + card * 13 + 8]) {
            if (team != GameState.playerTeam.side) {
               return dialogText;
            } else {
               return menuLabels[team][card] + " ";
            }
         }
      }

      return "";
   }

   private static void drawCursor(int x, int y, int style) {
      // Clipping to cameraX2 by cameraY2 shows only the top-left cell of the image.
      graphics.setClip(x, y, cameraX2, cameraY2);
      if (style == 1) {
         graphics.drawImage(enemyImage, x, y, 0);
      } else {
         graphics.drawImage(iconImage2, x, y, 0);
      }
   }

   private static void drawBackdrop(boolean skipWorld, boolean shade) {
      graphics.setClip(0, 0, 240, 320);
      if (!skipWorld && fastMode && !inDialog) {
         drawMapAt(cameraX, cameraY);
         renderWorld();
      }

      if (shade && bgImage2 != null) {
         graphics.setClip(0, 0, 240, 320);

         // The shade image is laid every 2 px down the full screen.
         for (int y = 0; y < 320; y += 2) {
            graphics.drawImage(bgImage2, 0, y, 0);
         }
      }
   }

   private static void drawHeader(String title, boolean leftKey, boolean rightKey) {
      drawPanelBackground(0, 26);
      prepareHeader();
      title = title.trim();
      measureText(title, 0);
      drawText(graphics, title, 5, 8, 0, 1, 0);
      int frameOffset = 0;
      // && binds tighter, so screen 3 always, and screen 124 only in fastMode, use the frames 3
      // further on.
      if (screenId == 3 || screenId == 124 && fastMode) {
         frameOffset = 3;
      }

      if (leftKey) {
         GameObject.hud.sprite.drawFrame(graphics, 7 + frameOffset, 0, 0, 297, 0, 0);
      }

      if (rightKey) {
         GameObject.hud.sprite.drawFrame(graphics, 6 + frameOffset, 0, 0, 297, 0, 0);
      }
   }

   private static void drawPanelBackground(int x, int height) {
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, 240, height);
      boolean alternate = false;
      if (screenId == 3 || screenId == 124 && fastMode || screenId == 121 && fastMode) {
         alternate = true;
      }

      GameObject.hud.setAnimation(alternate ? 1 : 0, false);
      GameObject.hud.sprite.drawAt(graphics, x, height, false, false, GameObject.hud.frame, 0);
   }

   private static void drawTicker() {
      graphics.setClip(0, 0, 240, 320);
      drawGradient(graphics, 0, 30, 240, 15, 0, 1846243);
      graphics.setColor(0);
      graphics.fillRect(0, 29, 240, 1);
      graphics.fillRect(0, 45, 240, 1);
      graphics.setClip(0, 30, 240, 15);
      // The ticker moves 3 px left per call and restarts at x 240 once fully past the left edge;
      // isLevelDone marks each full pass.
      lastTextWidth = drawText(graphics, statusText2, blinkTimer, 37, 2, 17, 0);
      blinkTimer -= 3;
      if (blinkTimer + lastTextWidth < 0) {
         blinkTimer = 240;
         isLevelDone = true;
      }

      graphics.setClip(0, 0, 240, 320);
   }

   private static void drawFooter(String text) {
      drawLabel(text, 0, 297, 240, 15, 2132310789);
   }
}
