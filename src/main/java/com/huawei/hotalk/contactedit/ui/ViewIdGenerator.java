package com.huawei.hotalk.contactedit.ui;

import android.provider.BaseColumns;
import android.view.View;

import com.huawei.hotalk.contactedit.model.DataKind;
import com.huawei.hotalk.contactedit.model.EntityDelta;
import com.huawei.hotalk.contactedit.model.EntityDelta.ValuesDelta;

import java.util.HashMap;

/**
 * Hands out view ids for the editor's views that stay the same for the same raw contact, kind,
 * entry and field index, so that views can be found again after the editors are rebuilt.
 */
public final class ViewIdGenerator {

    private final HashMap ids = new HashMap();

    private static Long idOf(ValuesDelta values) {
        return values != null ? values.getAsLong(BaseColumns._ID) : null;
    }

    /**
     * viewIndex is a field's position in its entry, or -1 for the entry's own view.
     */
    public int getId(EntityDelta entity, DataKind kind, ValuesDelta values, int viewIndex) {
        StringBuilder key = new StringBuilder();
        key.append(entity != null ? idOf(entity.getValues()) : null).append('*');
        key.append(kind != null ? kind.mimeType : null).append('*');
        key.append(idOf(values)).append('*').append(viewIndex);
        Integer id = (Integer) ids.get(key.toString());
        if (id == null) {
            id = Integer.valueOf(View.generateViewId());
            ids.put(key.toString(), id);
        }
        return id.intValue();
    }
}
