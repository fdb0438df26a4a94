/*
 * Gson model of one entry in the doctors response. The two group setters let code fill in group
 * fields after parsing.
 */
package com.britevan.ehr.models;

import com.google.gson.annotations.SerializedName;

/**
 * A doctor, or a group of doctors when only the group fields are set.
 */
public class Contact {
    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("group_id")
    private String groupId;
    @SerializedName("group_name")
    private String groupName;
    /**
     * Left false when the JSON has no scheduled key.
     */
    @SerializedName("scheduled")
    private boolean scheduled;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public boolean isScheduled() {
        return scheduled;
    }
}
