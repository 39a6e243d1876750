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

    public final void loadLanguage(String system) {
        int len, off;
        short offset;
        System.out.println("loadLanguage() " + system);
        InputStream is = null;
        DataInputStream dis = null;
        off = 3;//initial value
        // open file
        is = this.getClass().getResourceAsStream("/lang.dat");
        dis = new DataInputStream(is);
        try {
            // read header
            len = dis.readShort();
            int languages = (int) dis.readByte();

            if (system == null || offsets == null) {
                offsets = new Hashtable(languages);
                for (int i = 0; i < languages; i++) {
                    String key = dis.readUTF();
                    offset = dis.readShort();
                    offsets.put(key, new Short(offset));
                    // we always assume that toc is the first offset
                    if (i == 0) {
                        off = (int) offset;
                    }
                }
            }

            if (system != null) {
                // seek to language position by skipping the difference in position
                // between current location and language start
                Short f = ((Short) offsets.get(system));
                if (f != null) {
                    dis.skipBytes((int) f.shortValue() - off);
                }

                strings = new Hashtable(len);
                for (int i = 0; i < len; i++) {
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

    public final String translate(String lookup) {
        lastValue = strings.get(lookup);
        if (lastValue != null) {
            return (String) lastValue;
        } else {
            return lookup;
        }
    }
}
