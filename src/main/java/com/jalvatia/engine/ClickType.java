/*
 * Lists three click categories: unknown, user click and tricky; the constants carry no behaviour
 * of their own.
 */
package com.jalvatia.engine;

enum ClickType {
    TYPE_UNKNOWN,
    TYPE_USERCLICK,
    TYPE_TRICKY
}
