import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class ServerConfig {

	public String gameVersion;
	public String ggi;
	public String etsApi;


	private int configState;

	RequestSender sender = null;

	public ServerConfig(String game_identifier, String version) {
		gameVersion = version;
		ggi = game_identifier;
	}


	private void sendRequest(String url, String parameters) {
		if (url == null || parameters == null)
			return;

		// The data to send is encoded in a 6-bit base64-like format.
		String sData = "?" + "b=" + encode6Bit(parameters);

		// Create the request sender on first use.
		if (sender == null)
			sender = new RequestSender();

		System.out.println("AAAAAAAAAAAAAAAAAAAAAAAAAA "+ url +""+ sData);
		sender.connectGet(url, sData);
	}

	private boolean loadServerConfig() {
		// return false if the records are missing, belong to another game version or GGI, or are older than 2 days
		RecordStore rs = null;

		boolean returnVal = false;

		try {
			try {
				rs = RecordStore.openRecordStore("serverconfig", false);
			} catch (RecordStoreNotFoundException rsnfe) {
				// nothing saved yet
				returnVal = false;
				return returnVal;
			}
			int n = rs.getNumRecords();
			// read all records
			String gameVer=null, ggi_read=null;
			for (int i = 1; i <= n; ++i) {
				String lineRecord = new String(rs.getRecord(i));
				String sName = splitString(lineRecord, 0, '|');
				String sValue = splitString(lineRecord, 1, '|');
				System.out.println(lineRecord + sName + sValue);
				if (sName.compareTo("GameVer") == 0) {
					gameVer = new String(sValue);
					if (gameVer.compareTo(gameVersion) != 0) {
						// we have outdated records
						returnVal = false;
						return returnVal;
					}
				}
				else if (sName.compareTo("GGI") == 0) {
					ggi_read = new String(sValue);
					if (ggi_read.compareTo(ggi) != 0) {
						// we have outdated records
						returnVal = false;
						return returnVal;
					}
				}
				else if (sName.compareTo("Date") == 0) {
					// sValue has the format "year-day", and represents the date when the configs were downloaded.
					// Note that day is calculated at 365 days per year.

					// read the date
					String sYear = splitString(sValue, 0, '-');
					String sDay = splitString(sValue, 1, '-');

					int yearRead = Integer.parseInt(sYear);
					int dayRead = Integer.parseInt(sDay);

					// see if the records are not older than 2 days
					long currentTime = System.currentTimeMillis();
					// Year and day assume 365-day years, so the day can drift from the calendar;
					// save writes the same form.
					int currentYear  = 1970 + (int) ((currentTime / 1000) / (60*60*24*365));
					int currentDay   = (int) ((currentTime / 1000) / (60*60*24)) - (currentYear - 1970) * 365;


					// Any record from an earlier year is rejected, even if written a day before
					// the year changed.
					if (yearRead < currentYear || (yearRead == currentYear && currentDay > dayRead + 2)) {
						// records older than 2 days, no good
						returnVal = false;
						return returnVal;
					}
				}
				else if (sName.compareTo("ETSAPI") == 0) {
					etsApi = new String(sValue);
				}
			}

			// All three of version, GGI and ETSAPI must be present; a missing Date record is
			// accepted.
			if ((etsApi==null) || (gameVer==null) || (ggi_read==null)) {
				returnVal = false;
				return returnVal;
			}

			System.out.println("m_sETSAPI: " + etsApi);
			System.out.println("gameVersion: " + gameVer);
			System.out.println("ggi: " + ggi_read);

			returnVal = true; // ok, we have all records
		} catch (Exception e) {
			// catch all, something bad happen
			System.out.println("LoadServerConfig. Exception " + e);
			returnVal = false;
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e) {
					System.out.println("LoadServerConfig. Exception " + e);
					// A failure to close discards an otherwise good load.
					returnVal = false;
				}
			}
		}

		return returnVal;
	}

	private static void addRecord(RecordStore rs, String record) throws Exception {
		byte[] bytes = record.getBytes();
		rs.addRecord(bytes, 0, bytes.length);
	}

	private void saveServerConfig() {
		RecordStore rs = null;

		try {
			try {
				// The store is rebuilt from scratch so stale or duplicate records never pile up.
				RecordStore.deleteRecordStore("serverconfig");
			} catch (RecordStoreNotFoundException rsnfe) {
				// nothing to delete
			}

			rs = RecordStore.openRecordStore("serverconfig", true);

			// main version
			String record = "GameVer" + "|" + gameVersion;
			addRecord(rs, record);

			// ggi
			record = "GGI" + "|" + ggi;
			addRecord(rs, record);

			// time
			long currentTime = System.currentTimeMillis();
			int currentYear  = 1970 + (int) ((currentTime / 1000) / (60*60*24*365));
			int currentDay	 = (int) ((currentTime / 1000) / (60*60*24)) - (currentYear - 1970) * 365;
			record = "Date" + "|" + currentYear + "-" + currentDay;
			addRecord(rs, record);
			if (etsApi != null) {
				// ETS API
				record = "ETSAPI" + "|" + etsApi;
				addRecord(rs, record);
			}
		} catch (Exception e) {
			System.out.println("SaveServerConfig: Exception " + e);
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e) {
					System.out.println("SaveServerConfig: Exception " + e);
				}
			}
		}
	}

	private void fetchServerConfig() {
		String url = "http://server.example/ope/ServerConfig.php";
		// request parameters for the ETSAPI
		String param = "f|1|i|" + ggi + "|v|" + gameVersion + "|";
		System.out.println(param);
		sendRequest(url, param);
	}

	private void applyResponse() {
		// Does nothing while the request is pending or gave no data; configState stays 1 so the
		// next hasEtsApi call retries.
		if (sender.busy || sender.response == null)
			return;

		int i = 0;
		String sName;
		// The response is read as name|value pairs, so i steps by 2.
		while ((sName = splitString(sender.response, i, '|')) != null) {
			if (sName.equals("ETSAPI"))
				etsApi = splitString(sender.response, i + 1, '|');
			i += 2;
		}

		saveServerConfig();
		// Resetting the state stops the response being applied again on later calls.
		configState = 0;
	}

	// Returns the field at the given index of a separator-delimited string, or null if there is no such field.
	private static String splitString(String src, int index, char separator) {
		int start = 0;
		int requested = index;
		// Searching from 1 means a separator in the first char never ends field 0.
		int end = src.indexOf(separator, 1);
		for (; index > 0; index--) {
			if (start == -1)
				return null;
			start = end;
			end = src.indexOf(separator, start + 1);
		}
		if (start == -1)
			return null;
		if (end == -1)
			end = src.length();
		// Every field after the first begins at its separator, so it is skipped here.
		if (requested > 0)
			start++;
		// Two adjacent separators give an empty field rather than null.
		if (start == end)
			return "";
		if (start > end)
			return null;
		try {
			char[] chars = new char[end - start];
			src.getChars(start, end, chars, 0);
			return new String(chars);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}


	public final boolean hasEtsApi() {
		switch (configState) {
			case 1:
				// Falls through into default on purpose; only state 1 has a pending fetch to
				// apply.
				applyResponse();

			default:
			break;
		}

		// check if we have valid ets api
		if (etsApi != null)
			return true;

		return false;
	}

	public final String getEtsApi() {
		if (etsApi != null)
			return etsApi;

		if (loadServerConfig())
			return etsApi;
		else // record store not ok, start the config request
		{
			// Marks a fetch as in flight so hasEtsApi later applies the response.
			configState = 1;
			fetchServerConfig();
		}

		// fall to default server
		return "0";
	}

	private String encode6Bit(String src) {
		byte[] bytes = src.getBytes();
		// Sizes the output at one char per 6 bits plus a spare; "abc" (24 bits) gets 4+1=5 slots,
		// while "ab" (16 bits) gets 2+2=4.
		byte[] dst = new byte[(src.length() * 8 / 6) + ((((src.length() * 8) % 6) != 0) ? 2 : 1)];
		for (int i = 0; i < dst.length; ++i)
			dst[i] = 0;
		int dstIndex = 0, srcIndex = 0, nbits = 8;

		for (; srcIndex < src.length(); ) {
			final int curByte = bytes[srcIndex];
			// Takes the bits of the current byte not yet emitted; nbits counts how many remain, 8
			// meaning a fresh byte.
			int bits = (curByte & 255) >> (8 - nbits);
			// Fewer than 6 bits left, so the low bits of the next byte are borrowed to fill the
			// group, leaving 2 more bits in that next byte.
			if (nbits < 6) {
				++srcIndex;
				if (srcIndex < src.length()) {
					bits |= bytes[srcIndex] << nbits;
					nbits += 2;
				}
			} else {
				nbits -= 6;
				if (nbits == 0) {
					nbits = 8;
					++srcIndex;
				}
			}
			// Only the low 6 bits become one output char; dstIndex, not dst.length, marks how many
			// were written.
			dst[dstIndex++] = toSixBitChar((byte) (bits & 63));
		}

		return new String(dst, 0, dstIndex);
	}

	private static byte toSixBitChar(byte c) {
		// Maps 0..25 to 'a'..'z', 26..51 to 'A'..'Z', 52..61 to '0'..'9', 62 to '_' and 63 to '-'.
		return c < 26 ? (byte) (c + 97) : c < 52 ? (byte) (c + 39) : c < 62 ? (byte) (c - 4) : c == 62 ? (byte) '_' : (byte) '-';
	}
}
