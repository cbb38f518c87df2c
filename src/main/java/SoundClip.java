/*
 * Loads a sound resource into a byte array when constructed, and maps its numeric format code to a
 * MIME type string. The constructor reads the stream in chunks into a fixed buffer and then copies
 * only the bytes read into data. Problems are written to BaseCanvas.errorLog instead of being
 * thrown.
 */
import java.io.DataInputStream;
import java.io.InputStream;

class SoundClip {

    public byte[] data;
    public int loopCount;
    public int format;
    public int playPosition;

    public SoundClip(int format, String path) {
        this.format = format;
        loopCount = 0;
        playPosition = 0;
        InputStream inputStream = getClass().getResourceAsStream(path);
        // When the resource is absent the constructor returns early, so data stays null and the
        // log holds only the missing-file message.
        if (inputStream == null) {
            BaseCanvas.errorLog = new StringBuffer().append("Sound file missing : ").append(path).toString();
            return;
        }
        DataInputStream stream = new DataInputStream(inputStream);
        int offset = 0;
        int validLength = 0;
        byte[] buffer = new byte[20480];
        boolean reading = true;
        try {
            while (reading) {
                int bytesRead = stream.read(buffer, offset, buffer.length - offset);
                if (bytesRead == -1) {
                    reading = false;
                    validLength = offset;
                } else {
                    offset += bytesRead;
                    // Reading stops once the 20480-byte buffer is full, so a longer resource keeps
                    // only its first 20480 bytes and a note is appended to the log.
                    if (offset >= buffer.length) {
                        validLength = offset;
                        BaseCanvas.errorLog = new StringBuffer().append(BaseCanvas.errorLog).append("<ERROR> offset = ").append(offset).append(", abData.length = ").append(buffer.length).toString();
                        reading = false;
                    }
                }
            }
        }
        catch (Exception ex) {
            // On a read exception the bytes already read are kept, and the log is replaced rather
            // than appended to.
            validLength = offset;
            BaseCanvas.errorLog = new StringBuffer().append("<ERROR> ").append(ex.toString()).toString();
        }
        data = new byte[validLength];
        System.arraycopy(buffer, 0, data, 0, validLength);
        buffer = null;
        try {
            stream.close();
        }
        catch (Exception ex) {
            System.out.println("Exception closing file");
        }
    }

    public String getMimeType() {
        String mimeType;
        // Codes 1, 2 and 3 give MIDI, WAV and AMR; any other code appends a note to the log and
        // returns null.
        switch (format) {
        case 1:
            mimeType = "audio/midi";
            break;

        case 2:
            mimeType = "audio/x-wav";
            break;

        case 3:
            mimeType = "audio/amr";
            break;

        default:
            BaseCanvas.errorLog = new StringBuffer().append(BaseCanvas.errorLog).append("Unknown file format ").append(format).append(" for file.").toString();
            return null;
        }
        return mimeType;
    }
}
