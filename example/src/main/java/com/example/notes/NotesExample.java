/*
 * Walks an app through the SDK as a chain of callbacks: initialize, sign up, save two notes in one
 * call, find the notes owned by the user, then count them. Each step is started only from inside
 * the previous step's success callback. This keeps the steps in order and lets each rely on the
 * one before, such as the current user being set before notes are stamped with its name. Every
 * outcome is printed to out. onFinished runs once: after the count, or at the first failure
 * through failed.
 */
package com.example.notes;

import android.content.Context;

import com.teltavo.LASConfig;
import com.teltavo.LASDataManager;
import com.teltavo.LASObject;
import com.teltavo.LASQuery;
import com.teltavo.LASQueryManager;
import com.teltavo.LASUser;
import com.teltavo.LASUserManager;
import com.teltavo.callback.CountCallback;
import com.teltavo.callback.FindCallback;
import com.teltavo.callback.SaveCallback;
import com.teltavo.callback.SignUpCallback;
import com.teltavo.exception.LASException;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

/**
 * How an app uses the SDK: start it, sign up a user, save two notes, then find and count them.
 */
public final class NotesExample {
    private final PrintStream out;
    /**
     * Runs at the end of the chain, whether it succeeded or failed. It is the only sign given to a
     * caller waiting on this object.
     */
    private final Runnable onFinished;

    public NotesExample(PrintStream out, Runnable onFinished) {
        this.out = out;
        this.onFinished = onFinished;
    }

    /**
     * The password is always "secret". With username "alice", a good sign-up prints "signed up:
     * alice (" followed by the new object id and ")".
     */
    public void run(Context context, String appId, String clientKey, String username) {
        LASConfig.initialize(context, appId, clientKey);
        final LASUser user = new LASUser();
        user.setUserName(username);
        user.setPassword("secret");
        LASUserManager.signUpInBackground(user, new SignUpCallback() {
            @Override
            public void done(LASException e) {
                if (failed("sign up", e)) {
                    return;
                }
                // Reads the name and id back from getCurrentUser rather than user, so it prints
                // what the sign-up made current.
                out.println("signed up: " + LASUser.getCurrentUser().getUserName()
                        + " (" + LASUser.getCurrentUser().getObjectId() + ")");
                saveNotes();
            }
        });
    }

    private void saveNotes() {
        // Both notes are saved in one call. The loop then prints the object ids the save put on
        // these same objects.
        final List<LASObject> notes = Arrays.asList(note("Buy milk"), note("Call Bob"));
        LASDataManager.saveAllInBackground(notes, new SaveCallback() {
            @Override
            public void done(LASException e) {
                if (failed("save", e)) {
                    return;
                }
                for (LASObject note : notes) {
                    out.println("saved: " + note.getString("title") + " (" + note.getObjectId() + ")");
                }
                findNotes();
            }
        });
    }

    private LASObject note(String title) {
        LASObject note = LASObject.create("Note");
        note.put("title", title);
        // Needs a current user, which holds here because note is only reached after sign-up
        // succeeded.
        note.put("owner", LASUser.getCurrentUser().getUserName());
        return note;
    }

    private void findNotes() {
        // A one-element list makes whereContainedIn match notes whose owner equals the user name.
        // The same query object is passed to the count, so the count covers exactly the notes
        // found.
        final LASQuery<LASObject> query = LASQuery.getQuery("Note")
                .whereContainedIn("owner", Arrays.asList(LASUser.getCurrentUser().getUserName()));
        LASQueryManager.findAllInBackground(query, new FindCallback<LASObject>() {
            @Override
            public void done(List<LASObject> results, LASException e) {
                if (failed("find", e)) {
                    return;
                }
                for (LASObject note : results) {
                    out.println("found: " + note.getString("title") + " (" + note.getObjectId() + ")");
                }
                // Nested inside the find callback so the count only starts once the find has
                // succeeded.
                LASQueryManager.countInBackground(query, new CountCallback() {
                    @Override
                    public void done(int count, LASException e) {
                        if (!failed("count", e)) {
                            out.println("count: " + count);
                            onFinished.run();
                        }
                    }
                });
            }
        });
    }

    /**
     * A null error means the step succeeded and returns false. Otherwise it prints the step, code
     * and message (for example "sign up failed: 202 ..."), ends the run through onFinished, and
     * returns true so the caller stops the chain.
     */
    private boolean failed(String step, LASException e) {
        if (e == null) {
            return false;
        }
        out.println(step + " failed: " + e.getCode() + " " + e.getMessage());
        onFinished.run();
        return true;
    }
}
