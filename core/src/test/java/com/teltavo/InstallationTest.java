/*
 * Checks installations and push against the test server. Installations are saved, read back from
 * disk, and looked up by objectId and by installationId. Pushes are sent by channel, by query and
 * as a message. The checks read what the server recorded under "push", whose "where", "data" and
 * "recipients" show how each request was built and who it reached. Helpers from StartTest supply a
 * saved current installation and callbacks that fill a Result.
 */
package com.teltavo;

import static com.teltavo.StartTest.getInto;
import static com.teltavo.StartTest.saveInto;
import static com.teltavo.StartTest.savedInstallation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.teltavo.callback.SendCallback;
import com.teltavo.exception.LASException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** J13 installation and J14 push. */
public class InstallationTest extends SdkTestBase {

    static SendCallback sendInto(final Result<Void> r) {
        return new SendCallback() {
            @Override
            public void done(LASException e) {
                r.set(null, e);
            }
        };
    }

    /**
     * Waits until exactly count pushes are recorded, then returns the newest; count is 1-based and
     * must be at least 1.
     */
    private Map<String, Object> lastPush(int count) {
        waitFor(() -> server.recorded("push").size() == count);
        List<Map<String, Object>> pushes = server.recorded("push");
        return pushes.get(count - 1);
    }

    private static LASInstallation fetch(String objectId) {
        Result<LASInstallation> r = new Result<>();
        // A reference holding only the objectId, so the values come from the server.
        LASInstallationManager.fetchInBackground(LASObject.createWithoutData(LASInstallation.class, objectId), getInto(r));
        return r.get();
    }

    @Test
    public void saveFetchAndGetByInstallationId() {
        LASInstallation installation = savedInstallation();
        installation.put("score", 5);
        Result<Void> saved = new Result<>();
        LASInstallationManager.saveInBackground(installation, saveInto(saved));
        saved.get();

        // Kept on disk: a new process reads the same installation back.
        TestUtils.clearCurrentInstallationFromMemory();
        LASInstallation reloaded = LASInstallation.getCurrentInstallation();
        // A new instance with the saved values shows they were read back from disk.
        assertNotSame(installation, reloaded);
        assertEquals(installation.getObjectId(), reloaded.getObjectId());
        assertEquals(5, reloaded.getInt("score"));

        assertEquals(5, fetch(installation.getObjectId()).getInt("score"));

        // Lookup by installationId alone: the reference has no objectId.
        LASInstallation reference = LASObject.create(LASInstallation.class);
        reference.setUnchecked("installationId", installation.getInstallationId());
        Result<LASInstallation> got = new Result<>();
        LASInstallationManager.getInBackground(reference, getInto(got));
        assertEquals(installation.getObjectId(), got.get().getObjectId());
        assertEquals(5, got.get().getInt("score"));

        LASInstallation unknown = LASObject.create(LASInstallation.class);
        unknown.setUnchecked("installationId", "no-such-installation");
        Result<LASInstallation> missing = new Result<>();
        LASInstallationManager.getInBackground(unknown, getInto(missing));
        // An unknown installationId gives code 101.
        assertEquals(101, missing.error().getCode());
    }

    @Test
    public void pushToChannelsQueryAndMessage() throws Exception {
        LASInstallation installation = savedInstallation();
        LASPush push = new LASPush();
        push.setChannel("news");
        push.setData(new JSONObject().put("title", "hi"));
        Result<Void> sent = new Result<>();
        LASPushManager.sendInBackground(push, sendInto(sent));
        sent.get();
        Map<String, Object> recorded = lastPush(1);
        // A single channel becomes a where clause on "channels" with a one-element $in list.
        assertEquals(Collections.singletonMap("channels", Collections.singletonMap("$in", Arrays.asList("news"))),
                recorded.get("where"));
        // The custom data sits under customFields in the value of the first data entry.
        Map<?, ?> value = (Map<?, ?>) ((Map<?, ?>) ((List<?>) recorded.get("data")).get(0)).get("value");
        assertEquals(Collections.singletonMap("title", "hi"), value.get("customFields"));

        LASQuery<LASInstallation> mine = LASInstallation.getQuery()
                .whereContainedIn("installationId", Arrays.asList(installation.getInstallationId()));
        Result<Void> data = new Result<>();
        LASPushManager.sendDataInBackground(new JSONObject().put("k", 1), mine, sendInto(data));
        data.get();
        // With a query, the recipients are the matching installations' objectIds, here only the
        // current one.
        assertEquals(Arrays.asList(installation.getObjectId()), lastPush(2).get("recipients"));

        Result<Void> message = new Result<>();
        LASPushManager.sendMessageInBackground("hello", mine, sendInto(message));
        message.get();
        value = (Map<?, ?>) ((Map<?, ?>) ((List<?>) lastPush(3).get("data")).get(0)).get("value");
        // A plain message goes as customFields holding "alert".
        assertEquals(Collections.singletonMap("alert", "hello"), value.get("customFields"));

        push.setExpirationTimeInterval(3600);
        // The interval is written as expirationIntervalNum.
        assertEquals(3600, push.toJSONObjectForSendingTest().getLong("expirationIntervalNum"));
    }

    @Test
    public void subscribeThenUnsubscribeLeavesChannelOut() {
        LASInstallation installation = savedInstallation();
        Result<Void> sub = new Result<>();
        LASPushManager.subscribeInBackground("news", saveInto(sub));
        sub.get();
        Result<Void> sub2 = new Result<>();
        LASPushManager.subscribeInBackground("sports", saveInto(sub2));
        sub2.get();
        // Channels keep the order they were subscribed in.
        assertEquals(Arrays.asList("news", "sports"), fetch(installation.getObjectId()).getList("channels"));

        Result<Void> unsub = new Result<>();
        LASPushManager.unsubscribeInBackground("news", saveInto(unsub));
        unsub.get();
        // Unsubscribing changes both the local installation and the server copy.
        assertEquals(Arrays.asList("sports"), installation.getList("channels"));
        assertEquals(Arrays.asList("sports"), fetch(installation.getObjectId()).getList("channels"));
    }

    @Test
    public void pushToChannelReachesOnlySubscribedInstallations() {
        // Three other installations: one in "news", one only in "sports", one with no channels.
        String news = server.putObject("_Installation", Collections.singletonMap("channels", (Object) Arrays.asList("news", "tv")));
        server.putObject("_Installation", Collections.singletonMap("channels", (Object) Arrays.asList("sports")));
        server.putObject("_Installation", Collections.<String, Object>emptyMap());
        LASInstallation installation = savedInstallation();
        Result<Void> sub = new Result<>();
        LASPushManager.subscribeInBackground("news", saveInto(sub));
        sub.get();

        LASPush push = new LASPush();
        push.setChannels(Arrays.asList("news", "radio"));
        push.setMessage("breaking");
        Result<Void> sent = new Result<>();
        LASPushManager.sendInBackground(push, sendInto(sent));
        sent.get();
        // Only the installations in "news" are reached, since none is in "radio"; sets are
        // compared because the order isn't fixed.
        assertEquals(new HashSet<>(Arrays.asList(news, installation.getObjectId())),
                new HashSet<>((List<?>) lastPush(1).get("recipients")));
    }
}
