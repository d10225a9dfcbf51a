/*
 * Wraps a sign value fixed at construction, readable but not settable.
 */
package com.galvito.livetelecast.model;

public class RecordSign {

	private int isSign;
	
	public RecordSign(int isSign){
		this.isSign = isSign ;
	}
	public int getIsSign() {
		return isSign;
	}
	
}
