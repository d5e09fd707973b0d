/**
 * One piece on the board: the striker, the queen or the cover. Positions are in pixels; while a
 * piece moves, posX/posY keep its centre scaled by 1000 and it travels along a line given by
 * slope (scaled by 1000) and direction, step pixels (scaled by 1000) a frame.
 */
final class Coin {
    /**
     * Shared by all pieces; update and collide play their sounds through it.
     */
    static Carrom midlet;
    // The box that keeps a centre on the board is 12+r..164-r by 30+r..180-r.
    private static final int LEFT = 12;
    private static final int RIGHT = 164;
    private static final int TOP = 30;
    private static final int BOTTOM = 180;
    // A centre this close to a corner of the box is in that pocket.
    private static final int POCKET = 10;
    /**
     * A slope of this magnitude or more is treated as vertical by velocity.
     */
    private static final int VERTICAL = 10000000;
    // Power 45000 gives 15 pixels a frame.
    private static final int POWER_TO_STEP = 3;
    private final int index;
    int x;
    int y;
    int radius;
    int posX;
    int posY;
    int step;
    int slope;
    int direction;
    int pocketOrder;
    boolean moving;
    boolean rebounded;
    boolean pocketed;
    boolean behindLine;
    boolean foul;

    /**
     * Index 0 is the striker.
     */
    Coin(int radius, int pocketOrder, int index) {
        this.radius = radius;
        this.pocketOrder = pocketOrder;
        this.index = index;
    }

    /**
     * (y2-y1)*1000/(x2-x1); a vertical line gives 10000000 in magnitude.
     */
    static int slope(int x1, int y1, int x2, int y2) {
        if (x1 == x2) {
            return y2 < y1 ? -VERTICAL : VERTICAL;
        }
        // Example: slope(0,0,4,3) is 750. The division truncates toward zero.
        return (y2 - y1) * 1000 / (x2 - x1);
    }

    /**
     * The sense of travel along the line: the sign of x2-x1, or of y2-y1 on a vertical line.
     */
    static int direction(int x1, int y1, int x2, int y2) {
        if (x1 == x2) {
            return y2 < y1 ? -1 : 1;
        }
        return x2 < x1 ? -1 : 1;
    }

    static boolean allStopped(Coin[] coins) {
        for (int i = 0; i < coins.length; ++i) {
            if (coins[i].moving) {
                return false;
            }
        }
        return true;
    }

    private static int sqrt(long value) {
        long root = value;
        // Newton steps down from value to the floor of the root; 1562500 gives 1250, and 0 or 1
        // come back as they are.
        while (root > 1 && root > value / root) {
            root = (root + value / root) / 2;
        }
        return (int)root;
    }

