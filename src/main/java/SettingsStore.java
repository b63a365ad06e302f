import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SettingsStore {
	RecordStore recordStore = null;
	static SettingsStore instance;
	byte[] gsd = new byte[35];
	byte[] svd = new byte[35];
	int[] dft = { 0, 0, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0,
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
	 * Loads the latest record into svd and copies it to gsd; on an empty store writes the defaults
	 * first.
	 */
	private void loadSettings() throws Exception {
		try {
			recordStore = RecordStore.openRecordStore("sydfttffdh", true);
		} catch (RecordStoreNotFoundException e) {

		} catch (RecordStoreException e) {
		}
		try {
			// Saves overwrite the record with the highest id, which holds the newest settings.
			recordStore.getRecord(recordStore.getNumRecords(), svd, 0);
		} catch (ArrayIndexOutOfBoundsException e) {
		} catch (InvalidRecordIDException e) {
			// no record yet: store the defaults
			int index1;
			for (index1 = 0; index1 < gsd.length; index1++) {
				gsd[index1] = (byte) dft[index1];
			}
			recordStore.addRecord(gsd, 0, gsd.length);
			recordStore.getRecord(recordStore.getNumRecords(), svd, 0);
		} catch (RecordStoreNotOpenException e) {
		} catch (RecordStoreException e) {
		}

		// If the store could not be read, gsd receives svd, which stays all zero.
		for (int index1 = 0; index1 < gsd.length; index1++) {
			gsd[index1] = svd[index1];
		}
	}

	public static SettingsStore getInstance() {
		return SettingsStore.instance;
	}

	/**
	 * Overwrites the newest record, so the store keeps its size however often it saves.
	 */
	final void saveSettings() {
		for (int i = 0; i < gsd.length; i++) {
			svd[i] = gsd[i];
		}
		try {
			recordStore.setRecord(recordStore.getNumRecords(), svd, 0, svd.length);
		} catch (RecordStoreFullException e) {
		} catch (RecordStoreNotOpenException e) {
		} catch (RecordStoreException dikkat) {
		}
	}
}
