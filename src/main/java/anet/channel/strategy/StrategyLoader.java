package anet.channel.strategy;

import anet.channel.statist.PersistStat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Java-serialises each object to its own file, named by its key, in one folder.
 */
final class StrategyLoader {
    static File dir = new File(System.getProperty("java.io.tmpdir"), "anet-strategy");

    /**
     * Null when the file is missing or cannot be read.
     */
    static Object load(String key, PersistStat stat) {
        File file = new File(dir, key);
        if (!file.isFile()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            return null;
        }
    }

    /**
     * A failed write is dropped; the next save tries again.
     */
    static void store(Serializable object, String key, PersistStat stat) {
        dir.mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, key)))) {
            out.writeObject(object);
        } catch (IOException e) {
        }
    }
}
