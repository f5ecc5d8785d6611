package com.telpo.tps550.api.serial;

import com.telpo.tps550.api.DeviceAlreadyOpenException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the Telpo SDK's serial port: the port opened at a path is a pair of byte pipes.
 * Serial.device(path) is the other end of the open port (the device): it reads what the program
 * wrote and writes what the program reads.
 */
public class Serial {
    private static final Map<String, Serial> OPEN = new HashMap<>();

    private final String path;
    private final Pipe input;
    private final Pipe output;

    public Serial(String path, int baudrate, int flags) throws SecurityException, IOException, DeviceAlreadyOpenException {
        this(path, new Pipe(), new Pipe());
        synchronized (OPEN) {
            if (OPEN.containsKey(path)) {
                throw new DeviceAlreadyOpenException(path);
            }
            OPEN.put(path, this);
        }
    }

    private Serial(String path, Pipe input, Pipe output) {
        this.path = path;
        this.input = input;
        this.output = output;
    }

    /** The device's end of the port open at path, or null when none is open. */
    public static Serial device(String path) {
        synchronized (OPEN) {
            Serial port = OPEN.get(path);
            return port == null ? null : new Serial(path, port.output, port.input);
        }
    }

    public InputStream getInputStream() {
        return input.in;
    }

    public OutputStream getOutputStream() {
        return output.out;
    }

    public void close() {
        synchronized (OPEN) {
            OPEN.remove(path, this);
        }
    }

    private static class Pipe {
        final LinkedBlockingQueue<Integer> bytes = new LinkedBlockingQueue<>();
        final InputStream in = new InputStream() {
            @Override
            public int read() throws IOException {
                try {
                    return bytes.take();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException(e);
                }
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = 0;
                do {
                    b[off + n++] = (byte) read();
                } while (n < len && !bytes.isEmpty());
                return n;
            }

            @Override
            public int available() {
                return bytes.size();
            }
        };
        final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) {
                bytes.add(b & 0xFF);
            }
        };
    }
}
