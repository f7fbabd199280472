/*
 * The popup's owner implements this single close call; it takes no arguments and returns nothing.
 */
package app.optional.rn;

/**
 * The close callback of a popup page, handed in by whoever builds a popup ReactPageLoader.
 */
public interface PopupView {
    void close();
}
