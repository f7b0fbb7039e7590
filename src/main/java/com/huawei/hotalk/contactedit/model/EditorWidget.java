package com.huawei.hotalk.contactedit.model;

/**
 * Marks the views that edit one data entry of a raw contact (GenericEditorView, NameEditorView,
 * PhotoEditorView). Each has its own bind; none is called through this type.
 */
public interface EditorWidget {
}
