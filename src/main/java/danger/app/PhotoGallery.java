package danger.app;

import danger.io.NetworkObject;
import danger.io.SyncObjectStore;
import danger.system.Settings;
import danger.ui.photopicker.PhotoPickerPrefs;
import danger.util.DEBUG;
import danger.util.VectorUtils;

import java.util.Vector;

/**
 * Singleton that keeps the saved PhotoRecords in a shared DataStore, mirrors them in mRecords in
 * the same order, and passes changes to observers and to a SyncObjectStore.
 */
public class PhotoGallery extends Listener
{

  static final boolean DEBUG_DB            = false;
  private static int kMaxRecordCount       = 36;
  private static final String MAX_RECORD_SETTING = "max_photo_count";

  private static final String DATA_STORE_NAME  = "photoGallery";

  private static final int PROTOCOL_VERSION = 1;
  private static final int CMD_INIT_GALLERY = 2000;
  private static final int CMD_ADD_RECORD = CMD_INIT_GALLERY + 1;

  private static PhotoGallery sInstance = null;
  private static boolean     sInitialized = false;

  private Vector mObservers;

  private Vector mRecords;

  // The archive (database) which stores our objects.
  private DataStore mGalleryDB = DataStore.findSharedDataStore(DATA_STORE_NAME);

  // The object store interface (serves as our network interface)
  private SyncObjectStore mObjectStore;

  private int mProtocolVersion;


  // Records queued by addRecord() for the worker thread.
  private Vector mPendingRecordsToAdd;

  private GalleryWorker mWorker;

  private boolean mKeepWorking;

  private static Object mLock = new Object();


  /**
   * Runs once, under mLock, from instance(). It opens or creates the shared store and starts the
   * worker thread, which then loads the records.
   */
  private PhotoGallery()
  {
    if ( mGalleryDB == null )
      mGalleryDB = DataStore.createSharedDataStore(DATA_STORE_NAME, false);

    dumpDB();

    PhotoPickerPrefs.getInstance();


    mObservers = new Vector();

    mRecords = new Vector();

    mPendingRecordsToAdd = new Vector();


    // The worker thread exists to process addRecord requests
    // asynchronously.
    mWorker = new GalleryWorker();
    mKeepWorking = true;
    new Thread( mWorker, "PhotoGallery.GalleryWorker" ).start();
  }


  /**
  * The main PhotoGallery singleton instance method.
  *
  * This is the PhotoGallery singleton accessor method. Use it to get access to the
  * PhotoGallery. The PhotoGallery is the central repository for all saved PhotoRecords.
  *
  * @return A reference to the PhotoGallery singleton.
  *
  */
  public static PhotoGallery instance()
  {
    // Creation happens under the static lock, so concurrent first calls create only one instance
    // and one worker thread.
    synchronized ( mLock )
    {
      if ( sInstance == null )
        sInstance = new PhotoGallery();
    }


    return sInstance;
  }


  /**
  * Add a PhotoRecord to the PhotoGallery.
  *
  * This queues any type of PhotoRecord to be added to the PhotoGallery by the
  * worker thread. If useSynch is true, the record is also handed to the Sync
  * service. Observers are notified in either case.
  *
  * @see #notifyRecordChanged(PhotoRecord)
  *
  * @param aRecord Any PhotoRecord object. A null record is ignored.
  * @param useSynch Boolean flag indicating whether the PhotoRecord will be synched with the
  * Sync service or not. <code>true</code> enables synch, <code>false</code> disables it.
  *
  */
  public void addRecord( PhotoRecord aRecord, boolean useSynch )
  {
    if ( aRecord == null )
    {
      return;
    }

    synchronized (mPendingRecordsToAdd)
    {
      // The data field carries useSynch as 1 or 0, and the argument carries the record. The worker
      // reads both from the head of the queue.
      mPendingRecordsToAdd.addElement(new Event(CMD_ADD_RECORD, 0, useSynch ? 1 : 0, aRecord));
      // This wakes the worker if it is waiting on the empty queue. It must be called while holding
      // the queue's monitor.
      mPendingRecordsToAdd.notify();
    }

    // Contents changed
    notifyObservers(7, 0, null);
  }


