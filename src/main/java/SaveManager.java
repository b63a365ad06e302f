/*
 * Keeps a 35-byte settings array persisted as the newest record of one record store. The
 * constructor registers the instance that getInstance returns and loads that record, writing
 * defaults first when none exists. saveSettings overwrites the same record with the current array.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SaveManager {
	static SaveManager instance;
	RecordStore store = null;
	byte[] settings = new byte[35];
	byte[] recordBuffer = new byte[35];
	int[] defaultSettings = new int[] {0, 0, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 110, 115, 120, 0, 0, 0};
	
	public SaveManager() {
		instance = this;

		try {
			this.loadSettings();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadSettings() throws Exception {
		try {
			this.store = RecordStore.openRecordStore("sydftfh", true);
		} catch (RecordStoreNotFoundException ignored) {
		} catch (RecordStoreException ignored) {
		}

		try {
			// Record ids start at 1, so getNumRecords names the newest record. An empty store
			// gives id 0, which throws InvalidRecordIDException and leads into the defaults
			// branch.
			this.store.getRecord(this.store.getNumRecords(), this.recordBuffer, 0);
		} catch (ArrayIndexOutOfBoundsException ignored) {
		} catch (InvalidRecordIDException ignored) {
			// no saved record yet: store the defaults
			for(int i = 0; i < this.settings.length; ++i) {
				this.settings[i] = (byte)this.defaultSettings[i];
			}

			this.store.addRecord(this.settings, 0, this.settings.length);
			// Reading the record back lets the copy below pick up the defaults, for example
			// settings[7]=0 and settings[8]=1.
			this.store.getRecord(this.store.getNumRecords(), this.recordBuffer, 0);
		} catch (RecordStoreNotOpenException ignored) {
		} catch (RecordStoreException ignored) {
		}

		for(int i = 0; i < this.settings.length; ++i) {
			this.settings[i] = this.recordBuffer[i];
		}

	}

	/**
	 * Returns null until a SaveManager has been constructed.
	 */
	public static SaveManager getInstance() {
		return instance;
	}

	final void saveSettings() {
		for(int i = 0; i < this.settings.length; ++i) {
			this.recordBuffer[i] = this.settings[i];
		}

		try {
			// Write failures are ignored, so callers are not told when the record was not updated.
			this.store.setRecord(this.store.getNumRecords(), this.recordBuffer, 0, this.recordBuffer.length);
		} catch (RecordStoreFullException ignored) {
		} catch (RecordStoreNotOpenException ignored) {
		} catch (RecordStoreException ignored) {
		}
	}
}
