/*
 * At start, reads the server host from the application property and the saved account from the
 * record store. It then asks the network task for the start-up connection test, mode 0.
 * saveAccount writes uid, password and name back as one record in the same order that init reads
 * them.
 */
package app.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class Startup {
    private static final String ACCOUNT_STORE = "account";

    public static final void init() {
        GameConfig.primaryHost = MainMidlet.instance.getAppProperty("Server-Host");
        GameConfig.hostAlias = GameConfig.primaryHost;
        try {
            RecordStore store = RecordStore.openRecordStore(ACCOUNT_STORE, true);
            // The account is record 1. An empty store leaves userId, password and userName as they
            // were.
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                MainMidlet.userId = in.readUTF();
                MainMidlet.password = in.readUTF();
                GameEngine.userName = in.readUTF();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // A store error is printed, and start-up still goes on to the connection test.
            e.printStackTrace();
        }
        Device.getNetwork().connect(0, null, null);
    }

    /** Keeps uid, password and name for the next start. */
    static final void saveAccount() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(MainMidlet.userId);
            out.writeUTF(MainMidlet.password);
            out.writeUTF(GameEngine.userName);
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(ACCOUNT_STORE, true);
            // This overwrites record 1 when it exists and adds it otherwise, so the store never
            // holds more than one account record.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Startup() {
    }
}