  /**
  * Remove a record from the PhotoGallery.
  *
  * This will remove an already added PhotoRecord from the PhotoGallery database. The correct
  * way to remove a PhotoRecord is to only call this method if {@link #getRecordWithUid} returned
  * a non-null record.
  *
  * @param aRecord The PhotoRecord to remove. Must not be null.
  * @return <code>true</code> if the PhotoRecord was successfully removed from the PhotoGallery,
  * <code>false</code> otherwise.
  *
  */
  public boolean removeRecord( PhotoRecord aRecord )
  {
    synchronized( this )
    {
      int index = getRecordIndexWithUid( aRecord.getUid() );

      return removeRecordAtIndex( index, true );
    }
  }


  /**
  * Removes the PhotoRecord with the specified UID from the PhotoGallery.
  *
  * @param uid The UID of the PhotoRecord that should be removed. This is obtained by calling
  * {@link PhotoRecord#getUid}. It is invalid to pass negative numbers or zero as the UID.
  * @return <code>true</code> if the PhotoRecord was successfully removed from the PhotoGallery,
  * <code>false</code> otherwise.
  *
  */
  public boolean removeRecordWithUid(int uid)
  {
    synchronized( this )
    {
      int index = getRecordIndexWithUid( uid );

      return removeRecordAtIndex( index, true );
    }
  }



  /**
  * Removes the PhotoRecord at the specified index from the PhotoGallery.
  *
  * @param index An index corresponding to the record that should be deleted. It is invalid
  * to pass negative numbers or a number greater than or equal to the number of records in
  * the gallery as the index.
  *
  * @param sendSyncNotifications Whether or not PhotoRecords that are deleted should be
  * deleted by the Sync Service too. Setting <code>true</code> enables this, setting
  * <code>false</code> will only remove the PhotoRecord from the local database.
  *
  */
  public boolean removeRecordAtIndex(int index, boolean sendSyncNotifications)
  {
    synchronized( this )
    {
      // The bound is the database record count. Indexes match mRecords because both are appended
      // and removed together.
      if ( index < 0 || index >= mGalleryDB.getRecordCount() )
        return false;

      PhotoRecord rec = getRecordAtIndex( index );

      if ( rec == null )
      {
        // Check our pending list of records-to-add.
        int pendingRecsSize = mPendingRecordsToAdd.size();
        for ( int i = 0; i < pendingRecsSize; i++ )
        {
          Event e = (Event)mPendingRecordsToAdd.elementAt(i);
          PhotoRecord pendingRec = (PhotoRecord)e.argument;
          if ( rec != null && rec.getUid() ==  pendingRec.getUid() )
          {
            mPendingRecordsToAdd.removeElementAt(i);
            return true;
          }
        }

        return false;
      }

      int recUid = rec.getUid();

      // The sync store is told first, while rec is still in the gallery.
      if ( sendSyncNotifications )
      {
        mObjectStore.removeObject( rec );
      }

      // The database and mRecords are both updated here, so their positions stay aligned for later
      // index lookups.
      mGalleryDB.removeRecord( index );

      VectorUtils.eqRemoveElement( mRecords, rec );

      // Source removed
      notifyObservers(2, recUid, rec);

      return true;
    }
  }


  /**
  * Returns the index of the PhotoRecord in the PhotoGallery.
  *
  * This will attempt to match the PhotoRecord <code>rec</code> with its location in the PhotoGallery.
  *
  * @return <code>-1</code> if <code>rec</code> is null or not contained in the PhotoGallery,
  * <code>0</code> or a positive integer if <code>rec</code> was found in the PhotoGallery.
  *
  */
  public int getRecordIndex( PhotoRecord rec )
  {
    synchronized( this )
    {
      if ( rec == null )
        return -1;

      return getRecordIndexWithUid( rec.getUid() );
    }
  }


  /**
  * Returns the index of the PhotoRecord with UID <code>uid</code> in the PhotoGallery.
  *
  * This will attempt to match the specified UID to an existing PhotoRecord in the PhotoGallery.
  *
  * @param uid A valid PhotoRecord UID. The method invocation {@link PhotoRecord#getUid} returns
  * the UID of a given PhotoRecord object.
  *
  * @return <code>-1</code> if a PhotoRecord with <code>uid</code> does not exist in the
  * PhotoGallery, <code>0</code> or a positive integer if the uid was found in the PhotoGallery.
  *
  */
  public int getRecordIndexWithUid( int uid )
  {
    synchronized( this )
    {
      // This is a linear scan of mRecords. The returned position is also used as the database
      // index elsewhere.
      final int S = mRecords.size();
      for ( int i = 0; i < S; i++ )
      {
        PhotoRecord rec = (PhotoRecord)mRecords.elementAt( i );

        if ( rec.getUid() == uid )
          return i;
      }

      return -1;
    }
  }


