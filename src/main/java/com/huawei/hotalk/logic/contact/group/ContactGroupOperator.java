/*
 * Writes contact group membership into the Android contacts provider and, when adding members or
 * disbanding a group, also updates the in-memory group cache reached through
 * LocalContactCache.getSource(). A group name becomes a provider group row id by asking that cache
 * for the name's id and subtracting 10, and a negative result ends the call. The removal paths
 * instead read the id from the record's own GroupInfo list. Each phone alias of a record is mapped
 * to a raw contact id with findContactId and the record's hash. syncContactGroups compares a
 * record's current groups with a wanted list and drives the private single-group helpers, while
 * the two list methods queue operations and apply them in chunks of 300.
 */
package com.huawei.hotalk.logic.contact.group;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;

import com.lorvitro.android.util.log.Logger;
import com.huawei.hotalk.logic.contact.LocalContactCache;
import com.huawei.hotalk.logic.model.ContactRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 联系人分组操作类。
 * */
public final class ContactGroupOperator {
    /**
     * 将系统中的原始联系人加入多个分组
     *
     * @param rawContactId 系统中的原始联系人ID
     * @param groupNames 分组名称列表
     * @return -1-失败；1-成功
     * */
    public static int addRawContactToGroups(Context context, int rawContactId, List<String> groupNames) {
        // Stays -1 when context, groupNames or the cache source is null, so those cases return
        // failure without touching the provider.
        int ret = -1;
        if ((context == null) || (groupNames == null)) {
            Logger.log("GroupOperate", "Indispensable variables can not be null.");
        } else {
            // 获取内容解析类
            ContentResolver cr = context.getContentResolver();
            // The returned instance is not used here; only the static getSource() is read
            // afterwards.
            LocalContactCache.getInstance(context);
            // Inserts are only queued here, so every name is checked before anything reaches the
            // provider.
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            // Without a source there is no way to turn names into ids, so the method logs and
            // returns -1.
            if (LocalContactCache.getSource() == null) {
                Logger.log("GroupOperate", "LocalContactManager.getContactGroups() is null.");
            } else {
                // Each name adds one insert. A name that appears twice in the list is queued
                // twice.
                for (String groupName : groupNames) {
                    // 移程中的分组ID需-10，才为系统中真实的分组ID
                    int rawGroupID = LocalContactCache.getSource().getGroupId(groupName) - 10;
                    // An id below 10 gives a negative raw id. For example, an id of 15 targets
                    // provider row 5, while 9 gives -1 and ends the method.
                    if (rawGroupID < 0) {
                        Logger.log("GroupOperate", groupName + " with raw group id is illegal.");
                        // The return comes before applyBatch, so no membership is written for any
                        // name, including names that passed the check earlier.
                        return -1;
                    }
                    // This check runs inside the loop, so an empty groupNames skips it, applies an
                    // empty batch and returns 1.
                    if (rawContactId <= 0) {
                        // The id is checked only once a name has been validated, so a bad name is
                        // reported before a bad contact id.
                        Logger.log("GroupOperate", "add rawContactId " + rawContactId + " to group failed.");
                        return -1;
                    }
                    // Each insert gets its own ContentValues, because the builder is given this
                    // object and reusing it would let later puts leak into earlier rows.
                    ContentValues values = new ContentValues();
                    // Raw contact id, group row id and the GroupMembership MIME type together make
                    // one membership row in the Data table.
                    values.put(Data.RAW_CONTACT_ID, rawContactId);
                    values.put(GroupMembership.GROUP_ROW_ID, rawGroupID);
                    values.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
                    // Only the provider is changed here; the in-memory cache is not told about the
                    // new memberships.
                    ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValues(values).build());
                }
                // The whole queue is sent in one applyBatch call, with no 300-operation chunking
                // as in the list methods.
                try {
                    cr.applyBatch(ContactsContract.AUTHORITY, ops);
                    // Set only after applyBatch returns normally; either exception path returns -1
                    // instead.
                    ret = 1;
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return -1;
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                    return -1;
                }
            }
        }
        // Reaches here with -1 on the null checks or a missing source, and with 1 after a
        // successful batch.
        return ret;
    }

    /**
     * 联系人加入分组
     *
     * @return -1-失败；1-成功
     * */
    private static int addContactToGroup(Context context, ContactRecord contactRecord, String groupName) {
        // Called only from syncContactGroups, once per group name that the record does not have
        // yet.
        int ret = -1;
        if ((context == null) || (groupName == null) || (contactRecord == null)) {
            // A null record is caught here, before its aliases or hash are read below.
            Logger.log("GroupOperate", "Indispensable variables can not be null.");
        } else {
            // 获取内容解析类
            ContentResolver cr = context.getContentResolver();
            // 获取系统联系人信息管理器
            LocalContactCache lContactMgr = LocalContactCache.getInstance(context);
            // 获得程序中保存的系统分组信息
            if (LocalContactCache.getSource() == null) {
                // Nothing is written and -1 is returned when no source is available.
                Logger.log("GroupOperate", "LocalContactManager.getContactGroups() is null.");
            } else {
                // The unshifted groupId is kept for the in-memory cache; only rawGroupID goes to
                // the provider.
                int groupId = LocalContactCache.getSource().getGroupId(groupName);
                // 移程中的分组ID需-10，才为系统中真实的分组ID
                int rawGroupID = groupId - 10;
                // A rejected name returns -1 before any insert, so the provider and the cache stay
                // unchanged.
                if (rawGroupID < 0) {
                    Logger.log("GroupOperate", "raw group id is illegal.");
                } else {
                    // 保存所有联系人的移程手机号-移程类型
                    Set<String> phoneStr = contactRecord.aliases.keySet();
                    // Holds the id found for the phone currently being handled; it is overwritten
                    // on each pass.
                    int rawContactID = 0;
                    ContentValues values = null;
                    // 遍历该联系人的所有手机号
                    for (String phone : phoneStr) {
                        // The raw contact is resolved per phone together with the record's hash;
                        // zero or negative means not found.
                        rawContactID = lContactMgr.findContactId(phone, contactRecord.hash);
                        // Inserts go out one by one with cr.insert. When a later phone fails here,
                        // rows already inserted for earlier phones stay in the provider, and the
                        // cache update below is skipped.
                        if (rawContactID <= 0) {
                            // 联系人ID无效，未找到，返回失败
                            Logger.log("GroupOperate", "add phone " + phone + " to group failed.");
                            ret = -1;
                            return ret;
                        }

                        // Rebuilt for each phone, so every insert carries only that phone's raw
                        // contact id.
                        values = new ContentValues();
                        values.put(Data.RAW_CONTACT_ID, rawContactID);
                        values.put(GroupMembership.GROUP_ROW_ID, rawGroupID);
                        values.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
                        // 更新到系统中
                        cr.insert(ContactsContract.Data.CONTENT_URI, values);
                    }
                    // 更新程序中保存的联系人分组信息
                    LocalContactCache.getSource().addContactToCache(groupId,contactRecord);
                    // A record with no aliases makes no inserts but still reaches this point, so
                    // it is added to the cache and 1 is returned.
                    ret = 1;
                }
            }
        }
        // -1 unless every phone's insert was issued and the cache was updated.
        return ret;
    }

    /**
     * 同步联系人的分组：加入newGroups中新增的分组，移出不在newGroups中的分组
     *
     * @return int
     * <br>范围为:[-1~1]
     * <br>-1表示操作失败
     * <br>1表示操作成功
     * */
    public static int syncContactGroups(Context ctx, ContactRecord recd,
            List<String> newGroups) {
        // Stays -1 only when an argument is null. Every other path either returns -1 early or ends
        // at 1.
        int ret = -1;
        // recd.groups may be null; that case is handled below and is not a failure.
        if ((ctx == null)
                || (recd == null
                || newGroups == null)) {
            Logger.log("GroupOperate",
                    "Indispensable variables can not be null.");
        } else {
            // Stays null when every wanted name is already among the record's groups, and then the
            // add loop is skipped.
            List<String> todoListA = null;
            // recd.groups is read as a list of GroupInfo, and names are compared with equals.
            if (recd.groups != null) {
                // 收集all数据库中需要添加到分组的组名todo，newGroups中存在，recd中不存在
                findListAtodoListATrue: for (String string : newGroups) {
                    for (GroupInfo ginfo : (ArrayList<GroupInfo>) recd.groups){
                    	String group2 = ginfo.getName();
                        if (string.equals(group2)) {
                            // 已存在，查看下一组名
                            continue findListAtodoListATrue;
                        }
                    }
                    // Created lazily, so null means "nothing to add" and not an empty list.
                    if (todoListA == null) {
                        todoListA = new ArrayList<String>();
                    }
                    // newGroups中存在，recd中不存在
                    todoListA.add(string);
                }
            } else {
                // This aliases the caller's list rather than copying it; nothing below modifies
                // it.
                todoListA = newGroups;
            }

            // Stays null when the record has no groups or when every current group is still
            // wanted. In the [A, B] to [B, C] example it ends as [A].
            List<String> todoListR = null;
            // 收集all数据库中需要被移除的组名todo，recd中存在，newGroups中不存在
            if (recd.groups != null) {
            	// Walks the record's current GroupInfo entries and keeps the names missing from
            	// newGroups.
            	findListAtodoListRTrue: for (GroupInfo ginfo : (ArrayList<GroupInfo>) recd.groups){
            		String groupName = ginfo.getName();
                    for (String string2 : newGroups) {
                        // An exact, case-sensitive string match keeps the group.
                        if (string2.equals(groupName)) {
                            // 一样，查看下一组名
                            continue findListAtodoListRTrue;
                        }
                    }
                    // recd中存在，newGroups中不存在
                    if (todoListR == null) {
                        todoListR = new ArrayList<String>();
                    }
                    // Only the name is kept. removeContactFromGroup looks up the id again in
                    // recd.groups.
                    todoListR.add(groupName);
                }
            }
            // Additions run before removals. The first failure returns -1, and changes already
            // written are not undone.
            if (null != todoListA) {
                for (String string : todoListA) {
                    // Each call does its own name-to-id lookup, provider inserts and cache update.
                    ret = addContactToGroup(ctx, recd, string);
                    if (ret < 0) {
                        // Groups added by earlier iterations stay added, and the removals below
                        // are not attempted.
                        return -1;
                    }
                }
            }

            if (null != todoListR) {
                for (String string2 : todoListR) {
                    // Removal reads the group id from the record's GroupInfo list and not from the
                    // cache, and it does not update the cache.
                    ret = removeContactFromGroup(ctx, recd, string2);
                    if (ret < 0) {
                        // Removals already done for earlier names stay done.
                        return -1;
                    }
                }
            }
            // Also returns 1 when there was nothing to add or remove.
            ret = 1;
        }
        // -1 for null arguments or any failed step; otherwise 1.
        return ret;
    }

    /**
     * 联系人从分组中移除
     *
     * @return -1-失败；1-成功
     * */
    private static int removeContactFromGroup(Context context, ContactRecord contactRecord, String groupName) {
        // Called only from syncContactGroups for names found in the record's own groups.
        int ret = -1;
        // Unlike addContactToGroup, this one also needs the record's group list, because the group
        // id is taken from it.
        if ((context == null) || (groupName == null) || (contactRecord == null) || (contactRecord.groups == null)) {
            Logger.log("GroupOperate", "Indispensable variables can not be null.");
        } else {
            // 获取内容解析类
            ContentResolver cr = context.getContentResolver();
            // 获取系统联系人信息管理器
            LocalContactCache lContactMgr = LocalContactCache
                    .getInstance(context);
            // Stays 0 when no GroupInfo has the given name, which becomes -10 below and is
            // rejected.
            int groupID = 0;
            Set<String> phoneStr = contactRecord.aliases.keySet();
             // The first GroupInfo with a matching name decides the id.
             for (GroupInfo gi : (ArrayList<GroupInfo>) contactRecord.groups) {
                String groupTitle = gi.getName();
                if (groupName.equals(groupTitle)) {
                    groupID = gi.getId();
                    break;
                }
            }
            // For example, a GroupInfo id of 13 deletes from provider row 3, while the default 0
            // gives -10.
            int rawGroupId = groupID - 10;
            if (rawGroupId < 0) {
                Logger.log("GroupOperate", "raw group id is illegal.");
                // ret is still -1 here, so this is a failure return with nothing deleted.
                return ret;
            } else {
                int rawContactID = 0;
                // 遍历该联系人的所有手机号
                for (String phone : phoneStr) {
                    // The same phone-and-hash lookup as on the add side, so both directions
                    // resolve the same raw contact.
                    rawContactID = lContactMgr.findContactId(phone, contactRecord.hash);
                    // Deletes already issued for earlier phones of this record are not undone.
                    if (rawContactID <= 0) {
                        // 联系人ID无效，未找到，返回失败
                        Logger.log("GroupOperate", "delete phone " + phone + " from group failed.");
                        ret = -1;
                        return ret;
                    }
                    // All three conditions together limit the delete to this contact's membership
                    // row in this one group. The ids are passed as selection arguments.
                    cr.delete(Data.CONTENT_URI, Data.RAW_CONTACT_ID + "=? and " + GroupMembership.GROUP_ROW_ID + "=? and " + Data.MIMETYPE + "=?", new String[] {
                            ((Integer)rawContactID).toString(), ((Integer)rawGroupId).toString(),
                            GroupMembership.CONTENT_ITEM_TYPE });
                }
                // Also reached for a record with no aliases, where no delete is made at all.
                ret = 1;
            }
        }
        // -1 for missing arguments or a failed lookup; 1 when each phone's delete was issued.
        return ret;
    }

    /**
     * 从分组中踢除联系人列表
     * @param context
     *            Context
     * @param contactRecordList
     *            List<ContactRecord> 所要操作的联系人列表
     * @param groupName
     *            String 所要踢出的分组的名字
     * @return int
     *         <p>
     *         -1-失败；<br>
     *         1-成功
     * */
    public static int removeContactsFromGroup(Context context,
            List<ContactRecord> contactRecordList, String groupName) {
        // Stays -1 only for null arguments. Later failures return -1 directly, and the normal end
        // sets 1.
        int ret = -1;
        if ((context == null) || (groupName == null)
                || (contactRecordList == null)) {
            Logger.log("GroupOperate",
                    "Indispensable variables can not be null.");
        } else {
            // 获取内容解析类
            ContentResolver cr = context.getContentResolver();
            // 获取系统联系人信息管理器
            LocalContactCache lContactMgr = LocalContactCache
                    .getInstance(context);
            // A single queue is shared by all records, so one batch can hold deletes for several
            // contacts.
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            // Counts deletes queued since the last flush and is reset to 0 before each flush.
            int opCount = 0;
            int groupID = 0;
            // Reused across all records and phones.
            int rawContactID = 0;

            // 遍历联系人列表
            for (ContactRecord lc : contactRecordList) {
                // Reset per record so one record's group id never carries over to the next.
                groupID = 0;
                // A record with a null group list keeps groupID at 0 and fails the raw-id check
                // just below.
                if (lc.groups != null) {
                    // 获取联系人要踢出的分组的ID
                	for (GroupInfo gi : (ArrayList<GroupInfo>) lc.groups){
                        String groupTitle = gi.getName();
                        if (groupName.equals(groupTitle)) {
                            // Stops at the first GroupInfo whose name matches.
                            groupID = gi.getId();
                            break;
                        }
                    }
                } else {
                    Logger.log("GroupOperate",
                            "fatal error: lc.groupInfoList is null.");
                }

                // The group id comes from each record's own GroupInfo, so different records may
                // map the same name to different provider rows.
                int rawGroupId = groupID - 10;
                if (rawGroupId < 0) {
                    Logger.log("GroupOperate", "raw group id is illegal.");
                    // Batches already flushed stay applied, and deletes still in the queue are
                    // dropped.
                    return -1;
                }
                // 保存所有联系人的手机号
                Set<String> phoneStr = lc.aliases.keySet();
                // 遍历该联系人的所有手机号
                for (String phone : phoneStr) {
                    // The lookup uses this record's hash together with the phone.
                    rawContactID = lContactMgr.findContactId(phone, lc.hash);
                    // A zero or negative id means no raw contact was found for this phone.
                    if (rawContactID > 0) {
                        // 删除本联系人在[groupName]分组中的信息
                        ops.add(ContentProviderOperation
                                .newDelete(ContactsContract.Data.CONTENT_URI)
                                .withSelection(
                                        Data.RAW_CONTACT_ID + "=? and "
                                                + GroupMembership.GROUP_ROW_ID
                                                + "=? and " + Data.MIMETYPE
                                                + "=?",
                                        new String[] {
                                                ((Integer) rawContactID)
                                                        .toString(),
                                                ((Integer) rawGroupId)
                                                        .toString(),
                                                GroupMembership.CONTENT_ITEM_TYPE })
                                .build());
                    } else {
                        // 联系人ID无效，未找到，返回失败
                        Logger.log("GroupOperate", "delete phone " + phone
                                + " from group failed.");
                        // As with a bad group id, earlier flushed chunks remain applied and the
                        // queued ones are never sent.
                        return -1;
                    }
                    opCount++;
                    // Counts every queued delete. For example, 650 phones give batches of 300, 300
                    // and a final 50.
                    if (opCount >= 300) {
                        // Reset before the batch is sent, so the count restarts even when the
                        // flush fails.
                        opCount = 0;
                        try {
                            // Sends the whole current chunk. The finally clause below empties the
                            // queue whether or not this succeeds.
                            cr.applyBatch(ContactsContract.AUTHORITY, ops);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            // Returning from the catch still runs the finally clause, so the queue
                            // is cleared first.
                            return -1;
                        } catch (OperationApplicationException e) {
                            e.printStackTrace();
                            return -1;
                        } finally {
                            // Clearing in finally guarantees that a chunk already sent is never
                            // sent again with the next chunk.
                            ops.clear();
                        }
                    }
                }
            }

            // 遍历完成
            try {
                // Skips the provider call when nothing is left. An empty contact list returns 1
                // without touching the provider.
                if (ops.size() > 0) {
                    // Sends whatever is left after the last full chunk.
                    cr.applyBatch(ContactsContract.AUTHORITY, ops);
                }
                // Unlike addContactsToGroup, no cache update follows; only the provider rows
                // change.
                ret = 1;
            } catch (RemoteException e) {
                e.printStackTrace();
                // Earlier 300-operation chunks have already been applied when the final batch
                // fails.
                return -1;
            } catch (OperationApplicationException e) {
                e.printStackTrace();
                return -1;
            }
        }
        // -1 for null arguments or any failure, 1 after the last batch.
        return ret;
    }

    /**
     * 将联系人列表加入分组
     *
     * @param context
     *            Context
     * @param contactRecordList
     *            List
     * @param groupName
     *            String
     * @return int
     * <p>-1-失败；
     * <br>1-成功
     */
    public static int addContactsToGroup(Context context,
            List<ContactRecord> contactRecordList, String groupName) {
        // Stays -1 for null arguments or a missing source; other failures return directly.
        int ret = -1;
        if ((context == null) || (groupName == null)
                || (contactRecordList == null)) {
            // Nothing is queued or written on this path.
            Logger.log("GroupOperate",
                    "Indispensable variables can not be null.");
        } else {
            // 获取内容解析类
            ContentResolver cr = context.getContentResolver();
            // 获取系统联系人信息管理器
            LocalContactCache lContactMgr = LocalContactCache
                    .getInstance(context);
            // 获得程序中保存的系统分组信息
            if (LocalContactCache.getSource() == null) {
                Logger.log("GroupOperate",
                        "LocalContactManager.getContactGroups() is null.");
            } else {
                // The group name is resolved once, and the same provider row is used for every
                // record in the list.
                int groupId = LocalContactCache.getSource().getGroupId(groupName);
                // 移程中的分组ID需-10，才为系统中真实的分组ID
                int rawGroupID = groupId - 10;
                // The check comes before any insert is queued, so a rejected name changes nothing.
                if (rawGroupID < 0) {
                    Logger.log("GroupOperate", "raw group id is illegal.");
                    // ret is still -1, so this reports failure.
                    return ret;
                } else {
                    // 保存所有联系人的手机号
                    Set<String> phoneStr;
                    // Replaced for each phone, because each built insert keeps its own values.
                    ContentValues values = null;
                    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                    // Counts inserts queued since the last flush.
                    int opCount = 0;
                    // Records are handled in list order, and their phones in the order the alias
                    // key set returns them.
                    for (ContactRecord contactRecord : contactRecordList) {
                        phoneStr = contactRecord.aliases.keySet();
                        // Holds the id for the current phone; a zero or negative value means the
                        // lookup failed.
                        int rawContactID = 0;
                        // 遍历该联系人的所有手机号
                        for (String phone : phoneStr) {
                            rawContactID = lContactMgr.findContactId(phone,
                                    contactRecord.hash);
                            // Chunks already flushed stay in the provider, but the cache is not
                            // updated for any record, because that step comes after the final
                            // batch.
                            if (rawContactID <= 0) {
                                // 联系人ID无效，未找到，返回失败
                                Logger.log("GroupOperate", "add phone " + phone
                                        + " to group failed.");
                                ret = -1;
                                return ret;
                            }

                            // Built fresh for each phone, like the single-contact helper.
                            values = new ContentValues();
                            values.put(Data.RAW_CONTACT_ID, rawContactID);
                            values.put(GroupMembership.GROUP_ROW_ID, rawGroupID);
                            values.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);

                            // 更新分组信息操作
                            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValues(values).build());

                            // Pre-increment makes the 300th queued insert trigger the flush.
                            if (++opCount >= 300) {
                                // Reset before the flush, whether or not the batch then succeeds.
                                opCount = 0;
                                try {
                                    // Applies exactly the 300 queued inserts. For example, 650
                                    // phones give chunks of 300 and 300 here, and 50 in the final
                                    // batch.
                                    cr.applyBatch(ContactsContract.AUTHORITY,
                                            ops);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                    // The finally clause still clears the queue before this return
                                    // completes.
                                    return -1;
                                } catch (OperationApplicationException e) {
                                    e.printStackTrace();
                                    return -1;
                                } finally {
                                    // 此处很重要，一定要清空ops队列，否则重复添加联系人到分组
                                    ops.clear();
                                }
                            }

                        }
                    }
                    try {
                        if (ops.size() > 0) {
                            // Skipped when the remainder is empty, for instance after exactly 300
                            // or 600 phones.
                            cr.applyBatch(ContactsContract.AUTHORITY, ops);
                        }
                        // 更新程序中保存的联系人分组信息
                        for (ContactRecord contactRecord : contactRecordList) {
                            // The cache gets the unshifted groupId, once per record, however many
                            // phones the record had.
                            LocalContactCache.getSource().addContactToCache(groupId,contactRecord);
                        }
                        // Reached also for an empty contact list, which writes nothing and still
                        // adds nothing to the cache.
                        ret = 1;
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        // When the final batch fails, the chunks flushed earlier remain, and the
                        // cache is left without these records.
                        return -1;
                    } catch (OperationApplicationException e) {
                        e.printStackTrace();
                        return -1;
                    }
                }
            }
        }
        // -1 on null arguments, a missing source or any failure; 1 after the provider and cache
        // updates.
        return ret;
    }

    /**
     * 解散分组
     *
     * @return -1-失败；1-成功
     */
    public static int disbandGroup(Context context, String groupName) {
        // On success this is replaced by the cache's removeGroup result, so it is not limited to
        // -1 and 1.
        int ret = -1;
        // Only context is checked here; groupName goes straight to getGroupId.
        if (context == null) {
            Logger.log("GroupOperate",
                    "Indispensable variables can not be null.");
        } else {
            // 获取系统联系人信息管理器
            LocalContactCache lContactMgr = LocalContactCache
                    .getInstance(context);
            // Without a source the name cannot be resolved, so -1 is returned.
            if (LocalContactCache.getSource() == null) {
                Logger.log("GroupOperate",
                        "LocalContactManager.getContactGroups() is null.");
            } else {
                // 移程中分组ID需-10，才为系统中真实的分组
                int rawGroupId = LocalContactCache.getSource().getGroupId(groupName) - 10;
                // For example, a group whose id is 14 deletes the provider group row with _id 4.
                // The id is an int, so it is placed straight into the selection text.
                if (rawGroupId < 0) {
                    Logger.log("GroupOperate", "raw group id is illegal.");
                } else {
                    // 获取内容解析类
                    ContentResolver cr = context.getContentResolver();
                    // 解散系统的分组
                    int result = cr.delete(ContactsContract.Groups.CONTENT_URI,
                            ContactsContract.Groups._ID + "=" + rawGroupId,
                            null);
                    // Zero means no row had that id, and the cache is left as it was.
                    if (result > 0) {
                        // 更新程序中分组信息
                        ret = LocalContactCache.getSource().removeGroup(groupName);
                    } else {
                        // The cache is left with the group still listed, and -1 is returned.
                        Logger.log("GroupOperate", "disband group failed.");
                    }
                }
            }
        }
        // -1 on every failure path; otherwise whatever removeGroup reported for this name.
        return ret;
    }
}
