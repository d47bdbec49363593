package unnamed;

/** An integer value of a Template variable. */
public final class Num {
    public int value;

    public Num(int value) {
        this.value = value;
    }

    /**
     * Prints only the decimal number.
     */
    public final String toString() {
        return Integer.toString(value);
    }
}