  /**
  * Returns the PhotoRecord associated with the specified UID <code>uid</code>.
  *
  * @param uid A valid PhotoRecord UID. The method invocation {@link PhotoRecord#getUid} returns
  * the UID of a given PhotoRecord object.
  *
  * @return <code>null</code> if a PhotoRecord with <code>uid</code> does not exist in the
  * PhotoGallery, the PhotoRecord if the UID was found in the PhotoGallery.
  *
  */
  public PhotoRecord getRecordWithUid( int uid )
  {
    synchronized( this )
    {
      int index = getRecordIndexWithUid( uid );

      PhotoRecord rec = getRecordAtIndex( index );

      return rec;
    }
  }


  /**
  * Returns the PhotoRecord at the specified index in the PhotoGallery, or null if there
  * is no PhotoRecord at the index.
  *
  * @param index The index for the PhotoRecord you would like to get. Use
  * {@link #getRecordIndex(PhotoRecord)} or {@link #getRecordIndexWithUid(int)} to get
  * the index of an existing PhotoRecord.
  *
  * @return <code>null</code> if there is no PhotoRecord at <code>index</code> in the
  * PhotoGallery, the PhotoRecord stored at <code>index</code> otherwise.
  *
  */
  public PhotoRecord getRecordAtIndex( int index )
  {
    synchronized( this )
    {
      if ( index < 0 || index >= mRecords.size() )
        return null;

      PhotoRecord rec = (PhotoRecord)mRecords.elementAt( index );

      return rec;
    }
  }


  /**
  * Change the name associated with the PhotoRecord to the specified name.
  *
  * @param rec A PhotoRecord stored in the PhotoGallery. It is invalid for this parameter
  * to be null.
  *
  * @param newName A new name which will replace the old one. It is invalid for this parameter
  * to be null.
  *
  * @return <code>true</code> if <code>rec</code> was found in the PhotoGallery and its name
  * was changed or already matched. <code>false</code> otherwise.
  *
  */
  public boolean changeRecordName(PhotoRecord rec, String newName)
  {
    return changeRecordNameWithUid( rec.getUid(), newName );
  }


  /**
  * Change the name associated with the PhotoRecord with UID <code>uid</code> to the
  * specified name.
  *
  * @param uid A valid PhotoRecord UID. The method invocation {@link PhotoRecord#getUid} returns
  * the UID of a given PhotoRecord object.
  *
  * @param newName A new name which will replace the old one. It is invalid for this parameter
  * to be null.
  *
  * @return <code>true</code> if <code>uid</code> was found in the PhotoGallery and its name
  * was changed or already matched. <code>false</code> otherwise.
  *
  */
  public boolean changeRecordNameWithUid(int uid, String newName)
  {
    synchronized (this)
    {
      PhotoRecord rec = getRecordWithUid( uid );

      if ( rec == null )
        return false;

      // compareTo needs a non-null newName. An unchanged name returns true without touching the
      // record, sync or observers.
      if ( rec.getName().compareTo( newName ) == 0 )
        return true;

      rec.setName( newName );
      // The device modification mark is updated before the sync store receives the record.
      rec.touchDeviceMod();
      updateRecordData( rec );

      // Notify the synch service of the change.
      this.mObjectStore.updateObject( rec );

      notifyRecordChanged( rec );

      return true;
    }
  }


  public void updateRecordData( PhotoRecord rec )
  {
    synchronized (this)
    {
      int recIndex = getRecordIndexWithUid( rec.getUid() );
      // The record's position in mRecords is used as its database index, which relies on both
      // being kept in the same order.
      mGalleryDB.setRecordData( recIndex, rec.getByteArray() );
    }
  }


  /**
  * This will add the specified <code>Listener</code> as a PhotoGallery
  * observer.
  *
  */
  public void addObserver( Listener o )
  {
    mObservers.addElement( o );
  }


  /**
  * Remove the specified <code>Listener</code> from the list of PhotoGallery
  * observers.
  *
  */
  public void removeObserver( Listener o )
  {
    VectorUtils.eqRemoveElement( mObservers, o );
  }


  /**
  * Returns the number of PhotoRecords the PhotoGallery contains.
  */
  public int getRecordCount()
  {
    return mGalleryDB.getRecordCount();
  }


