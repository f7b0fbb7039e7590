/*
 * Plain holder with package-private name, value, type and flags fields.
 */
package com.huawei.hotalk.logic.contact;

final class PhoneRecord {
  String name;
  int flags;
  String value;
  int type;
}
