/*
 * Reads /lang.dat, whose header holds a string count and a table of language names with byte
 * offsets, and fills a key-to-text map from one language's section; translate then looks keys up
 * in that map.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * A class to load translated strings from the language bundle file.
 */
public final class LanguageLoader {

    private Hashtable offsets;
    private Hashtable strings;

    public final void loadLanguage(String language) {
        int stringCount, readPosition;
        short offset;
        System.out.println("loadLanguage() " + language);
        InputStream is = null;
        DataInputStream dis = null;
        // 3 is the header size: a 2-byte string count plus a 1-byte language count.
        readPosition = 3;//initial value
        // open file
        is = this.getClass().getResourceAsStream("/lang.dat");
        dis = new DataInputStream(is);
        try {
            // read header
            stringCount = dis.readShort();
            int languages = dis.readByte();

            // Because offsets is cleared at the end of every call, this table is read on every
            // call.
            if (language == null || offsets == null) {
                offsets = new Hashtable(languages);
                for (int i = 0; i < languages; i++) {
                    String key = dis.readUTF();
                    offset = dis.readShort();
                    offsets.put(key, new Short(offset));
                    // we always assume that toc is the first offset
                    if (i == 0) {
                        // The first offset is taken as the end of the table, so it becomes the
                        // current read position.
                        readPosition = offset;
                    }
                }
            }

            if (language != null) {
                // seek to language position by skipping the difference in position
                // between current location and language start
                Short languageStart = ((Short) offsets.get(language));
                if (languageStart != null) {
                    // Skipping the language start minus readPosition lands on that section;
                    // offsets 40 and 300 skip 260 bytes. An unknown language skips nothing and
                    // reads straight after the table.
                    dis.skipBytes(languageStart.shortValue() - readPosition);
                }

                strings = new Hashtable(stringCount);
                for (int i = 0; i < stringCount; i++) {
                    String key = dis.readUTF();
                    String mapping = dis.readUTF();
                    strings.put(key, mapping);
                }
            }

        } catch (Exception e) {
            System.out.println("- loadLanguage Error " + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                dis.close();
            } catch (Exception e) {
            }
        }
        offsets = null;
    }
    public static Object lastValue;

    /**
     * Returns the key unchanged when it has no translation; lastValue keeps the raw result of the
     * latest lookup.
     */
    public final String translate(String lookup) {
        lastValue = strings.get(lookup);
        if (lastValue != null) {
            return (String) lastValue;
        } else {
            return lookup;
        }
    }
}
