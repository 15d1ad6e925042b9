import java.io.InputStream;

/**
 * One thing of a level (hero, guard, camera, trigger, pick-up, scenery) or the HUD. Positions are
 * pixels << 8; the bank's rect of the current frame gives the box around the position.
 */
public class Sprite2 {
    /**
     * Guards read their waypoint paths from entry 1 + levelIndex.
     */
    public static byte[][][] actionData;
    public static int cellWidth;
    public static int cellHeight;
    public Sprite sprite;
    public int id;
    public int mode;
    public int flags;
    public int posX;
    public int posY;
    public int timeLeft;
    public int[] props = new int[16];
    public Sprite2[] params;
    public byte[] path;
    public int action;
    public int defaultAction;
    public int pendingAction;
    private int type;
    private int state;
    private int frame;
    // frameTick of the last frame the hero touched this sprite
    private int touchTick = -2;

    public Sprite2(final Sprite bank, final int type, final int[] args, final int slot) {
        sprite = bank;
        this.type = type;
        // Type 42 gets mode 9 even without args, when init is skipped and props stay zero.
        if(type == 42) {
            mode = 9;
        }
        if(args != null) {
            init(type, args);
        }
        if(slot >= 0) {
            Resources.addSpriteToSlot(this, slot);
        }
    }

    // Entry: u8 path count, then per path u8 length and that many bytes of (cellX, cellY) pairs.
    public static void loadActions(final InputStream in, final int n) {
        byte[][] paths = new byte[0][];
        try {
            final int count = in.read();
            if(count > 0) {
                paths = new byte[count][];
                for(int i = 0; i < count; ++i) {
                    final byte[] p = new byte[in.read() & 0xFF];
                    for(int j = 0; j < p.length; ++j) {
                        p[j] = (byte)in.read();
                    }
                    paths[i] = p;
                }
            }
        } catch(Exception ex) {
        }
        // A read error keeps the paths read so far and leaves later entries null; actionData must
        // already be longer than n.
        actionData[n] = paths;
    }

    public void init(final int type, final int[] args) {
        this.type = type;
        // Args past sixteen are dropped and missing ones read as zero.
        for(int i = 0; i < 16; ++i) {
            props[i] = i < args.length ? args[i] : 0;
        }
        id = props[0];
        // props[1] and props[2] are the spawn position in pixels; a guard later reuses props[1] as
        // its alert countdown.
        setPos(props[1] << 8, props[2] << 8);
        switch(type) {
            case 1: {
                mode = 1;
                flags = 0x100;
                // timeLeft is the hero's health: an alerted guard takes one per frame of contact.
                timeLeft = 60;
                // props[7] is the ability charge, full at 120; both helper sprites start hidden.
                props[7] = 0;
                params = new Sprite2[2];
                params[0] = new Sprite2(Resources.spriteBanks[1], -1, null, -1);
                params[1] = new Sprite2(Resources.spriteBanks[3], -1, null, -1);
                params[0].setState(-1);
                params[1].setState(-1);
                setState(0);
                break;
            }
            case 2: {
                mode = 2;
                flags = 0x2;
                // props[5] is the alert level: below 2 calm, 2 alerted, 3 and 4 chasing; props[6]
                // picks the patrol path.
                defaultAction = action = props[6];
                pendingAction = 0;
                path = null;
                props[5] = 0;
                setState(0);
                break;
            }
            case 5: {
                mode = 2;
                // 0x10000 keeps useAbility from knocking this camera out; as type 5 it never
                // walks.
                flags = 0x2 | 0x10000;
                props[5] = 0;
                setState(0);
                break;
            }
            case 6:
            case 55: {
                mode = 9;
                setState(props[5]);
                break;
            }
            case 51: {
                mode = 3;
                flags = 0x2000;
                setState(1);
                break;
            }
            case 52:
            case 53:
            case 54: {
                mode = 3;
                setState(type - 50);
                break;
            }
            default: {
                // triggers, the alarm sensor (both invisible) and the exit
                mode = 3;
                setState(0);
                break;
            }
        }
    }

    public void setPos(final int x, final int y) {
        posX = x;
        posY = y;
    }

    // Sequence n when the bank has one, else frame n; -1 hides.
    public void setState(final int n) {
        // Setting the current state again is a no-op, so a running sequence does not restart; -1
        // hides but keeps the frame.
        if(n == state && n >= 0) {
            return;
        }
        state = n;
        if(n < 0) {
            return;
        }
        // A state at or past the bank's sequence count is used as a plain frame number.
        frame = n;
        if(n < sequenceCount()) {
            frame = sprite.sequenceStart[n];
        }
    }

