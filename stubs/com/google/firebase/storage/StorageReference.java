// Stand-in for Cloud Storage's reference: a path to a file under FirebaseStorage.pasta, for this project.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;

public class StorageReference {
    final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String p) {
        String junto = (path + "/" + p).replaceAll("/+", "/");
        return new StorageReference(junto.replaceAll("^/|/$", ""));
    }

    /**
     * Here the write is done before putBytes returns; Cloud Storage uploads in the background.
     */
    public UploadTask putBytes(byte[] bytes) {
        return new UploadTask(this, bytes, null);
    }

    public UploadTask putFile(Uri uri) {
        return new UploadTask(this, null, uri);
    }

    public FileDownloadTask getFile(File destino) {
        return new FileDownloadTask(this, destino);
    }

    File file() {
        return new File(FirebaseStorage.pasta, path);
    }
}
