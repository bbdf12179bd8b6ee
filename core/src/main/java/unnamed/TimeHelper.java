/*
 * Extends the params from buildEventParams with a session id and the two pages a transition links.
 * "from" is the page being left and supplies both url and duration. "to" is the page entered and
 * supplies referer. When from is null the url is PAGE_START and the duration 0; when to is null
 * the referer is PAGE_END.
 */
package unnamed;

import android.content.Context;

import java.util.Map;

/**
 * Builds one PageView record: the base params, uuid and the duration of the page left, plus the
 * session id and the flow from url to referer. A missing page on either side is marked as the
 * start or the end of the session.
 */
class TimeHelper extends AnalyticsParamBuilder {
    static final String PAGE_START = "21a9dc9376034b8a9326aae32dd99e6e";
    static final String PAGE_END = "8cf1f64d97224f6eba3867b57822f528";

    Map<String, Object> buildPageParams(String uuid,
                                        Context context,
                                        long startTime,
                                        Boolean upgrade,
                                        Boolean push,
                                        AnalyticsSession.PageRecord from,
                                        AnalyticsSession.PageRecord to,
                                        String sessionId,
                                        String channel) {
        // Duration comes only from the page left, so a transition with no page left counts 0.
        long duration = from == null ? 0 : from.getDuration();
        Map<String, Object> params = buildEventParams(uuid, context, startTime, duration, upgrade, push, channel);
        params.put("sessionId", sessionId);
        params.put("url", from == null ? PAGE_START : from.getName());
        params.put("referer", to == null ? PAGE_END : to.getName());
        return params;
    }
}
