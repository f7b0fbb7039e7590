/*
 * Keeps contact groups in two maps keyed by group ID, one holding names and one holding
 * ContactGroup instances. addGroup fills both maps together, and removeGroup, renameGroup,
 * mergeDuplicateGroups and clearAll change them together. loadGroupInfos copies groupNames into a
 * list of GroupInfo sorted by ID, and getGroupId, getGroupNames, getGroupNamesExcludingDefaults
 * and getGroupContacts read that list, so they show the groups only as of the last loadGroupInfos
 * call. A ten-slot array of recent-call contacts is filled by setRecentCallContact and copied into
 * the group named 最近 by sortAllGroups. The maps, the array and the info list serve as their own
 * locks.
 */
package com.huawei.hotalk.logic.contact.group;

import android.util.Pair;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.logic.model.ContactRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 联系人分组操作类。
 * 一个ContactGroupManager类操作多个ContactGroup类。
 * */
public final class ContactGroupManager {
    // 当前加载的联系人分组
    private int selectedGroupId = 0;
    private int groupVersion = 0;
    private HashMap groupNames = null; // <分组ID-分组名称>
    private HashMap groupContacts = null; // <分组ID-分组成员>
    /**
     * The constructor fixes it at ten slots. setRecentCallContact writes only indexes 0 to 9, and
     * sortAllGroups skips null slots when it copies them.
     */
    private ContactRecord[] recentCallContacts = null;// 最近联系人
    private int[] groupIds = null;
    /**
     * loadGroupInfos replaces this list as a whole rather than changing it, so a reader holding
     * the old list's lock keeps iterating the old snapshot.
     */
    private ArrayList<GroupInfo> groupInfos = new ArrayList<GroupInfo>();

    public ContactGroupManager(){
        selectedGroupId = 0;
        groupVersion = 0;
        groupNames = null;
        groupContacts = null;
        recentCallContacts = null;
        groupIds = null;
        groupInfos = new ArrayList<GroupInfo>();
        groupContacts = new HashMap();
        groupNames = new HashMap();
        recentCallContacts = new ContactRecord[10];
    }

    /**
     * These four names are the built-in groups: removeGroup, renameGroup and getGroupId refuse
     * them, and getGroupNamesExcludingDefaults filters them out.
     */
    private static boolean isDefaultGroupName(String name){
        return "全部".equals(name) || "天天聊".equals(name) || "最近".equals(name) || "未分组".equals(name);
    }

    /**
     * 获取当前所加载的分组Id
     *
     * @return selectedGroupId Int
     */
    public final int getSelectedGroupId() {
        return selectedGroupId;
    }

    /**
     * Returns -1 for a null or default name, 0 when no group has that name, and 1 after removing
     * the matching ID from both maps.
     */
    public final int removeGroup(String groupName){
        int ret = -1;
        Integer groupId = null;
        if (groupName == null) {
            return ret;
        }
        if (isDefaultGroupName(groupName)) {
            Logger.log("ContactGroups", "The default group name is illegal,can not delete.");
            return ret;
        }
        synchronized (groupNames) {
            // If several groups share the name, only the first ID found in HashMap order is
            // removed; mergeDuplicateGroups is what folds such groups together.
            for (Iterator iterator = groupNames.keySet().iterator(); iterator.hasNext();) {
                Integer id = (Integer)iterator.next();
                String name = (String)groupNames.get(id);
                if (groupName.equals(name)) {
                   groupId = id;
                   break;
                }
            }
            groupNames.remove(groupId);
            synchronized (groupContacts) {
                groupContacts.remove(groupId);
            }
        }
        if (groupId == null) {
            Logger.log("ContactGroups", "The group does not existed.");
            ret = 0;
        } else {
            ret = 1;
        }
        return ret;
    }

