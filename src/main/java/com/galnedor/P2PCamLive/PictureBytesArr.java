/*
 * Wraps one static byte array, so constructing or setting through any instance replaces it for
 * all.
 */
package com.galnedor.P2PCamLive;

public class PictureBytesArr {
	public static byte[] bytArr;

	public PictureBytesArr(byte[] b) {
		bytArr = b;
	}

	public byte[] getBytArr() {
		return bytArr;
	}

	public void setBytArr(byte[] bytArr) {
		PictureBytesArr.bytArr = bytArr;
	}
}