    public int getProp(final int n) {
        return props[n];
    }

    public void setProp(final int n, final int v) {
        props[n] = v;
        // Register 1 is a guard's alert time: writing it alerts a guard not yet chasing.
        if(n == 1 && mode == 2 && props[5] < 3) {
            props[5] = props[12] != 0 ? 3 : 2;
        }
    }

    public void setTimer(final int t, final int n, final int v) {
        timeLeft = t;
        props[n] = v;
    }

    public int[] getBounds() {
        final int x = posX >> 8;
        final int y = posY >> 8;
        if(sprite == null) {
            return new int[] {x, y, x + props[3], y + props[4]};
        }
        // Five bytes per frame: signed x and y offsets, then unsigned width and height. Example:
        // offsets -4, -8 and size 8x16 at pixel (100, 50) give {96, 42, 104, 58}.
        final byte[] r = sprite.frameRects;
        final int i = frame * 5;
        if(r == null || i < 0 || i + 3 >= r.length) {
            // A frame without a rect gives an empty box, which overlaps nothing.
            return new int[] {x, y, x, y};
        }
        return new int[] {x + r[i], y + r[i + 1], x + r[i] + (r[i + 2] & 0xFF), y + r[i + 1] + (r[i + 3] & 0xFF)};
    }

    public boolean overlaps(final int[] box) {
        final int[] b = getBounds();
        // Edges are half-open: boxes that only share an edge do not touch.
        return b[0] < box[2] && box[0] < b[2] && b[1] < box[3] && box[1] < b[3];
    }

    public void paint(final int camX, final int camY) {
        if(state < 0 || sprite == null) {
            return;
        }
        final byte[] r = sprite.frameRects;
        final int i = frame * 5;
        final boolean hasRect = r != null && i + 1 < r.length;
        sprite.paint(frame, ((posX - camX) >> 8) + (hasRect ? r[i] : 0), ((posY - camY) >> 8) + (hasRect ? r[i + 1] : 0), 0);
    }

    public void draw(final int camX, final int camY) {
        if(state < 0 || sprite == null) {
            return;
        }
        // a sequence steps one frame every four game frames, looping
        if(state < sequenceCount() && (Resources.frameTick & 0x3) == 0x0) {
            final int start = sprite.sequenceStart[state];
            final int length = sprite.sequenceLengths[state];
            if(length > 0) {
                frame = start + (frame - start + 1) % length;
            }
        }
        paint(camX, camY);
    }

