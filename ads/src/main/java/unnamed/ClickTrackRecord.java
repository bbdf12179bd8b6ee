/*
 * Holds one stored click track row of six text fields (schedule id, locale, language, URL schema,
 * key and flag) and converts it to and from a string array in that order. The coin constructor
 * derives the flag from a count, while the string constructor and fromArray keep the flag as
 * given. isEnabled treats only the exact text "1" as enabled, so a null, empty or any other flag
 * reads as disabled. Rows come from the click track file, which ClickTrackRequest reads and writes
 * through toArray.
 */
package unnamed;

import com.teltavo.utils.LASUtils;

public class ClickTrackRecord {

    private String scheduleId;
    private String locale;
    private String language;
    private String urlSchema;
    private String key;
    private String flag;

    /**
     * Parameters take key first, but toArray and fromArray place key fifth, after the URL schema,
     * so the two orders must not be mixed up.
     */
    public ClickTrackRecord(String key, String scheduleId, String locale,
                            String language, String urlSchema, int coins) {
        this.key = key;
        this.scheduleId = scheduleId;
        this.locale = locale;
        this.language = language;
        this.urlSchema = urlSchema;

        // Above 0 gives "1"; zero or negative gives "0".
        if (coins > 0) {
            this.flag = "1";
        } else {
            this.flag = "0";
        }
    }

    public ClickTrackRecord(String key, String scheduleId, String locale,
                            String language, String urlSchema, String flag) {
        this.key = key;
        this.scheduleId = scheduleId;
        this.locale = locale;
        this.language = language;
        this.urlSchema = urlSchema;
        this.flag = flag;
    }

    /**
     * c must not be null, since its length is read before anything else.
     */
    public static ClickTrackRecord fromArray(String[] c) {
        // Six-field rows carry the flag last. Five-field rows have no flag and are treated as
        // enabled ("1"). Any other length gives null.
        if (c.length == 6) {
            String scheduleId = c[0];
            String locale = c[1];
            String language = c[2];
            String urlSchema = c[3];
            String key = c[4];
            String flag = c[5];

            return new ClickTrackRecord(key, scheduleId, locale, language, urlSchema, flag);
        } else if (c.length == 5) {
            String scheduleId = c[0];
            String locale = c[1];
            String language = c[2];
            String urlSchema = c[3];
            String key = c[4];
            String flag = "1";

            return new ClickTrackRecord(key, scheduleId, locale, language, urlSchema, flag);
        }
        return null;
    }

    /**
     * Six fields, the flag last, as fromArray reads them back.
     */
    public String[] toArray() {
        // Null fields are placed in the array as they are, and fromArray checks only the length,
        // so a null field survives a round trip through the array.
        String[] c = new String[] {
                scheduleId,
                locale,
                language,
                urlSchema,
                key,
                flag,
        };
        return c;
    }

    @Override
    public String toString() {
        // The six fields of toArray.
        return LASUtils.joinCollection(new String[] {
                scheduleId, locale, language, urlSchema, key, flag
        });
    }

    public boolean isEnabled() {
        return "1".equals(flag);
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public String getLocale() {
        return locale;
    }

    public String getLanguage() {
        return language;
    }

}
