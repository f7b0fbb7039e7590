package com.huawei.hotalk.ui.message;

import java.util.ArrayList;

/**
 * The recipients of one sent message, as RecipientItem entries (address and, once stored, the
 * uri of the recipient's row).
 */
public final class RecipientList {
    public ArrayList items = new ArrayList();
}
