/*
 * Roster operations that each return an int code: submitting vCards, lists and batches, adding,
 * removing and querying contacts, presence updates and existence checks, plus listener
 * registration, queue size and start/stop lifecycle.
 */
package com.huawei.hotalk.iflayer.roster;

import com.huawei.hotalk.iflayer.base.ResultCallback;

import java.util.ArrayList;
import java.util.List;

public interface RosterService {
    void start();

    int submitVCard(VCardWrapper wrapper);

    int addContact(String account);

    int addContactWithName(String account, String nickName);

    int removeContact(String account);

    int queryContact(String request);

    int updatePresence(String xml, int type);

    int checkExist(String account);

    int submitList(List list);

    int submitBatch(ArrayList list);

    void stop();

    int addListener(ResultCallback callback);

    void removeListener(ResultCallback callback);

    int getQueueSize();
}
