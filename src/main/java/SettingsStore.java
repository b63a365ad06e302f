import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SettingsStore {
	RecordStore recordStore = null;
	static SettingsStore instance;
	byte[] settings = new byte[35];
	byte[] recordBuffer = new byte[35];
	int[] defaultSettings = { 0, 0, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 1, 0, 1, 110, 115, 120, 0, 0, 0 };

	public SettingsStore() {
		SettingsStore.instance = this;

		try {
			loadSettings();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the latest record into recordBuffer and copies it to settings; on an empty store writes
	 * the defaults first.
	 */
	private void loadSettings() throws Exception {
		try {
			recordStore = RecordStore.openRecordStore("sydfttffdh", true);
		} catch (RecordStoreNotFoundException e) {

		} catch (RecordStoreException e) {
		}
		try {
			// Saves overwrite the record with the highest id, which holds the newest settings.
			recordStore.getRecord(recordStore.getNumRecords(), recordBuffer, 0);
		} catch (ArrayIndexOutOfBoundsException e) {
		} catch (InvalidRecordIDException e) {
			// no record yet: store the defaults
			int i;
			for (i = 0; i < settings.length; i++) {
				settings[i] = (byte) defaultSettings[i];
			}
			recordStore.addRecord(settings, 0, settings.length);
			recordStore.getRecord(recordStore.getNumRecords(), recordBuffer, 0);
		} catch (RecordStoreNotOpenException e) {
		} catch (RecordStoreException e) {
		}

		// If the store could not be read, settings receives recordBuffer, which stays all zero.
		for (int i = 0; i < settings.length; i++) {
			settings[i] = recordBuffer[i];
		}
	}

	public static SettingsStore getInstance() {
		return SettingsStore.instance;
	}

	/**
	 * Overwrites the newest record, so the store keeps its size however often it saves.
	 */
	final void saveSettings() {
		for (int i = 0; i < settings.length; i++) {
			recordBuffer[i] = settings[i];
		}
		try {
			recordStore.setRecord(recordStore.getNumRecords(), recordBuffer, 0, recordBuffer.length);
		} catch (RecordStoreFullException e) {
		} catch (RecordStoreNotOpenException e) {
		} catch (RecordStoreException e) {
		}
	}
}
