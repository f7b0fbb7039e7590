/*
 * Declares an interface with no methods, so implementing it adds no obligations.
 */
package com.huawei.hotalk.logic.broadcast;

public interface ChatListener {
}