  /**
  * This will return <code>true</code> if the PhotoGallery is full (ie: the number of PhotoRecords,
  * including pending ones, is at least {@link #getMaxRecordCount}).
  *
  * @return <code>true</code> if the PhotoGallery is full, <code>false</code> if not.
  *
  */
  public boolean isFull()
  {
    int recordCount = 0;
    synchronized ( mPendingRecordsToAdd )
    {
      // Queued records are not in the database yet, so they count toward the limit. For example,
      // 34 stored and 2 pending gives 36, which is full at the default limit.
      recordCount = getRecordCount() + mPendingRecordsToAdd.size();
    }

    // kMaxRecordCount may have been raised by initGallery from the max_photo_count setting.
    return (recordCount >= kMaxRecordCount);
  }

  // ***********************************************************************
  // Application-like methods
  // ***********************************************************************

  public boolean receiveEvent(Event evt)
  {
    // Negative types come from the network and the sync tunnel. 5 signals that the gallery has
    // been initialized and is passed on to observers.
    switch (evt.type)
    {
      // Event sent from the network.
      case Event.EVENT_APP_NETWORK:
        networkEvent(evt.argument);
      return true;

      case CMD_INIT_GALLERY:
        initGallery();
      return true;

      // Gallery initialized
      case 5:
        notifyObservers(evt.type, 0, null);
      return true;

      // Sync tunnel messages are all handled here.
      case SyncObjectStore.EVENT_SYNCOBJECT_ADD:
        handleObjectAdd((PhotoRecord)evt.argument);
      return true;

      case SyncObjectStore.EVENT_SYNCOBJECT_UPDATE:
        handleObjectUpdate((PhotoRecord)evt.argument);
      return true;

      case SyncObjectStore.EVENT_SYNCOBJECT_DELETE:
        handleObjectDelete((PhotoRecord)evt.argument);
      return true;

      case SyncObjectStore.EVENT_SYNCOBJECT_UPDATE_ALL:
        handleObjectUpdateAll((Vector)evt.argument);
      return true;

      case SyncObjectStore.EVENT_SYNCOBJECT_DELETE_ALL:
        handleObjectDeleteAll();
      return true;

      case SyncObjectStore.EVENT_SYNCOBJECT_VERSION_PREF:
        handleObjectVersionPref(evt.data);
      return true;

      default:
        return super.receiveEvent(evt);
    }
  }

  public void networkEvent(Object netEvent)
  {
    mObjectStore.handleNetworkEvent( netEvent );
  }


  // ***********************************************************************
  // Public static methods
  // ***********************************************************************

  /**
  * Use this method to determine what protocol version the PhotoGallery supports.
  *
  * @return The version of the PhotoGallery, as an integer.
  */
  public static int getProtocolVersion()
  {
    return PROTOCOL_VERSION;
  }


  /**
  * Use this method to determine how many PhotoRecords the PhotoGallery can hold.
  *
  * @return the maximum number of PhotoRecords the PhotoGallery can hold.
  *
  */
  public static int getMaxRecordCount()
  {
    return PhotoGallery.kMaxRecordCount;
  }



  // ***********************************************************************
  // Custom PhotoGallery interaction methods
  // ***********************************************************************

  public void notifyRecordChanged( PhotoRecord rec )
  {
    // Source changed
    notifyObservers( 3, rec.getUid(), rec );
  }


  public void notifyRecordUidChanged( int oldUid, int newUid )
  {
    // Each observer gets a photo event with subtype 4, the old UID in the data field and the new
    // UID as an Integer argument.
    final int S = mObservers.size();
    for ( int i = 0; i < S; i++ )
    {
      Listener dest = (Listener)mObservers.elementAt( i );
      // Photo event, subtype 4: original photo UID changed
      Event evt = new Event( dest,
                             Event.EVENT_PHOTO_GALLERY_UPDATED,
                             4,
                             oldUid,
                             new Integer( newUid ) );
      sendEvent( evt );
    }
  }




  // ***********************************************************************
  // Private methods
  // ***********************************************************************

  private final void notifyObservers(int evtType, int context, Object o)
  {
    // Each observer gets its own event of type EVENT_PHOTO_GALLERY_UPDATED, with the subtype in evtType and the UID or 0
    // in context.
    final int S = mObservers.size();
    for ( int i = 0; i < S; i++ )
    {
      Listener dest = (Listener)mObservers.elementAt( i );
      // Photo event
      Event evt = new Event( dest,
                             Event.EVENT_PHOTO_GALLERY_UPDATED,
                             evtType,
                             context,
                             o );
      sendEvent( evt );
    }
  }


  //   ****************************************
  //   Network methods
  //   ****************************************

