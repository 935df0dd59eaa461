/*
 * Stores records back to back in a single file, each as a 4-byte big-endian length followed by
 * that many bytes. add appends, peek reads the first record, and remove rewrites the file without
 * it. Each call opens and closes the file, and the queue is empty just when the file length is
 * zero. Records come out in the order they were added, so peek followed by remove takes one record
 * out.
 */
package kr.co.cyviro.insight.lib.storage.queue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A first-in first-out queue of byte records in one file, each record its length (int) and its
 * bytes. Nothing is kept between calls, so several instances may use the same file.
 */
public class FileQueue {
    private final File file;

    public FileQueue(File file) {
        this.file = file;
    }

    public boolean isEmpty() {
        return file.length() == 0;
    }

    public void add(byte[] data) throws IOException {
        // Append mode keeps earlier records; writeInt writes big-endian, which remove relies on
        // because ByteBuffer reads big-endian by default.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file, true))) {
            out.writeInt(data.length);
            out.write(data);
        }
    }

    // The first record, or null when the queue is empty.
    public byte[] peek() throws IOException {
        if (isEmpty()) return null;
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // The first 4 bytes give the length of the first record.
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            return data;
        }
    }

    public void remove() throws IOException {
        if (isEmpty()) return;
        // The whole file is read into memory, so its size must fit an int.
        byte[] all = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(all);
        }
        // Skips the first record: for a 3-byte record next is 7, and the file is rewritten from
        // byte 7 on; when it was the only record the file becomes empty.
        int next = 4 + ByteBuffer.wrap(all).getInt();
        // Opened without append, so the file is cut to the remaining bytes.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(all, next, all.length - next);
        }
    }
}
