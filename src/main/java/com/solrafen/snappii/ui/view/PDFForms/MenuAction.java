package com.solrafen.snappii.ui.view.PDFForms;

/**
 * An entry of a PDF form menu or toolbar: a title, an icon, and what it does. Running it first
 * tells its listener that it ran.
 */
public abstract class MenuAction implements Runnable {

    public interface RunActionListener {
        void onRun(MenuAction action);
    }

    private final String title;
    private RunActionListener listener;

    public MenuAction(String title) {
        this.title = title;
    }

    /** The drawable resource of the icon, or 0 for none. */
    public abstract int getIcon();

    public String getTitle() {
        return title;
    }

    public void setListener(RunActionListener listener) {
        this.listener = listener;
    }

    /**
     * Only tells the listener. With none set, running does nothing here.
     */
    @Override
    public void run() {
        if (listener != null) {
            listener.onRun(this);
        }
    }

    /**
     * List adapters such as MenuDialog's show an entry by its toString, so the title is what
     * appears.
     */
    @Override
    public String toString() {
        return title;
    }
}
