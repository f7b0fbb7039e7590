package com.huawei.hotalk.contactedit.model;

import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import com.huawei.hotalk.contactedit.ContactUtils;
import com.huawei.hotalk.contactedit.model.EntityDelta.ValuesDelta;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Rules for adding entries to an EntityDelta and choosing their labels, following the limits of
 * each DataKind (maxEntries overall, LabelOption.labelType per label).
 */
public final class ContactModelUtils {

    private ContactModelUtils() {
    }

    public static boolean hasLabels(DataKind kind) {
        return kind != null && kind.labels != null && kind.labels.size() > 0;
    }

    /**
     * True when an entry of the kind shows a label picker: the kind has labels and wants them
     * shown.
     */
    public static boolean isFixedLabel(DataKind kind) {
        return kind.hasLabel && hasLabels(kind);
    }

    /**
     * The kind's first label; with includeCustom false, the first that is not marked customLabel.
     * Null when the kind has no labels.
     */
    public static LabelOption getDefaultLabel(DataKind kind, boolean includeCustom) {
        if (!hasLabels(kind)) {
            return null;
        }
        for (Iterator it = kind.labels.iterator(); it.hasNext();) {
            LabelOption label = (LabelOption) it.next();
            if (includeCustom || !label.customLabel) {
                return label;
            }
        }
        return (LabelOption) kind.labels.get(0);
    }

    private static LabelOption findLabel(ArrayList labels, int type) {
        if (labels != null) {
            for (Iterator it = labels.iterator(); it.hasNext();) {
                LabelOption label = (LabelOption) it.next();
                if (label.type == type) {
                    return label;
                }
            }
        }
        return null;
    }

    /**
     * The label whose type the entry holds in the kind's type column, looked up in labels and then
     * in primaryLabels. Null when the entry holds no type or an unknown one.
     */
    public static LabelOption findSelectedLabel(ValuesDelta values, DataKind kind) {
        if (values == null || kind.typeColumn == null) {
            return null;
        }
        Integer type = values.getAsInteger(kind.typeColumn);
        if (type == null) {
            return null;
        }
        LabelOption label = findLabel(kind.labels, type.intValue());
        return label != null ? label : findLabel(kind.primaryLabels, type.intValue());
    }

    /**
     * Entries of the kind that are not deleted; with a label, only those of its type.
     */
    private static int countEntries(EntityDelta entity, DataKind kind, LabelOption label) {
        int count = 0;
        for (Iterator it = entity.getEntries(kind.mimeType).iterator(); it.hasNext();) {
            ValuesDelta entry = (ValuesDelta) it.next();
            if (!entry.isValid()) {
                continue;
            }
            if (label == null) {
                count++;
            } else {
                Integer type = entry.getAsInteger(kind.typeColumn);
                if (type != null && type.intValue() == label.type) {
                    count++;
                }
            }
        }
        return count;
    }

    private static boolean isLabelAvailable(EntityDelta entity, DataKind kind, LabelOption label) {
        return label.labelType <= 0 || countEntries(entity, kind, label) < label.labelType;
    }

    /**
     * The labels that may still be given: those under their labelType limit, and current, which
     * is kept even at its limit.
     */
    public static ArrayList getAvailableLabels(EntityDelta entity, DataKind kind, LabelOption current) {
        ArrayList result = new ArrayList();
        if (!hasLabels(kind)) {
            return result;
        }
        for (Iterator it = kind.labels.iterator(); it.hasNext();) {
            LabelOption label = (LabelOption) it.next();
            if ((current != null && label.type == current.type) || isLabelAvailable(entity, kind, label)) {
                result.add(label);
            }
        }
        return result;
    }

    /**
     * The label for a new entry of the kind: the first available one not marked customLabel, else
     * the first available one. Null when the kind has no labels or all are at their limit.
     */
    public static LabelOption findLabelFor(EntityDelta entity, DataKind kind) {
        ArrayList available = getAvailableLabels(entity, kind, null);
        for (Iterator it = available.iterator(); it.hasNext();) {
            LabelOption label = (LabelOption) it.next();
            if (!label.customLabel) {
                return label;
            }
        }
        return available.size() > 0 ? (LabelOption) available.get(0) : null;
    }

