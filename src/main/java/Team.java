/**
 * One side of a match: its sixteen players (eleven on the pitch, keeper in slot 0, then the
 * bench), its score, the end it plays towards and its tactic.
 */
public class Team {
    public int score;
    public Unit[] units = new Unit[16];
    public Unit keeper;
    /** Side index, 0 or 1. */
    public int side;
    /** true while the team plays towards -x, so its own goal is at +x. */
    public boolean reversed;
    /** 1 for the team the user controls. */
    public int controller;
    /** Formation index. */
    public int position;
    public int offsetX;
    public int offsetY;
    public int ticks;
    public int prefix;
    public int suffix;
    public int viewX;
    public int viewY;

    public void setTactic(int formation) {
        position = formation;
        // TODO(#6): place the units on the formation's spots
    }

    public void update() {
        // TODO(#6): team AI for the frame
    }
}
