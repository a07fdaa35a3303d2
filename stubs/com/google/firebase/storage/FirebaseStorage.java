// Stand-in for Cloud Storage for Firebase: objects are files under a local folder, for this project.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    /** Folder that holds the objects; tests may point it elsewhere. */
    public static File pasta = new File(System.getProperty("java.io.tmpdir"), "firebase-storage");
    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    /** Test hook: deletes every stored object. */
    public static void reset() {
        apaga(pasta);
    }

    private static void apaga(File f) {
        File[] filhos = f.listFiles();
        if (filhos != null)
            for (File filho : filhos)
                apaga(filho);
        f.delete();
    }
}
