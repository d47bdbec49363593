package unnamed;

/**
 * 朝目标点移动的步进器: 由起点指向目标的角度(度)和每步的速度算出本步位移
 */
public final class Mover {
    private int originX, originY;
    private int targetX, targetY;
    private int speedX, speedY;
    private int angle;

    public final void setTarget(int x, int y) {
        targetX = x;
        targetY = y;
    }

    public final void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    public final void setSpeed(int sx, int sy) {
        speedX = sx;
        speedY = sy;
    }

    public final void setAngle(int degrees) {
        angle = degrees;
    }

    /** 起点到目标的角度, 0 度向右, 90 度向下; 重合时保持原角度 */
    public final int getAngle() {
        int dx = targetX - originX;
        int dy = targetY - originY;
        if (dx == 0 && dy == 0) {
            return angle;
        }
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        // atan on [0, 1] as 45z - 15.6z(z - 1) degrees (z = small / large), folded into the octants.
        double z = ax > ay ? (double) ay / ax : (double) ax / ay;
        // Worked numbers: z = 1 gives 45; z = 0.5 gives 22.5 + 3.9 = 26.4, against a true atan of
        // 26.57.
        double a = 45 * z + 15.6 * z * (1 - z);
        if (ay > ax) {
            a = 90 - a;
        }
        if (dx < 0) {
            a = 180 - a;
        }
        if (dy < 0) {
            a = 360 - a;
        }
        // Rounds to the nearest degree, and % 360 folds 360 back to 0. For example, 359.6 becomes
        // 0.
        return (int) (a + 0.5) % 360;
    }

    public final int getDx() {
        // Uses the stored angle, not getAngle(), so setAngle must be called first for the
        // direction to follow the target.
        return step(targetX - originX, speedX, Math.cos(Math.toRadians(angle)));
    }

    public final int getDy() {
        return step(targetY - originY, speedY, Math.sin(Math.toRadians(angle)));
    }

    /** 一步的位移; 离目标不足一步时正好到达 */
    private final int step(int remain, int speed, double f) {
        // The whole distance is compared with the larger speed, so once within one step both axes
        // land on the target together.
        if (distance(targetX - originX, targetY - originY) <= Math.max(speedX, speedY)) {
            return remain;
        }
        // Rounds half away from zero, so a cosine of -0.5 at speed 3 gives -2, not -1.
        return (int) (speed * f + (f < 0 ? -0.5 : 0.5));
    }

    public static final int distance(int dx, int dy) {
        return (int) Math.sqrt(dx * dx + dy * dy);
    }
}
