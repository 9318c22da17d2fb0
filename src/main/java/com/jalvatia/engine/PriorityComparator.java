/*
 * Orders download requests so that the one with the higher Priority ordinal, HIGH, comes first,
 * which puts HIGH requests at the head of a PriorityQueue. Equal priorities compare as 0, which
 * leaves their relative order to the queue.
 */
package com.jalvatia.engine;

import com.jalvatia.util.PBLog;

import java.util.Comparator;

public class PriorityComparator implements Comparator {

	public int compareByPriority(DownloadRequest lhs, DownloadRequest rhs) {
		int retValue = 0;
		PBLog.d("CoCoAdSDK-Comparable", "lhs.name:" + lhs.getFileName() + ", lhs.PRI:" + lhs.getPriority() + ", rhs.name:"
				+ rhs.getFileName() + ", rhs.PRI:" + rhs.getPriority());

		// Returning -1 when lhs has the larger ordinal places it ahead, so HIGH against LOW gives
		// -1.
		if (lhs.getPriority().ordinal() > rhs.getPriority().ordinal()) {
			PBLog.d("CoCoAdSDK-Comparable", "lhs has high PRI");
			retValue = -1;
		}
		else if (lhs.getPriority().ordinal() < rhs.getPriority().ordinal()) {
			PBLog.d("CoCoAdSDK-Comparable", "rhs has high PRI");
			retValue = 1;
		}
		else {
			PBLog.d("CoCoAdSDK-Comparable", "lhs and rhs has same PRI");
			retValue = 0;
		}

		return retValue;
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		return compareByPriority((DownloadRequest) lhs, (DownloadRequest) rhs);
	}
}
