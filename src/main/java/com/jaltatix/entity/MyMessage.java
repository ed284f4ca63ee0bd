/*
 * A mutable record of one chat message, between me and another user or within a group, holding
 * text, optional raw bytes, a time string and a direction flag. No setter checks its input, so the
 * time format and the 0/1 values of type hold only if callers keep them.
 */
package com.jaltatix.entity;

public class MyMessage {
    private long myId;
    private long otherId;
    private String otherName;
    // 0 when the message is between two users
    private long groupId;
    private String groupName;
    private String message;
    private byte[] data;
    // yyyy-MM-dd HH:mm:ss
    private String time;
    // 1 mine, 0 received
    private int type;

    public long getMyId() {
        return myId;
    }

    public void setMyId(long myId) {
        this.myId = myId;
    }

    public long getOtherId() {
        return otherId;
    }

    public void setOtherId(long otherId) {
        this.otherId = otherId;
    }

    public String getOtherName() {
        return otherName;
    }

    public void setOtherName(String otherName) {
        this.otherName = otherName;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * The array is stored as given, so later changes the caller makes to it show up through
     * getData.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
