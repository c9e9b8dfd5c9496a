package com.tutk.IOTC;

import java.util.Calendar;

/**
 * Stand-in for the camera SDK's IO control definitions: the message types and the request
 * builders the app names, each request and its reply numbered as a pair. The layouts are this
 * stand-in's own, little-endian like the app's own structs.
 */
public class AVIOCTRLDEFs {
	public static final int IOTYPE_USER_IPCAM_GET_SUPPORT_STREAM_REQ = 0x2010;
	/** Reply: the stream count (int), then per stream its index and channel (a byte each) and two reserved bytes. */
	public static final int IOTYPE_USER_IPCAM_GET_SUPPORT_STREAM_RESP = 0x2011;
	public static final int IOTYPE_USER_IPCAM_DEVINFO_REQ = 0x2012;
	public static final int IOTYPE_USER_IPCAM_DEVINFO_RESP = 0x2013;
	public static final int IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_REQ = 0x2014;
	public static final int IOTYPE_USER_IPCAM_PTZ_COMMAND = 0x2016;
	public static final int IOTYPE_USER_IPCAM_LISTEVENT_REQ = 0x2018;
	/** Reply: the event count (int), then per event an STimeDay, its type and status (a byte each) and two reserved bytes. */
	public static final int IOTYPE_USER_IPCAM_LISTEVENT_RESP = 0x2019;
	public static final int AVIOCTRL_PTZ_STOP = 0;

	public static class SMsgAVIoctrlGetSupportStreamReq {
		public static byte[] parseContent() {
			return new byte[4];
		}
	}

	public static class SMsgAVIoctrlDeviceInfoReq {
		public static byte[] parseContent() {
			return new byte[4];
		}
	}

	public static class SMsgAVIoctrlGetAudioOutFormatReq {
		public static byte[] parseContent() {
			return new byte[8];
		}
	}

	public static class SMsAVIoctrlGetEmailJingMngReq {
		public static byte[] parseContent() {
			return new byte[8];
		}
	}

	public static class SMsgAVIoctrlPtzCmd {
		/** Command, speed, point, limit, aux and channel, one byte each, then two reserved bytes. */
		public static byte[] parseContent(byte control, byte speed, byte point, byte limit, byte aux, byte channel) {
			return new byte[] { control, speed, point, limit, aux, channel, 0, 0 };
		}
	}

	public static class SMsgAVIoctrlPlayRecord {
		/** Channel, command and parameter as ints, the event's STimeDay, then four reserved bytes. */
		public static byte[] parseContent(int channel, int command, int param, byte[] time) {
			byte[] result = new byte[24];
			System.arraycopy(Packet.intToByteArray_Little(channel), 0, result, 0, 4);
			System.arraycopy(Packet.intToByteArray_Little(command), 0, result, 4, 4);
			System.arraycopy(Packet.intToByteArray_Little(param), 0, result, 8, 4);
			System.arraycopy(time, 0, result, 12, 8);
			return result;
		}
	}

	public static class SMsgAVIoctrlListEventReq {
		/** Channel (int), start and end as STimeDay, the event type and status (a byte each), then two reserved bytes. */
		public static byte[] parseContent(int channel, long startTime, long endTime, byte event, byte status) {
			byte[] result = new byte[24];
			System.arraycopy(Packet.intToByteArray_Little(channel), 0, result, 0, 4);
			System.arraycopy(STimeDay.parseTime(startTime), 0, result, 4, 8);
			System.arraycopy(STimeDay.parseTime(endTime), 0, result, 12, 8);
			result[20] = event;
			result[21] = status;
			return result;
		}
	}

	/** A moment to the second in 8 bytes: year (short), month, day, weekday, hour, minute, second. */
	public static class STimeDay {
		public static final int SIZE = 8;
		public short year;
		public byte month, day, wday, hour, minute, second;

		public STimeDay(byte[] data) {
			year = (short) ((data[0] & 0xff) | (data[1] & 0xff) << 8);
			month = data[2];
			day = data[3];
			wday = data[4];
			hour = data[5];
			minute = data[6];
			second = data[7];
		}

		public static byte[] parseTime(long millis) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(millis);
			int year = c.get(Calendar.YEAR);
			return new byte[] { (byte) year, (byte) (year >> 8), (byte) (c.get(Calendar.MONTH) + 1), (byte) c.get(Calendar.DAY_OF_MONTH),
					(byte) (c.get(Calendar.DAY_OF_WEEK) - 1), (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND) };
		}

		public byte[] toByteArray() {
			return new byte[] { (byte) year, (byte) (year >> 8), month, day, wday, hour, minute, second };
		}

		public String getLocalTime() {
			return String.format("%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, second);
		}
	}
}
