// Stand-in for Cloud Storage's upload task: completes once the bytes (given, or read from the
// local file) are in the local storage folder.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    public class TaskSnapshot {
    }

    UploadTask(StorageReference ref, byte[] data, Uri file) {
        try {
            if (data == null)
                data = Files.readAllBytes(new File(file.getPath()).toPath());
            if (ref.path.isEmpty())
                throw new Exception("Cannot upload to the root reference");
            ref.file().getParentFile().mkdirs();
            Files.write(ref.file().toPath(), data);
            tcs.setResult(new TaskSnapshot());
        } catch (Exception e) {
            tcs.setException(e);
        }
    }
}
