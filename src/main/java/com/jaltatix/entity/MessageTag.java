/*
 * An immutable id paired with whether it names a group or a user; both are set once, with no
 * setters.
 */
package com.jaltatix.entity;

public class MessageTag {
    private long id;
    // 0 group, 1 user
    private int type;

    public MessageTag(long id, int type) {
        this.id = id;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }
}
