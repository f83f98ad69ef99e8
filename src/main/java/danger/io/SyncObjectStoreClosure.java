package danger.io;

//	Holds a reference to the SyncObjectStore that created it.
//
final class SyncObjectStoreClosure extends Object
{

	/**
	 * Set once at construction; the closure always refers to the store that created it.
	 */
	final SyncObjectStore	store;
	
	SyncObjectStoreClosure( SyncObjectStore syncobjectstore )
	{
		super();
		store = syncobjectstore;
	}
}