  private final void handleObjectVersionPref(int pref)
  {
    // The agreed version never goes above ours. For example, a preference of 3 gives 1, and 0
    // gives 0.
    if ( pref > PROTOCOL_VERSION )
      mProtocolVersion = PROTOCOL_VERSION;
    else
      mProtocolVersion = pref;
  }

  private final void handleObjectAdd(PhotoRecord rec)
  {
    // Fling the record from our collection and insert a new one,
    // if we have the record already.

    synchronized(this)
    {
      // An unknown record gives index -1, the removal returns false, and the add goes ahead as a
      // plain insert. The new copy is only queued, so it appears after the worker processes it.
      removeRecordAtIndex( getRecordIndex( rec ), false );
      // useSynch is false because the record came from the sync service and should not be sent
      // back to it.
      addRecord( rec, false );
    }
  }

  private final void handleObjectUpdate(PhotoRecord rec)
  {
  }

  private final void handleObjectUpdateAll(Vector photos)
  {
    // Remove our collection of photo records.

    synchronized(this)
    {
      {
        int numRecs = mGalleryDB.getRecordCount();
        // Removal runs from the last index down, so each removal leaves the indexes still to be
        // visited unchanged.
        for ( int i = numRecs - 1; i >= 0; i-- )
        {
          removeRecordAtIndex( i, false );
        }
      }

      // Insert the photo records.
      {
        final int S = photos.size();
        for ( int i = 0; i < S; i++ )
        {
          PhotoRecord rec = (PhotoRecord)photos.elementAt(i);
          // Records are queued with useSynch false because they came from the sync service. They
          // reach the database only when the worker processes them.
          addRecord( rec, false );
        }
      }
    }
  }

  private final void handleObjectDelete(PhotoRecord rec)
  {
    synchronized(this)
    {
      removeRecordAtIndex( getRecordIndex( rec ), false );
    }
  }

  private final void handleObjectDeleteAll()
  {
    // Remove our collection of photo records.

    synchronized(this)
    {
      int numRecs = mGalleryDB.getRecordCount();
      // Removal runs from the last index down, so each removal leaves the indexes still to be
      // visited unchanged.
      for ( int i = numRecs - 1; i >= 0; i-- )
      {
        removeRecordAtIndex( i, false );
      }
    }
  }



  private final void initGallery()
  {
    synchronized(this)
    {
      // sInitialized is static, so a second CMD_INIT_GALLERY skips reloading, re-registering and
      // restarting the store. The flag is set even when this block is skipped.
      if ( ! sInitialized )
      {
        /*
         *   See if a parameter exists regarding the max record count.
         */
        int maxRecordCount = Settings.getIntValue(MAX_RECORD_SETTING, -1);


        // Only values from 37 to 100 raise the limit. For example, 50 becomes the limit, while the
        // default -1, 20 or 120 leave it at 36.
        if ( maxRecordCount > 36 && maxRecordCount <= 100 )
          kMaxRecordCount = maxRecordCount;

        // Create our PhotoRecord collection and populate it.
        {
          int numRecs = mGalleryDB.getRecordCount();

          for ( int i = 0; i < numRecs; i++ )
          {
            PhotoRecord rec = new PhotoRecord( mGalleryDB.getRecordData(i) );
            mRecords.addElement( rec );
          }
        }


        // Register our PhotoGallery Object and create our store.
        {
          NetworkObject.registerHandler( 55,
                                         Application.getCurrentApp(),
                                         this );

          // The store is created only after mRecords is filled, so the bootstrap below can add
          // every existing record to it.
          mObjectStore = new SyncObjectStore( 1,
                                              this,
                                              new PhotoRecordTransaction() );
          mObjectStore.debugAppName("PhotoGallery");
        }


        // Bootstrap our collection of photo records.
        {
          final int S = mRecords.size();
          for ( int i = 0; i < S; i++ )
          {
            PhotoRecord rec = (PhotoRecord)mRecords.elementAt(i);
            // Existing records are added with addObject, not addAndUpdateObject, because they are
            // already stored locally.
            if ( rec != null )
                  mObjectStore.addObject( rec );
          }
        }

        mProtocolVersion = PROTOCOL_VERSION;
        // The store is started only after every existing record has been added to it.
        mObjectStore.start( mProtocolVersion );
      }

      sInitialized = true;
    }
  }


