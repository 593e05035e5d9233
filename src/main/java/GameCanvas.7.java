import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static boolean firstPaint = true;
    public static long startTime = 0L;
    public static long frameTime;
    public static boolean running = true;
    private static Graphics graphics;
    private static SpriteSheet spriteSheet;
    public static byte[][] mapData;
    public static int keyCode;
    public static int keyRepeat;
    public static byte[][] teamGrid;
    private static int cursorRow;
    private static int cursorCol;
    public static int screenId;
    private static int minColumn;
    private static int maxColumn;
    public static boolean singlePick;
    public static int menuMode;
    private static Image flagImage;
    public static int pageIndex;
    public static boolean confirming;
    public static int compareTeam;
    public static Unit selectedUnit;
    private static int rightKeyText;
    private static boolean altSoftkeys;
    public static int menuState;
    public static byte highlightMask;
    public static int markerX;
    public static int markerY;
    public static int originX;
    public static int originY;
    private static int tick;
    private static int selection;
    private static int markedSlot;
    private static int highlightedSlot;
    private static int scrollOffset;
    private static int pickStep;
    private static int[] chosenTeams;
    public static int controlMode;
    private static int tacticIndex;
    public static int formation;
    public static String[] teamInfo;
    public static boolean inMatch;
    private static boolean redrawAll;
    public static long lastTime;
    public static int frameCounter;
    public static byte[] statOrder;
    public static byte[] detailStatOrder;
    private static String[] slotNames;
    public static String[] teamNames;
    public static byte[][] teamStats;
    public static byte[] statTable;
    private static byte[] slotTeams;
    private static int ownSlot;
    private static int slotCount;
    private static int gameMode;
    private static boolean groupView;
    private static boolean showMarked;
    private static int phase;
    private static boolean viewOnly;
    public static boolean swapSides;
    private static byte[] teamRatings;

    private static void drawTeamSelect() {
        // -1 means no right softkey label, and getText is only called when a label is set.
        rightKeyText = -1;
        String string = "";
        if (redrawAll) {
            beginScreen(true, false);
            // The mask is rebuilt on every full redraw, so bits from an earlier pair of teams
            // cannot linger.
            highlightMask = 0;
            if (!inMatch) {
                graphics.setClip(0, 0, 240, 320);
            }
            if (pickStep > 0 && gameMode == 0) {
                // mark the stats in which the first team beats the second
                for (int i = 0; i < 6; ++i) {
                    if (teamStats[0][statOrder[i]] > teamStats[1][statOrder[i]]) {
                        // Six stats fill bits 0..5, so the mask never exceeds 63 and fits in the
                        // byte.
                        highlightMask += 1 << i;
                    }
                }
            }
            drawBackground();
        } else if (groupView) {
            // Without a full redraw, only the group panel's interior is cleared, so the rest of
            // the screen keeps its earlier pixels.
            graphics.setClip(1, 55, 238, 141);
            drawBackground();
        }
        if (groupView) {
            drawPanel(10, 54, 219, 141);
            graphics.setColor(1846243);
            graphics.fillRect(11, 55, 217, 18);
            if (phase == 4) {
                drawArrows(120, 59, 57, 1, 1);
            }
            // 65 + selection turns the group index into a letter, with 0 giving 'A'.
            drawText(graphics, getText(phase > 2 && phase <= 4 ? 492 : 203) + " " + (char) (65 + selection), 120, 60, 2, 2, 0);
            rightKeyText = 300;
            drawText(graphics, getText(240), 103, 78, 2, 2, 0);
            drawText(graphics, getText(432), 185, 78, 2, 2, 0);
            int n = 0;
            if (phase <= 2) {
                n = 4;
            } else if (phase <= 4) {
                // In phases 3 and 4 each group holds half the slots, so 8 slots give 4 rows per
                // group.
                n = slotCount >> 1;
            }
            for (int i = scrollOffset; i < 4 + scrollOffset; ++i) {
                int n2;
                // n2 is an absolute slot index: the row's position in the group plus the group's
                // start. For example, n = 4, selection = 2 and i = 5 give 1 + 8 = 9.
                // highlightedSlot is compared with the position inside the group, while markedSlot
                // is compared with the absolute index.
                if ((n2 = i % n + n * selection) % n == highlightedSlot || n2 == markedSlot && showMarked) {
                    if (n2 % n == highlightedSlot) {
                        graphics.setColor(5123203);
                        graphics.fillRect(12, 92 + (i - scrollOffset) * 21, 215, 20);
                    } else {
                        graphics.setColor(2145452068);
                        graphics.fillRect(12, 92 + (i - scrollOffset) * 21, 215, 20);
                    }
                }
                // the player's own slot blinks
                if (n2 != ownSlot || tick % 10 < 5) {
                    if (slotTeams[n2] != -1) {
                        drawFlag(graphics, slotTeams[n2], 27, 95 + (i - scrollOffset) * 21);
                    } else {
                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(8947848);
                        graphics.fillRect(27, 95 + (i - scrollOffset) * 21, 21, 14);
                    }
                    drawFlagGloss(graphics, 27, 95 + (i - scrollOffset) * 21);
                }
                drawText(graphics, "" + (slotTeams[n2] != -1 ? slotNames[n2] : getText(451)), 103, 98 + (i - scrollOffset) * 21, 2, 2, 0);
                drawText(graphics, "" + (n2 == ownSlot ? getText(433) : getText(434)), 185, 98 + (i - scrollOffset) * 21, 2, 2, 0);
            }
            if (n != 4) {
                drawPageArrows(38, 133, 44, 0);
            }
            if (phase != 4) {
                drawPageArrows(120, 58, 57, 1);
            }
        } else if (isCompactLayout()) {
            graphics.setClip(0, 0, 240, 320);
            // The grid shows eight columns per page. For example, cursorCol 11 is page 1, drawn in
            // visible column 11 % 8 = 3.
            int page = cursorCol >> 3;
            if (redrawAll) {
                drawPanel(5, 56, 230, 204);
                drawLine(5, 156, 235, 156);
                drawLine(100, 56, 100, 156);
                drawLine(5, 116, 100, 116);
                Entity.hud.sprite.drawFrame(graphics, 53, 0, 15, 47, 0, 0);
                if (phase == 2 || !viewOnly && phase == 0 || phase == 4 || phase == 3) {
                    drawArrows(120, 52, 74, 2, 1);
                }
                drawFlag(graphics, chosenTeams[0], 40, 81);
                drawFlagOutline(graphics, 40, 81, 5257064);
                graphics.setClip(0, 0, 240, 320);
                drawText(graphics, teamNames[0], 51, 101, 2, 2, 0);
                drawText(graphics, teamInfo[0], 54, 141, 2, 2, 0);
                drawStatChart(168, 112, 23);
                plotStats(168, 112, 2, teamStats[0], 0, 1, 197631);
            }
            if (viewOnly) {
                drawText(graphics, getText(203), 120, 54, 2, 2, 0);
            } else if (phase == 0) {
                drawText(graphics, getText(79), 120, 54, 2, 2, 0);
            } else if (phase == 3) {
                drawText(graphics, getText(82), 120, 54, 2, 2, 0);
            } else {
                // Pages past 14 fall back to the first page title, text 480.
                drawText(graphics, getText(480 + (page > 14 ? 0 : page)), 120, 54, 2, 2, 0);
            }
            if (maxColumn - minColumn > 7) {
                drawArrows(120, 52, 74, 7, 1);
            }
            if (redrawAll) {
                for (int i = 0; i < 4; ++i) {
                    for (int j = 0; j < 8; ++j) {
                        byte team = teamGrid[i][page * 8 + j];
                        int excluded;
                        if (gameMode != 0) {
                            // Outside mode 0, teams 43 to 51 are left out of the compact grid.
                            excluded = team >= 43 && team < 52 ? 1 : 0;
                        } else {
                            excluded = 0;
                        }
                        if (team != -1 && excluded == 0) {
                            drawFlag(graphics, isLocked(team) ? -1 : (int) team, 15 + j * 27, 170 + i * 21);
                            drawFlagOutline(graphics, 15 + j * 27, 170 + i * 21, 5257064);
                        }
                    }
                }
            }
            int frames = Entity.hud.sprite.frameCount(45);
            if (pickStep < 2 && tick % 7 < 6) {
                // The cursor blinks off one tick in seven and animates with tick % frames. Its x,
                // 13 + col * 27 - 2, sits two pixels left of the flag drawn at 15 + col * 27.
                Entity.hud.sprite.drawFrame(graphics, pickStep == 0 ? 45 : 46, tick % frames, 13 + cursorCol % 8 * 27 - 2, 166 + cursorRow * 21 - 1, 0, 0);
            }
        } else {
            graphics.setClip(0, 0, 240, 320);
            int page = cursorCol >> 3;
            if (redrawAll) {
                drawPanel(1, 29, 237, 136);
                Entity.hud.sprite.drawFrame(graphics, 52, 0, 120, 59, 0, 0);
                for (int i = 0; i < (gameMode == 0 ? 2 : 1); ++i) {
                    // Before the second team is picked, its flag spot is blacked out and
                    // placeholder texts 452 and 450 replace the name and info.
                    if (pickStep == 0 && i == 1) {
                        graphics.setColor(0);
                        graphics.fillRect(168, 42, 21, 14);
                    } else {
                        drawFlag(graphics, isLocked(chosenTeams[i]) ? -1 : chosenTeams[i], i == 0 ? 51 : 168, 42);
                    }
                    drawFlagOutline(graphics, i == 0 ? 51 : 168, 42, 5257064);
                    graphics.setClip(0, 0, 240, 320);
                    drawText(graphics, pickStep == 0 && i == 1 ? getText(452) : teamNames[i], i == 0 ? 62 : 178, 61, 2, 2, 0);
                    // 62 + i * 116 gives the same left and right columns, 62 and 178, as the name
                    // above.
                    drawText(graphics, pickStep == 0 && i == 1 ? getText(450) : teamInfo[i], 62 + i * 116, 88, 2, 2, 0);
                }
                drawStatChart(120, 128, 23);
                if (gameMode == 0) {
                    plotStats(120, 128, 2, teamStats[0], 0, 1, 197631);
                    if (pickStep > 0) {
                        plotStats(120, 128, 2, teamStats[1], 0, 2, 2145452068);
                    }
                }
                if (gameMode == 1 || gameMode == 2) {
                    plotStats(120, 128, 2, teamStats[0], 0, 1, 197631);
                }
                drawShadedPanel(1, 169, 237, 123, 20, 53);
            }
            drawText(graphics, getText(480 + (page > 14 ? 0 : page)), 120, 184, 2, 2, 0);
            if (maxColumn - minColumn > 7) {
                drawArrows(120, 180, 74, 2, 1);
            }
            if (redrawAll) {
                for (int i = 0; i < 4; ++i) {
                    for (int j = 0; j < 8; ++j) {
                        byte team;
                        // With singlePick, locked teams are hidden. Otherwise they are drawn with
                        // flag -1.
                        if ((team = teamGrid[i][page * 8 + j]) != -1 && (!singlePick || !isLocked(team))) {
                            drawFlag(graphics, isLocked(team) ? -1 : (int) team, 15 + j * 27, 207 + i * 21);
                            drawFlagOutline(graphics, 15 + j * 27, 207 + i * 21, 5257064);
                        }
                    }
                }
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0xFFFFFF);
            }
            int frames = Entity.hud.sprite.frameCount(45);
            if (pickStep < 2 && tick % 7 < 6) {
                if (pickStep == 0) {
                    Entity.hud.sprite.drawFrame(graphics, pickStep != 0 && !singlePick ? 46 : 45, tick % frames, 13 + cursorCol % 8 * 27 - 2, 203 + cursorRow * 21 - 1, 0, 0);
                } else if (pickStep <= 1) {
                    Entity.hud.sprite.drawFrame(graphics, singlePick ? 45 : 46, tick % frames, 13 + cursorCol % 8 * 27 - 2, 203 + cursorRow * 21 - 1, 0, 0);
                }
            }
        }
        byte team = teamGrid[cursorRow][cursorCol];
        if (gameMode == 0) {
            string = string + teamNames[singlePick ? 0 : pickStep] + ":" + getText(440);
            // ratings are stored as unsigned bytes
            for (int i = 0; i < 3; ++i) {
                // Each team has three ratings starting at 3 * team. Adding 256 to a negative byte
                // shows it unsigned, so a stored -56 prints as 200.
                string = string + (teamRatings[3 * team + i] + (teamRatings[3 * team + i] < 0 ? 256 : 0)) + getText(440) + getText(275 + i) + getText(441);
            }
        }
        if (gameMode == 1 || gameMode == 2) {
            rightKeyText = 300;
        }
        String string2;
        if (screenId == 40) {
            // On screen 40, a locked current choice replaces the usual softkey text with the team
            // name and text 400.
            if (isLocked(chosenTeams[pickStep])) {
                string2 = teamNames[pickStep] + getText(400) + "    " + getText(294);
            } else {
                string2 = string + (gameMode == 2 ? "" : getText(294)) + "   " + (rightKeyText != -1 ? getText(rightKeyText) : "");
            }
        } else if (altSoftkeys) {
            string2 = string + getText(294) + "   " + (rightKeyText != -1 ? getText(rightKeyText) : "");
        } else if (groupView) {
            string2 = (rightKeyText != -1 ? getText(rightKeyText) : "") + string;
        } else if (phase != 4 && phase != 1) {
            if (viewOnly) {
                string2 = rightKeyText != -1 ? getText(283) : "";
            } else if (phase == 3) {
                string2 = getText(294) + " " + (rightKeyText != -1 ? getText(14) : "");
            } else if (phase == 0) {
                string2 = getText(294) + " " + (rightKeyText != -1 ? getText(rightKeyText) : "") + string;
            } else {
                string2 = getText(294) + "   " + (rightKeyText != -1 ? getText(rightKeyText) : "") + string;
            }
        } else {
            string2 = (!groupView && maxColumn - minColumn > 7 ? getText(294) : "") + " " + (rightKeyText != -1 ? getText(rightKeyText) : "");
        }
        // In modes 1 and 2, text 295 is prepended to the softkey bar unless the screen is
        // view-only.
        if (!viewOnly && (gameMode == 1 || gameMode == 2)) {
            string2 = getText(295) + "   " + string2;
        }

        // Everything guarded by redrawAll is drawn once per full redraw. Later frames repaint only
        // the blinking and animated parts over it.
        drawSoftkeyBar(string2, 0, 297, 240, 15, 2132310789);
        if (redrawAll) {
            drawTitle(getText(2), true, true);
            redrawAll = false;
        }
        finishFrame();
        drawPopups();
    }

    private static void drawMatchIntro() {
        if (redrawAll) {
            beginScreen(true, false);
            if (!inMatch) {
                graphics.setClip(0, 0, 240, 320);
                drawBackground();
            }
            drawPanel(1, 36, 237, 138);
            drawText(graphics, teamNames[GameState.homeSide], 59, 71, 2, 2, 0);
            // homeSide is used as a 0/1 index, so 1 - homeSide is always the other team.
            drawText(graphics, teamNames[1 - GameState.homeSide], 181, 71, 2, 2, 0);
            // In mode 0, chosenTeams holds team ids directly. In the other modes it holds slot
            // indices that are resolved through slotTeams.
            drawFlag(graphics, gameMode == 0 ? chosenTeams[0] : (int) slotTeams[chosenTeams[GameState.homeSide]], 49, 52);
            drawFlag(graphics, gameMode == 0 ? chosenTeams[1] : (int) slotTeams[chosenTeams[1 - GameState.homeSide]], 170, 52);
            drawFlagOutline(graphics, 49, 52, 5257064);
            drawFlagOutline(graphics, 170, 52, 5257064);
            Entity.hud.sprite.drawFrame(graphics, 52, 0, 120, 59, 0, 0);
            for (int i = 0; i < 2; ++i) {
                // 120 + (i * 2 - 1) * 58 puts team 0 at x 62 and team 1 at x 178.
                drawText(graphics, getText(111), 120 + (i * 2 - 1) * 58, 112, 1, 2, 0);
                // Stats 6 and 7 are mapped by statLevel onto the text ranges starting at 104 and
                // 108.
                drawText(graphics, getText(104 + statLevel(teamStats[i][6], 6)), 120 + (i * 2 - 1) * 58, 130, 2, 2, 0);
                drawTextBlock(wrapText(getText(108 + statLevel(teamStats[i][7], 7)), 101), 120 + (i * 2 - 1) * 58, 144, 11, 2, 0, -1, false, true);
            }
            graphics.setClip(0, 0, 240, 320);
            drawShadedPanel(1, 184, 237, 101, 20, 53);
        }
        drawArrows(120, 197, 76, 1, 1);
        // controlMode carries one choice per side: / 2 gives one side and % 2 the other. swapSides
        // exchanges which side shows which. For example, controlMode 2 gives text 175 on the left
        // and 174 on the right when not swapped.
        drawText(graphics, getText(174 + (swapSides ? controlMode / 2 : controlMode % 2)), 71, 202, 2, 18, 0);
        drawText(graphics, getText(174 + (swapSides ? controlMode % 2 : controlMode / 2)), 169, 202, 2, 18, 0);
        drawGradientBox(35, 241, 60, 40, 20, 32512, 32512, 1);
        drawGradientBox(145, 241, 60, 40, 20, 32512, 32512, 1);
        graphics.setClip(0, 0, 240, 320);
        Entity.preview.visible = true;
        // The animation is reset before setAnimation on every frame, so the pose follows tick
        // alone.
        Entity.preview.resetAnimation();
        // the preview figures turn back and forth over time
        int step;
        // (tick + 200) % 400 / 50 gives a step of 0..7 that changes every 50 ticks. Steps above 4
        // fold back (5→3, 6→2, 7→1) and mirror the figure, so the pose turns 0..4 and back over
        // 400 ticks. The +200 makes tick 0 start at step 4.
        if ((step = (tick + 200) % 400 / 50) > 4) {
            step = 8 - step;
            Entity.preview.mirrored = true;
        } else {
            Entity.preview.mirrored = false;
        }
        // The base animation is 64 for 30 of every 37 ticks and 161 for the remaining 7.
        Entity.preview.setAnimation((tick % 37 < 30 ? 64 : 161) + step, false);
        Entity.preview.sprite.drawFigure(graphics, 65, 261, Entity.preview.mirrored, ((Entity) Entity.preview).y, Entity.preview.frame, GameState.homeSide);
        // The away figure takes the opposite mirroring so that the two figures face each other.
        Entity.preview.sprite.drawFigure(graphics, 175, 261, !Entity.preview.mirrored, ((Entity) Entity.preview).y, Entity.preview.frame, GameState.awaySide);
        drawSoftkeyBar(getText(16) + " - " + getText(14), 0, 297, 240, 15, 2132310789);
        if (redrawAll) {
            redrawAll = false;
            if (gameMode == 6) {
                drawTitle(getText(3), false, true);
            } else {
                drawTitle(getText(3), true, true);
            }
        }
        finishFrame();
    }

    private static void drawQuad(Graphics graphics, int color, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        graphics.setColor(color);
        // The four lines close the outline 1-2-3-4-1, so the corners must be given in order around
        // the shape.
        graphics.drawLine(x1, y1, x4, y4);
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x2, y2, x3, y3);
        graphics.drawLine(x3, y3, x4, y4);
    }

    private static void drawPitchLines(Graphics graphics, int color) {
        // The pitch is drawn in perspective: the far edge at y 177 spans 64..172 and the near edge
        // at y 280 spans 30..207. The penalty areas shrink to match.
        drawQuad(graphics, color, 64, 177, 30, 280, 207, 280, 172, 177);
        drawQuad(graphics, color, 102, 177, 98, 191, 139, 191, 136, 177);
        drawQuad(graphics, color, 86, 258, 82, 280, 155, 280, 151, 258);
        graphics.setColor(color);
        graphics.drawLine(51, 217, 187, 217);
        // The centre circle is drawn as a 42 by 20 ellipse to follow the same perspective.
        graphics.drawArc(97, 208, 42, 20, 0, 360);
    }

    private static void drawTactics() {
        int selected;
        selection = selected = selection;
        GameState game = GameState.current;
        if (redrawAll) {
            if (!inMatch) {
                graphics.setClip(0, 0, 240, 320);
                drawBackground();
            }
            drawBackground();
            drawFrameBox(5, 50, 230, 95, 0, true);
            Entity.hud.sprite.drawFrame(graphics, 54, 0, 0, 37, 0, 0);

            int width = textWidth(teamNames[0], 2);
            drawText(graphics, teamNames[0], 160, 44, 2, 4, 0);
            if (flagImage != null) {
                drawFlag(graphics, gameMode == 0 ? chosenTeams[0] : (int) slotTeams[chosenTeams[0]], 120 - width + 10, 41);
            } else {
                drawFlagPlaceholder(0, 120 - width - 25, 41);
            }
            int marks;
            // The shift applies to formation - 5, so formation 5 gives 3, 7 gives 4 and 9 gives 5.
            // Frame 3 is never drawn, and marks only appear while the second row is selected.
            if ((marks = 3 + (formation - 5 >> 1)) != 3 && selection == 1) {
                Entity.formationMarks.sprite.drawFrame(graphics, marks, 0, 120, 264, 0, 0);
            }
            drawPitch(87, 110, 66, 225, true);
            for (int i = 0; i < 11; ++i) {
                Unit unit = game.units[i];
                int role = unit.role;
                // markerX and markerY are read right after toScreen for each unit.
                toScreen(unit.posX, unit.posY, true);
                // Only units with status 0 get a marker.
                if (game.units[i].status == 0) {
                    drawMarker(markerX - 5, markerY + 1, role, false);
                }
            }
            drawPitchLines(graphics, 0xFFFFFF);
        }
        for (int i = 0; i < 2; ++i) {
            // The two option rows sit 29 pixels apart, at y 78 and y 107.
            int n = 78 + 29 * i;
            String string = "";
            switch (i) {
                case 0: {
                    string = getText(216);
                    break;
                }
                case 1: {
                    string = getText(13);
                    break;
                }
                default:
                    break;
            }
            if (i == selection) {
                graphics.setColor(1846243);
                graphics.fillRect(8, n - 4, 224, 18);
            }

            drawText(graphics, string, 65, n, 1, 2, 0);
            if (i == selection) {
                drawArrows(168, n - 1, 40, 1, 1);
            } else {
                drawArrows(168, n - 1, 40, 1, 2);
            }
            if (i == 0) {
                string = teamInfo[0];
            } else if (i == 1) {
                string = getText(178 + tacticIndex);
            }
            drawText(graphics, string, 168, n, 2, 2, 0);
        }
        drawSoftkeyBar(getText(18) + (inMatch ? "" : " - " + getText(14)), 0, 297, 240, 15, 0);
        if (redrawAll) {
            redrawAll = false;
            drawTitle(getText(186), true, !inMatch);
        }
        finishFrame();
    }

    private static void drawTeamStats() {
        if (redrawAll) {
            beginScreen(!inMatch, inMatch);
            highlightMask = 0;
            if (compareTeam != -1) {
                // mark the stats in which the compared team is stronger
                int n = 0 + selection * 13;
                int n2 = 0 + compareTeam * 13;
                for (int i = 0; i < 6; ++i) {
                    // statTable holds 13 bytes per team, but only the six stats listed in
                    // detailStatOrder are compared. Bit i is set when the compared team's value is
                    // higher.
                    if (statTable[n + detailStatOrder[i]] < statTable[n2 + detailStatOrder[i]]) {
                        highlightMask |= (byte) (1 << i);
                    }
                }
            }
            graphics.setClip(0, 0, 240, 320);
            drawBackground();
        }
        drawTeamDetails();
        // confirming only changes the softkeys while menuMode is 51.
        if (confirming && menuMode == 51) {
            drawSoftkeyBar(getText(511) + " - " + getText(14), 0, 297, 240, 15, 2132310789);
        } else if (menuMode == 51) {
            drawSoftkeys(getText(19) + " - " + getText(283));
        } else {
            drawSoftkeys(getText(512) + " - " + getText(283));
        }
        if (redrawAll) {
            redrawAll = false;
            drawTitle(getText(12), true, !inMatch);
        }
        finishFrame();
    }
}
