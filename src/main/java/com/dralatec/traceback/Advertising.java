package com.dralatec.traceback;

public final class Advertising {

	public enum AdType {
		BANNER, NATIVE;

		/**
		 * @return the type of that value, or null for any other (a full-screen ad)
		 */
		public static AdType fromInt(int value) {
			return value >= 0 && value < values().length ? values()[value] : null;
		}
	}

	public enum AdvertiserIdType {
		PACKAGE_NAME, AMAZON_ID, DOMAIN;

		public int getValue() {
			return ordinal();
		}
	}
}
