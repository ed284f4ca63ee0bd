/*
 * A plain holder for one group's id, with nothing else.
 */
package com.jaltatix.entity;

public class Group {
    private long groupId;

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }
}
