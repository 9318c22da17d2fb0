/*
 * Holds one cell tower reading filled in by EnvironmentInfo.getCellInfo and turns it into strings;
 * fields start as zero or empty.
 */
package com.jalvatia.util;

public class CellInfo {
	public CellInfo(EnvironmentInfo owner) {
		this.owner = owner;
		this.cellId = 0;
		this.mobileCountryCode = "";
		this.mobileNetworkCode = "";
		this.locationAreaCode = 0;
		this.radioType = "";
	}

	/**
	 * The order is cell id, country code, network code, area code, radio type; int fields become
	 * decimal text.
	 */
	public String[] toStringArray() {
		String[] retr = new String[5];
		retr[0] = ""+this.cellId;
		retr[1] = ""+this.mobileCountryCode;
		retr[2] = ""+this.mobileNetworkCode;
		retr[3] = ""+this.locationAreaCode;
		retr[4] = ""+this.radioType;
		return retr;
	}
	public int cellId;
	public String mobileCountryCode;
	public String mobileNetworkCode;
	public int locationAreaCode;
	public String radioType;
	final EnvironmentInfo owner;
}
