/*
 * Holds a single text string set at construction and returned by getText.
 */
package unnamed;

public final class TextItem extends ItemBase {
    public String text = null;
    public TextItem(String text) {
        this.text = text;
    }
    public final String getText() {
        return text;
    }
}
