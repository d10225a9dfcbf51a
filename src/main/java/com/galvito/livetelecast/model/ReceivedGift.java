/*
 * Holds a received gift's icon URL and count, set and read through plain accessors.
 */
package com.galvito.livetelecast.model;

public class ReceivedGift {

	private String mGiftIconUrl;

	private int mGiftNum;

	public String getmGiftIconUrl() {
		return mGiftIconUrl;
	}

	public void setmGiftIconUrl(String mGiftIconUrl) {
		this.mGiftIconUrl = mGiftIconUrl;
	}

	public int getmGiftNum() {
		return mGiftNum;
	}

	public void setmGiftNum(int mGiftNum) {
		this.mGiftNum = mGiftNum;
	}

}
