package com.huawei.hotalk.contactedit.model;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The editing schema of one contacts account: the DataKinds its raw contacts may hold. Subclasses
 * add the kinds in buildKinds; Sources builds them before handing the type out.
 */
public abstract class AccountType {

    /**
     * Account type string; null for contacts kept only on the phone.
     */
    public String accountType;

    public String accountName;

    /**
     * Name of the source shown to the user; null to take the account's own label.
     */
    public String sourceName;

    /**
     * True when the account's contacts cannot be changed here.
     */
    public boolean readOnly;

    private final ArrayList kinds = new ArrayList();

    private final HashMap kindsByMimeType = new HashMap();

    /**
     * Level the kinds were last built to, 0 while none are built.
     */
    private int builtLevel;

    /**
     * Adds every kind of this type, built to the given level; 3 or more gives fields and labels.
     */
    protected abstract void buildKinds(Context context, int resourceId);

    /**
     * Builds the kinds once, at the given level or the level already built, whichever is higher.
     */
    final void ensureBuilt(Context context, int resourceId) {
        if (builtLevel >= resourceId) {
            return;
        }
        kinds.clear();
        kindsByMimeType.clear();
        buildKinds(context, resourceId);
    }

    /**
     * Called by buildKinds after the last kind.
     */
    protected void finishKinds(int resourceId) {
        builtLevel = resourceId;
    }

    protected final DataKind addKind(DataKind kind) {
        kinds.add(kind);
        kindsByMimeType.put(kind.mimeType, kind);
        return kind;
    }

    /**
     * The source name, else the label of the account's authenticator, else the account type. Null
     * for phone contacts.
     */
    public CharSequence getDisplayLabel(Context context) {
        if (!TextUtils.isEmpty(sourceName)) {
            return sourceName;
        }
        if (accountType == null) {
            return null;
        }
        AuthenticatorDescription[] authenticators = AccountManager.get(context).getAuthenticatorTypes();
        if (authenticators != null) {
            for (AuthenticatorDescription authenticator : authenticators) {
                if (accountType.equals(authenticator.type)) {
                    CharSequence label = context.getPackageManager().getText(authenticator.packageName,
                            authenticator.labelId, null);
                    if (label != null) {
                        return label;
                    }
                }
            }
        }
        return accountType;
    }

    public DataKind getKind(String mimeType) {
        return (DataKind) kindsByMimeType.get(mimeType);
    }

    /**
     * DataKinds in the order the editor shows them.
     */
    public ArrayList getKinds() {
        return kinds;
    }
}
