/*
 * Tests rules kept by AuthManager, ApiRequester and FileCacheUtils: where the user session's tagId
 * comes from, how error codes 401 and 400 renew the token and the session, and how the media cache
 * folder is trimmed.
 */
package zuga.com.bainu.ad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Test;

import ad.cache.AuthManager;
import ad.http.ApiRequester;
import ad.util.FileCacheUtils;
import app.launcher.model.AccessToken;

public class RulesTest extends StandInTest {

    @Test
    public void tagIdComesFromTheStoredFileElseTheAndroidIdElseANewStoredUuid() throws Exception {
        AuthManager auth = AuthManager.getInstance();
        // A token is fetched first. With no id file and no android_id set, fetchUserSession
        // creates a UUID and writes it to the id file.
        auth.fetchAccessToken(true);
        File idFile = new File(app.getFilesDir(), "orbit-ad-id");
        String uuid = auth.fetchUserSession(true).tagId;
        assertEquals(uuid, UUID.fromString(uuid).toString());
        assertEquals(uuid, new String(Files.readAllBytes(idFile.toPath())));

        // A stored id is read back without its trailing newline.
        Files.write(idFile.toPath(), "stored-id\n".getBytes());
        assertEquals("stored-id", auth.fetchUserSession(true).tagId);

        assertTrue(idFile.delete());
        // With the file deleted, the android_id setting is used instead of a new UUID.
        Settings.Secure.putString(app.getContentResolver(), "android_id", "android-1");
        assertEquals("android-1", auth.fetchUserSession(true).tagId);
    }

    @Test
    public void error401FetchesANewTokenAnd400ANewSession() {
        AuthManager auth = AuthManager.getInstance();
        // The server never issued this token, although it has not expired. The session request
        // therefore gets 401, the call returns null, and afterwards the token held is one the
        // server did issue.
        AccessToken stale = new AccessToken(0);
        stale.accessToken = "stale";
        stale.expiresAt = Long.MAX_VALUE;
        auth.accessToken = stale;
        assertNull(auth.fetchUserSession(true));
        assertTrue(server.tokens.contains(auth.accessToken.accessToken));

        // After error 400, the session held has an expireTime in the future.
        ApiRequester.instance.handleErrorCode(400);
        assertTrue(auth.userSession.expireTime > System.currentTimeMillis());
    }

    @Test
    public void mediaCacheIsTrimmedPastTenMegabytesKeepingTheFilesInUseAndTheHostsOwn() throws Exception {
        String[] urls = {SERVER + "splash.png"};
        File kept = FileCacheUtils.getCacheFiles(urls, app)[0];
        Files.write(kept.toPath(), PNG);
        File hostFile = new File(app.getCacheDir(), "host-file");
        Files.write(hostFile.toPath(), PNG);
        File old = new File(kept.getParentFile(), "old");
        // A 10 MB file in the media folder goes over the limit. The next getCacheFiles call
        // deletes it, but keeps the file for the urls it was asked for and files outside that
        // folder.
        Files.write(old.toPath(), new byte[10 * 1024 * 1024]);
        FileCacheUtils.getCacheFiles(urls, app);
        assertTrue(kept.exists());
        assertTrue(hostFile.exists());
        assertFalse(old.exists());
    }
}
