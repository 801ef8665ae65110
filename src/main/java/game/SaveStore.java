/*
 * Wraps one record store as a list of strings. open() must run first to set the store; each later
 * call serializes a string with writeUTF or reads it back with readUTF. Every failure is swallowed
 * and shows only as a default return value.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SaveStore
{
    private RecordStore store;
    private String      storeName;
    public final void open(String storeName)
    {
        this.storeName = storeName;
        try
        {
            store = RecordStore.openRecordStore(this.storeName, true);
        }
        catch (Exception ex1) {}
    }

    public final void close()
    {
        try
        {
            store.closeRecordStore();
        }
        catch (Exception ex1) {}
    }

    public final int getRecordCount()
    {
        int result = 0;
        try
        {
            result = store.getNumRecords();
        }
        catch (Exception ex) {}
        return result;
    }

    public final int addRecord(String s)
    {
        // Stays 0 on failure; record store IDs start at 1, so 0 never names a real record.
        int result = 0;
        ByteArrayOutputStream data  = new ByteArrayOutputStream();
        DataOutputStream      stream = new DataOutputStream(data);
        try
        {
            stream.writeUTF(s);
            byte aData[] = data.toByteArray();
            result = store.addRecord(aData, 0, aData.length);
        }
        catch (Exception ex) {}
        return result;
    }

    public final String readRecord(int index)
    {
        // Stays null when the index does not exist or the record cannot be decoded.
        String result = null;
        try
        {
            byte           aData[] = store.getRecord(index);
            ByteArrayInputStream data  = new ByteArrayInputStream(aData);
            DataInputStream      stream = new DataInputStream(data);
            result = stream.readUTF();
        }
        catch (Exception ex) {}
        return result;
    }

    public final void writeRecord(int index, String s)
    {
        ByteArrayOutputStream data  = new ByteArrayOutputStream();
        DataOutputStream      stream = new DataOutputStream(data);
        try
        {
            // writeUTF prefixes a 2-byte length and throws for strings longer than 65535 encoded
            // bytes, in which case the record is left unchanged.
            stream.writeUTF(s);
            byte aData[] = data.toByteArray();
            store.setRecord(index, aData, 0, aData.length);
        }
        catch (Exception ex) {}
    }
}
