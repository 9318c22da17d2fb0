/*
 * HIGH is declared after LOW, so its larger ordinal sorts first in PriorityComparator.
 */
package com.jalvatia.engine;

enum Priority {
	LOW, HIGH;
}
