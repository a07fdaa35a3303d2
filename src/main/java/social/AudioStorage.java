/*
 * Moves recorded audio between local files and Firebase Storage. Local paths always come from
 * RecordAudio.getFilename, keyed by the given name, while remote objects live under "audios/".
 * upload checks the clip's duration with getLengthAudio before sending. download serves an
 * existing local copy without touching the network.
 */
package social;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.io.IOException;

import util.RecordAudio;

public class AudioStorage {
    public static void upload(String nome, String userId, Runnable failure, Runnable success, Context c){
        try {
            // Clips shorter than 100 ms are rejected through failure. If reading the duration
            // throws, the error is printed and the upload goes ahead anyway.
            if(getLengthAudio(nome,c) < 100) {
                failure.run();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Uri file = Uri.fromFile(new File(RecordAudio.getFilename(nome,c)));
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference();
        // Stored as audios/<userId>/<local file name>, so each user's clips sit in their own
        // folder.
        StorageReference audioref = storageRef.child("audios/" + userId + "/" + file.getLastPathSegment());
        UploadTask uploadTask = audioref.putFile(file);

        // Register observers to listen for when the upload is done or if it fails
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                failure.run();
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                success.run();
            }
        });
    }

    public static boolean hasAudio(String nome,Context c){
        // Only the part after the last slash names the local file, so "abc/clip" and "clip" check
        // the same path.
        String[] path = nome.split("/");
        nome = path[path.length-1];
        return new File(RecordAudio.getFilename(nome,c)).exists();
    }

    /**
     * Returns the duration in milliseconds from the file's metadata. A missing duration makes
     * parseInt throw, and the finally block releases the retriever on every path.
     */
    public static int getLengthAudio(String path, Context c){
        Uri uri = Uri.parse(RecordAudio.getFilename(path,c));
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(c,uri);
            String durationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return Integer.parseInt(durationStr);
        } finally {
            try {
                mediaMetadataRetriever.release();
            } catch (IOException e) {
            }
        }
    }

    public static void download(String nome, Runnable success,Runnable error, Context c){
        String[] path = nome.split("/");
        String finalPath = path[path.length-1];
        File file = new File(RecordAudio.getFilename(finalPath,c));
        // A local copy that already exists counts as success at once, with no download.
        if(file.exists())
            success.run();
        else {
            // Here the full name, folder included, selects the remote object, with ".3gp"
            // appended, while the local file uses only the last segment.
            FirebaseStorage.getInstance().getReference().child("/audios/" + nome + ".3gp").getFile(file)
                    .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                            success.run();
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    error.run();
                    exception.printStackTrace();
                    Log.d("TAGERRO",finalPath);
                }
            });
        }
    }
}
