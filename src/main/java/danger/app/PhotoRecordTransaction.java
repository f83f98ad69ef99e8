package danger.app;

import danger.io.Storable;
import danger.io.SyncObject;
import danger.io.SyncObjectTransaction;

public class PhotoRecordTransaction extends SyncObjectTransaction implements Storable {
	/**
	 * Creates a new PhotoRecordTransaction object and a new (empty)
	 * PhotoRecord object, which is a SyncObject
	 */	
	protected SyncObjectTransaction newSyncObjectTransaction() {
		// The transaction and its empty PhotoRecord are created together so that readFromStream
		// can fill the record.
		return new PhotoRecordTransaction();
	}
	protected SyncObject newSyncObject() {
		return new PhotoRecord();
	}

	public int getClassID() {
		return 55;
	}

	public PhotoRecordTransaction() {
		// The transaction uses the gallery protocol version, which is also the version PhotoRecord
		// reports.
		super(PhotoGallery.getProtocolVersion());
	}
}
