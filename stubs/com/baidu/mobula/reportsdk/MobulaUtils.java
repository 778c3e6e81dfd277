// Stand-in for the Mobula reporting SDK (com.baidu.mobula.reportsdk); not the real library.
package com.baidu.mobula.reportsdk;

public final class MobulaUtils {
	private static String sLc;

	private MobulaUtils() {}

	public static void setLC(String lc) {
		sLc = lc;
	}
}