    public void think() {
        switch(type) {
            case 1: {
                thinkHero();
                break;
            }
            case 2:
            case 5: {
                thinkGuard();
                break;
            }
            case 42: {
                if(--timeLeft <= 0) {
                    Resources.removeSprite(this);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    public void act() {
        final Sprite2 hero = Resources.player;
        if(hero == null || hero == this) {
            return;
        }
        // Flag 0x1 (knocked out or switched off) stops every contact.
        final boolean touch = (flags & 0x1) == 0x0 && overlaps(hero.getBounds());
        switch(type) {
            case 2: {
                // Contact drains the hero only while this guard is alerted, and never below zero.
                if(touch && props[5] >= 2 && hero.timeLeft > 0) {
                    --hero.timeLeft;
                    if(Resources.vibrateOn) {
                        Resources.vibrate(0, 100);
                    }
                }
                break;
            }
            case 10: {
                if(touch) {
                    // Removed before the script runs, so this trigger fires once.
                    Resources.removeSprite(this);
                    Resources.runScript(props[6], this);
                }
                break;
            }
            case 11: {
                // runs only when the hero was not inside on the frame before
                if(touch && touchTick != Resources.frameTick - 1) {
                    Resources.runScript(props[6], this);
                }
                break;
            }
            case 12: {
                if(touch) {
                    Resources.runScript(props[6], this);
                }
                break;
            }
            case 50: {
                if(touch) {
                    // 0x1000 mirrors contact, and the alert is raised again on every frame of it.
                    flags |= 0x1000;
                    Resources.raiseAlert(this, 3);
                } else {
                    flags &= ~0x1000;
                }
                break;
            }
            case 51: {
                if(touch) {
                    Resources.raiseAlert(this, 2);
                    Resources.removeSprite(this);
                }
                break;
            }
            case 52:
            case 53:
            case 54: {
                if(touch) {
                    if(type == 52) {
                        hero.props[6] += props[6];
                    } else if(type == 53) {
                        hero.props[5] = Math.min(hero.props[5] + 1, 7);
                    } else {
                        hero.timeLeft = 60;
                    }
                    Resources.removeSprite(this);
                }
                break;
            }
            case 56: {
                // The exit opens only once hero.props[5] reaches this exit's props[6]; the level's
                // time replaces the record only when lower.
                if(touch && hero.props[5] >= props[6]) {
                    if(Resources.levelStats[0] < Resources.recordSlots[Resources.levelIndex]) {
                        Resources.recordSlots[Resources.levelIndex] = Resources.levelStats[0];
                    }
                    Resources.runScript(1000, this);
                }
                break;
            }
            default: {
                break;
            }
        }
        if(touch) {
            // Stored after the switch so case 11 still compares with the frame before.
            touchTick = Resources.frameTick;
        }
    }

    public void useAbility() {
        // The request and the charge are cleared whether or not a guard is hit.
        flags &= ~0x200;
        props[7] = 0;
        final Sprite2 g = Resources.findCollidingSprite(this, 0x2);
        // Only a guard of mode 2 without the camera flag is knocked out.
        if(g != null && g.mode == 2 && (g.flags & 0x10000) == 0x0) {
            g.flags |= 0x1;
            // a guard knocked out on a hiding place lies hidden
            if(cellAt(g.posX >> 8, g.posY >> 8) == 1) {
                g.flags |= 0x8;
            }
        }
        Resources.raiseAlert(this, 1);
    }

    private void thinkHero() {
        final boolean active = this == Resources.player;
        if(active && (flags & 0x1) == 0x0) {
            final int keys = Resources.prevKeys;
            int dx = 0;
            int dy = 0;
            if((keys & Resources.keyLeftMask) != 0x0) {
                // 512 is two pixels per frame on each axis; opposite keys cancel and diagonals
                // move both axes.
                dx -= 512;
            }
            if((keys & Resources.keyRightMask) != 0x0) {
                dx += 512;
            }
            if((keys & Resources.keyUpMask) != 0x0) {
                dy -= 512;
            }
            if((keys & Resources.keyDownMask) != 0x0) {
                dy += 512;
            }
            move(dx, dy);
            // Movement follows held keys, fire only a fresh press, and only at full charge.
            if((Resources.pressedKeys & Resources.keyFireMask) != 0x0 && props[7] >= 120) {
                flags |= 0x200;
            }
        }
        if(props[7] < 120) {
            ++props[7];
        }
        // Class 1 cells hide the hero; flag 0x8 also keeps guards from seeing the hero.
        if(cellAt(posX >> 8, posY >> 8) == 1) {
            flags |= 0x8;
        } else {
            flags &= ~0x8;
        }
        setState((flags & 0x8) != 0x0 ? 1 : 0);
        params[0].setPos(posX, posY - (8 << 8));
        params[0].setState(active && props[7] >= 120 ? 0 : -1);
        params[1].setPos(posX, posY);
        params[1].setState(active && Resources.overdrive ? 0 : -1);
        // 0x1 marks the hero as down so the end runs once
        if(timeLeft <= 0 && (flags & 0x1) == 0x0) {
            flags |= 0x1;
            Resources.runScript(1001, this);
        }
    }

    // Guards and cameras: sight, alert time and, for guards, walking.
    private void thinkGuard() {
        if((flags & 0x1) != 0x0) {
            // Knocked out guards show state 2, cameras state 0; neither sees nor counts down.
            setState(type == 2 ? 2 : 0);
            return;
        }
        final int level = Resources.levelIndex;
        final Sprite2 hero = Resources.player;
        final int range = Resources.rangeTable[level];
        // Sight is a box of range cells on each axis. Example: range 3 with 8-pixel cells sees 24
        // pixels each way.
        if(hero != null && (hero.flags & 0x9) == 0x0 && Math.abs((hero.posX - posX) >> 8) <= range * cellWidth && Math.abs((hero.posY - posY) >> 8) <= range * cellHeight) {
            // Each frame in sight refills the alert time, but only a guard not already chasing
            // pays the bank and raises the alarm.
            final boolean first = props[5] < 3;
            props[5] = 4;
            props[1] = Resources.alertTimes[1][level];
            if(first) {
                // Example: income 100 at tier 2 adds 100 >> 2 = 25.
                Resources.bank += Resources.baseIncome[level] >> Resources.tierIndex[level];
                Resources.raiseAlert(this, 1);
            }
        }
        // When the countdown runs out the guard calms down and restarts its default patrol.
        if(props[5] >= 2 && props[5] <= 4 && --props[1] <= 0) {
            props[5] = 0;
            props[12] = 0;
            action = defaultAction;
            path = null;
        }
        if(type != 2) {
            return;
        }
        setState(props[5] >= 2 ? 1 : 0);
        // speedTable is in quarter pixels: 4 << 6 = 256, one pixel per frame.
        final int speed = Resources.speedTable[level] << 6;
        if(props[5] >= 2 && hero != null) {
            moveToward(hero.posX, hero.posY, props[5] >= 3 && props[12] != 0 ? props[12] : speed);
            return;
        }
        if(path == null) {
            final byte[][] paths = actionData[1 + level];
            if(paths != null && action >= 0 && action < paths.length) {
                path = paths[action];
            }
        }
        if(path == null || path.length < 2) {
            return;
        }
        // Waypoints take two bytes each; an odd last byte is ignored.
        if(pendingAction < 0 || pendingAction * 2 + 1 >= path.length) {
            pendingAction = 0;
        }
        // The shift binds after the addition, giving the cell centre. Example: cell 3 with 8-pixel
        // cells is (24 + 4) << 8.
        final int tx = (path[pendingAction * 2] & 0xFF) * cellWidth + cellWidth / 2 << 8;
        final int ty = (path[pendingAction * 2 + 1] & 0xFF) * cellHeight + cellHeight / 2 << 8;
        // a guard that reached the waypoint, or cannot move toward it, takes the next one
        if(moveToward(tx, ty, speed)) {
            pendingAction = (pendingAction + 1) % (path.length / 2);
        }
    }

    // Steps toward (tx, ty) by at most sp on each axis; true when there or stuck.
    private boolean moveToward(final int tx, final int ty, final int sp) {
        final int x = posX;
        final int y = posY;
        // Each axis is clamped on its own, so the step runs diagonally until one axis arrives.
        move(Math.max(-sp, Math.min(sp, tx - x)), Math.max(-sp, Math.min(sp, ty - y)));
        return posX == x && posY == y || posX == tx && posY == ty;
    }

    // Each axis moves only if all four corners of the moved box are off solid cells.
    private void move(final int dx, final int dy) {
        // X is tried before y, so a move blocked on one axis still slides along the other.
        for(int axis = 0; axis < 2; ++axis) {
            final int mx = axis == 0 ? dx : 0;
            final int my = axis == 0 ? 0 : dy;
            if(mx == 0 && my == 0) {
                continue;
            }
            final int[] b = getBounds();
            // sx counts whole pixels crossed. Example: posX 0x1F0 plus 0x20 is 0x210, so sx = 2 -
            // 1 = 1.
            final int sx = ((posX + mx) >> 8) - (posX >> 8);
            final int sy = ((posY + my) >> 8) - (posY >> 8);
            boolean free = true;
            for(int c = 0; c < 4 && free; ++c) {
                // Right and bottom edges are exclusive, hence b[2] - 1 and b[3] - 1.
                final int cls = cellAt(((c & 1) == 0 ? b[0] : b[2] - 1) + sx, ((c & 2) == 0 ? b[1] : b[3] - 1) + sy);
                // Outside the map blocks; empty cells and classes beyond solidFlags are free.
                free = cls != -2 && (cls < 0 || cls >= Resources.solidFlags.length || !Resources.solidFlags[cls]);
            }
            if(free) {
                posX += mx;
                posY += my;
            }
        }
    }

    // Class of the last layer's cell under pixel (x, y): -1 empty, -2 outside the map.
    private static int cellAt(final int x, final int y) {
        final TileLayer layer = Resources.level.layers[Resources.level.layers.length - 1];
        // Negatives are tested first: Java division truncates, so -1 / 8 would give cell 0.
        if(x < 0 || y < 0 || x / cellWidth >= layer.width || y / cellHeight >= layer.height) {
            return -2;
        }
        return layer.getPaletteIndex(x / cellWidth + layer.width * (y / cellHeight));
    }

    private int sequenceCount() {
        return sprite != null && sprite.sequenceLengths != null ? sprite.sequenceLengths.length : 0;
    }
}
