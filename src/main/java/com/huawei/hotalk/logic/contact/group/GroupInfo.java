/*
 * Pairs a group ID with its name; ContactGroupManager.loadGroupInfos creates one per stored group,
 * and the fields start at 0 and null.
 */
package com.huawei.hotalk.logic.contact.group;

public final class GroupInfo {
    private String name;
    private int id;

    public GroupInfo(){
        name = null;
        id = 0;
    }

    public final String getName() {
        return name;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final int getId() {
        return id;
    }
}
