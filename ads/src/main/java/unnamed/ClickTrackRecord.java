package unnamed;

import com.teltavo.utils.LASUtils;

public class ClickTrackRecord {

    private String adId;
    private String scheduleId;
    private String sourceAppId;
    private String channel;
    private String key;
    private String flag;

    public ClickTrackRecord(String key, String adId, String scheduleId,
                            String sourceAppId, String channel, int coins) {
        this.key = key;
        this.adId = adId;
        this.scheduleId = scheduleId;
        this.sourceAppId = sourceAppId;
        this.channel = channel;

        // Above 0 gives "1"; zero or negative gives "0".
        if (coins > 0) {
            this.flag = "1";
        } else {
            this.flag = "0";
        }
    }

    public ClickTrackRecord(String key, String adId, String scheduleId,
                            String sourceAppId, String channel, String flag) {
        this.key = key;
        this.adId = adId;
        this.scheduleId = scheduleId;
        this.sourceAppId = sourceAppId;
        this.channel = channel;
        this.flag = flag;
    }

    public static ClickTrackRecord fromArray(String[] c) {
        // Six-field rows carry the flag last. Five-field rows have no flag and are treated as
        // enabled ("1"). Any other length gives null.
        if (c.length == 6) {
            String adId = c[0];
            String scheduleId = c[1];
            String packageId = c[2];
            String channel = c[3];
            String key = c[4];
            String flag = c[5];

            return new ClickTrackRecord(key, adId, scheduleId, packageId, channel, flag);
        } else if (c.length == 5) {
            String adId = c[0];
            String scheduleId = c[1];
            String packageId = c[2];
            String channel = c[3];
            String key = c[4];
            String flag = "1";

            return new ClickTrackRecord(key, adId, scheduleId, packageId, channel, flag);
        }
        return null;
    }

    /**
     * Six fields, the flag last, as fromArray reads them back.
     */
    public String[] toArray() {
        String[] c = new String[] {
                adId,
                scheduleId,
                sourceAppId,
                channel,
                key,
                flag,
        };
        return c;
    }

    @Override
    public String toString() {
        // The six fields of toArray.
        return LASUtils.joinCollection(new String[] {
                adId, scheduleId, sourceAppId, channel, key, flag
        });
    }

    public boolean isEnabled() {
        return "1".equals(flag);
    }

    public String getAdId() {
        return adId;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public String getSourceAppId() {
        return sourceAppId;
    }

}
