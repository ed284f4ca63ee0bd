/*
 * A plain user record holding an id, a display name and a presence number.
 */
package com.jaltatix.entity;

public class User {
    private long id;
    private String name;
    // 1 offline, 2 online elsewhere, 3 online in my active group
    private int status;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Any int is accepted here, and values outside 1 to 3 are not rejected.
     */
    public void setStatus(int status) {
        this.status = status;
    }
}