    void reset() {
        this.moving = false;
        this.rebounded = false;
        this.pocketed = false;
        this.behindLine = false;
        this.foul = false;
        this.step = 0;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * The circles overlap; a pocketed piece is off the board. With fine, the scaled positions of
     * the motion are compared.
     */
    boolean overlaps(Coin other, boolean fine) {
        if (this.pocketed || other.pocketed) {
            return false;
        }
        // Both ways compare in units of 1000 per pixel. Circles that only touch don't overlap.
        long dx = fine ? other.posX - this.posX : (other.x - this.x) * 1000;
        long dy = fine ? other.posY - this.posY : (other.y - this.y) * 1000;
        long reach = (this.radius + other.radius) * 1000;
        return dx * dx + dy * dy < reach * reach;
    }

    /**
     * The pocket 0 top left, 1 top right, 2 bottom left or 3 bottom right that holds the centre,
     * else -1.
     */
    int findPocket() {
        // The distances to the nearest vertical and horizontal edge of the box. Example: radius 6
        // at (20,38) gives dx 2 and dy 2, so pocket 0.
        int dx = Math.min(this.x - (LEFT + this.radius), RIGHT - this.radius - this.x);
        int dy = Math.min(this.y - (TOP + this.radius), BOTTOM - this.radius - this.y);
        if (dx * dx + dy * dy > POCKET * POCKET) {
            return -1;
        }
        // The midpoints split the box: x*2 < 176 is left and y*2 < 210 is top.
        return (this.y * 2 < TOP + BOTTOM ? 0 : 2) + (this.x * 2 < LEFT + RIGHT ? 0 : 1);
    }

    void strike(int x, int y, int aimX, int aimY, int power) {
        this.setPosition(x, y);
        this.posX = x * 1000;
        this.posY = y * 1000;
        this.slope = Coin.slope(x, y, aimX, aimY);
        this.direction = Coin.direction(x, y, aimX, aimY);
        this.step = power / POWER_TO_STEP;
        this.moving = true;
        this.rebounded = false;
    }

    /**
     * The motion as a vector scaled by 1000 per pixel: step along the line.
     */
    private int[] velocity() {
        if (Math.abs(this.slope) >= VERTICAL) {
            return new int[]{0, this.direction * this.step};
        }
        // Example: slope 750 and step 15000 give length 1250, vx 12000 and vy 9000.
        long length = Coin.sqrt(1000000L + (long)this.slope * this.slope);
        int vx = (int)(this.direction * (long)this.step * 1000 / length);
        return new int[]{vx, (int)((long)vx * this.slope / 1000)};
    }

    private void setVelocity(int vx, int vy) {
        this.slope = Coin.slope(0, 0, vx, vy);
        this.direction = Coin.direction(0, 0, vx, vy);
        // step is recovered as the vector's length, so rounding can shift it slightly.
        this.step = Coin.sqrt((long)vx * vx + (long)vy * vy);
    }

    /**
     * One frame: moves in steps of at most a pixel, rebounding from the edges, dropping into a
     * pocket and striking the pieces it touches, then slows by friction.
     */
    void update(Coin[] all) {
        if (!this.moving) {
            return;
        }
        // Each part moves less than a pixel; step 15000 gives 16 parts.
        int parts = this.step / 1000 + 1;
        for (int part = 0; part < parts; ++part) {
            // Recomputed every part, because rebound and collide change slope and step.
            int[] v = this.velocity();
            this.posX += v[0] / parts;
            this.posY += v[1] / parts;
            this.rebound(v);
            // Adding 500 rounds to the nearest pixel.
            this.x = (this.posX + 500) / 1000;
            this.y = (this.posY + 500) / 1000;
            // A pocketed piece stops at once and hits nothing more this frame.
            if (this.findPocket() != -1) {
                this.pocket(all);
                return;
            }
            for (int i = 0; i < all.length; ++i) {
                if (all[i] != this) {
                    this.collide(all[i]);
                }
            }
        }
        // Friction: 15000 becomes 13750. The -50 makes sure the piece comes to rest; a step of 54
        // or less stops it.
        this.step = this.step * 92 / 100 - 50;
        if (this.step <= 0) {
            this.step = 0;
            this.moving = false;
        }
    }

    /**
     * A centre past an edge of the box is mirrored back and its motion across that edge reverses.
     */
    private void rebound(int[] v) {
        boolean hit = false;
        int min = (LEFT + this.radius) * 1000;
        int max = (RIGHT - this.radius) * 1000;
        if (this.posX < min || this.posX > max) {
            // Mirrored about the edge: posX 17000 with min 18000 becomes 19000.
            this.posX = this.posX < min ? 2 * min - this.posX : 2 * max - this.posX;
            v[0] = -v[0];
            hit = true;
        }
        min = (TOP + this.radius) * 1000;
        max = (BOTTOM - this.radius) * 1000;
        if (this.posY < min || this.posY > max) {
            this.posY = this.posY < min ? 2 * min - this.posY : 2 * max - this.posY;
            v[1] = -v[1];
            hit = true;
        }
        if (hit) {
            this.setVelocity(v[0], v[1]);
            this.rebounded = true;
            midlet.playSound(5);
        }
    }

    private void pocket(Coin[] all) {
        // The new piece gets one more than the highest pocketOrder of all pieces, so the orders
        // record the sequence of pocketing.
        int order = 0;
        for (int i = 0; i < all.length; ++i) {
            order = Math.max(order, all[i].pocketOrder);
        }
        this.pocketOrder = order + 1;
        this.pocketed = true;
        this.moving = false;
        this.step = 0;
    }

    /**
     * Equal pieces share the speed along the line of their centres as an elastic collision of
     * masses radius*radius; the part across that line stays with the hitter.
     */
    private void collide(Coin other) {
        // A resting piece's scaled position is taken from its pixel position before the test.
        if (!other.moving) {
            other.posX = other.x * 1000;
            other.posY = other.y * 1000;
        }
        if (!this.overlaps(other, true)) {
            return;
        }
        int dx = other.posX - this.posX;
        int dy = other.posY - this.posY;
        int distance = Math.max(1, Coin.sqrt((long)dx * dx + (long)dy * dy));
        int[] v = this.velocity();
        int[] w = other.moving ? other.velocity() : new int[2];
        // Speeds along the line of centres; pieces that are already parting don't collide.
        int vn = (int)(((long)v[0] * dx + (long)v[1] * dy) / distance);
        int wn = (int)(((long)w[0] * dx + (long)w[1] * dy) / distance);
        if (vn <= wn) {
            return;
        }
        int m1 = this.radius * this.radius;
        int m2 = other.radius * other.radius;
        // Elastic collision along the line of centres; with equal masses the two speeds swap.
        int vn2 = (vn * (m1 - m2) + 2 * m2 * wn) / (m1 + m2);
        int wn2 = (wn * (m2 - m1) + 2 * m1 * vn) / (m1 + m2);
        this.setVelocity(v[0] + (int)((long)(vn2 - vn) * dx / distance), v[1] + (int)((long)(vn2 - vn) * dy / distance));
        other.setVelocity(w[0] + (int)((long)(wn2 - wn) * dx / distance), w[1] + (int)((long)(wn2 - wn) * dy / distance));
        // The piece that was hit starts moving only if it received some speed.
        other.moving = other.step > 0;
        // The striker touching a piece behind the line before any rebound marks that piece as a
        // foul.
        if (this.index == 0 && !this.rebounded && other.behindLine) {
            other.foul = true;
        }
        midlet.playSound(6);
    }
}