    /**
     * False when the kind has reached maxEntries or all its labels are at their limit.
     */
    public static boolean canAddEntry(EntityDelta entity, DataKind kind) {
        if (entity == null || kind == null) {
            return false;
        }
        if (kind.maxEntries >= 0 && countEntries(entity, kind, null) >= kind.maxEntries) {
            return false;
        }
        return !hasLabels(kind) || findLabelFor(entity, kind) != null;
    }

    /**
     * Adds a new entry of the kind with the label findLabelFor gives.
     */
    public static ValuesDelta addEntry(EntityDelta entity, DataKind kind) {
        return addEntry(entity, kind, findLabelFor(entity, kind));
    }

    private static ValuesDelta addEntry(EntityDelta entity, DataKind kind, LabelOption label) {
        ContentValues after = new ContentValues();
        after.put(Data.MIMETYPE, kind.mimeType);
        if (kind.defaultValues != null) {
            after.putAll(kind.defaultValues);
        }
        if (kind.typeColumn != null && label != null) {
            after.put(kind.typeColumn, label.type);
        }
        ValuesDelta entry = ValuesDelta.fromAfter(after);
        entity.addEntry(entry);
        return entry;
    }

    /**
     * An empty entry of the kind that already has the label's type, else a new entry with it.
     * Without a label, a new entry as addEntry gives.
     */
    public static ValuesDelta findEntry(EntityDelta entity, DataKind kind, LabelOption label) {
        if (label == null) {
            return addEntry(entity, kind);
        }
        for (Iterator it = entity.getEntries(kind.mimeType).iterator(); it.hasNext();) {
            ValuesDelta entry = (ValuesDelta) it.next();
            Integer type = kind.typeColumn != null ? entry.getAsInteger(kind.typeColumn) : null;
            if (entry.isValid() && type != null && type.intValue() == label.type && isEmpty(entry, kind)) {
                return entry;
            }
        }
        return addEntry(entity, kind, label);
    }

    /**
     * Gives the entity an entry of the mimetype if it has none, even when the type has no kind for
     * it. A new photo entry is marked as from a template, so that it is saved only once filled.
     */
    public static void ensureEntry(EntityDelta entity, AccountType type, String mimeType) {
        if (entity.getEntry(mimeType) != null) {
            return;
        }
        DataKind kind = type.getKind(mimeType);
        ValuesDelta entry;
        if (kind != null) {
            entry = addEntry(entity, kind);
        } else {
            ContentValues after = new ContentValues();
            after.put(Data.MIMETYPE, mimeType);
            entry = ValuesDelta.fromAfter(after);
            entity.addEntry(entry);
        }
        if (Photo.CONTENT_ITEM_TYPE.equals(mimeType)) {
            entry.setFromTemplate(true);
        }
    }

    /**
     * Like ensureEntry, but only for a mimetype the type has a kind for.
     */
    public static void ensureKindExists(EntityDelta entity, AccountType type, String mimeType) {
        if (type.getKind(mimeType) != null) {
            ensureEntry(entity, type, mimeType);
        }
    }

    /**
     * True when no field of the entry holds visible text; a photo entry is empty without a photo.
     */
    private static boolean isEmpty(ValuesDelta entry, DataKind kind) {
        if (Photo.CONTENT_ITEM_TYPE.equals(kind.mimeType)) {
            return entry.getAsByteArray(Photo.PHOTO) == null;
        }
        if (kind.fields == null) {
            return false;
        }
        if (StructuredName.CONTENT_ITEM_TYPE.equals(kind.mimeType)
                && ContactUtils.isGraphicText(entry.getAsString(StructuredName.DISPLAY_NAME))) {
            return false;
        }
        for (Iterator it = kind.fields.iterator(); it.hasNext();) {
            DataColumn field = (DataColumn) it.next();
            if (ContactUtils.isGraphicText(entry.getAsString(field.name))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Marks deleted every entry of the type's kinds that has been left empty, so that saving
     * removes it from the provider, or does not insert it.
     */
    public static void trimEmpty(EntityDelta entity, AccountType type) {
        for (Iterator kinds = type.getKinds().iterator(); kinds.hasNext();) {
            DataKind kind = (DataKind) kinds.next();
            // Kinds the editor does not show are left as they were read.
            if (!kind.visible) {
                continue;
            }
            for (Iterator it = entity.getEntries(kind.mimeType).iterator(); it.hasNext();) {
                ValuesDelta entry = (ValuesDelta) it.next();
                if (entry.isValid() && isEmpty(entry, kind)) {
                    entry.markDeleted();
                }
            }
        }
    }
}