    /**
     * Returns -1 for a null argument, a default old name, or no group with that name, and 1 once
     * the first matching group is renamed in groupNames and in its ContactGroup.
     */
    public final int renameGroup(String new_name, String old_name) {
        int ret = -1;
        if ((new_name == null) || (old_name == null)){
            return ret;
        }
        if (isDefaultGroupName(old_name)) {
            Logger.log("ContactGroups", "The default group name is illegal,can not modify.");
            return ret;
        }
        synchronized (groupNames) {
            for (Iterator iterator = groupNames.keySet().iterator(); iterator.hasNext();) {
                Integer groupId = (Integer)iterator.next();
                String name = (String)groupNames.get(groupId);
                if (old_name.equals(name)) {
                    groupNames.put(groupId, new_name);
                    // groupContacts is locked inside the groupNames lock here, as in removeGroup,
                    // so the two maps change together.
                    synchronized (groupContacts) {
                        ContactGroup contactGroup = (ContactGroup)groupContacts.get(groupId);
                        if (contactGroup != null) {
                            contactGroup.setName(new_name);
                        }
                    }
                    ret = 1;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * 获取分组名称, 需做非空判断。
     *
     * @param groupId Integer
     * @return String
     */
    public final String getGroupName(Integer groupId) {
        String name = null;

        synchronized (groupNames) {
            name = (String)groupNames.get(groupId);
        }

        return name;
    }

    /**
     *
     * 设置当前分组ID
     *
     * @param groupId int
     */
    public final void setSelectedGroupId(int groupId) {
        selectedGroupId = groupId;
    }

    public final void setRecentCallContact(int location, ContactRecord contactRecord) {
        synchronized (recentCallContacts) {
            // Example: location 9 writes the last slot, while 10 or -1 is only logged and leaves
            // the array unchanged.
            if ((location >= 0) && (10 > location)) {
                recentCallContacts[location] = contactRecord;
            } else {
                Logger.log("ContactGroups", "location out of bound int recentCallContacts.");
            }
        }
    }

    public final void updateFrequentContact(Pair newAlias) {
        // If no group is stored under ID 3, the alias update is skipped without a log; otherwise
        // only the first matching contact in that group changes.
        ContactGroup frequentContactsGroup = (ContactGroup)groupContacts.get(Integer.valueOf(3));
        if (frequentContactsGroup != null) {
            frequentContactsGroup.updateContact(newAlias);
        }
    }

    public final void addGroup(Integer groupId, String groupName) {
        if (groupName == null) {
            Logger.log("ContactGroups",
                    "fatal error: the groupName should not be null.Because it was read from 'groups' table in database.");
        } else {
            // Known system group names are mapped to local display names, and a few are mapped to
            // null so they are not stored at all; any other name passes through unchanged.
            if ("System Group: Family".equals(groupName)) {
                groupName = "家人";
            } else if ("System Group: Friends".equals(groupName)) {
                groupName = "朋友";
            } else if ("System Group: Coworkers".equals(groupName)) {
                groupName = "同事";
            } else if ("System Group: My Contacts".equals(groupName)) { // 全部
                // MyContacts，无需处理
                groupName = null;
            } else if ("Favorite_8656150684447252476_6727701920173350445"
                    .compareToIgnoreCase(groupName) == 0) { // 收藏夹
                groupName = "收藏夹";
            } else if ("Frequent Contacts".compareToIgnoreCase(groupName) == 0) {
                groupName = null;
            } else if ("starred in android".compareToIgnoreCase(groupName) == 0) {
                groupName= null;
            }
        }

        // A null input also reaches this branch after the fatal-error log, so nothing is stored
        // for it.
        if (groupName == null) {
            Logger.log("ContactGroups", "The group name was ignored.");
        } else {
            // 保存该分组信息
            synchronized (groupNames) {
                groupNames.put(groupId, groupName);
            }

            // 保存该分组联系人信息
            synchronized (groupContacts) {
                // An existing ContactGroup for the ID is kept with its contacts, so calling
                // addGroup again for an ID updates groupNames but not the ContactGroup's own name.
                ContactGroup group = (ContactGroup) groupContacts.get(groupId);
                if (group == null) {
                    ContactGroup contactGroup = new ContactGroup();
                    contactGroup.setName(groupName);
                    groupContacts.put(groupId, contactGroup);
                }
            }
        }
    }

    /**
     * groupId = 1
     */
    public final void setContactsOfGroup1(List contacts) {
        ContactGroup group;
        synchronized (groupContacts) {
            group = (ContactGroup) groupContacts.get(Integer.valueOf(1));
        }
        // Clears and then refills the group stored under ID 1, so it ends up holding exactly the
        // given list; no group is created if the ID is absent.
        if (group != null) {
            // 设置分组1中的联系人
            group.clearContacts();
            group.addContacts(contacts);
        } else {
            Logger.log("ContactGroups", "The group maybe was deleted");
        }
    }

    public final boolean addContactToCache(Integer groupId, ContactRecord record) {
        ContactGroup group;
        boolean ret = false;
        // Returns true only when a group exists for the ID; the record is appended without the
        // hash-based deduplication that mergeContacts does.
        synchronized (groupContacts) {
            group = (ContactGroup)groupContacts.get(groupId);
            if (group != null) {
                group.addContact(record);
                ret = true;
            }
        }

        return ret;
    }

    public final int getGroupId(String groupName) {
        int ret = -1;
        if (groupName == null) {
            return ret;
        }
        if (isDefaultGroupName(groupName)) {
            Logger.log("ContactGroups", "The default group name is illegal.");
            return ret;
        }
        if(groupInfos == null){
            return ret;
        }
        // Searches the groupInfos snapshot rather than groupNames, so a group added after the last
        // loadGroupInfos call yields -1.
        for(GroupInfo gi:groupInfos){
            if (groupName.equals(gi.getName())) {
                ret = gi.getId();
                break;
            }
        }

        return ret;
    }

    /**
     * 合并同名分组：同名的分组中，联系人并入第一个分组，其余分组被移除
     */
    public final void mergeDuplicateGroups() {
        // Example: groupNames {4: A, 7: A, 9: B} gives A mapped to [4, 7] or [7, 4], depending on
        // HashMap iteration order. The first ID keeps its group and takes in the other group's
        // contacts.
        HashMap idsByName = new HashMap(); // <分组名称-分组ID列表>
        synchronized (groupNames) {
            for (Iterator iterator = groupNames.keySet().iterator(); iterator.hasNext();) {
                Integer groupId = (Integer)iterator.next();
                String name = (String)groupNames.get(groupId);
                ArrayList ids = (ArrayList)idsByName.get(name);
                if (ids == null) {
                    ids = new ArrayList();
                    idsByName.put(name, ids);
                }
                ids.add(groupId);
            }
        }
        for (Iterator iterator = idsByName.values().iterator(); iterator.hasNext();) {
            ArrayList ids = (ArrayList)iterator.next();
            int size = ids.size();
            if (1 < size) {
                synchronized (groupNames) {
                synchronized (groupContacts) {
                    ContactGroup target = (ContactGroup)groupContacts.get(ids.get(0));
                    for (int i = 1; i < size; i++) {
                        Integer groupId = (Integer)ids.get(i);
                        // mergeContacts drops records whose hash is already in the target, and it
                        // receives a copy from getContacts, so the removed group's own list is not
                        // altered.
                        target.mergeContacts(((ContactGroup)groupContacts.get(groupId)).getContacts());
                        groupContacts.remove(groupId);
                        synchronized (groupNames) {
                            groupNames.remove(groupId);
                        }
                    }
                }
                }
            }
        }
    }

    public final void setGroupVersion(int newVersion) {
        groupVersion = newVersion;
    }

    public final void setContactsOfGroup2(List contacts) {
        ContactGroup group;
        synchronized (groupContacts) {
            group = (ContactGroup) groupContacts.get(Integer.valueOf(2));
        }
        if (group != null) {
            // 设置分组2中的联系人
            group.clearContacts();
            group.addContacts(contacts);
        } else {
            Logger.log("ContactGroups", "The group maybe was deleted");
        }
    }

    /**
     * 获取组名（名字），需做非空判断。
     *
     * @return ArrayList
     */
    public final ArrayList<String> getGroupNames() {
        ArrayList<String> ts = new ArrayList<String>();
        synchronized (groupInfos) {
            for (Iterator iterator = groupInfos.iterator(); iterator.hasNext();) {
                GroupInfo groupInfo = (GroupInfo)iterator.next();
                ts.add(groupInfo.getName());
            }
        }

        return ts;
    }

    /**
     * The group names, as getGroupNames.
     */
    public final ArrayList<String> getContacts() {
        return getGroupNames();
    }

    public final void addContactGroup(Integer groupId, String groupName) {
        addGroup(groupId, groupName);
    }

    public final int renameContactGroup(String newName, String oldName) {
        return renameGroup(newName, oldName);
    }

    public final ArrayList loadGroupInfos(){
        ArrayList<GroupInfo> infos = new ArrayList<GroupInfo>();
        synchronized (groupNames) {
            Object[] key = groupNames.keySet().toArray();
            // Sorting the Integer keys puts the IDs in ascending order, so every reader of
            // groupInfos sees the groups in ID order.
            Arrays.sort(key);
            for (int i = 0; i < key.length; i++) {
                String groupName = (String)groupNames.get(key[i]);
                GroupInfo groupInfo = new GroupInfo();
                groupInfo.setId(((Integer)key[i]).intValue());
                groupInfo.setName(groupName);
                infos.add(groupInfo);
            }
        }
        this.groupInfos = infos;
        return infos;
    }

    /**
     * 获取组名（名字），需做非空判断。但是不包含默认分组如：全部、天天聊、未分组、最近。
     *
     * @return ArrayList
     */
    public final ArrayList getGroupNamesExcludingDefaults() {
        ArrayList ts = new ArrayList();
        synchronized (groupInfos) {
            for (Iterator iterator = groupInfos.iterator(); iterator.hasNext();) {
                GroupInfo groupInfo = (GroupInfo)iterator.next();
                String name = groupInfo.getName();
                if (!isDefaultGroupName(name)) {
                    ts.add(name);
                }
            }
        }
        return ts;
    }

    public final ArrayList getGroupContacts() {
        ArrayList temp = new ArrayList();
        synchronized (groupInfos) {
            for (Iterator iterator = groupInfos.iterator(); iterator.hasNext();) {
                GroupInfo groupInfo = (GroupInfo)iterator.next();
                // The result runs parallel to groupInfos, and an entry is null when its ID has
                // left groupContacts since the last loadGroupInfos call.
                temp.add((ContactGroup)groupContacts.get(Integer.valueOf(groupInfo.getId())));
            }
        }
        return temp;
    }

    /**
     * 对各个分组的联系人按照一定的规则进行排序
     *
     * */
    public final void sortAllGroups(){
        synchronized (groupContacts) {
            for (Iterator iterator = groupContacts.values().iterator(); iterator.hasNext();) {
                ContactGroup group = (ContactGroup)iterator.next();
                // The group named 最近 is filled from recentCallContacts instead of being sorted, so
                // it keeps slot order. Each call appends the non-null entries again, because
                // addContact does not deduplicate.
                if ("最近".equals(group.getName())) {
                    ContactRecord[] recentContacts = recentCallContacts;
                    for (int j = 0; j < recentContacts.length; j++) {
                        ContactRecord recentContactRecord = recentContacts[j];
                        if (recentContactRecord != null) {
                            group.addContact(recentContactRecord);
                        }
                    }
                }else{
                    // Every other group is sorted by ContactRecord's natural ordering through
                    // sortContacts.
                    group.sortContacts();
                }
            }
        }
    }

    public final void clearAll() {
        synchronized (groupContacts) {
            for (Iterator iterator = groupContacts.values().iterator(); iterator.hasNext();) {
                ContactGroup group = (ContactGroup) iterator.next();
                // Each group is emptied before the map is cleared, so a ContactGroup already
                // handed to a caller also ends up empty.
                group.clearContacts();
            }

            groupContacts.clear();
        }

        // groupInfos is left untouched here, so the name-based getters keep returning the old
        // groups until loadGroupInfos runs again.
        synchronized (groupNames) {
            groupNames.clear();
        }

        synchronized (recentCallContacts) {
            for (int i = 0; i < recentCallContacts.length; i++) {
                recentCallContacts[i] = null;
            }
        }
    }
}