  private final void addRecordInternal( PhotoRecord aRecord, boolean useSynch )
  {
    if ( aRecord == null )
    {
      return;
    }

    // The database and mRecords are appended in the same block, so both keep the same index for
    // the record. Observers are notified after the lock is released.
    synchronized(this)
    {
      // Update the database.
      mGalleryDB.addRecord( aRecord.getByteArray() );

      // Notify the sync object store.
      if (useSynch)
        mObjectStore.addAndUpdateObject(aRecord);

      // Add to the collection.
      mRecords.addElement( aRecord );
    }

    // Notify our observers: source added.
    notifyObservers( 1, aRecord.getUid(), aRecord );
  }



  // ***********************************************************************
  // DEBUGGING
  // ***********************************************************************

  public void debugSendUpdateAll()
  {
    mObjectStore.start( mProtocolVersion );
  }


  public void validatePhotos()
  {
    DataStore db = mGalleryDB;

    System.err.println( "Validating PhotoGallery" );

    // A count mismatch means database indexes no longer line up with mRecords.
    if ( mRecords.size() != db.getRecordCount() )
        System.err.println( "ValidatePhotos: photo counts don't match! ("
                            + mRecords.size()
                            + " != "
                            + db.getRecordCount()
                            + ")" );


    int s = mRecords.size();
    for ( int i = 0; i < s; i++ )
    {
      PhotoRecord r = (PhotoRecord)mRecords.elementAt(i);
      int uid = r.getUid();
      int dlm = r.getDeviceLastMod();
      int slm = r.getServiceLastMod();

      System.err.println( " Photo mUID=" + r.mUID + "    dbUID=" + uid
                          + "    mDLM=" + r.mDeviceLastMod + "    dbDLM=" + dlm
                          + "    mSLM=" + r.mServiceLastMod + "    dbSLM=" + slm );

      if ( r.mUID != uid )
        System.err.println( "Photo #" + i + " UIDs don't match!" );
      if ( r.mDeviceLastMod != dlm )
        System.err.println( "Photo #" + i + " DLMs don't match!" );
      if ( r.mServiceLastMod != slm )
        System.err.println( "Photo #" + i + " SLMs don't match!" );
    }
  }







  public void dumpDB()
  {

    // Returns at once while DEBUG_DB is false. This also keeps the constructor's early call from
    // reading mRecords before it has been created.
    if ( DEBUG_DB == false )
      return;

    DataStore db = mGalleryDB;
    System.err.println( "PhotoGallery database is \n" + db );

    System.err.println( "     mRecords.size()  = " + mRecords.size() );
    System.err.println( "     db.getRecordCount()  = " + db.getRecordCount() );
  }






/**
 * Inner worker that initializes the gallery and then stores queued records one at a time, in the
 * order they were queued.
 */
class GalleryWorker implements Runnable
{
  public void run()
  {


    // This runs on the worker before any queued record is taken. Records queued early are held
    // until the database has been loaded into mRecords and mObjectStore exists.
    initGallery();

    while ( mKeepWorking )
    {

      try
      {
        // The record is read under the queue lock but stored outside it, so addRecord and isFull
        // are not blocked while the database is written.
        PhotoRecord photo = null;
        boolean useSync = true;

        synchronized (mPendingRecordsToAdd)
        {
          // Wait for a photo record to be queued.
          while ( mPendingRecordsToAdd.size() == 0 && mKeepWorking )
          {
            try
            {
              mPendingRecordsToAdd.wait();
            }
            catch ( InterruptedException ex ) { }
          }

          // The head record is only read here, not removed. It stays queued until
          // addRecordInternal has stored it, so isFull counts it as pending until the database
          // count includes it.
          Event evt  = (Event)mPendingRecordsToAdd.elementAt(0);
          photo = (PhotoRecord)evt.argument;
          useSync = (evt.data == 1);
        }

        if ( photo == null )
          continue;

        addRecordInternal( photo, useSync );

        synchronized ( mPendingRecordsToAdd )
        {
          // The head is removed only after it has been stored. Only this thread removes the head,
          // so index 0 is still the record that was just added.
          mPendingRecordsToAdd.removeElementAt(0);
        }

      }
      catch (Throwable t)
      {
        DEBUG.p("*** SHOW ROBIN ***");
        DEBUG.p("PhotoGallery.GalleryWorker.Run threw an exception!");
        t.printStackTrace();

        synchronized ( mPendingRecordsToAdd )
        {
          // The head record could not be stored, so it is dropped to let later records proceed.
          if ( mPendingRecordsToAdd.size() > 0 )
            mPendingRecordsToAdd.removeElementAt(0);
        }
      }
    }
  }
}



}
