// Stand-in for Cloud Storage's file download task: copies the object from the local storage folder
// into the given file, failing when the object is missing.
package com.google.firebase.storage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    public class TaskSnapshot {
    }

    FileDownloadTask(StorageReference ref, File destino) {
        try {
            if (!ref.file().isFile())
                throw new Exception("Object does not exist at location /" + ref.path);
            Files.copy(ref.file().toPath(), destino.toPath(), StandardCopyOption.REPLACE_EXISTING);
            tcs.setResult(new TaskSnapshot());
        } catch (Exception e) {
            tcs.setException(e);
        }
    }
}
