package com.huawei.hotalk.contactedit.model;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.provider.ContactsContract;

import java.util.ArrayList;

/**
 * The accounts contacts can be saved to, and the editing schema (AccountType) of each.
 */
public final class Sources {

    private static final String EXCHANGE_TYPE = "com.android.exchange";

    private static Sources instance;

    private final Context context;

    private Sources(Context context) {
        this.context = context;
    }

    public static synchronized Sources getInstance(Context context) {
        if (instance == null) {
            instance = new Sources(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The contacts sync adapter of the account type, or null when it has none.
     */
    private static SyncAdapterType findContactsAdapter(String accountType) {
        SyncAdapterType[] adapters = ContentResolver.getSyncAdapterTypes();
        if (adapters != null) {
            for (SyncAdapterType adapter : adapters) {
                if (ContactsContract.AUTHORITY.equals(adapter.authority)
                        && accountType.equals(adapter.accountType)) {
                    return adapter;
                }
            }
        }
        return null;
    }

    /**
     * The accounts on the phone whose contacts are synced with the contacts provider.
     */
    public ArrayList getAccounts() {
        ArrayList accounts = new ArrayList();
        Account[] all = AccountManager.get(context).getAccounts();
        if (all != null) {
            for (Account account : all) {
                if (findContactsAdapter(account.type) != null) {
                    accounts.add(account);
                }
            }
        }
        return accounts;
    }

    /**
     * The schema of a raw contact in the given account, its kinds built with fields and labels.
     * A null account type means contacts kept on the phone. An account whose adapter does not
     * upload changes is read-only.
     */
    public AccountType getAccountType(String accountType, String accountName) {
        AccountType type;
        if (EXCHANGE_TYPE.equals(accountType)) {
            type = new ExchangeFieldKinds(accountName);
        } else {
            type = new BaseFieldKinds();
            type.accountType = accountType;
            type.accountName = accountName;
            if (accountType != null) {
                SyncAdapterType adapter = findContactsAdapter(accountType);
                type.readOnly = adapter != null && !adapter.supportsUploading();
            }
        }
        type.ensureBuilt(context, 3);
        return type;
    }
}
