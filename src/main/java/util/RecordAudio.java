/*
 * Records voice audio to a file named after an id in app-private storage. startRecording sets up
 * and starts a MediaRecorder, stopRecording stops it and returns the file path, and deleteFile
 * removes the file at the path last built. The recorder and path are kept in fields, so one
 * instance is meant to go through start and then stop.
 */
package util;

import android.content.Context;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

public class RecordAudio {
    private static final String AUDIO_RECORDER_FOLDER = "PontinhoAudios";

    MediaRecorder mRecorder;
    String filePath;
    Context context;

    public RecordAudio(Context context) {
        this.context = context;
    }

    public void startRecording(String id) {
        // MediaRecorder needs this order: audio source, output format, encoder settings and output
        // file, then prepare and finally start.
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
        mRecorder.setAudioEncodingBitRate(32000);
        mRecorder.setAudioSamplingRate(11025);
        // For id "abc" the path is <filesDir>/Voices/PontinhoAudios/abc.3gp.
        filePath = getFilename(id, context);
        mRecorder.setOutputFile(filePath);

        try {
            mRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            // If prepare fails, recording never starts: the recorder is released, so stopRecording
            // returns null.
            mRecorder.release();
            mRecorder = null;
            return;
        }
        mRecorder.start();
    }

    public boolean deleteFile() {
        // Returns false when no recording has been started, since filePath is still null.
        return this.filePath != null && new File(this.filePath).delete();
    }

    /**
     * Returns null if startRecording was never called or recording was already stopped.
     */
    public String stopRecording() {
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
            return filePath;
        }
        return null;
    }

    public static String getFilename(String id, Context context) {
        String cmp = context.getFilesDir().getAbsolutePath() + "/Voices";
        File file = new File(cmp, AUDIO_RECORDER_FOLDER);
        // mkdirs also creates the parent "Voices" folder when it is missing.
        if(!file.exists())
            file.mkdirs();
        return (file.getAbsolutePath() + "/" + id + ".3gp");
    }
}
