/*
 * ThemeAdapter passes the tapped row's adapter position, read at click time.
 */
package adapters;

/**
 * Told which theme of the picker was tapped.
 */
public interface ThemeClickListener {
    void onThemeClick(int pos);
}
