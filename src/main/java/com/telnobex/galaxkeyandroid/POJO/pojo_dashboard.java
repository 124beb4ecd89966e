/*
 * Stores a dashboard entry's title and icon id, both set once in the constructor; only the title
 * has a getter.
 */
package com.telnobex.galaxkeyandroid.POJO;

/**
 * One dashboard menu entry: its title and icon resource (0 for none).
 */
public class pojo_dashboard {

    private String title;
    private int icon;

    public pojo_dashboard(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }
}
