package com.huawei.hotalk.contactedit.model;

/**
 * Marks a source of contact-editor models. BaseContactModel implements it; no members are used.
 */
public interface ContactModelSource {
}
