/*
 * Keeps name-value records in the RMS store "HttpRms", and record 1 is the one read back. The
 * constructor makes sure the store exists and seeds record 1 when the store is empty. isReady
 * rereads record 1 into data on every call, and updateRecord overwrites a record in place.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// RMS 저장소
public final class SaveStore 
{
    public String storeName;
    public NameValuePair data;
    
    private String loadedValue;
    
    public RecordStore store;
    
    public SaveStore()
    {
        storeName = null;
        data = new NameValuePair();
        store = null;
        
        storeName = "HttpRms";
        try
        {
            // countRecords opens the store with create set and leaves it open in store, and the
            // close below balances that open. writeInitialRecord opens and closes the store on its
            // own, so the open count returns to zero.
            if(countRecords() == 0) writeInitialRecord("0", "0000");
            store.closeRecordStore();
        } catch(RecordStoreException e) { }
    }
    
            private void writeInitialRecord(String value, String key)
        {
                try
                {
                        store = RecordStore.openRecordStore(storeName,true);
                        NameValuePair rec=new NameValuePair(value,key);
                        byte[] byteRec = rec.toBytes();
                        store.addRecord(byteRec,0,byteRec.length);
                        store.closeRecordStore();
                }catch(Exception e){e.printStackTrace();}
        }
        
        	private int countRecords()
	{
            try
            {
                store = RecordStore.openRecordStore(storeName, true);
                return store.getNumRecords();
            } catch(Exception e) { }
		return 0;
	}
        
                private NameValuePair readRecord(int recordId)
        {
            RecordStore myStore = null;
            NameValuePair result = new NameValuePair();
            try
            {
                // Opened without create, so a missing store or record leaves result as the empty
                // pair built above.
                myStore = RecordStore.openRecordStore(storeName, false);
                myStore.enumerateRecords(null, null, false);
                result = new NameValuePair(myStore.getRecord(recordId));
                myStore.closeRecordStore();
            } catch(Exception e) { }
            return result;
        }
        
                private void loadVersion()
        {
                data = readRecord(1);
                loadedValue = data.value;
        }
        
                /**
                 * True only when the stored answer (record 1) has status "1", activated.
                 */
                public final boolean isReady()
        {
                loadVersion();
                return "1".equals(data.name);
        }
        
        public final void updateRecord(int recordId, String value, String key)
        {
            store = null;
            try
            {
                // The store must already exist and recordId must be present, because setRecord
                // does not add records; any failure is silently dropped.
                store = RecordStore.openRecordStore(storeName, false);
                store.enumerateRecords(null, null, false);
                NameValuePair rec = new NameValuePair(value, key);
                byte[] byteRec = rec.toBytes();
                store.setRecord(recordId, byteRec, 0, byteRec.length);
                store.closeRecordStore();
            } catch(Exception e) { }
        }
}
