/*
 * Sends a template mail and checks the body the server received. Template name and locale sit at
 * top level; sender, recipients and subject arguments sit under "provider".
 */
package com.teltavo;

import static org.junit.Assert.assertEquals;

import com.teltavo.callback.SendEmailCallback;
import com.teltavo.exception.LASException;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** J18: LASEmailManager.sendEmailByProviderInBackground. */
public class EmailTest extends SdkTestBase {

    @Test
    public void templateMailIsSent() {
        LASEmail email = new LASEmail();
        email.setTemplateName("welcome");
        email.setLocale("en");
        email.setFrom("shop@example.com");
        email.addTo("ann@example.com");
        email.putSubjectArgs("name", "Ann");
        final Result<Void> r = new Result<>();
        LASEmailManager.sendEmailByProviderInBackground(email, new SendEmailCallback() {
            @Override
            public void done(LASException e) {
                r.set(null, e);
            }
        });
        r.get();

        List<Map<String, Object>> mails = server.recorded("email");
        assertEquals(1, mails.size());
        Map<String, Object> mail = mails.get(0);
        assertEquals("welcome", mail.get("templateName"));
        assertEquals("en", mail.get("locale"));
        Map<?, ?> provider = (Map<?, ?>) mail.get("provider");
        assertEquals("shop@example.com", provider.get("from"));
        // A single address still goes as a list.
        assertEquals(Collections.singletonList("ann@example.com"), provider.get("to"));
        assertEquals(Collections.singletonMap("name", "Ann"), provider.get("subjectArgs"));
    }
}
